/*
 * Ten mutable non-null strings describing client, company, device and service, plus an error code,
 * message and timestamp.
 */
package com.draritra.toolboxchile.objects.central_virtual

data class Header(
    var clientId: String,
    var codError: String,
    var companyId: String,
    var companyName: String,
    var deviceName: String,
    var groupId: String,
    var msgError: String,
    var serviceName: String,
    var serviceProvider: String,
    var timeStamp: String
)
