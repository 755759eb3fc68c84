/*
 * Carries one forum entry (id, title, dates, content, user, reply count, image) that can be
 * written to an Android Parcel and rebuilt from it. writeToParcel and Creator.createFromParcel
 * must use the same field order: the int id first, then seven strings.
 */
package com.draritra.toolboxchile.objects

import android.os.Parcel
import android.os.Parcelable

data class DataForum(
        var idForo: Int,
        var titulo: String,
        var fechaIngreso: String,
        var contenido: String,
        var usuario: String,
        var cantidadResp: String,
        var fchUltimaResp: String,
        var imagen: String
) : Parcelable {
    constructor() : this(0, "", "", "", "", "", "", "")

    /**
     * This order is the parcel layout, so changing it without changing createFromParcel puts
     * values into the wrong fields.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(idForo)
        parcel.writeString(titulo)
        parcel.writeString(fechaIngreso)
        parcel.writeString(contenido)
        parcel.writeString(usuario)
        parcel.writeString(cantidadResp)
        parcel.writeString(fchUltimaResp)
        parcel.writeString(imagen)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<DataForum> {
        override fun createFromParcel(parcel: Parcel): DataForum {
            // Each readString is asserted non-null, so a null string in the parcel throws instead
            // of building the object.
            return DataForum(
                    parcel.readInt(),
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<DataForum?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * JvmField makes CREATOR a static field, which Android needs to find when it unparcels.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<DataForum> = Creator()
    }
}
