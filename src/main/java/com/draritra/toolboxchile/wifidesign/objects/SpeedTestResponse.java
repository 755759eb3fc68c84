package com.draritra.toolboxchile.wifidesign.objects;

/**
 * Response body of ServicioJson.productos. Nothing calls that service yet, so no field is read.
 */
public class SpeedTestResponse {
}
