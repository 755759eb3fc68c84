/*
 * Drives MIFARE Ultralight family tags from an Activity. The constructor prepares foreground
 * dispatch, verifyNFC and getAdapter resolve the device adapter, and enableDispatch and
 * disableDispatch route discovered tags back to that Activity. readData, write and resetData each
 * connect a MifareUltralight, classify the tag with getTipo to pick page ranges, optionally
 * authenticate with the pass/pack fields, then read or write pages, report through a Resultado and
 * close the connection in finally. Stored data passes through Criptonita: it is decrypted on read
 * and encrypted on write. Separate helpers build NDEF messages and write them through Ndef or
 * NdefFormatable.
 */
package com.draritra.toolboxchile.daemon;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Locale;

public class NFCManager {

    public static final String ARG_ESCRIBIR = "ARG_ESCRIBIR";

    private static final String TAG = "NFCManager";

    private Activity activity;
    /**
     * Used only to turn four spaces into the espacio padding page.
     */
    private java.nio.charset.Charset charset = Charset.forName("US-ASCII");

    private NfcAdapter nfcAdpt;

    /**
     * Password and acknowledge bytes that authoriza sends and compares and that writePassword
     * writes; authoriza reads indexes 0..3 of pass and 0..1 of pack.
     */
    private byte[] pass = new byte[] {};
    private byte[] pack = new byte[] {};

    /**
     * Used by authorizaOriginal, which resetPassword calls when the tag is not treated as
     * protected.
     */
    private byte[] passOrig = new byte[] { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };
    private byte[] packOrig = new byte[] { (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };
    /**
     * Four ASCII space bytes, one full page, written as filler after the data ends.
     */
    private byte[] espacio = "    ".getBytes(charset);

    private final PendingIntent mPendingIntent;
    private final IntentFilter[] mFilters;
    private final String[][] mTechLists;

    public static class NFCNotSupported extends Exception{}
    public static class NFCNotEnabled extends Exception{}

    public NFCManager(Activity activity){
        this.activity = activity;

        // SINGLE_TOP makes a tag discovered while the Activity is on top come back to that same
        // instance rather than starting a new one.
        Intent intent = new Intent(activity, activity.getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // FLAG_MUTABLE lets the system add the tag extras to the intent it delivers.
        mPendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE);

        mFilters = new IntentFilter[] {
                new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED),
                new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED),
                new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),
        };

        // Passed with mFilters to enableForegroundDispatch; these tech names are the only techs
        // offered.
        mTechLists = new String[][] { new String[] { MifareUltralight.class.getName(), NfcA.class.getName(), NdefFormatable.class.getName() } };

    }

    /**
     * Call this before enableDispatch, since it is the normal way nfcAdpt gets set. It throws
     * NFCNotSupported when the device has no adapter and NFCNotEnabled when NFC is switched off.
     */
    public void verifyNFC() throws NFCNotSupported, NFCNotEnabled {

        nfcAdpt = this.getAdapter();

        if (nfcAdpt == null) {
            throw new NFCNotSupported();
        }

        if (!nfcAdpt.isEnabled()) {
            throw new NFCNotEnabled();
        }
    }

    /**
     * Looks up the default adapter once and caches it; later calls return the cached value, which
     * stays null on a device without NFC.
     */
    public NfcAdapter getAdapter() {
        if (nfcAdpt == null) {
            nfcAdpt = NfcAdapter.getDefaultAdapter(this.activity);
        }
        return nfcAdpt;
    }

    public void enableDispatch(){
        // Uses nfcAdpt directly, so verifyNFC or getAdapter must have run first.
        nfcAdpt.enableForegroundDispatch(activity, mPendingIntent, mFilters, mTechLists);
    }

    public void disableDispatch(){
        // Skipped when the Activity is finishing or no adapter was ever found.
        if (nfcAdpt != null && !activity.isFinishing()) {
            this.nfcAdpt.disableForegroundDispatch(activity);
        }
    }

    /**
     * Writes the four configuration pages for the tag's type. With setPassword false it first
     * authenticates with the current pass/pack, and write passes the getPassDisable result here.
     * An unknown type returns without writing.
     */
    public void writePassword(MifareUltralight mifare, boolean setPassword) throws IOException {

        if(!setPassword) authoriza(mifare);

        int tipo = getTipo(mifare);

        int access = 0;
        int auth = 0;
        int pwdPage = 0;
        int packPage = 0;

        // Each type has its own block of four consecutive pages; for example, type 0xD5 uses 41
        // (access), 42 (auth), 43 (password) and 44 (pack).
        switch(tipo) {
            case 0xD5:
                access = 41;
                auth = 42;
                pwdPage = 43;
                packPage = 44;
                break;

            case 0xD7:
                access = 131;
                auth = 132;
                pwdPage = 133;
                packPage = 134;
                break;

            case 0xD8:
                access = 227;
                auth = 228;
                pwdPage = 229;
                packPage = 230;
                break;
            default:
                return;
        }

        // Reads the four configuration pages before they are overwritten.
        this.getBytePass(mifare,new int[]{access,auth,pwdPage,packPage});

        byte[]  buffer = new byte[]{};

        //ACCESS
        mifare.writePage(access, buffer);
        //AUTH 3
        mifare.writePage(auth, buffer);
        //PASSWORD
        mifare.writePage(pwdPage, this.pass);
        //PACK
        mifare.writePage(packPage, this.pack);
    }

    /**
     * Reads the user pages in 16-byte chunks and returns them decrypted; with isProtected true it
     * first authenticates. Every failure returns success false, an error message and an empty Data
     * array.
     */
    public Resultado readData(Tag tag, boolean isProtected) {
        Resultado resultado = new Resultado();

        MifareUltralight mifare = null;

        mifare = MifareUltralight.get(tag);

        if(mifare == null){
            resultado.setSuccess(false);
            resultado.setError("TAG no compatible");
            resultado.setData(new byte[0]);
            return resultado;
        }

        String messageError = "";

        try {
            mifare.connect();

            int tipo = getTipo(mifare);

            int totalPag = 0;
            int lastPAG = 0;

            // totalPag sizes the result buffer and lastPAG is the last start page read; for
            // example, 0xD5 gives 36 pages, which is 144 bytes, and reads start at 4, 8, ... 32.
            switch(tipo) {
                case 0xD5:
                    totalPag = 0x24;
                    lastPAG = 0x20;
                    break;

                case 0xD7:
                    totalPag = 0x7E;
                    lastPAG = 0x7C;
                    break;

                case 0xD8:
                    totalPag = 0xDE;
                    lastPAG = 0xDC;
                    break;
                default:
                    resultado.setSuccess(false);
                    resultado.setError("TAG no compatible");
                    resultado.setData(new byte[0]);
                    return resultado;
            }

            // Bytes past what the loop reads stay zero; for 0xD5 eight reads fill 128 of the 144
            // bytes, and for 0xD7 thirty-one reads fill 496 of 504.
            byte[] array = new byte[totalPag * 4];

            // A failed authorization ends in the failure result below
            if(!isProtected || this.authoriza(mifare)){
                int index=0;

                for(int i = 4;i<=lastPAG;i+=4){
                    // readPages returns four pages (16 bytes) starting at i, so stepping by 4
                    // reads each page once.
                    byte[] b = mifare.readPages(i);

                    for(int h=0; h<16; h++){
                        // Guards the copy so a last chunk never writes past the end of the buffer.
                        if(index<array.length){
                            array[index] = b[h];
                        }
                        index++;
                    }
                }

                resultado.setSuccess(true);
                resultado.setError("");

                byte[] decrypt = Criptonita.decyptArc(array);

                resultado.setData(decrypt);
                return resultado;
            }

        } catch (TagLostException e) {
            messageError =  ", se perdi\u00f3 la comunicaci\u00f3n con el TAG";
            e.printStackTrace();
        } catch (IOException e) {
            messageError = "al leer el TAG";
        }finally {
            try {
                mifare.close();
            } catch (Exception e) {
            }
        }

        resultado.setSuccess(false);
        resultado.setError(messageError);
        resultado.setData(new byte[0]);
        return resultado;
    }

    /**
     * Writes data to the user pages; when isblock is true it first rewrites the password pages.
     * write never sets Data, so getData on its result is null.
     */
    public Resultado write(Tag tag, byte[] data, boolean isblock) {

        Resultado resultado = new Resultado();

        MifareUltralight mifare;
        mifare = MifareUltralight.get(tag);

        if(mifare == null){
            resultado.setSuccess(false);
            resultado.setError(", TAG no compatible");
            return resultado;
        }

        try {
            mifare.connect();

            int counter = 0;
            int page = 0;
            int access = 0;

            // counter is the page count passed to writeData, page is the configuration page that
            // getPassDisable checks, and access is the threshold compared with that page's fourth
            // byte.
            switch(this.getTipo(mifare)) {
                case 0xD5:
                    counter = 0x24;
                    page = 41;
                    access = 39;
                    break;

                case 0xD7:
                    counter = 0x7E;
                    page = 131;
                    access = 0x81;
                    break;

                case 0xD8:
                    counter = 0xDE;
                    page = 227;
                    access = 0xE1;
                    break;

                default:
                    resultado.setSuccess(false);
                    resultado.setError(", TAG no compatible");
                    return resultado;
            }

            // The result decides whether writePassword authenticates first: it does so only when
            // the tag is not reported protected.
            boolean isProtected = this.getPassDisable(mifare, page, (byte) access);
            if(isblock){writePassword(mifare, isProtected); }
            // Runs whether or not isblock was set; its own authoriza call decides the success
            // flag.
            boolean r = this.writeData(mifare,data, counter);
            resultado.setSuccess(r);
            resultado.setError("");

        }catch(TagLostException e) {
            e.printStackTrace();

            resultado.setSuccess(false);
            resultado.setError("se perdi\u00f3 la comunicaci\u00f3n con el TAG");
            return resultado;

        } catch (IOException e) {

            resultado.setSuccess(false);
            resultado.setError("");
            return resultado;

        }finally {
            try {
                mifare.close();
            } catch (Exception e) {
            }
        }

        return resultado;
    }

    /**
     * Encrypts b and, after a successful authoriza, writes it four bytes per page starting at page
     * 4. If authentication fails it returns false without writing.
     */
    private boolean writeData(MifareUltralight mifare, byte[] b, int counter) throws IOException {

        byte[] crypt = Criptonita.encryptArc(b);

        if(this.authoriza(mifare)){
            int j = 0;
            // The loop stops at counter or at crypt.length + 4, whichever is lower. For example,
            // 10 encrypted bytes and counter 0x24 write pages 4..13: pages 4 and 5 take bytes
            // 0..7, page 6 takes bytes 8..9 padded with zeros by copyOfRange, and pages 7..13 get
            // espacio.
            for(int h = 4;h < Math.min(counter, crypt.length+4);h++){
                int next = j + 4;

                mifare.writePage(h, j >= crypt.length ? this.espacio : Arrays.copyOfRange(crypt, j, next));

                j = next;
            }
            return true;
        }else{
            return false;
        }
    }

    /**
     * Sends an empty frame, then command byte 0x1B followed by the four pass bytes. It succeeds
     * only when the first two reply bytes equal pack[0] and pack[1].
     */
    private boolean authoriza(MifareUltralight mifare) throws IOException {

        byte[] bFF = {};

        mifare.transceive(bFF);

        byte[] command = new byte[] { 0x1B, this.pass[0], this.pass[1], this.pass[2], this.pass[3] };

        byte[] back = mifare.transceive(command); // pass

        // Compare PACK
        if(back[0] != this.pack[0] || back[1] != this.pack[1]){
            return false;
        }else{
            return true;
        }
    }

    /**
     * Same exchange as authoriza, but with passOrig and packOrig.
     */
    private boolean authorizaOriginal(MifareUltralight mifare) throws IOException {

        byte[] bFF = {};

        mifare.transceive(bFF);

        byte[] command = new byte[] { 0x1B, this.passOrig[0], this.passOrig[1], this.passOrig[2], this.passOrig[3] };

        byte[] back = mifare.transceive(command); // pass

        // Compare PACK
        if(back[0] != this.packOrig[0] || back[1] != this.packOrig[1]){
            return false;
        }else{
            return true;
        }
    }

    /**
     * Reads byte 2 of page 3, renders it as uppercase text and maps that text to 0xD5, 0xD7 or
     * 0xD8. Anything else gives 0, which every caller treats as an unsupported tag.
     */
    private int getTipo(MifareUltralight mifare) throws IOException {
        int type = 0;
        // readPages(3) returns 16 bytes starting at page 3, so data[2] is the third byte of page
        // 3.
        byte[] data = mifare.readPages(3);

        byte major = data[2];

        String hexa = "" + String.format("", major).toUpperCase();

        if(hexa.contentEquals("12")){
            type = 0xD5;
        }else if(hexa.contentEquals("")){
            type = 0xD7;
        }else if(hexa.contentEquals("")){
            type = 0xD8;
        }

        return type;
    }

    /**
     * arrMem holds the access, auth, password and pack page numbers in that order; only the first
     * four bytes of each read are used.
     */
    private void getBytePass(MifareUltralight mifare, int[] arrMem) throws IOException {

        byte[] data = mifare.readPages(arrMem[0]);

        String hexa0 = "" + String.format("", data[0], data[1], data[2], data[3]).toUpperCase();

        data = mifare.readPages(arrMem[1]);
        String hexa1 = "" + String.format("", data[0], data[1], data[2], data[3]).toUpperCase();

        data = mifare.readPages(arrMem[2]);

        String pwd = "" + String.format("", data[0], data[1], data[2], data[3]).toUpperCase();

        data = mifare.readPages(arrMem[3]);

        String pac = "" + String.format("", data[0], data[1], data[2], data[3]).toUpperCase();
    }

    /**
     * Returns true when byte 3 of page numPagina, read unsigned, is greater than posicionByte read
     * unsigned. For example, for 0xD7 access 0x81 is 129, so a stored 0xFF (255) gives true and
     * 0x04 gives false.
     */
    private boolean getPassDisable(MifareUltralight mifare, int numPagina, byte posicionByte) throws IOException {
        boolean isProtected = false;

        byte[] data = mifare.readPages(numPagina);


        byte cadena = data[3];

        // The unsigned widening matters above 0x7F: for 0xD5 (access 39) a stored 0x81 is -127 as
        // a signed byte but 129 here, so it counts as protected.
        if(NFCManager.unsignedToBytes(data[3]) > NFCManager.unsignedToBytes(posicionByte)) {
            isProtected = true;
        }

        return isProtected;
    }

    /**
     * Rewrites the password pages via resetPassword, then blanks the user pages with
     * writeDataClean; isProtected picks which credentials resetPassword authenticates with. Data
     * is never set on the result.
     */
    public Resultado resetData(Tag tag, boolean isProtected) {
        Resultado resultado = new Resultado();

        MifareUltralight mifare;
        mifare = MifareUltralight.get(tag);

        if(mifare == null){
            resultado.setSuccess(false);
            resultado.setError(", TAG no compatible");
            return resultado;
        }

        try {
            mifare.connect();

            this.resetPassword(mifare, isProtected);

            boolean r = this.writeDataClean(mifare);

            resultado.setSuccess(r);
            resultado.setError("");
        } catch (TagLostException e) {
            e.printStackTrace();
            resultado.setSuccess(false);
            resultado.setError("se perdi\u00f3 la comunicaci\u00f3n con el TAG");
            return resultado;
        } catch (IOException e) {
            resultado.setSuccess(false);
            resultado.setError("");
            return resultado;
        }finally {
            try {
                mifare.close();
            } catch (Exception e) {
            }
        }

        return resultado;
    }

    /**
     * b is empty for every type, so next >= b.length holds on each pass and every page from 4 to
     * counter - 1 gets espacio; for example, 0xD5 writes pages 4..35.
     */
    private boolean writeDataClean(MifareUltralight mifare) throws IOException {

        int counter = 0;
        byte[] b;

        switch(this.getTipo(mifare)) {
            case 0xD5:
                counter = 0x24;
                b = new byte[] {};
                break;

            case 0xD7:
                counter = 0x7E;
                b = new byte[] {};
                break;

            case 0xD8:
                counter = 0xDE;
                b = new byte[] {};
                break;
            default:
                return false;
        }

        int j=0;
        for(int h = 4;h<counter;h++){
            int next = j + 4;
            mifare.writePage(h, next >= b.length ? this.espacio : new byte[]{b[j],b[j+1],b[j+2],b[j+3]});
            j = next;
        }

        return true;
    }

    /**
     * Authenticates with pass/pack when isProtected is true and with passOrig/packOrig otherwise,
     * then writes the type's configuration pages. The password page gets four 0xFF bytes and the
     * pack page four 0x00 bytes. An unknown type returns after authenticating.
     */
    public void resetPassword(MifareUltralight mifare, boolean isProtected) throws IOException {

        byte[] bdataFFFF = new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
        byte[] bdata0000 = new byte[] {(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00 };

        if(isProtected) {
            this.authoriza(mifare);
        }else{
            this.authorizaOriginal(mifare);
        }

        int tipo = getTipo(mifare);

        int access = 0;
        int auth = 0;
        int pwdPage = 0;
        int packPage = 0;

        // Same page blocks as in writePassword.
        switch(tipo) {
            case 0xD5:
                access = 41;
                auth = 42;
                pwdPage = 43;
                packPage = 44;
                break;

            case 0xD7:
                access = 131;
                auth = 132;
                pwdPage = 133;
                packPage = 134;
                break;

            case 0xD8:
                access = 227;
                auth = 228;
                pwdPage = 229;
                packPage = 230;
                break;

            default:
                return;
        }

        byte[]  buffer = new byte[] {};

        mifare.writePage(access, buffer);
        // AUTH 3
        mifare.writePage(auth, buffer);
        // PASSWORD
        mifare.writePage(pwdPage, bdataFFFF);
        // PACK
        mifare.writePage(packPage, bdata0000);
    }

    /**
     * Widens a byte to its 0..255 value; for example, (byte) 0xE1, which is -31 as a Java byte,
     * becomes 225.
     */
    public static int unsignedToBytes(byte b) {
        return b & 0xFF;
    }

    private NdefRecord[] createRecordUri(String action, String codigo) throws UnsupportedEncodingException {

        try {
            URI uri = new URI("mobbi", "nfc", "/"+codigo, action);
            return new NdefRecord[] { NdefRecord.createUri(uri.toASCIIString()) };
        }catch(URISyntaxException ex){
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Serializes a single-record message holding the URI from createRecordUri.
     */
    public byte[] crearMensaje(String action, String codigo) throws FormatException, UnsupportedEncodingException {

        return new NdefMessage(createRecordUri(action,codigo)).toByteArray();
    }


    /*
     * NdefRecords que encapsulan una URI
     */
    public NdefRecord crearRecord(Uri uri){
        return NdefRecord.createUri(uri);
    }

    /**
     * Outcome holder returned by readData, write and resetData: a success flag, error text and,
     * from readData only, the decoded bytes.
     */
    public static class Resultado{
        boolean success;
        byte[] Data;
        String error;

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public byte[] getData() {
            return Data;
        }

        public void setData(byte[] data) {
            Data = data;
        }

        public String getError() {
            return error;
        }

        public void setError(String error) {
            this.error = error;
        }

    }

    /**
     * Crear el mensaje en formato NDEF
     * @param data datos a escribir
     * @return
     */
    public NdefMessage createExternalMessage(String data){
        // data.getBytes() encodes the payload with the platform default charset.
        NdefRecord extRecord = NdefRecord.createExternal("com.survivingwithandroid", "data", data.getBytes());
        return new NdefMessage(new NdefRecord[] { extRecord });
    }

    /**
     * Crear el mensaje NDEF de tipo text RTD
     * @param text texto a escribir
     * @return
     */
    public NdefMessage createTextMessage(String text) {
        try {

            // The language code comes from the default locale, for example "es" for Spanish.
            byte[] lang = Locale.getDefault().getLanguage().getBytes("UTF-8");

            byte[] textBytes = text.getBytes("UTF-8");

            int langLength = lang.length;
            int textLength = textBytes.length;
            // The payload is one status byte, then the language code, then the text; for example,
            // "es" and "hola" give 0x02, 'e', 's', 'h', 'o', 'l', 'a', which is 7 bytes. The
            // status byte holds only the language length in its low five bits and leaves the
            // encoding bit clear, which marks the text as UTF-8.
            ByteArrayOutputStream payload = new ByteArrayOutputStream(1 + langLength + textLength);

            // set status byte (see NDEF spec for actual bits)
            payload.write((byte) (langLength & 0x1F));
            // write language code
            payload.write(lang, 0, langLength);
            // write text
            payload.write(textBytes, 0, textLength);

            NdefRecord record = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload.toByteArray());
            return new NdefMessage(new NdefRecord[]{record});
        }catch(Exception ex){
            ex.printStackTrace();
            return null;
        }

    }

    /*
     * Crear NdefMessages con NdefRecords que encapsulan uris
     */
    public NdefMessage createUriMessage(String content, String typePrefix){
        // typePrefix is joined in front of content before createUri parses the result.
        NdefRecord record = NdefRecord.createUri(typePrefix + content);
        return new NdefMessage(new NdefRecord[] {record});
    }

    /**
     * Writes b unencrypted to pages 4 through counter - 1 after authenticating, taking one byte
     * index per position.
     */
    private boolean writeData2(MifareUltralight mifare, byte[] b) throws IOException {

        int counter = 0;

        switch(this.getTipo(mifare)) {
            case 0xD5:
                counter = 0x24;
                break;

            case 0xD7:
                counter = 0x7E;
                break;

            case 0xD8:
                counter = 0xDE;
                break;

            default:
                return false;
        }

        if(this.authoriza(mifare)){
            int j=0;
            // Each page takes four consecutive indexes of b, so page h starts at index 4 * (h -
            // 4); with counter 0x24 the loop covers indexes 0..127.
            for(int h = 4;h<counter;h++){
                // Past the end of the data, index 0x20 of the data is used instead
                int p0 = (j<b.length) ? j : 0x20;
                j++;
                int p1 = (j<b.length) ? j : 0x20;
                j++;
                int p2 = (j<b.length) ? j : 0x20;
                j++;
                int p3 = (j<b.length) ? j : 0x20;
                j++;
                mifare.writePage(h,new byte[]{b[p0], b[p1], b[p2], b[p3]});
            }
            return true;
        }else{
            return false;
        }
    }

    /**
     * Writes msg through Ndef when the tag already supports it, and otherwise formats the tag as
     * NDEF with msg through NdefFormatable. A null tag, a tag with neither tech, or any exception
     * leaves the tag unwritten, with only a printed stack trace and nothing returned to the
     * caller.
     */
    public void writeTag(Tag tag, NdefMessage msg) {
        if (tag != null) {
            try {
                Ndef ndefTag = Ndef.get(tag);
                if (ndefTag == null) {
                    // Formatable
                    NdefFormatable format = NdefFormatable.get(tag);
                    if (format != null) {
                        try {
                            format.connect();
                            format.format(msg);
                            format.close();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    ndefTag.connect();
                    ndefTag.writeNdefMessage(msg);
                    ndefTag.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
