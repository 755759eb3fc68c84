/*
 * Holds a mutable button name, message and boolean state; the only constructor overwrites every
 * default.
 */
package com.draritra.toolboxchile.objects

class ButtonState {
    var boton = ""
    var msg = ""
    var estado = true

    constructor(boton: String, msg: String, estado: Boolean) {
        this.boton = boton
        this.msg = msg
        this.estado = estado
    }
}
