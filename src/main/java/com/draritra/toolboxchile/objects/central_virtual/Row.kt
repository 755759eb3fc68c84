/*
 * Holds one record about a user, a device and its line ports, all as Strings; as a data class it
 * gets value-based equals, hashCode, toString and copy.
 */
package com.draritra.toolboxchile.objects.central_virtual

/**
 * Numeric-looking fields such as order, userLimit and availablePorts are Strings, so sorting or
 * arithmetic must parse them first.
 */
data class Row(
    val availablePorts: String,
    val communityId: String,
    val department: String,
    val deviceName: String,
    val deviceType: String,
    val emailAddress: String,
    val endpointType: String,
    val extension: String,
    val firstName: String,
    val groupId: String,
    val sucursalId: String,
    val groupName: String,
    val lastName: String,
    val linePort: String,
    val macaddress: String,
    val netAddress: String,
    val order: String,
    val phoneNumber: String,
    val primaryLinePort: String,
    val status: String,
    val userId: String,
    val userLimit: String,
    val userType: String,
    val version: String
)
