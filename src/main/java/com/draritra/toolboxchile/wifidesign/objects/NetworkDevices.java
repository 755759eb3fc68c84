package com.draritra.toolboxchile.wifidesign.objects;

/**
 * Request body of ServicioJson.productos. Nothing builds or sends it yet, so it carries no
 * fields.
 */
public class NetworkDevices {
}
