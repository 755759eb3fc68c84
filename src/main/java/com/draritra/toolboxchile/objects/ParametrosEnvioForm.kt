/*
 * Mutable attribute and value entry that also carries Obs and Type strings and a ParametrosTif
 * list.
 */
package com.draritra.toolboxchile.objects

data class ParametrosEnvioForm (
    var Attribute: String,
    var Value: String,
    var Obs: String,
    var Type: String,
    var TifParam: List<ParametrosTif>
)

{
    /**
     * Builds a blank instance with empty strings and an empty list.
     */
    constructor(): this("", "", "", "", emptyList())
}
