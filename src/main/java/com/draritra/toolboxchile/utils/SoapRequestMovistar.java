/*
 * Static helpers that each build one SOAP 1.1 request as a hand-concatenated XML string, post it
 * with a newly created Apache HttpClient, and return the response body as text. Every public
 * request method follows the same sequence: read its endpoint URL from string resources, create a
 * client, splice caller values into the envelope through xmlText, add the SOAPAction, Content-Type
 * and gzip headers, execute, and hand the entity to getHandledResponse. That helper unwraps a
 * gzip-encoded body and decodes it as UTF-8. No state is shared between calls, because each call
 * builds its own client and connection manager. The calls perform blocking network I/O, so Android
 * callers must run them off the main thread.
 */
package com.draritra.toolboxchile.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.draritra.toolboxchile.Globales;
import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.dynamicforms.data.Answer;
import com.draritra.toolboxchile.objects.FormularioEnvio;
import com.draritra.toolboxchile.objects.GzipDecompressingEntity;
import com.draritra.toolboxchile.objects.MATERIAL_;
import com.draritra.toolboxchile.objects.ParametrosEnvioForm;
import com.draritra.toolboxchile.objects.PelosData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;

/**
 * Holds only static members and is never instantiated by the code shown. It is used as a namespace
 * for request builders that share the two client factories, xmlText and getHandledResponse.
 */
public class SoapRequestMovistar {


    /**
     * Builds a client whose HTTPS trust comes only from the BKS keystore bundled as a raw
     * resource, not from the device's system certificate store. Within this class, only
     * getActivitiesToa uses this variant; every other request method calls the no-argument
     * overload. Both factories build a new ThreadSafeClientConnManager on every call, so no
     * connections are reused between requests.
     */
    private static HttpClient getNewHttpClient(Context context) throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException, UnrecoverableKeyException, IOException, CertificateException {
        // BKS is the Bouncy Castle keystore format that Android's security provider can read. A
        // keystore resource saved in another format makes load throw instead of returning an empty
        // store.
        KeyStore trustStore = KeyStore.getInstance("BKS");
        InputStream instream = context.getResources().openRawResource(R.raw.mykeystore);
        // The finally block closes the resource stream even when load throws, for example on a
        // wrong password or a corrupt file. The exception then propagates to the request method's
        // caller.
        try {
            trustStore.load(instream, "<keystore-password>".toCharArray());
        } finally {
            instream.close();
        }

        // Server certificate chains are verified against the certificates in trustStore. A server
        // whose chain does not end in one of those certificates fails the TLS handshake with an
        // SSLException out of execute.
        SSLSocketFactory sf = new SSLSocketFactory(trustStore);
        // The strict verifier requires the certificate's host names to match the URL host, and a
        // wildcard covers only one label. For example, *.a.b matches x.a.b but not y.x.a.b.
        sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);

        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

        // Both timeouts are in milliseconds, so 120000 is two minutes to open the connection and
        // two minutes of read inactivity. These are the only timeouts applied for
        // getActivitiesToa's client until the request parameters there lower them.
        HttpConnectionParams.setConnectionTimeout(params, 120000);
        HttpConnectionParams.setSoTimeout(params, 120000);

        SchemeRegistry registry = new SchemeRegistry();
        // Registering both schemes lets the endpoint resource use either http or https. The scheme
        // in the URL string selects the socket factory, and only https goes through the pinned
        // trust store.
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", sf, 443));

        // The thread-safe manager allows concurrent executes on the same client. Each method here
        // issues exactly one request per client it creates, so that concurrency is not exercised
        // within this class.
        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
        return new DefaultHttpClient(ccm, params);
    }

    /**
     * Shared factory for all request methods except getActivitiesToa. HTTPS here uses the
     * library's default SSLSocketFactory, which validates against the platform's installed trust
     * anchors with its default browser-compatible hostname check.
     */
    public static HttpClient getNewHttpClient() throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException, UnrecoverableKeyException, IOException, CertificateException {
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        trustStore.load(null, null);

        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

        // 300000 ms is five minutes for both connect and read. getCertifyDSL,
        // sendCoppergateResultsData, getActivitiesToa, getContingencyClosingFormDataList and
        // getMapMarkers override these per request, and the remaining methods keep the five-minute
        // limits.
        HttpConnectionParams.setConnectionTimeout(params, 300000);
        HttpConnectionParams.setSoTimeout(params, 300000);

        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // The https scheme uses the default socket factory, so certificate validation follows the
        // device's system store rather than any bundled keystore.
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
        return new DefaultHttpClient(ccm, params);
    }




    /**
     * Posts a CambioDeco request carrying the phone, petition and activity identifiers, GPS
     * position, decoder model and two pairs of serials. The parameter list takes the Alta pair
     * before the Baja pair, while the XML writes SeriesBaja first. Callers must pass arguments by
     * position with care, because swapping them silently exchanges the two series blocks. The
     * comentario parameter is not written into the envelope.
     */
    public static String changeDeco(Context context, String imei, String imsi, String phone,
                                    String numPeticion, String idActivity, String gpsLat, String gpsLng,
                                    String serieDecoAlta, String serieTarjetaAlta,
                                    String serieDecoBaja, String serieTarjetaBaja, String modeloDeco, String comentario)
            throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException, UnrecoverableKeyException, IOException, CertificateException {
        // Reads its endpoint from the cambioDecoEndpoint resource. No other method in this class
        // uses that resource, while most others use endpoint or endpointDinamycForm.
        String URL = context.getResources().getString(R.string.cambioDecoEndpoint);

        // MMddHHmmss gives ten digits: month, day, hour, minute and second, with no year, in the
        // device's default time zone. A new SimpleDateFormat per call avoids sharing that
        // non-thread-safe class across threads.
        SimpleDateFormat formateador = new SimpleDateFormat("MMddHHmmss");
        Date date = new Date();

        HttpClient httpClient = getNewHttpClient();

        HttpPost httppost = new HttpPost(URL);
        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/";
        soapEnvelope.dotNet = false;
        soapEnvelope.implicitTypes = true;

        String fecha_hora = formateador.format(date).toString();
        // Only the values passed through xmlText, plus the timestamp, change between calls. Every
        // other element and its text, including the question-mark fields and the XML comments, is
        // sent exactly as written.
        String envelope = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:Demo\">\n" +
                "<soapenv:Header/>\n" +
                "<soapenv:Body>\n" +
                "<urn:CambioDeco soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n" +
                "<RequestCambioDTH xsi:type=\"urn:RequestCambioDTH\">\n" +
                "<Operation xsi:type=\"urn:OperationType\">\n" +
                "<OperationCode xsi:type=\"xsd:string\">?</OperationCode>\n" +
                "<OperationId xsi:type=\"xsd:string\">?</OperationId>\n" +
                "<!--Optional:-->\n" +
                "<DateTime xsi:type=\"xsd:string\">" + formateador.format(date) + "</DateTime>\n" +
                "<!--Optional:-->\n" +
                "<IdUser xsi:type=\"xsd:string\">?</IdUser>\n" +
                "<IMEI xsi:type=\"xsd:string\">" + xmlText(imei) + "</IMEI>\n" +
                "<IMSI xsi:type=\"xsd:string\">" + xmlText(imsi) + "</IMSI>\n" +
                "<TOA xsi:type=\"xsd:string\">?</TOA>\n" +
                "</Operation>\n" +
                "<Service xsi:type=\"urn:ServiceCambioDTH\">\n" +
                "<Phone xsi:type=\"xsd:string\">" + xmlText(phone) + "</Phone>\n" +
                "<NumPeticion xsi:type=\"xsd:string\">" + xmlText(numPeticion) + "</NumPeticion>\n" +
                "<IdActivity xsi:type=\"xsd:string\">" + xmlText(idActivity) + "</IdActivity>\n" +
                "<GPSLat xsi:type=\"xsd:string\">" + xmlText(gpsLat) + "</GPSLat>\n" +
                "<GPSLng xsi:type=\"xsd:string\">" + xmlText(gpsLng) + "</GPSLng>\n" +

                "<ModeloDeco xsi:type=\"xsd:string\">" + xmlText(modeloDeco) + "</ModeloDeco>\n" +
                "<SeriesBaja xsi:type=\"urn:SeriesCambioDeco\">\n" +
                "<SerieDeco xsi:type=\"xsd:string\">" + xmlText(serieDecoBaja) + "</SerieDeco>\n" +
                "<SerieTarjeta xsi:type=\"xsd:string\">" + xmlText(serieTarjetaBaja) + "</SerieTarjeta>\n" +
                "</SeriesBaja>\n" +
                "<SeriesAlta xsi:type=\"urn:SeriesCambioDeco\">\n" +
                "<SerieDeco xsi:type=\"xsd:string\">" + xmlText(serieDecoAlta) + "</SerieDeco>\n" +
                "<SerieTarjeta xsi:type=\"xsd:string\">" + xmlText(serieTarjetaAlta) + "</SerieTarjeta>\n" +
                "</SeriesAlta>\n" +
                "</Service>\n" +
                "</RequestCambioDTH>\n" +
                "</urn:CambioDeco>\n" +
                "</soapenv:Body>\n" +
                "</soapenv:Envelope>";

        // StringEntity encodes the envelope as UTF-8 bytes, which matches the charset named in the
        // Content-Type header added below. Non-ASCII text in comments or names therefore reaches
        // the server intact.
        StringEntity entity = new StringEntity(envelope, HTTP.UTF_8);
        entity.setContentType("text/xml");
        httppost.setEntity(entity);

        // Headers are only collected on the request object here. They are sent when execute runs,
        // so adding them after setEntity, as this method does, gives the same wire request as the
        // other methods' order.
        httppost.addHeader("urn:Demo#CambioDeco", URL);
        // SOAP 1.1 expects the SOAPAction value as a quoted URI, hence the escaped quotes around
        // urn:Demo#CambioDeco.
        httppost.addHeader("SOAPAction", "\"" + "urn:Demo#CambioDeco\"");
        // Because Content-Type is added explicitly, the client's request interceptor does not add
        // the entity's bare text/xml type. The server therefore sees the header that carries
        // charset=UTF-8.
        httppost.addHeader("Content-Type", "text/xml;charset=UTF-8");
        // Advertising gzip lets the server compress the reply. getHandledResponse checks
        // Content-Encoding and unwraps only when gzip is named, so an uncompressed reply is also
        // handled.
        httppost.addHeader("Accept-Encoding", "gzip");

        // execute blocks until headers arrive or a timeout fires, and it throws IOException on
        // network failure. The status code is not inspected, so a SOAP fault body, usually sent
        // with status 500, is returned as an ordinary string for the caller to parse.
        HttpResponse response = httpClient.execute(httppost);
        HttpEntity responseEntity = response.getEntity();

        String responseAux = "";
        // getHandledResponse reads the whole body into memory and consumes the entity. Its result
        // is the method's return value unchanged.
        responseAux = getHandledResponse(responseEntity);

        return responseAux;
    }

    /**
     * A value is treated as a file path to a JPEG if it contains ".jpeg" or ".jpg" anywhere, in
     * all-lower or all-upper case only. Mixed case such as ".Jpg" falls through and is sent as
     * plain text. A plain answer that merely contains ".jpg" is also treated as an image path.
     * value must be non-null, since contains is called on it.
     */
    public static boolean isImageAnswer(String value) {
        // Four separate contains checks are needed because String.contains is case-sensitive. For
        // example, "/x/IMG_1.JPG" matches the fourth check, while "/x/a.jPg" matches none of them.
        return value.contains(".jpeg") || value.contains(".jpg") || value.contains(".JPEG") || value.contains(".JPG");
    }

    /**
     * The image at path as a form answer sends it: recompressed at JPEG quality 25 before encoding,
     * which keeps the base64 payload inside the single SOAP string small (raising the quality grows
     * every image answer in the request). Base64.DEFAULT inserts a line break every 76 output
     * characters, so the Value element holds multi-line text.
     */
    public static String imageAnswer(String path) {
        Bitmap bm = BitmapFactory.decodeFile(path);
        // BitmapFactory.decodeFile returns null when the path does not exist or the file cannot be
        // decoded. The answer then becomes an empty string, so the Value element is sent empty
        // rather than the request failing.
        if (bm == null) {
            return "";
        }
        ByteArrayOutputStream jpegStream = new ByteArrayOutputStream();
        // compress writes the re-encoded JPEG into the in-memory stream. The original file is left
        // untouched.
        bm.compress(Bitmap.CompressFormat.JPEG, 25, jpegStream);
        return Base64.encodeToString(jpegStream.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Posts a saveDynamicFormData OutputRequest in which every Answer becomes one ListValue of
     * four Properties: parent_id, question_id, value and image_size. Answers whose value looks
     * like a JPEG path are replaced by the base64 of that image, recompressed by imageAnswer. The
     * header part carries the GPS position, device IMEI, petition number, form id and phone.
     */
    public static String sendDinamycForm(Context context, String imei, ArrayList<Answer> respuestas, String idFormulario, String numPet, String gpsLat, String gpsLng, String fono)
            throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException, UnrecoverableKeyException, IOException, CertificateException {
        // endpointDinamycForm is shared with sendCoppergateResultsData, getActivitiesToa and
        // getContingencyClosingFormDataList. Changing that resource redirects all four requests.
        String URL = context.getResources().getString(R.string.endpointDinamycForm);

        SimpleDateFormat formateador = new SimpleDateFormat("MMddHHmmss");
        Date date = new Date();

        HttpClient httpClient = getNewHttpClient();

        HttpPost httppost = new HttpPost(URL);
        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/";
        soapEnvelope.dotNet = false;
        soapEnvelope.implicitTypes = true;
        // The opening part leaves the Data and outer ListValue elements open, and the loop appends
        // answers inside them. The closing tags are appended after the loop, so the three pieces
        // must stay balanced when the structure is edited.
        String envelope = "<soapenv:Envelope " +
                "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                "xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                "xmlns:urn=\"urn:Demo\"><soapenv:Header/>" +
                "<soapenv:Body>" +
                "<urn:OutputRequest soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                "<OperationRequest xsi:type=\"urn:OperationRequest\">" +
                "<Header xsi:type=\"urn:HeaderRequest\">" +
                "<DateTime xsi:type=\"xsd:string\">" + formateador.format(date) + "</DateTime>" +
                "<Operation xsi:type=\"xsd:string\">saveDynamicFormData</Operation>" +
                "<Destination xsi:type=\"xsd:string\"></Destination>" +
                "<Lat>" + xmlText(gpsLat) + "</Lat><Lng>" + xmlText(gpsLng) + "</Lng><Imei>" + xmlText(imei) + "</Imei>" +
                "<Numpet>" + xmlText(numPet) + "</Numpet><FormId>" + xmlText(idFormulario) + "</FormId>" +
                "<FONO>" + xmlText(fono) + "</FONO>" +
                "</Header>" +
                "<Data xsi:type=\"urn:DataRequest\"><ListValue xsi:type=\"tns:ListValue\">";
        // Answers are written in list order. An empty list produces an empty ListValue, and the
        // request is still sent. respuestas itself must be non-null.
        for (int i = 0; i < respuestas.size(); i++) {
            // getValue must be non-null, since isImageAnswer calls contains on it. A value such as
            // "/storage/x/foto.jpg" takes the image branch, while "OK" takes the text branch.
            if (isImageAnswer(respuestas.get(i).getValue())) {
                // The base64 alphabet has no XML-special characters, which is why this string is
                // appended without xmlText.
                String imagenString = imageAnswer(respuestas.get(i).getValue());
                // The image branch always sends image_size as the literal 1 and ignores the
                // answer's own getSizeImage value, which only the text branch uses.
                envelope += "<Property xsi:type=\"tns:Property\">" +
                        "<ListValue xsi:type=\"tns:ListValue\">" +
                        "<Property xsi:type=\"urn:Property\">" +
                        "<Name xsi:type=\"xsd:string\">parent_id</Name>" +
                        "<Value xsi:type=\"xsd:string\">" + xmlText(respuestas.get(i).getParent()) + "</Value>" +
                        "</Property>" +
                        "<Property xsi:type=\"urn:Property\">" +
                        "<Name xsi:type=\"xsd:string\">question_id</Name>" +
                        "<Value xsi:type=\"xsd:string\">" + xmlText(respuestas.get(i).getQuestion_id()) + "</Value>" +
                        "</Property>" +
                        "<Property xsi:type=\"urn:Property\">" +
                        "<Name xsi:type=\"xsd:string\">value</Name>" +
                        "<Value xsi:type=\"xsd:string\">" + imagenString + "</Value>" +
                        "</Property>" +
                        "<Property xsi:type=\"urn:Property\">" +
                        "<Name xsi:type=\"xsd:string\">image_size</Name>" +
                        "<Value xsi:type=\"xsd:string\">1</Value>" +
                        "</Property>" +
                        "</ListValue>" +
                        "</Property>";

            } else {
                // In the text branch, every field is escaped. A null getSizeImage is sent as the
                // text "null" because xmlText uses String.valueOf.
                envelope += "<Property xsi:type=\"tns:Property\">" +
                        "<ListValue xsi:type=\"tns:ListValue\">" +
                        "<Property xsi:type=\"urn:Property\">" +
                        "<Name xsi:type=\"xsd:string\">parent_id</Name>" +
                        "<Value xsi:type=\"xsd:string\">" + xmlText(respuestas.get(i).getParent()) + "</Value>" +
                        "</Property>" +
                        "<Property xsi:type=\"urn:Property\">" +
                        "<Name xsi:type=\"xsd:string\">question_id</Name>" +
                        "<Value xsi:type=\"xsd:string\">" + xmlText(respuestas.get(i).getQuestion_id()) + "</Value>" +
                        "</Property>" +
                        "<Property xsi:type=\"urn:Property\">" +
                        "<Name xsi:type=\"xsd:string\">value</Name>" +
                        "<Value xsi:type=\"xsd:string\">" + xmlText(respuestas.get(i).getValue()) + "</Value>" +
                        "</Property>" +
                        "<Property xsi:type=\"urn:Property\">" +
                        "<Name xsi:type=\"xsd:string\">image_size</Name>" +
                        "<Value xsi:type=\"xsd:string\">" + xmlText(respuestas.get(i).getSizeImage()) + "</Value>" +
                        "</Property>" +
                        "</ListValue>" +
                        "</Property>";
            }
        }
        // These tags close the ListValue and Data opened in the initial string, then the request,
        // body and envelope elements, in reverse order of opening.
        envelope += "</ListValue></Data>" +
                "</OperationRequest>" +
                "</urn:OutputRequest>" +
                "</soapenv:Body>" +
                "</soapenv:Envelope>";

        StringEntity entity = new StringEntity(envelope, HTTP.UTF_8);
        entity.setContentType("text/xml");
        // Uses the same OutputRequest SOAPAction as getResolutions. The Operation element inside
        // the header, saveDynamicFormData here, is what differs between the two bodies.
        httppost.addHeader("urn:Demo#OutputRequest", URL);
        httppost.addHeader("SOAPAction", "\"" + "urn:Demo#OutputRequest\"");
        httppost.addHeader("Content-Type", "text/xml;charset=UTF-8");
        httppost.addHeader("Accept-Encoding", "gzip");
        httppost.setEntity(entity);

        // No per-request timeouts are set, so this upload runs under the client's five-minute
        // connect and read limits. That leaves room for large envelopes carrying several base64
        // images.
        HttpResponse response = httpClient.execute(httppost);
        HttpEntity responseEntity = response.getEntity();

        String responseAux = "";
        responseAux = getHandledResponse(responseEntity);

        return responseAux;
    }

    /**
     * Posts an OutputRequest whose Operation is the caller's operationCode. Its Data section is
     * built from parameterValues, one Property per map entry. The map's value goes into Name and
     * its key goes into Value, which is the reverse of what the variable names suggest.
     */
    public static String getResolutions(Context context, String operationCode, HashMap<String, String> parameterValues)
            throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException, UnrecoverableKeyException, IOException, CertificateException {
        // Reads its endpoint from the endpointQuiebre resource, which no other method in this
        // class uses.
        String URL = context.getResources().getString(R.string.endpointQuiebre);

        // The Property elements are collected in a StringBuilder first because the envelope is
        // assembled in a single expression after the loop.
        StringBuilder data = new StringBuilder();
        SimpleDateFormat formatear = new SimpleDateFormat("MMddHHmmss");
        Date date = new Date();

        HttpClient httpClient = getNewHttpClient();

        HttpPost httppost = new HttpPost(URL);
        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/";
        soapEnvelope.dotNet = false;
        soapEnvelope.implicitTypes = true;

        // HashMap iteration order is unspecified, so the Property elements can appear in any order
        // and may differ between runs. The server side must not depend on their sequence. An empty
        // map yields an empty Data element.
        Iterator it = parameterValues.entrySet().iterator();
        while (it.hasNext()) {
            // The raw Iterator and Map.Entry types require the cast on getKey below. A key that is
            // not a String would throw ClassCastException in the saveResolutionData branch.
            Map.Entry e = (Map.Entry) it.next();
            // operationCode must be non-null, since equals is called on it. The comparison gives
            // the same result for every entry, so all Properties use the same branch.
            if (operationCode.equals("saveResolutionData")) {
                String key = (String) e.getKey();
                // For saveResolutionData, the first three characters of the key are dropped. For
                // example, key "id_42" with value "color" gives Name "color" and Value "42". A key
                // shorter than three characters throws StringIndexOutOfBoundsException and aborts
                // the request before anything is sent.
                data.append("<Property xsi:type=\"urn:Property\"><Name xsi:type=\"xsd:string\">" + xmlText(e.getValue()) + "</Name><Value xsi:type=\"xsd:string\">" + xmlText(key.substring(3)) + "</Value><ListValue xsi:type=\"urn:ListValue\"><Property/></ListValue></Property>");
            } else {
                // For any other operation, the whole key is used. With the same entry, Name is
                // "color" and Value is "id_42".
                data.append("<Property xsi:type=\"urn:Property\"><Name xsi:type=\"xsd:string\">" + xmlText(e.getValue()) + "</Name><Value xsi:type=\"xsd:string\">" + xmlText(e.getKey()) + "</Value><ListValue xsi:type=\"urn:ListValue\"><Property/></ListValue></Property>");
            }
        }
        // Unlike the other envelopes, this one starts with an XML declaration naming utf-8, which
        // agrees with the UTF-8 entity encoding below. operationCode is escaped into the Operation
        // element, so free text cannot break the header.
        String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:Demo\"><soapenv:Header/>" +
                "<soapenv:Body>" +
                "<urn:OutputRequest soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                "<OperationRequest xsi:type=\"urn:OperationRequest\">" +
                "<Header xsi:type=\"urn:HeaderRequest\">" +
                "<Company xsi:type=\"xsd:string\">?</Company>" +
                "<Login xsi:type=\"xsd:string\">?</Login>" +
                "<PasswordHash xsi:type=\"xsd:string\">?</PasswordHash>" +
                "<DateTime xsi:type=\"xsd:string\">" + formatear.format(date).toString() + "</DateTime>" +
                "<Operation xsi:type=\"xsd:string\">" + xmlText(operationCode) + "</Operation>" +
                "<Destination xsi:type=\"xsd:string\">?</Destination>" +
                "</Header>" +
                "<Data xsi:type=\"urn:DataRequest\">" + data.toString() + "</Data>" +
                "</OperationRequest>" +
                "</urn:OutputRequest>" +
                "</soapenv:Body>" +
                "</soapenv:Envelope>";


        StringEntity entity = new StringEntity(envelope, HTTP.UTF_8);
        entity.setContentType("text/xml");
        httppost.addHeader("urn:Demo#OutputRequest", URL);
        httppost.addHeader("SOAPAction", "\"" + "urn:Demo#OutputRequest\"");
        httppost.addHeader("Content-Type", "text/xml;charset=UTF-8");
        httppost.addHeader("Accept-Encoding", "gzip");
        httppost.setEntity(entity);

        HttpResponse response = httpClient.execute(httppost);
        HttpEntity responseEntity = response.getEntity();

        String responseAux = "";
        responseAux = getHandledResponse(responseEntity);

        return responseAux;
    }

    /**
     * Posts an sca_getFiberData request built from the IMEI, phone, appointment number and
     * activity id. MSISDN is always sent as an empty element, and no timestamp is included.
     */
    public static String getFiberData(Context context, String imei, String fone, String appNumber, String idActivity)
            throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException, UnrecoverableKeyException, IOException, CertificateException {
        // Reads its endpoint from the endpointFftx resource, which no other method here uses.
        String URL = context.getResources().getString(R.string.endpointFftx);
        HttpClient httpClient = getNewHttpClient();

        HttpPost httppost = new HttpPost(URL);
        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/";
        soapEnvelope.dotNet = false;
        soapEnvelope.implicitTypes = true;

        // The newlines and indentation inside the literal are part of the body text. XML parsers
        // treat them as whitespace between elements.
        String envelope = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:Demo\">\n" +
                "  <soapenv:Header/>\n" +
                "  <soapenv:Body>\n" +
                "     <urn:sca_getFiberData soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n" +
                "        <request xsi:type=\"urn:requestgetFiberData\">\n" +
                "           <IMEI xsi:type=\"xsd:string\">" + xmlText(imei) + "</IMEI>\n" +
                "           <MSISDN xsi:type=\"xsd:string\"></MSISDN>\n" +
                "           <Phone xsi:type=\"xsd:string\">" + xmlText(fone) + "</Phone>\n" +
                "           <apptNumber xsi:type=\"xsd:string\">" + xmlText(appNumber) + "</apptNumber>\n" +
                "           <idActivity xsi:type=\"xsd:string\">" + xmlText(idActivity) + "</idActivity>\n" +
                "        </request>\n" +
                "     </urn:sca_getFiberData>\n" +
                "  </soapenv:Body>\n" +
                "</soapenv:Envelope>";


        StringEntity entity = new StringEntity(envelope, HTTP.UTF_8);
        entity.setContentType("text/xml");
        httppost.addHeader("urn:Demo#sca_getFiberData", URL);
        httppost.addHeader("SOAPAction", "\"" + "urn:Demo#sca_getFiberData\"");
        httppost.addHeader("Content-Type", "text/xml;charset=UTF-8");
        httppost.addHeader("Accept-Encoding", "gzip");
        httppost.setEntity(entity);

        HttpResponse response = httpClient.execute(httppost);
        HttpEntity responseEntity = response.getEntity();

        String responseAux = "";
        responseAux = getHandledResponse(responseEntity);

        return responseAux;
    }

    /**
     * Posts a resourceRelease request. It combines the caller's status, note, defect, type, code,
     * cable, function and logical unit values with fields read from the PelosData argument, so
     * pelo must be non-null. The city code is written to both regionCode and regionCodeInitial,
     * and the central code to both centralOffice and siteCode. circuitType is fixed at 2, while
     * MSDIN, lateral and availableLogicalUnit are sent empty.
     */
    public static String getCambioPelo(Context context, String imei, String appNumber, String idActivity,
                                       PelosData pelo, String logicalUnitStatusFrom, String note,
                                       String defectType, String tipo, String codigo, String logicalCableCode, String function, String logicalUnit)
            throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException, UnrecoverableKeyException, IOException, CertificateException {
        String URL = context.getResources().getString(R.string.endpoint);
        HttpClient httpClient = getNewHttpClient();

        HttpPost httppost = new HttpPost(URL);
        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/";
        soapEnvelope.dotNet = false;
        soapEnvelope.implicitTypes = true;

        // Each getter on pelo is called once per element it fills. The two region and site
        // elements therefore always carry identical values within one request.
        String envelope = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:Demo\">\n" +
                "   <soapenv:Header/>\n" +
                "   <soapenv:Body>\n" +
                "      <urn:resourceRelease soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n" +
                "         <request xsi:type=\"urn:requestResourceRelease\">\n" +
                "            <MSDIN xsi:type=\"xsd:string\"></MSDIN>\n" +
                "            <IMEI xsi:type=\"xsd:string\">" + xmlText(imei) + "</IMEI>\n" +
                "            <apptNumber xsi:type=\"xsd:string\">" + xmlText(appNumber) + "</apptNumber>\n" +
                "            <idActivity xsi:type=\"xsd:string\">" + xmlText(idActivity) + "</idActivity>\n" +
                "            <serviceNumber xsi:type=\"xsd:string\">" + xmlText(pelo.getServiceNumber()) + "</serviceNumber>\n" +
                "            <regionCode xsi:type=\"xsd:string\">" + xmlText(pelo.getCityCode()) + "</regionCode>\n" +
                "            <centralOffice xsi:type=\"xsd:string\">" + xmlText(pelo.getCentralCode()) + "</centralOffice>\n" +
                "            <resourceOrder xsi:type=\"xsd:string\">" + xmlText(pelo.getResourceOrder()) + "</resourceOrder>\n" +
                "            <circuitType xsi:type=\"xsd:string\">2</circuitType>\n" +
                "            <circuitId xsi:type=\"xsd:string\">" + xmlText(pelo.getOspCircuitID()) + "</circuitId>\n" +
                "            <logicalUnitStatusFrom xsi:type=\"xsd:string\">" + xmlText(logicalUnitStatusFrom) + "</logicalUnitStatusFrom>\n" +
                "            <note xsi:type=\"xsd:string\">" + xmlText(note) + "</note>\n" +
                "            <defectType xsi:type=\"xsd:string\">" + xmlText(defectType) + "</defectType>\n" +
                "            <type xsi:type=\"xsd:string\">" + xmlText(tipo) + "</type>\n" +
                "            <code xsi:type=\"xsd:string\">" + xmlText(codigo) + "</code>\n" +
                "            <regionCodeInitial xsi:type=\"xsd:string\">" + xmlText(pelo.getCityCode()) + "</regionCodeInitial>\n" +
                "            <siteCode xsi:type=\"xsd:string\">" + xmlText(pelo.getCentralCode()) + "</siteCode>\n" +
                "            <logicalCableCode xsi:type=\"xsd:string\">" + xmlText(logicalCableCode) + "</logicalCableCode>\n" +
                "            <lateral xsi:type=\"xsd:string\"></lateral>\n" +
                "            <function xsi:type=\"xsd:string\">" + xmlText(function) + "</function>\n" +
                "            <logicalUnit xsi:type=\"xsd:string\">" + xmlText(logicalUnit) + "</logicalUnit>\n" +
                "            <availableLogicalUnit xsi:type=\"xsd:string\"></availableLogicalUnit>\n" +
                "         </request>\n" +
                "      </urn:resourceRelease>\n" +
                "   </soapenv:Body>\n" +
                "</soapenv:Envelope>";

        StringEntity entity = new StringEntity(envelope, HTTP.UTF_8);
        entity.setContentType("text/xml");
        httppost.addHeader("urn:Demo#resourceRelease", URL);
        httppost.addHeader("SOAPAction", "\"" + "urn:Demo#resourceRelease\"");
        httppost.addHeader("Content-Type", "text/xml;charset=UTF-8");
        httppost.addHeader("Accept-Encoding", "gzip");
        httppost.setEntity(entity);

        HttpResponse response = httpClient.execute(httppost);
        HttpEntity responseEntity = response.getEntity();

        String responseAux = "";
        responseAux = getHandledResponse(responseEntity);

        return responseAux;
    }

    /**
     * Posts a GetForum request that carries only a filter string and a record count. The Operation
     * block is fixed text, with no device identifiers or timestamp. numberRecords is a string, so
     * the caller decides its formatting, for example "20".
     */
    public static String getListForum(Context context, String filtro, String numberRecords)
            throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException, UnrecoverableKeyException, IOException, CertificateException {
        String URL = context.getResources().getString(R.string.endpoint);
        HttpClient httpClient = getNewHttpClient();

        HttpPost httppost = new HttpPost(URL);
        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/";
        soapEnvelope.dotNet = false;
        soapEnvelope.implicitTypes = true;

        String envelope = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:Demo\">" +
                "<soapenv:Header/>" +
                "<soapenv:Body>" +
                "<urn:GetForum soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                "<RequestAllForum xsi:type=\"urn:RequestAllForum\">" +
                "<Operation xsi:type=\"urn:OperationType\">" +
                "<OperationCode xsi:type=\"xsd:string\">?</OperationCode>" +
                "<OperationId xsi:type=\"xsd:string\">?</OperationId>" +
                "<!--Optional:-->" +
                "<DateTime xsi:type=\"xsd:string\">?</DateTime>" +
                "<!--Optional:-->" +
                "<IdUser xsi:type=\"xsd:string\">?</IdUser>" +
                "<IMEI xsi:type=\"xsd:string\">?</IMEI>" +
                "<IMSI xsi:type=\"xsd:string\">?</IMSI>" +
                "</Operation>" +
                "<Service xsi:type=\"urn:ServiceAllForumIn\">" +
                "<AllForum xsi:type=\"urn:AllForumIn\">" +
                "<Input xsi:type=\"urn:AllForumInData\">" +
                "<Filtro xsi:type=\"xsd:string\">" + xmlText(filtro) + "</Filtro>" +
                "<NumberRecords xsi:type=\"xsd:string\">" + xmlText(numberRecords) + "</NumberRecords>" +
                "</Input>" +
                "</AllForum>" +
                "</Service>" +
                "</RequestAllForum>" +
                "</urn:GetForum>" +
                "</soapenv:Body>" +
                "</soapenv:Envelope>";


        StringEntity entity = new StringEntity(envelope, HTTP.UTF_8);
        entity.setContentType("text/xml");
        httppost.addHeader("urn:Demo#GetForum", URL);
        httppost.addHeader("SOAPAction", "\"" + "urn:Demo#GetForum\"");
        httppost.addHeader("Content-Type", "text/xml;charset=UTF-8");
        httppost.addHeader("Accept-Encoding", "gzip");
        httppost.setEntity(entity);

        HttpResponse response = httpClient.execute(httppost);
        HttpEntity responseEntity = response.getEntity();

        String responseAux = "";
        responseAux = getHandledResponse(responseEntity);

        return responseAux;
    }

    /**
     * Posts a CertifyDSL request with the phone, a type and value pair, coordinates, the Wi-Fi
     * SSID and the device identifiers. The same ten-digit MMddHHmmss timestamp fills both
     * OperationId and DateTime, so two requests sent within the same second carry equal
     * OperationIds.
     */
    public static String getCertifyDSL(Context context, String phone, String type, String value, String imei, String imsi, String coordX, String coordY, String toa, String wifiSSID)
            throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException, UnrecoverableKeyException, IOException, CertificateException {
        String URL = context.getResources().getString(R.string.endpoint);
        SimpleDateFormat formateador = new SimpleDateFormat("MMddHHmmss");
        Date fecha = new Date();

        HttpClient httpClient = getNewHttpClient();

        HttpPost httppost = new HttpPost(URL);
        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/";
        soapEnvelope.dotNet = false;
        soapEnvelope.implicitTypes = true;

        // type and value are caller strings escaped into Type and Value. Because they are separate
        // parameters, the meaning of value depends entirely on what the caller passes as type.
        String envelope = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:Demo\">" +
                "<soapenv:Header/>" +
                "<soapenv:Body>" +
                "<urn:CertifyDSL soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                "<RequestCertifyDSL xsi:type=\"urn:RequestCertifyDSL\">" +
                "<Operation xsi:type=\"urn:OperationType\">" +
                "<OperationCode xsi:type=\"xsd:string\">?</OperationCode>" +
                "<OperationId xsi:type=\"xsd:string\">" + formateador.format(fecha).toString() + "</OperationId>" +
                "<DateTime xsi:type=\"xsd:string\">" + formateador.format(fecha).toString() + "</DateTime>" +
                "<IdUser xsi:type=\"xsd:string\">?</IdUser>" +
                "<IMEI xsi:type=\"xsd:string\">" + xmlText(imei) + "</IMEI>" +
                "<IMSI xsi:type=\"xsd:string\">" + xmlText(imsi) + "</IMSI>" +
                "<TOA xsi:type=\"xsd:string\">" + xmlText(toa) + "</TOA>" +
                "</Operation>" +
                "<Service xsi:type=\"urn:ServiceCertifyDSLIn\">" +
                "<CertifyDSL xsi:type=\"urn:CertifyDSLIn\">" +
                "<Input xsi:type=\"urn:CertifyDSLInData\">" +
                "<Phone xsi:type=\"xsd:string\">" + xmlText(phone) + "</Phone>" +
                "<Type xsi:type=\"xsd:string\">" + xmlText(type) + "</Type>" +
                "<Value xsi:type=\"xsd:string\">" + xmlText(value) + "</Value>" +
                "<CoordX xsi:type=\"xsd:string\">" + xmlText(coordX) + "</CoordX>" +
                "<CoordY xsi:type=\"xsd:string\">" + xmlText(coordY) + "</CoordY>" +
                "<WifiSSID xsi:type=\"xsd:string\">" + xmlText(wifiSSID) + "</WifiSSID>" +
                "</Input>" +
                "</CertifyDSL>" +
                "</Service>" +
                "</RequestCertifyDSL>" +
                "</urn:CertifyDSL>" +
                "</soapenv:Body>" +
                "</soapenv:Envelope>";

        StringEntity entity = new StringEntity(envelope, HTTP.UTF_8);
        entity.setContentType("text/xml");
        httppost.addHeader("urn:Demo#CertifyDSL", URL);
        httppost.addHeader("SOAPAction", "\"" + "urn:Demo#CertifyDSL\"");
        httppost.addHeader("Content-Type", "text/xml;charset=UTF-8");
        httppost.addHeader("Accept-Encoding", "gzip");
        httppost.setEntity(entity);
        // Request-level parameters take precedence over the client's defaults for this call only.
        // Two minutes for connect and read replace the five minutes set in getNewHttpClient.
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 120000);
        HttpConnectionParams.setSoTimeout(httpParams, 120000);
        // setParams replaces the request's parameter object. Values not set here, such as protocol
        // version and content charset, still come from the client's parameters.
        httppost.setParams(httpParams);

        HttpResponse response = httpClient.execute(httppost);
        HttpEntity responseEntity = response.getEntity();

        String responseAux = "";
        responseAux = getHandledResponse(responseEntity);

        return responseAux;
    }


    /**
     * Posts an OutputRequest with Operation DATA_CERT_IPTV and five Data Properties: REQUEST_ID,
     * PHONE, IMEI, RESULT and DATA. The header fields other than Operation are fixed text. result
     * and data are caller strings, so any structured payload in data arrives XML-escaped inside
     * one Value element.
     */
    public static String sendCoppergateResultsData(Context context, String result, String requestId, String phone, String data)
            throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException, UnrecoverableKeyException, IOException, CertificateException {
        String URL = context.getResources().getString(R.string.endpointDinamycForm);
        HttpClient httpClient = getNewHttpClient();

        HttpPost httppost = new HttpPost(URL);
        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/";
        soapEnvelope.dotNet = false;
        soapEnvelope.implicitTypes = true;
        // The IMEI Property is filled from Funciones.getDeviceIMEI rather than from a parameter,
        // so this request always reports the device's own value.
        String envelope = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:Demo\">\n" +
                "   <soapenv:Header/>\n" +
                "   <soapenv:Body>\n" +
                "      <urn:OutputRequest soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n" +
                "         <OperationRequest xsi:type=\"urn:OperationRequest\">\n" +
                "            <Header xsi:type=\"urn:HeaderRequest\">\n" +
                "               <DateTime xsi:type=\"xsd:string\">?</DateTime>\n" +
                "               <Operation xsi:type=\"xsd:string\">DATA_CERT_IPTV</Operation>\n" +
                "               <Destination xsi:type=\"xsd:string\">?</Destination>\n" +
                "               <Imei xsi:type=\"xsd:string\">?</Imei>\n" +
                "               <Numpet xsi:type=\"xsd:string\">?</Numpet>\n" +
                "               <FormId xsi:type=\"xsd:string\">?</FormId>\n" +
                "               <Lat xsi:type=\"xsd:string\">?</Lat>\n" +
                "               <Lng xsi:type=\"xsd:string\">?</Lng>\n" +
                "            </Header>\n" +
                "            <Data xsi:type=\"urn:DataRequest\">\n" +
                "               <!--Zero or more repetitions:-->\n" +
                "               <Property xsi:type=\"urn:Property\">\n" +
                "                  <Name xsi:type=\"xsd:string\">REQUEST_ID</Name>\n" +
                "                  <Value xsi:type=\"xsd:string\">" + xmlText(requestId) + "</Value>\n" +
                "               </Property>\n" +
                "               <Property xsi:type=\"urn:Property\">\n" +
                "                  <Name xsi:type=\"xsd:string\">PHONE</Name>\n" +
                "                  <Value xsi:type=\"xsd:string\">" + xmlText(phone) + "</Value>\n" +
                "               </Property>\n" +
                "               <Property xsi:type=\"urn:Property\">\n" +
                "                  <Name xsi:type=\"xsd:string\">IMEI</Name>\n" +
                "                  <Value xsi:type=\"xsd:string\">" + Funciones.getDeviceIMEI(context) + "</Value>\n" +
                "               </Property>\n" +
                "               <Property xsi:type=\"urn:Property\">\n" +
                "                  <Name xsi:type=\"xsd:string\">RESULT</Name>\n" +
                "                  <Value xsi:type=\"xsd:string\">" + xmlText(result) + "</Value>\n" +
                "               </Property>\n" +
                "               <Property xsi:type=\"urn:Property\">\n" +
                "                  <Name xsi:type=\"xsd:string\">DATA</Name>\n" +
                "                  <Value xsi:type=\"xsd:string\">" + xmlText(data) + "</Value>\n" +
                "               </Property>\n" +
                "            </Data>\n" +
                "         </OperationRequest>\n" +
                "      </urn:OutputRequest>\n" +
                "   </soapenv:Body>\n" +
                "</soapenv:Envelope>";

        StringEntity entity = new StringEntity(envelope, HTTP.UTF_8);
        entity.setContentType("text/xml");
        // The SOAPAction is dataCierre, the same as getContingencyClosingFormDataList. The
        // Operation element, DATA_CERT_IPTV here, distinguishes the two bodies.
        httppost.addHeader("urn:Demo#dataCierre", URL);
        httppost.addHeader("SOAPAction", "\"" + "urn:Demo#dataCierre\"");
        httppost.addHeader("Content-Type", "text/xml;charset=UTF-8");
        httppost.addHeader("Accept-Encoding", "gzip");
        httppost.setEntity(entity);
        // Thirty seconds to connect and sixty seconds of read inactivity apply to this request
        // only and replace the client's five-minute defaults.
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
        HttpConnectionParams.setSoTimeout(httpParams, 60000);
        httppost.setParams(httpParams);

        HttpResponse response = httpClient.execute(httppost);
        HttpEntity responseEntity = response.getEntity();

        String responseAux = "";
        responseAux = getHandledResponse(responseEntity);

        return responseAux;
    }

    /**
     * Posts a TypeFormCDI request whose FACT section lists six button groups (VOZ, TOIP, BA, DTH,
     * IPTV and TEST). Each group reads its DE, CYC and CT values from the application-wide
     * Globales object; TEST sends only CT. Those values must have been stored in Globales before
     * this call, because nothing here computes them.
     */
    public static String typeFormCDI(Context context, String imei, String imsi, String phone, String TOA, String idActivity)
            throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException, UnrecoverableKeyException, IOException, CertificateException {
        String URL = context.getResources().getString(R.string.endpoint);
        // This is the only method that formats DateTime as yyyy-MM-dd HH:mm:ss, with a year,
        // instead of the ten-digit MMddHHmmss form used elsewhere.
        DateFormat formateador = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH:mm");
        Date date = new Date();

        // The cast requires the application class to be Globales. Any other Application subclass
        // makes this throw ClassCastException before any network work.
        Globales globales = (Globales) context.getApplicationContext();


        HttpClient httpClient = getNewHttpClient();

        HttpPost httppost = new HttpPost(URL);
        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/";
        soapEnvelope.dotNet = false;
        soapEnvelope.implicitTypes = true;

        // The imei argument fills both IdUser and IMEI. The Globales getter results are
        // concatenated without xmlText, so their string form is sent verbatim, and a null getter
        // result appears as the text "null".
        String envelope = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:Demo\">\n" +
                "   <soapenv:Header/>\n" +
                "   <soapenv:Body>\n" +
                "      <urn:TypeFormCDI soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n" +
                "         <RequestTypeFormCDI xsi:type=\"urn:RequestTypeFormCDI\">\n" +
                "            <Operation xsi:type=\"urn:OperationType\">\n" +
                "               <OperationCode xsi:type=\"xsd:string\">?</OperationCode>\n" +
                "               <OperationId xsi:type=\"xsd:string\">?</OperationId>\n" +
                "               <!--Optional:-->\n" +
                "               <DateTime xsi:type=\"xsd:string\">" + formateador.format(date) + "</DateTime>\n" +
                "               <!--Optional:-->\n" +
                "               <IdUser xsi:type=\"xsd:string\">" + xmlText(imei) + "</IdUser>\n" +
                "               <IMEI xsi:type=\"xsd:string\">" + xmlText(imei) + "</IMEI>\n" +
                "               <IMSI xsi:type=\"xsd:string\">" + xmlText(imsi) + "</IMSI>\n" +
                "               <TOA xsi:type=\"xsd:string\">" + xmlText(TOA) + "</TOA>\n" +
                "            </Operation>\n" +
                "            <Service xsi:type=\"urn:ServiceTypeFormCDIIn\">\n" +
                "               <TypeFormCDI xsi:type=\"urn:TypeFormCDIIn\">\n" +
                "                  <Input xsi:type=\"urn:TypeFormCDIInData\">\n" +
                "                     <Phone xsi:type=\"xsd:string\">" + xmlText(phone) + "</Phone>\n" +
                "                     <IdActivity xsi:type=\"xsd:string\">" + xmlText(idActivity) + "</IdActivity>\n" +
                "                     <FACT xsi:type=\"urn:buttonsCertEjecution\">\n" +
                "                        <Buttons xsi:type=\"urn:listButtonsCertEjecuton\">\n" +
                "                           <btnName xsi:type=\"xsd:string\">VOZ</btnName>\n" +
                "                           <listEjecutions xsi:type=\"urn:listEjecutionsCertEjecuton\">\n" +
                "                              <DE xsi:type=\"xsd:string\">" + globales.getVozDE() + "</DE>\n" +
                "                              <CYC xsi:type=\"xsd:string\">" + globales.getVozCYC() + "</CYC>\n" +
                "                              <CT xsi:type=\"xsd:string\">" + globales.getVozCT() + "</CT>\n" +
                "                           </listEjecutions>\n" +
                "                        </Buttons>\n" +
                "                        <Buttons xsi:type=\"urn:listButtonsCertEjecuton\">\n" +
                "                           <btnName xsi:type=\"xsd:string\">TOIP</btnName>\n" +
                "                           <listEjecutions xsi:type=\"urn:listEjecutionsCertEjecuton\">\n" +
                "                              <DE xsi:type=\"xsd:string\">" + globales.getToipDE() + "</DE>\n" +
                "                              <CYC xsi:type=\"xsd:string\">" + globales.getToipCYC() + "</CYC>\n" +
                "                              <CT xsi:type=\"xsd:string\">" + globales.getToipCT() + "</CT>\n" +
                "                           </listEjecutions>\n" +
                "                        </Buttons>\n" +
                "                        <Buttons xsi:type=\"urn:listButtonsCertEjecuton\">\n" +
                "                           <btnName xsi:type=\"xsd:string\">BA</btnName>\n" +
                "                           <listEjecutions xsi:type=\"urn:listEjecutionsCertEjecuton\">\n" +
                "                              <DE xsi:type=\"xsd:string\">" + globales.getBaDE() + "</DE>\n" +
                "                              <CYC xsi:type=\"xsd:string\">" + globales.getBaCYC() + "</CYC>\n" +
                "                              <CT xsi:type=\"xsd:string\">" + globales.getBaCT() + "</CT>\n" +
                "                           </listEjecutions>\n" +
                "                        </Buttons>\n" +
                "                        <Buttons xsi:type=\"urn:listButtonsCertEjecuton\">\n" +
                "                           <btnName xsi:type=\"xsd:string\">DTH</btnName>\n" +
                "                           <listEjecutions xsi:type=\"urn:listEjecutionsCertEjecuton\">\n" +
                "                              <DE xsi:type=\"xsd:string\">" + globales.getDthDE() + "</DE>\n" +
                "                              <CYC xsi:type=\"xsd:string\">" + globales.getDthCYC() + "</CYC>\n" +
                "                              <CT xsi:type=\"xsd:string\">" + globales.getDthCT() + "</CT>\n" +
                "                           </listEjecutions>\n" +
                "                        </Buttons>\n" +
                "                        <Buttons xsi:type=\"urn:listButtonsCertEjecuton\">\n" +
                "                           <btnName xsi:type=\"xsd:string\">IPTV</btnName>\n" +
                "                           <listEjecutions xsi:type=\"urn:listEjecutionsCertEjecuton\">\n" +
                "                              <DE xsi:type=\"xsd:string\">" + globales.getIptvDE() + "</DE>\n" +
                "                              <CYC xsi:type=\"xsd:string\">" + globales.getIptvCYC() + "</CYC>\n" +
                "                              <CT xsi:type=\"xsd:string\">" + globales.getIptvCT() + "</CT>\n" +
                "                           </listEjecutions>\n" +
                "                        </Buttons>\n" +
                "                        <Buttons xsi:type=\"urn:listButtonsCertEjecuton\">\n" +
                "                           <btnName xsi:type=\"xsd:string\">TEST</btnName>\n" +
                "                           <listEjecutions xsi:type=\"urn:listEjecutionsCertEjecuton\">\n" +
                "                              <CT xsi:type=\"xsd:string\">" + globales.getSpeedTestCT() + "</CT>\n" +
                "                           </listEjecutions>\n" +
                "                        </Buttons>\n" +
                "                     </FACT>\n" +
                "                  </Input>\n" +
                "               </TypeFormCDI>\n" +
                "            </Service>\n" +
                "         </RequestTypeFormCDI>\n" +
                "      </urn:TypeFormCDI>\n" +
                "   </soapenv:Body>\n" +
                "</soapenv:Envelope>";

        StringEntity entity = new StringEntity(envelope, HTTP.UTF_8);
        entity.setContentType("text/xml");
        httppost.addHeader("urn:Demo#TypeFormCDI", URL);
        httppost.addHeader("SOAPAction", "\"" + "urn:Demo#TypeFormCDI\"");
        httppost.addHeader("Content-Type", "text/xml;charset=UTF-8");
        httppost.addHeader("Accept-Encoding", "gzip");
        httppost.setEntity(entity);

        HttpResponse response = httpClient.execute(httppost);
        HttpEntity responseEntity = response.getEntity();

        String responseAux = "";

        responseAux = getHandledResponse(responseEntity);

        return responseAux;
    }


    /**
     * Posts a searchActivitiesToaByRut OutputRequest with a single Rut Property. This is the one
     * request sent through the client that trusts only the bundled keystore, so it fails if that
     * server's certificate is not in the keystore even when the system store would accept it.
     */
    public static String getActivitiesToa(Context context, String imei, String rut)
            throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException, UnrecoverableKeyException, IOException, CertificateException {
        String URL = context.getResources().getString(R.string.endpointDinamycForm);
        SimpleDateFormat formateador = new SimpleDateFormat("MMddHHmmss");
        Date date = new Date();

        // Passing context selects the overload that loads the BKS trust store. Context must be
        // non-null, since it is used both for the endpoint string and for the raw resource.
        HttpClient httpClient = getNewHttpClient(context);

        HttpPost httppost = new HttpPost(URL);
        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/";
        soapEnvelope.dotNet = false;
        soapEnvelope.implicitTypes = true;
        String envelope = "<soapenv:Envelope\n" +
                "   xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
                "   xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"\n" +
                "   xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"\n" +
                "   xmlns:urn=\"urn:Demo\">\n" +
                "   <soapenv:Header/>\n" +
                "   <soapenv:Body>\n" +
                "       <urn:OutputRequest soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n" +
                "           <OperationRequest xsi:type=\"urn:OperationRequest\">\n" +
                "               <Header xsi:type=\"urn:HeaderRequest\">\n" +
                "                   <Company xsi:type=\"xsd:string\">?</Company>\n" +
                "                   <Login xsi:type=\"xsd:string\">?</Login>\n" +
                "                   <PasswordHash xsi:type=\"xsd:string\">?</PasswordHash>\n" +
                "                   <DateTime xsi:type=\"xsd:string\">" + formateador.format(date) + "</DateTime>\n" +
                "                   <Operation xsi:type=\"xsd:string\">searchActivitiesToaByRut</Operation>\n" +
                "                   <Destination xsi:type=\"xsd:string\">?</Destination>\n" +
                "                   <Imei xsi:type=\"xsd:string\">" + xmlText(imei) + "</Imei>\n" +
                "                   <Numpet xsi:type=\"xsd:string\">?</Numpet>\n" +
                "                   <FormId xsi:type=\"xsd:string\">?</FormId>\n" +
                "                   <Lat xsi:type=\"xsd:string\">?</Lat>\n" +
                "                   <Lng xsi:type=\"xsd:string\">?</Lng>\n" +
                "               </Header>\n" +
                "               <Data xsi:type=\"urn:DataRequest\">\n" +
                "                   <!--Zero or more repetitions:-->\n" +
                "                   <Property xsi:type=\"urn:Property\">\n" +
                "                       <Name xsi:type=\"xsd:string\">Rut</Name>\n" +
                "                       <Value xsi:type=\"xsd:string\">" + xmlText(rut) + "</Value>\n" +
                "                   </Property>\n" +
                "               </Data>\n" +
                "           </OperationRequest>\n" +
                "       </urn:OutputRequest>\n" +
                "   </soapenv:Body>\n" +
                "</soapenv:Envelope>";

        StringEntity entity = new StringEntity(envelope, HTTP.UTF_8);
        entity.setContentType("text/xml");
        httppost.addHeader("urn:Demo#searchActivitiesToaByRut", URL);
        httppost.addHeader("SOAPAction", "\"" + "urn:Demo#searchActivitiesToaByRut\"");
        httppost.addHeader("Content-Type", "text/xml;charset=UTF-8");
        httppost.addHeader("Accept-Encoding", "gzip");
        httppost.setEntity(entity);
        // A 15-second connect timeout and 60-second read timeout replace the pinned client's
        // two-minute values for this request.
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
        HttpConnectionParams.setSoTimeout(httpParams, 60000);
        httppost.setParams(httpParams);

        HttpResponse response = httpClient.execute(httppost);
        HttpEntity responseEntity = response.getEntity();

        String responseAux = "";
        responseAux = getHandledResponse(responseEntity);

        return responseAux;
    }

    /**
     * Posts a ServicioTOADosID request carrying the phone, idToa, key and toaDate strings. Unlike
     * most methods, OperationCode and OperationId come from the caller instead of being fixed
     * text. toaDate is sent exactly as the caller formatted it, while DateTime is generated here
     * in MMddHHmmss form.
     */
    public static String guardarTOA(Context context, String phone, String imei, String idToa, String key,
                                    String toaDate, String imsi, String rut, String operationCode, String operationId)
            throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException, UnrecoverableKeyException, IOException, CertificateException {
        String URL = context.getResources().getString(R.string.endpoint);
        SimpleDateFormat formateador = new SimpleDateFormat("MMddHHmmss");
        Date date = new Date();

        HttpClient httpClient = getNewHttpClient();

        HttpPost httppost = new HttpPost(URL);
        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/";
        soapEnvelope.dotNet = false;
        soapEnvelope.implicitTypes = true;

        String envelope = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:Demo\">" +
                "<soapenv:Header/>" +
                "<soapenv:Body>" +
                "<urn:ServicioTOADosID soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                "<RequestServicioTOADosID xsi:type=\"urn:RequestServicioTOADosID\">" +
                "<Operation xsi:type=\"urn:OperationType\">" +
                "<OperationCode xsi:type=\"xsd:string\">" + xmlText(operationCode) + "</OperationCode>" +
                "<OperationId xsi:type=\"xsd:string\">" + xmlText(operationId) + "</OperationId>" +
                "<!--Optional:-->" +
                "<DateTime xsi:type=\"xsd:string\">" + formateador.format(date) + "</DateTime>" +
                "<!--Optional:-->" +
                "<IdUser xsi:type=\"xsd:string\">?</IdUser>" +
                "<IMEI xsi:type=\"xsd:string\">" + xmlText(imei) + "</IMEI>" +
                "<IMSI xsi:type=\"xsd:string\">" + xmlText(imsi) + "</IMSI>" +
                "</Operation>\n" +
                "<Service xsi:type=\"urn:ServiceServicioTOADosIDIn\">" +
                "<ServicioTOADosID xsi:type=\"urn:ServicioTOADosIDIn\">" +
                "<Input xsi:type=\"urn:ServicioTOADosIDInData\">" +
                "<Phone xsi:type=\"xsd:string\">" + xmlText(phone) + "</Phone>" +
                "<IDTOA xsi:type=\"xsd:string\">" + xmlText(idToa) + "</IDTOA>" +
                "<Key xsi:type=\"xsd:string\">" + xmlText(key) + "</Key>" +
                "<Date xsi:type=\"xsd:string\">" + xmlText(toaDate) + "</Date>" +
                "</Input>" +
                "</ServicioTOADosID>" +
                "</Service>" +
                "</RequestServicioTOADosID>" +
                "</urn:ServicioTOADosID>" +
                "</soapenv:Body>" +
                "</soapenv:Envelope>";

        StringEntity entity = new StringEntity(envelope, HTTP.UTF_8);
        entity.setContentType("text/xml");
        // The SOAPAction names GuardarFact while the body element is ServicioTOADosID. The
        // endpoint's dispatcher sees both, so changing either string alters how the request is
        // routed.
        httppost.addHeader("urn:Demo#GuardarFact", URL);
        httppost.addHeader("SOAPAction", "\"" + "urn:Demo#GuardarFact\"");
        httppost.addHeader("Content-Type", "text/xml;charset=UTF-8");
        httppost.addHeader("Accept-Encoding", "gzip");
        httppost.setEntity(entity);


        HttpResponse response = httpClient.execute(httppost);
        HttpEntity responseEntity = response.getEntity();

        String responseAux = "";
        responseAux = getHandledResponse(responseEntity);

        return responseAux;
    }

    /**
     * Posts a GuardarFotosFact request with one fact id and three photo strings. Parameter order
     * is IDFCT, firma, foto, velocidad, but the XML places foto in FotoModem before firma in
     * FotoFirma, so positional arguments must follow the signature, not the element order. The
     * photo strings are escaped like text, which leaves base64 content unchanged.
     */
    public static String subirFoto(Context context, String IDFCT, String firma, String foto, String velocidad, String imei)
            throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException, UnrecoverableKeyException, IOException, CertificateException {
        String URL = context.getResources().getString(R.string.endpoint);
        SimpleDateFormat formateador = new SimpleDateFormat("MMddHHmmss");
        Date date = new Date();

        HttpClient httpClient = getNewHttpClient();

        HttpPost httppost = new HttpPost(URL);
        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/";
        soapEnvelope.dotNet = false;
        soapEnvelope.implicitTypes = true;

        String envelope = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:Demo\">" +
                "<soapenv:Header/>" +
                "<soapenv:Body>" +
                "<urn:GuardarFotosFact soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                "<RequestGuardarFotosFact xsi:type=\"urn:RequestGuardarFotosFact\">" +
                "<Operation xsi:type=\"urn:OperationType\">" +
                "<OperationCode xsi:type=\"xsd:string\">?</OperationCode>" +
                "<OperationId xsi:type=\"xsd:string\">?</OperationId>" +
                "<!--Optional:-->" +
                "<DateTime xsi:type=\"xsd:string\">" + formateador.format(date) + "</DateTime>" +
                "<!--Optional:-->" +
                "<IdUser xsi:type=\"xsd:string\">?</IdUser>" +
                "<IMEI xsi:type=\"xsd:string\">" + xmlText(imei) + "</IMEI>" +
                "<IMSI xsi:type=\"xsd:string\">?</IMSI>" +
                "</Operation>" +
                "<Service xsi:type=\"urn:ServiceGuardarFotosFactIn\">" +
                "<GuardarFotosFact xsi:type=\"urn:GuardarFotosFactIn\">" +
                "<Input xsi:type=\"urn:GuardarFotosFactInData\">" +
                "<IdFact xsi:type=\"xsd:string\">" + xmlText(IDFCT) + "</IdFact>" +
                "<FotoModem xsi:type=\"xsd:string\">" + xmlText(foto) + "</FotoModem>" +
                "<FotoFirma xsi:type=\"xsd:string\">" + xmlText(firma) + "</FotoFirma>" +
                "<FotoTestVelocidad xsi:type=\"xsd:string\">" + xmlText(velocidad) + "</FotoTestVelocidad>" +
                "</Input>" +
                "</GuardarFotosFact>" +
                "</Service>" +
                "</RequestGuardarFotosFact>" +
                "</urn:GuardarFotosFact>" +
                "</soapenv:Body>" +
                "</soapenv:Envelope>";

        StringEntity entity = new StringEntity(envelope, HTTP.UTF_8);
        entity.setContentType("text/xml");
        httppost.addHeader("urn:Demo#GuardarFotosFact", URL);
        httppost.addHeader("SOAPAction", "\"" + "urn:Demo#GuardarFotosFact\"");
        httppost.addHeader("Content-Type", "text/xml;charset=UTF-8");
        httppost.addHeader("Accept-Encoding", "gzip");
        httppost.setEntity(entity);


        HttpResponse response = httpClient.execute(httppost);
        HttpEntity responseEntity = response.getEntity();

        String responseAux = "";
        responseAux = getHandledResponse(responseEntity);

        return responseAux;
    }

    /**
     * Posts a dataCierre OutputRequest with two Data Properties, ES_REPARACION and ID. Each
     * Property has a ListValue holding one empty Property element. Header fields other than
     * Operation are fixed question-mark text.
     */
    public static String getContingencyClosingFormDataList(Context context, String esReparacion, String ID)
            throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException, UnrecoverableKeyException, IOException, CertificateException {
        String URL = context.getResources().getString(R.string.endpointDinamycForm);
        HttpClient httpClient = getNewHttpClient();

        HttpPost httppost = new HttpPost(URL);
        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/";
        soapEnvelope.dotNet = false;
        soapEnvelope.implicitTypes = true;
        // The leading spaces in each literal are sent as whitespace between elements. Because the
        // lines are joined with no newline characters, the body is a single long line.
        String envelope = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:Demo\">" +
                "   <soapenv:Header/>" +
                "   <soapenv:Body>" +
                "      <urn:OutputRequest soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                "         <OperationRequest xsi:type=\"urn:OperationRequest\">" +
                "            <Header xsi:type=\"urn:HeaderRequest\">" +
                "               <DateTime xsi:type=\"xsd:string\">?</DateTime>" +
                "               <Operation xsi:type=\"xsd:string\">dataCierre</Operation>" +
                "               <Destination xsi:type=\"xsd:string\">?</Destination>" +
                "               <Imei xsi:type=\"xsd:string\">?</Imei>" +
                "               <Numpet xsi:type=\"xsd:string\">?</Numpet>" +
                "               <FormId xsi:type=\"xsd:string\">?</FormId>" +
                "               <Lat xsi:type=\"xsd:string\">?</Lat>" +
                "               <Lng xsi:type=\"xsd:string\">?</Lng>" +
                "            </Header>" +
                "            <Data xsi:type=\"urn:DataRequest\">" +
                "               <Property xsi:type=\"urn:Property\">" +
                "                  <Name xsi:type=\"xsd:string\">ES_REPARACION</Name>" +
                "                  <Value xsi:type=\"xsd:string\">" + xmlText(esReparacion) + "</Value>" +
                "                  <ListValue xsi:type=\"urn:ListValue\">" +
                "                     <Property/>" +
                "                  </ListValue>" +
                "               </Property>" +
                "               <Property xsi:type=\"urn:Property\">" +
                "                  <Name xsi:type=\"xsd:string\">ID</Name>" +
                "                  <Value xsi:type=\"xsd:string\">" + xmlText(ID) + "</Value>" +
                "                  <ListValue xsi:type=\"urn:ListValue\">" +
                "                     <Property/>" +
                "                  </ListValue>" +
                "               </Property>" +
                "            </Data>" +
                "         </OperationRequest>" +
                "      </urn:OutputRequest>" +
                "   </soapenv:Body>" +
                "</soapenv:Envelope>";

        StringEntity entity = new StringEntity(envelope, HTTP.UTF_8);
        entity.setContentType("text/xml");
        httppost.addHeader("urn:Demo#dataCierre", URL);
        httppost.addHeader("SOAPAction", "\"" + "urn:Demo#dataCierre\"");
        httppost.addHeader("Content-Type", "text/xml;charset=UTF-8");
        httppost.addHeader("Accept-Encoding", "gzip");
        httppost.setEntity(entity);
        // Thirty seconds to connect and sixty seconds to read replace the five-minute client
        // defaults for this request only.
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
        HttpConnectionParams.setSoTimeout(httpParams, 60000);
        httppost.setParams(httpParams);

        HttpResponse response = httpClient.execute(httppost);
        HttpEntity responseEntity = response.getEntity();

        String responseAux = "";
        responseAux = getHandledResponse(responseEntity);

        return responseAux;
    }

    /**
     * Posts a GuardarFact request. It writes the phone, contingency flag, activity id and IPTVCONF
     * value, then one Element per FormularioEnvio with its filtered parameters, and then an
     * optional IngresarSerial block grouping material serials by type. mustIsContingency is
     * written as the text true or false. formsToEnvio must be non-null, while materialsToEnvio may
     * be null.
     */
    public static String guardarFact(Context context, String phone, String imei, String imsi, ArrayList<FormularioEnvio> formsToEnvio,
                                     ArrayList<MATERIAL_> materialsToEnvio, String idActivity, boolean mustIsContingency, String conf)
            throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException, UnrecoverableKeyException, IOException, CertificateException {
        String URL = context.getResources().getString(R.string.endpoint);
        SimpleDateFormat formateador = new SimpleDateFormat("MMddHHmmss");
        Date date = new Date();

        HttpClient httpClient = getNewHttpClient();

        HttpPost httppost = new HttpPost(URL);
        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/";
        soapEnvelope.dotNet = false;
        soapEnvelope.implicitTypes = true;

        // This first part leaves the Input element open. The forms and materials are appended
        // inside it, and the closing tags follow at the end of the method.
        String envelope = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:Demo\">" +
                "<soapenv:Header/>" +
                "<soapenv:Body>" +
                "<urn:GuardarFact soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                "<RequestGuardarFact xsi:type=\"urn:RequestGuardarFact\">" +
                "<Operation xsi:type=\"urn:OperationType\">" +
                "<OperationCode xsi:type=\"xsd:string\">?</OperationCode>" +
                "<OperationId xsi:type=\"xsd:string\">?</OperationId>" +
                "<DateTime xsi:type=\"xsd:string\">" + formateador.format(date) + "</DateTime>" +
                "<IdUser xsi:type=\"xsd:string\">?</IdUser>" +
                "<IMEI xsi:type=\"xsd:string\">" + xmlText(imei) + "</IMEI>" +
                "<IMSI xsi:type=\"xsd:string\">" + xmlText(imsi) + "</IMSI>" +
                "</Operation>" +
                "<Service xsi:type=\"urn:ServiceGuardarFactIn\">" +
                "<GuardarFact xsi:type=\"urn:GuardarFactIn\">" +
                "<Input xsi:type=\"urn:GuardarFactInData\">" +
                "<Phone xsi:type=\"xsd:string\">" + xmlText(phone) + "</Phone>" +
                "<Contingency xsi:type=\"xsd:string\">" + mustIsContingency + "</Contingency>" +
                "<IdActivity xsi:type=\"xsd:string\">" + xmlText(idActivity) + "</IdActivity>" +
                "<IPTVCONF xsi:type=\"xsd:string\">" + xmlText(conf) + "</IPTVCONF>";
        // Forms are written in list order. An empty list produces no Element nodes, and the
        // request still goes out with only the header fields and any materials.
        for (FormularioEnvio formulario : formsToEnvio) {
            // Logs each form type and, below, each kept parameter's attribute and value to logcat
            // at warning level under the tag XML, so those values are visible in the device log.
            Log.w("XML", "*" + formulario.getType());
            envelope += "<Element xsi:type=\"urn:ElementData\">" +
                    "<type xsi:type=\"xsd:string\">" + xmlText(formulario.getType()) + "</type>" +
                    "<Identification xsi:type=\"urn:IdentificationData\">";
            // getParametros must return a non-null collection. An empty one yields an Element
            // whose Identification element is empty.
            for (ParametrosEnvioForm parametro : formulario.getParametros()) {
                // compareTo returning 0 means exact, case-sensitive equality. Parameters whose
                // attribute is Carnet, Firma or SpeedTest are therefore skipped, while "firma" in
                // lower case is still sent. A null attribute throws NullPointerException here.
                if (parametro.getAttribute().compareTo("Carnet") != 0 && parametro.getAttribute().compareTo("Firma") != 0 && parametro.getAttribute().compareTo("SpeedTest") != 0) {
                    Log.w("XML", "***" + parametro.getAttribute() + " - " + parametro.getValue());
                    envelope += "<Parameter xsi:type=\"urn:ParameterData\">" +
                            "<Attribute xsi:type=\"xsd:string\">" + xmlText(parametro.getAttribute()) + "</Attribute>" +
                            "<Value xsi:type=\"xsd:string\">" + xmlText(parametro.getValue()) + "</Value>";
                    // Only forms whose type equals "remove" ignoring case, such as "Remove" or
                    // "REMOVE", get an Observation element in each parameter. The server receives
                    // no Observation at all for other form types.
                    if (formulario.getType().equalsIgnoreCase("remove")) {
                        // A null observation is sent as a single space instead of the text "null"
                        // that xmlText would produce, so the element is present but blank.
                        if (parametro.getObs() == null)
                            envelope += "<Observation xsi:type=\"xsd:string\"> </Observation>";
                        else
                            envelope += "<Observation xsi:type=\"xsd:string\">" + xmlText(parametro.getObs()) + "</Observation>";
                    }
                    envelope += "</Parameter>";
                }
            }
            envelope += "</Identification></Element>";
        }
        // Material serials are assembled in their own string and appended after all form Elements,
        // so they always follow the forms inside Input.
        String XmlMaterials = "";
        // Both a null list and an empty list skip the whole block, and no IngresarSerial element
        // is sent.
        if (materialsToEnvio != null) {
            if (materialsToEnvio.size() > 0) {
                // Once the list is non-empty, the IngresarSerial wrapper is written even if no
                // material matches the four types or has series, in which case the element is sent
                // empty.
                XmlMaterials += "<IngresarSerial xsi:type=\"urn:IngresarSerialData\">";
                // Four separate passes over the list group the output by type in a fixed order:
                // CentralVirtual, Broadband, Telephony, DigitalTelevision. For example, a list
                // ordered Telephony then CentralVirtual is sent with the CentralVirtual serials
                // first. Materials of any other type are never sent.
                for (MATERIAL_ material : materialsToEnvio) {
                    // The type match is exact and case-sensitive. getType must be non-null,
                    // because equals is called on it.
                    if (material.getType().equals("CentralVirtual")) {
                        // A material with null or empty series is skipped entirely, so it adds no
                        // Serial element even though it matched the type.
                        if (material.getSeries() != null && material.getSeries().size() > 0) {
                            XmlMaterials += "<Serial xsi:type=\"urn:SerialesData\">" +
                                    "<TypeNodo xsi:type=\"xsd:string\">FactCentralVirtualSeriales</TypeNodo>";
                            // Each serial becomes one IdentificationSeriales entry that repeats
                            // the material's name as its type. A material with three serials
                            // therefore yields three entries under one Serial element.
                            for (String serie : material.getSeries()) {
                                XmlMaterials += "<IdentificationSeriales xsi:type=\"urn:IdentificationSerialesData\">" +
                                        "<type xsi:type=\"xsd:string\">" + xmlText(material.getName()) + "</type>" +
                                        "<Serial xsi:type=\"xsd:string\">" + xmlText(serie.replace("¬¬", ";")) + "</Serial>" +
                                        "</IdentificationSeriales>";
                            }
                            XmlMaterials += "</Serial>";
                        }

                    }
                }
                // Second pass: Broadband materials are written under the TypeNodo
                // FactBandaAnchaSeriales, with the same per-serial layout and the same replacement
                // of "¬¬".
                for (MATERIAL_ material : materialsToEnvio) {
                    if (material.getType().equals("Broadband")) {
                        if (material.getSeries() != null && material.getSeries().size() > 0) {

                            XmlMaterials += "<Serial xsi:type=\"urn:SerialesData\">" +
                                    "<TypeNodo xsi:type=\"xsd:string\">FactBandaAnchaSeriales</TypeNodo>";
                            for (String serie : material.getSeries()) {
                                XmlMaterials += "<IdentificationSeriales xsi:type=\"urn:IdentificationSerialesData\">" +
                                        "<type xsi:type=\"xsd:string\">" + xmlText(material.getName()) + "</type>" +
                                        "<Serial xsi:type=\"xsd:string\">" + xmlText(serie.replace("¬¬", ";")) + "</Serial>" +
                                        "</IdentificationSeriales>";
                            }
                            XmlMaterials += "</Serial>";
                        }

                    }
                }
                // Third pass: Telephony materials are written under FactTelefoniaSeriales.
                for (MATERIAL_ material : materialsToEnvio) {
                    if (material.getType().equals("Telephony")) {
                        if (material.getSeries() != null && material.getSeries().size() > 0) {
                            XmlMaterials += "<Serial xsi:type=\"urn:SerialesData\">" +
                                    "<TypeNodo xsi:type=\"xsd:string\">FactTelefoniaSeriales</TypeNodo>";
                            for (String serie : material.getSeries()) {
                                XmlMaterials += "<IdentificationSeriales xsi:type=\"urn:IdentificationSerialesData\">" +
                                        "<type xsi:type=\"xsd:string\">" + xmlText(material.getName()) + "</type>" +
                                        "<Serial xsi:type=\"xsd:string\">" + xmlText(serie.replace("¬¬", ";")) + "</Serial>" +
                                        "</IdentificationSeriales>";
                            }
                            XmlMaterials += "</Serial>";
                        }


                    }

                }
                // Fourth pass: DigitalTelevision materials are written under
                // FactTelevisionSeriales.
                for (MATERIAL_ material : materialsToEnvio) {
                    if (material.getType().equals("DigitalTelevision")) {
                        if (material.getSeries() != null && material.getSeries().size() > 0) {
                            XmlMaterials += "<Serial xsi:type=\"urn:SerialesData\">" +
                                    "<TypeNodo xsi:type=\"xsd:string\">FactTelevisionSeriales</TypeNodo>";
                            for (String serie : material.getSeries()) {
                                XmlMaterials += "<IdentificationSeriales xsi:type=\"urn:IdentificationSerialesData\">" +
                                        "<type xsi:type=\"xsd:string\">" + xmlText(material.getName()) + "</type>" +
                                        "<Serial xsi:type=\"xsd:string\">" + xmlText(serie.replace("¬¬", ";")) + "</Serial>" +
                                        "</IdentificationSeriales>";
                            }
                            XmlMaterials += "</Serial>";
                        }

                    }

                }
                // Closes the wrapper opened before the four passes. It is written only inside the
                // non-empty branch, so open and close tags always pair.
                XmlMaterials += "</IngresarSerial>";
            }
        }

        // Appends the materials block, or an empty string when there is none, inside the
        // still-open Input element.
        envelope += XmlMaterials;
        // These tags close Input, GuardarFact, Service, RequestGuardarFact, the operation element,
        // Body and Envelope, matching the order in which the opening part and the loops left them
        // open.
        envelope += "</Input>" +
                "</GuardarFact>" +
                "</Service>" +
                "</RequestGuardarFact>" +
                "</urn:GuardarFact>" +
                "</soapenv:Body>" +
                "</soapenv:Envelope>";

        StringEntity entity = new StringEntity(envelope, HTTP.UTF_8);
        entity.setContentType("text/xml");
        httppost.addHeader("urn:Demo#GuardarFact", URL);
        httppost.addHeader("SOAPAction", "\"" + "urn:Demo#GuardarFact\"");
        httppost.addHeader("Content-Type", "text/xml;charset=UTF-8");
        httppost.addHeader("Accept-Encoding", "gzip");
        httppost.setEntity(entity);


        // No per-request timeouts are set, so this possibly large request runs under the
        // five-minute client limits.
        HttpResponse response = httpClient.execute(httppost);
        HttpEntity responseEntity = response.getEntity();

        String responseAux = "";
        responseAux = getHandledResponse(responseEntity);

        return responseAux;
    }

    /**
     * Posts a GuardarFotosTIF request linking a fact id and a remove id with one attribute, a TIF
     * id, a power-supply value, observations and two photo strings. The observations parameter is
     * written into the Value element. The Operation block uses the caller's idUser instead of
     * fixed text, while DateTime is the literal question mark.
     */
    public static String guardarTif(Context context, String idUser, String imei, String imsi,
                                    String idRemove, String idFact, String attribute, String idTif,
                                    String powerSupply, String observations,
                                    String fotoEquipo, String fotoTif)
            throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException, UnrecoverableKeyException, IOException, CertificateException {
        String URL = context.getResources().getString(R.string.endpoint);
        SimpleDateFormat formateador = new SimpleDateFormat("MMddHHmmss");
        Date date = new Date();

        HttpClient httpClient = getNewHttpClient();

        HttpPost httppost = new HttpPost(URL);
        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/";
        soapEnvelope.dotNet = false;
        soapEnvelope.implicitTypes = true;
        // The newline after the envelope's opening tag and after the second Optional comment are
        // the only line breaks in this body. They sit between elements and do not change the
        // parsed structure.
        String envelope =
                "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:Demo\">\n" +
                        "<soapenv:Header/>" +
                        "<soapenv:Body>" +
                        "<urn:GuardarFotosTIF soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                        "<RequestGuardarFotosTIF xsi:type=\"urn:RequestGuardarFotosTIF\">" +
                        "<Operation xsi:type=\"urn:OperationType\">" +
                        "<OperationCode xsi:type=\"xsd:string\">?</OperationCode>" +
                        "<OperationId xsi:type=\"xsd:string\">?</OperationId>" +
                        "<!--Optional:-->" +
                        "<DateTime xsi:type=\"xsd:string\">?</DateTime>" +
                        "<!--Optional:-->\n" +
                        "<IdUser xsi:type=\"xsd:string\">" + xmlText(idUser) + "</IdUser>" +
                        "<IMEI xsi:type=\"xsd:string\">" + xmlText(imei) + "</IMEI>" +
                        "<IMSI xsi:type=\"xsd:string\">" + xmlText(imsi) + "</IMSI>" +
                        "</Operation>" +
                        "<Service xsi:type=\"urn:ServiceGuardarFotosTIFIn\">" +
                        "<GuardarFotosTIF xsi:type=\"urn:GuardarFotosTIFIn\">" +
                        "<Input xsi:type=\"urn:GuardarFotosTIFInData\">" +
                        "<IdFact xsi:type=\"xsd:string\">" + xmlText(idFact) + "</IdFact>" +
                        "<IdRemove xsi:type=\"xsd:string\">" + xmlText(idRemove) + "</IdRemove>" +
                        "<Attribute xsi:type=\"xsd:string\">" + xmlText(attribute) + "</Attribute>" +
                        "<Value xsi:type=\"xsd:string\">" + xmlText(observations) + "</Value>" +
                        "<idTIF xsi:type=\"xsd:string\">" + xmlText(idTif) + "</idTIF>" +
                        "<PowerSupply xsi:type=\"xsd:string\">" + xmlText(powerSupply) + "</PowerSupply>" +
                        "<FotoEquipo xsi:type=\"xsd:string\">" + xmlText(fotoEquipo) + "</FotoEquipo>" +
                        "<FotoTIF xsi:type=\"xsd:string\">" + xmlText(fotoTif) + "</FotoTIF>" +
                        "</Input>" +
                        "</GuardarFotosTIF>" +
                        "</Service>" +
                        "</RequestGuardarFotosTIF>" +
                        "</urn:GuardarFotosTIF>" +
                        "</soapenv:Body>" +
                        "</soapenv:Envelope>";

        StringEntity entity = new StringEntity(envelope, HTTP.UTF_8);
        entity.setContentType("text/xml");
        httppost.addHeader("urn:Demo#GuardarFotosTIF", URL);
        httppost.addHeader("SOAPAction", "\"" + "urn:Demo#GuardarFotosTIF\"");
        httppost.addHeader("Content-Type", "text/xml;charset=UTF-8");
        httppost.addHeader("Accept-Encoding", "gzip");
        httppost.setEntity(entity);

        HttpResponse response = httpClient.execute(httppost);
        HttpEntity responseEntity = response.getEntity();

        String responseAux = "";
        responseAux = getHandledResponse(responseEntity);

        return responseAux;
    }


    /**
     * Posts a SaveWifiDesign request with activity, name, distance, materials, measurement,
     * location and comment text, plus a photo taken directly from a Bitmap. OperationCode is fixed
     * at WifiDesign and OperationId at 0, while DateTime, IMSI and TOA are sent empty.
     */
    public static String saveWifiDesign(Context context, String imei, String IdUser, String idActivity, String name, String distance, String materials, String medition, Bitmap foto, String lat, String lng, String obs)
            throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException, UnrecoverableKeyException, IOException, CertificateException {
        String URL = context.getResources().getString(R.string.endpoint);
        HttpClient httpClient = getNewHttpClient();

        HttpPost httppost = new HttpPost(URL);
        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/";
        soapEnvelope.dotNet = false;
        soapEnvelope.implicitTypes = true;

        // The photo is converted by Funciones.encodeTobase64 and inserted without xmlText, unlike
        // every other field in this envelope.
        String envelope = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:Demo\">\n" +
                "   <soapenv:Header/>\n" +
                "   <soapenv:Body>\n" +
                "      <urn:SaveWifiDesign soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">\n" +
                "         <RequestSaveWifiDesign xsi:type=\"urn:RequestSaveWifiDesign\">\n" +
                "            <Operation xsi:type=\"urn:OperationType\">\n" +
                "               <!--Optional:-->\n" +
                "               <DateTime xsi:type=\"xsd:string\"></DateTime>\n" +
                "               <!--Optional:-->\n" +
                "               <OperationCode xsi:type=\"xsd:string\">WifiDesign</OperationCode>\n" +
                "               <OperationId xsi:type=\"xsd:string\">0</OperationId>\n" +
                "               <IMEI xsi:type=\"xsd:string\">" + xmlText(imei) + "</IMEI>\n" +
                "               <IdUser xsi:type=\"xsd:string\">" + xmlText(IdUser) + "</IdUser>\n" +
                "               <IMSI xsi:type=\"xsd:string\"></IMSI>\n" +
                "               <TOA xsi:type=\"xsd:string\"></TOA>\n" +
                "            </Operation>\n" +
                "            <Service xsi:type=\"urn:ServiceSaveWifiDesignIn\">\n" +
                "               <SaveWifiDesign xsi:type=\"urn:SaveWifiDesignIn\">\n" +
                "                  <Input xsi:type=\"urn:SaveWifiDesignInData\">\n" +
                "                     <IdActivity xsi:type=\"xsd:string\">" + xmlText(idActivity) + "</IdActivity>\n" +
                "                     <Name xsi:type=\"xsd:string\">" + xmlText(name) + "</Name>\n" +
                "                     <Metros xsi:type=\"xsd:string\">" + xmlText(distance) + "</Metros>\n" +
                "                     <Material xsi:type=\"xsd:string\">" + xmlText(materials) + "</Material>\n" +
                "                     <Medicion xsi:type=\"xsd:string\">" + xmlText(medition) + "</Medicion>\n" +
                "                     <Foto xsi:type=\"xsd:string\">" + Funciones.encodeTobase64(foto) + "</Foto>\n" +
                "                     <Latitud xsi:type=\"xsd:string\">" + xmlText(lat) + "</Latitud>\n" +
                "                     <Longitud xsi:type=\"xsd:string\">" + xmlText(lng) + "</Longitud>\n" +
                "                     <Comentario xsi:type=\"xsd:string\">" + xmlText(obs) + "</Comentario>" +
                "                  </Input>\n" +
                "               </SaveWifiDesign>\n" +
                "            </Service>\n" +
                "         </RequestSaveWifiDesign>\n" +
                "      </urn:SaveWifiDesign>\n" +
                "   </soapenv:Body>\n" +
                "</soapenv:Envelope>";

        StringEntity entity = new StringEntity(envelope, HTTP.UTF_8);
        entity.setContentType("text/xml");
        httppost.addHeader("urn:Demo#SaveWifiDesign", URL);
        httppost.addHeader("SOAPAction", "\"" + "urn:Demo#SaveWifiDesign\"");
        httppost.addHeader("Content-Type", "text/xml;charset=UTF-8");
        httppost.addHeader("Accept-Encoding", "gzip");
        httppost.setEntity(entity);

        HttpResponse response = httpClient.execute(httppost);
        HttpEntity responseEntity = response.getEntity();

        String responseAux = "";
        responseAux = getHandledResponse(responseEntity);

        return responseAux;
    }

    /**
     * Posts a NeighborNode request for a latitude and longitude, plus the device identifiers. As
     * in getCertifyDSL, OperationId and DateTime carry the same ten-digit timestamp.
     */
    public static String getMapMarkers(Context context, String IMEI, String IMSI, String lat, String lng)
            throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException, UnrecoverableKeyException, IOException, CertificateException {
        String URL = context.getResources().getString(R.string.endpoint);
        SimpleDateFormat formateador = new SimpleDateFormat("MMddHHmmss");
        Date date = new Date();
        HttpClient httpClient = getNewHttpClient();

        HttpPost httppost = new HttpPost(URL);
        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/";
        soapEnvelope.dotNet = false;
        soapEnvelope.implicitTypes = true;

        String envelope = "<soapenv:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:urn=\"urn:Demo\">" +
                "<soapenv:Header/>" +
                "<soapenv:Body>" +
                "<urn:NeighborNode soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                "<RequestNeighborNode xsi:type=\"urn:RequestNeighborNode\">" +
                "<Operation xsi:type=\"urn:OperationType\">" +
                "<OperationCode xsi:type=\"xsd:string\">?</OperationCode>" +
                "<OperationId xsi:type=\"xsd:string\">" + formateador.format(date).toString() + "</OperationId>" +
                "<!--Optional:-->" +
                "<DateTime xsi:type=\"xsd:string\">" + formateador.format(date).toString() + "</DateTime>" +
                "<!--Optional:-->" +
                "<IdUser xsi:type=\"xsd:string\">?</IdUser>" +
                "<IMEI xsi:type=\"xsd:string\">" + xmlText(IMEI) + "</IMEI>" +
                "<IMSI xsi:type=\"xsd:string\">" + xmlText(IMSI) + "</IMSI>" +
                "</Operation>" +
                "<Service xsi:type=\"urn:ServiceNeighborNodeIn\">" +
                "<NeighborNode xsi:type=\"urn:NeighborNodeIn\">" +
                "<Input xsi:type=\"urn:NeighborNodeInData\">" +
                "<GetFrom xsi:type=\"urn:GetFromType\">" +
                "<Lat xsi:type=\"xsd:string\">" + xmlText(lat) + "</Lat>" +
                "<Lng xsi:type=\"xsd:string\">" + xmlText(lng) + "</Lng>" +
                "</GetFrom>" +
                "</Input>" +
                "</NeighborNode>" +
                "</Service>" +
                "</RequestNeighborNode>" +
                "</urn:NeighborNode>" +
                "</soapenv:Body>" +
                "</soapenv:Envelope>";

        StringEntity entity = new StringEntity(envelope, HTTP.UTF_8);
        entity.setContentType("text/xml");
        httppost.addHeader("urn:Demo#NeighborNode", URL);
        httppost.addHeader("SOAPAction", "\"" + "urn:Demo#NeighborNode\"");
        httppost.addHeader("Content-Type", "text/xml;charset=UTF-8");
        httppost.addHeader("Accept-Encoding", "gzip");
        httppost.setEntity(entity);
        // This request has the shortest limits in the class: ten seconds to connect and 25 seconds
        // of read inactivity, replacing the five-minute defaults. A slow server therefore surfaces
        // here as a timeout IOException sooner than in any other method.
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
        HttpConnectionParams.setSoTimeout(httpParams, 25000);

        httppost.setParams(httpParams);

        HttpResponse response = httpClient.execute(httppost);
        HttpEntity responseEntity = response.getEntity();

        String responseAux = "";
        responseAux = getHandledResponse(responseEntity);

        return responseAux;
    }

    /**
     * Every caller-supplied value passes through here before it is spliced into the hand-built
     * XML. TextUtils.htmlEncode escapes <, >, &, ' and ", so "A&B<1>" becomes "A&amp;B&lt;1&gt;"
     * and cannot close or open an element. String.valueOf turns a null argument into the four
     * letters "null", so a null reaches the server as that text and not as an empty element.
     * Values concatenated without this call are inserted verbatim: timestamps, the Contingency
     * boolean, base64 images, the Globales getters and the device IMEI. Any new field that carries
     * free text should be wrapped here.
     */
    private static String xmlText(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Turns a response entity into a string, decompressing first when the server marked the body
     * as gzip. Every request method routes its response through here, and the entity must be
     * non-null, since getContentEncoding is called on it.
     */
    private static String getHandledResponse(HttpEntity responseEntity) throws IOException {
        // getContentEncoding returns null when the response has no Content-Encoding header, and
        // the body is then read as it arrived.
        Header contentEncodingHeader = responseEntity.getContentEncoding();
        if (contentEncodingHeader != null) {

            // A header such as "gzip, identity" yields one element per comma-separated coding, and
            // each element is checked in order.
            HeaderElement[] codecs = contentEncodingHeader.getElements();

            for (HeaderElement codec : codecs) {

                // The name check ignores case, so "GZIP" and "gzip" both trigger the wrapper. Any
                // other coding, such as deflate, leaves the entity unwrapped and it is read as raw
                // bytes.
                if (codec.getName().equalsIgnoreCase("gzip")) {
                    responseEntity = new GzipDecompressingEntity(responseEntity);
                    // Breaking after the first gzip match wraps the entity only once. A header
                    // listing gzip twice would otherwise make a second wrapper try to decompress
                    // already decompressed data.
                    break;
                }
            }
        }

        // UTF-8 is only the fallback charset. When the response Content-Type declares a charset,
        // EntityUtils.toString uses that one instead. The whole body is buffered into one String,
        // so very large replies use memory in proportion to their size.
        return EntityUtils.toString(responseEntity, HTTP.UTF_8);
    }

}
