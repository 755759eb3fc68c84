/*
 * Mutable record of a manual's id, name, URL and date text, all defaulted.
 */
package com.draritra.toolboxchile.objects

class ManualesData(var idManual:Int=0,var nombreManual:String="",var urlManual:String="",var dateManual:String="") {
}
