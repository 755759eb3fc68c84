package com.draritra.toolboxchile.objects;

import java.io.Serializable;

/**
 * One row of a closing form field ("Rows" in the JSON). No caller reads a row's content yet, so
 * Gson maps no keys here. Serializable because ClosingFormularyInfo is.
 */
public class ClosingFormularyItems implements Serializable {
}
