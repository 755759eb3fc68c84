// Stand-in for ksoap2's SoapEnvelope (not served): the fields and constant the app sets.
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;
    public final int version;
    public String encodingStyle;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
