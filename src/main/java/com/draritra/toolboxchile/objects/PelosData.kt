/*
 * Holds five identifiers passed to the constructor, plus request state and callbacks assigned
 * later. Only the constructor fields take part in the generated equals, hashCode, toString and
 * copy.
 */
package com.draritra.toolboxchile.objects

import com.draritra.toolboxchile.interfaces.OnTaskFinishedListener
import com.draritra.toolboxchile.ui.cambio_pelo.AdapterCallback

data class PelosData (
    var serviceNumber: String,
    var ospCircuitID: String,
    var cityCode: String,
    var centralCode: String,
    var resourceOrder: String
) {
    /**
     * Reading any lateinit field before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var logicalCableCode: String
    lateinit var equipmentCode: String
    lateinit var type: String
    /**
     * Stays 0 until set, and the two flags start as false.
     */
    var pelo: Int = 0
    lateinit var function: String
    var responseOK: Boolean = false
    lateinit var onTaskFinishedListener: OnTaskFinishedListener
    lateinit var adapterCallback: AdapterCallback
    var isResponseService: Boolean = false
}
