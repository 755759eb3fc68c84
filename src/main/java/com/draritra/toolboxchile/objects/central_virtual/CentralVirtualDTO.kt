/*
 * Mutable pairing of a flow name with its numeric flow id.
 */
package com.draritra.toolboxchile.objects.central_virtual

data class CentralVirtualDTO(
    var flowName: String,
    var flowId: Int
)
