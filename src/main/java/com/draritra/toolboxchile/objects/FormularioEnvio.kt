/*
 * Holds a form type and its parameter list, both defaulting to empty.
 */
package com.draritra.toolboxchile.objects

data class FormularioEnvio(var Type:String="",var parametros:List<ParametrosEnvioForm> = emptyList() )
