/*
 * Data class pairing a code string with a title; equality compares both fields.
 */
package com.draritra.toolboxchile.objects

data class PetitionSuspensionItem(val code : String, val title : String)
