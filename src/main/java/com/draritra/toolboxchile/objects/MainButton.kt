/*
 * Immutable holder pairing a button id and name with an active flag.
 */
package com.draritra.toolboxchile.objects

data class MainButton(val id:String,val name:String,val isActive:Boolean)
