/*
 * Mutable envelope pairing a Header with a Response, neither nullable.
 */
package com.draritra.toolboxchile.objects.central_virtual

data class CentralVirtualResponse(
    var header: Header,
    var response: Response
)
