/*
 * Accessory record with name, id and photo strings; the no-argument constructor sets all three
 * empty.
 */
package com.draritra.toolboxchile.objects

data class TifAccessorio(var nomAccessorio: String, var idAccessorio: String, var photoAccessorio: String) {
    constructor() : this("", "", "")
}
