/*
 * Plain class, so equality is by identity; holds title, value, codeField and two integer codes.
 */
package com.draritra.toolboxchile.objects

class SettingsData(var title: String, var value: String, var typeInput: Int, var type:Int, var codeField: String)
