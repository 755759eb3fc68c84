/*
 * Holds a map position with a name, description and optional data text, filled from raw latitude
 * and longitude by the secondary constructors.
 */
package com.draritra.toolboxchile.objects

import com.google.android.gms.maps.model.LatLng

class MapMarker{
    /**
     * The no-argument constructor leaves this unset, so reading it before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var locate: LatLng
    var name = ""
    var description = ""
    var data = ""
    constructor()
    constructor(latitude: Double, longitude: Double, name: String, description:String) : this(){
        this.locate = LatLng(latitude, longitude)
        this.name = name
        this.description = description
    }
    constructor(latitude: Double, longitude: Double, name: String, description:String, data:String) : this(){
        this.locate = LatLng(latitude, longitude)
        this.name = name
        this.description = description
        this.data = data
    }
}
