/*
 * Pairs a message string with a mutable java.util.ArrayList of SOResponse entries.
 */
package com.draritra.toolboxchile.objects

import java.util.ArrayList

data class MsgExt(var Message:String,var SOResponses:ArrayList<SOResponse>)
