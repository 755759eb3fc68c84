/*
 * Contract for reporting two Boolean flags: a result and a service response.
 */
package com.draritra.toolboxchile.ui.cambio_pelo

interface AdapterCallback {
    fun setResult(result: Boolean)
    fun setResponseService(responseService: Boolean)
}
