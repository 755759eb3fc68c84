/*
 * Plain class holding a name and TOA credentials; the no-argument constructor sets all three
 * empty.
 */
package com.draritra.toolboxchile.objects

class UserTechnician( var name: String,  var toaUsername: String,  var toaPassword: String) {
    constructor() : this("","","")
}
