/*
 * Holds one activity as a mutable record: numeric idfactxmltoa, string identifiers, phone, status,
 * access and a selection flag.
 */
package com.draritra.toolboxchile.objects

data class DTOActivity(
        var idfactxmltoa: Int,
        var activityID: String,
        var apptNumber: String,
        var phone: String,
        var status: String,
        var access: String,
        var isSelected: Boolean)
