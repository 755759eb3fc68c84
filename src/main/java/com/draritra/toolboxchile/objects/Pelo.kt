/*
 * Pairs a number with a status string; both fields are mutable.
 */
package com.draritra.toolboxchile.objects

data class Pelo(var number: Int,var  status: String)
