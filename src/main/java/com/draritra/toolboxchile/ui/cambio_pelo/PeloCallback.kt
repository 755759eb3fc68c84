/*
 * Contract for handing a PelosData object to whoever implements cambioPelo.
 */
package com.draritra.toolboxchile.ui.cambio_pelo

import com.draritra.toolboxchile.objects.PelosData

interface PeloCallback {
    fun cambioPelo(pelosData: PelosData)
}
