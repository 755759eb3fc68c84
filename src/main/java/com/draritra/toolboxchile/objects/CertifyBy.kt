/*
 * Keeps the showButton and isOpcional flags together in a mutable data class.
 */
package com.draritra.toolboxchile.objects

data class CertifyBy(
        var showButton: Boolean,
        var isOpcional: Boolean)
