/*
 * Holds one record as an immutable data class: most values are plain strings, with nested Address,
 * Contact and NumberOfPorts objects and a list of Row entries.
 */
package com.draritra.toolboxchile.objects.central_virtual

/**
 * No parameter is nullable or defaulted, so every value must be supplied; counts such as userCount
 * and userLimit are stored as String and must be parsed before arithmetic.
 */
data class Response(
    val address: Address,
    val callingLineIdName: String,
    val configurationMode: String,
    val contact: Contact,
    val defaultDomain: String,
    val deviceType: String,
    val groupName: String,
    val macAddress: String,
    val numRows: String,
    val numberOfAssignedPorts: String,
    val numberOfPorts: NumberOfPorts,
    val physicalLocation: String,
    val protocol: String,
    val row: List<Row>,
    val serialNumber: String,
    val status: String,
    val timeZone: String,
    val timeZoneDisplayName: String,
    val transportProtocol: String,
    val useCustomUserNamePassword: String,
    val userCount: String,
    val userLimit: String,
    val version: String
)
