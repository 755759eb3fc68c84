package com.draritra.toolboxchile.liv.model;

/**
 * The "Header" object of a flows reply. No field of it is read by the app.
 */
public class FlowsHeader {
}
