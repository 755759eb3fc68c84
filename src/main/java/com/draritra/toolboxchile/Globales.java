/*
 * Sets up process-wide services when the application process starts, and then holds the app's
 * settings and session values. onCreate turns on crash reporting and wipes leftover data from the
 * unencrypted default preferences. It then opens an encrypted preferences file with a single
 * editor, and prepares Hawk storage and the default font interceptor. Most getters read one key
 * from that encrypted file and fall back to a fixed default. Each persisted setter writes through
 * the shared editor with a synchronous commit, so the value survives a restart once the setter
 * returns. A smaller set of fields lives only in memory and resets with the process.
 */
package com.draritra.toolboxchile;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.orhanobut.hawk.Hawk;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Set;

/**
 * Extends Application, so the framework's onCreate hook drives all the setup below. It also
 * declares the activity lifecycle callbacks, whose bodies at the end of the class do no work.
 */
public class Globales extends Application implements Application.ActivityLifecycleCallbacks{

    /**
     * Screen density is kept in memory only. It stays 0, the int field default, until
     * setDensidadTelefono stores a value, and it is never written to preferences.
     */
    private int densidadTelefono;
    /**
     * Single editor created once in onCreate and reused by every persisted setter. Each setter
     * ends with commit, so no edit stays pending from one setter call to the next.
     */
    private SharedPreferences.Editor e;
    /**
     * Encrypted preferences opened in onCreate. Each persisted getter reads from it and returns
     * the default written in that getter whenever its key has never been stored.
     */
    private SharedPreferences sharedPreferences;
    /**
     * In memory only. As a Boolean wrapper it is null at each process start until setOfflineMode
     * runs, and unboxing it into a boolean before then throws NullPointerException.
     */
    private Boolean offlineMode;
    /**
     * The three forum values live only in fields and start as null. They are not saved, so they
     * reset whenever the process restarts.
     */
    private String blockForumResponse;
    private String blockForumDate;
    private String blockForumWrite;
    private String idAccess;
    /**
     * Band selection held in memory; it is null until setSelectedBand is called.
     */
    private String selectedBand;
    /**
     * Read by both isBand5ghz and getBand5ghz, which return this same field. It is null until
     * setBand5ghz is called.
     */
    private Boolean band5ghz;
    /**
     * Held in memory only and null until setCertify runs.
     */
    private Boolean certify;
    /**
     * The four Wi-Fi level strings, two per band, are in-memory values reached only through their
     * plain accessors. Each is null until its own setter runs.
     */
    private String wifiLow2_4;
    private String wifiMedium2_4;
    private String wifiLow5_0;
    private String wifiMedium5_0;

    @Override
    public void onCreate() {
        // Runs the framework's own Application setup before this method uses the application as a
        // context.
        super.onCreate();
        // Firebase is initialised first because the Crashlytics instance requested on the next
        // line depends on it.
        FirebaseApp.initializeApp(this);
        // Enables crash report collection in code, so the setting does not depend on any manifest
        // default.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        // Las preferencias antiguas sin cifrar se borran si aún contienen datos de usuario
        SharedPreferences oldPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The wipe runs only when the user_id_meu key is present. clear then removes every key in
        // the default preferences, not just that one, and apply writes the change in the
        // background. A default file without that key is left as it is.
        if(oldPrefs.contains("user_id_meu")) oldPrefs.edit().clear().apply();
        try {
            // Creates or loads the master key under the library's default alias with the
            // AES256_GCM scheme. The same alias has to be used on every start to read what earlier
            // runs stored.
            MasterKey masterKey = new MasterKey.Builder(this, MasterKey.DEFAULT_MASTER_KEY_ALIAS).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
            // Opens the file named tch_shared_prefs, with preference keys encrypted by AES256_SIV
            // and values by AES256_GCM. Renaming the file would make every getter return its
            // default, because earlier values would no longer be found.
            sharedPreferences = EncryptedSharedPreferences.create(this, "tch_shared_prefs", masterKey, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
            // The editor taken here is the one instance that all persisted setters write through.
            e = sharedPreferences.edit();
        } catch (GeneralSecurityException | IOException e) {
            // The exception is only printed, and onCreate goes on to the Hawk and font setup.
            // sharedPreferences and e keep their initial null value, and the persisted accessors
            // below call methods on them.
            e.printStackTrace();
        }
        // Hawk has to be initialised here, before the put below stores its first value.
        initHawk();
        // Registers the default font for inflated views once for the whole process.
        initCalligraphy();
        // On every start, stores the router address from the url_router_iptv string resource under
        // LocalDeviceAddress in Hawk. This overwrites any value saved under that key before.
        Hawk.put("LocalDeviceAddress", getString(R.string.url_router_iptv));
    }

    private void initHawk(){
        // Builds Hawk with its default settings, using this application as the context.
        Hawk.init(Globales.this)
                .build();
    }

    private void initCalligraphy(){
        // Installs a ViewPump interceptor so inflated views get the bundled default font from the
        // font folder. A single view can name a different font through the fontPath attribute.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("font/Klavika Regular.otf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());
    }

    public void setCertDecoQr(Set<String> setCertdeco) {
        // Stores the set under qrDeco with a synchronous commit. setCertDecoIPTV writes under
        // iptvDeco instead, so the two sets never overwrite each other.
        e.putStringSet("qrDeco", setCertdeco).commit();
    }

    public Set<String> getCertDecoQr() {
        // Returns null rather than an empty set when nothing was ever saved, so first-use callers
        // receive null.
        return sharedPreferences.getStringSet("qrDeco",null);
    }

    public void setCertDecoIPTV(Set<String> setCertdeco) {
        e.putStringSet("iptvDeco", setCertdeco).commit();
    }

    public Set<String> getCertDecoIPTV() {
        // As with the QR set, null means nothing has been stored under iptvDeco yet.
        return sharedPreferences.getStringSet("iptvDeco",null);
    }

    public String getIdActivity() {
        // Falls back to the sentinel text noexiste, so an unset value arrives as that string
        // rather than null. The phone, IMEI, technician, activity access, user id, heat map media
        // and quality getters below use the same sentinel.
        return sharedPreferences.getString("idActivity", "noexiste");
    }
    public void setIdActivity(String idActivity) {
        // commit blocks until the write finishes and returns a success flag. This setter ignores
        // that flag, and so do all the other setters.
        e.putString("idActivity", idActivity).commit();
    }
    public String getToaNumber() {
        return sharedPreferences.getString("toaNumber", "noexiste");
    }
    public void setToaNumber(String toaNumber) {
        e.putString("toaNumber", toaNumber).commit();
    }
    public String getPhone() {
        return sharedPreferences.getString("phone", "noexiste");
    }
    public void setPhone(String phone) {
        e.putString("phone", phone).commit();
    }
    public String getIMEI() {
        return sharedPreferences.getString("imei", "noexiste");
    }
    public void setIMEI(String imei) {
        e.putString("imei", imei).commit();
    }
    public String getWifiInternalOrder() {
        // The key text comes from the WIFI_ORDER constant in GlobalesCodes, and the fallback is
        // the string 0.
        return sharedPreferences.getString(GlobalesCodes.WIFI_ORDER,"0");
    }
    public void setWifiInternalOrder(String wifiInternalOrder) {
        e.putString(GlobalesCodes.WIFI_ORDER, wifiInternalOrder).commit();
    }
    public int getTimeOutMQ() {
        // An unset timeout reads as 60. For example, after setTimeOutMQ(90) this returns 90 until
        // another value is stored.
        return sharedPreferences.getInt("timeOutMQ",60);
    }
    public void setTimeOutMQ(int timeOutMQ) {
        e.putInt("timeOutMQ", timeOutMQ).commit();
    }
    public long getIdDSLTask() {
        // Returns the fixed long default shown here whenever idDSLTask has never been stored.
        return sharedPreferences.getLong("idDSLTask",555562515);
    }
    public void setIdDSLTask(long idDSLTask) {
        e.putLong("idDSLTask", idDSLTask).commit();
    }
    public String getCentralVirtual() {
        // An empty string, not null, is the unset value here.
        return sharedPreferences.getString("centralVirtual","");
    }
    public void setCentralVirtual(String centralVirtual) {
        e.putString("centralVirtual", centralVirtual).commit();
    }

    public int getCountHadaTries() {
        // The tries count reads as 2 when nothing has been stored.
        return sharedPreferences.getInt("countHadaTries",2);
    }
    public void setCountHadaTries(int countHadaTries) {
        e.putInt("countHadaTries",countHadaTries).commit();
    }

    public int getSecondsToWaitNotif() {
        // Defaults to 30, the same fallback used by getTimeConectionMQ below; the two are separate
        // keys.
        return sharedPreferences.getInt("secondsToWaitNotif",30);
    }
    public void setSecondsToWaitNotif(int seconds) {
        e.putInt("secondsToWaitNotif",seconds).commit();
    }

    public int getTimeConectionMQ() {
        return sharedPreferences.getInt("timeConectionMQ",30);
    }

    public void setTimeConectionMQ(int timeConection) {
        e.putInt("timeConectionMQ",timeConection).commit();
    }

    public int getTimeCounterIPTV() {
        // Falls back to 3 when unset.
        return sharedPreferences.getInt("timeCounterIPTV",3);
    }

    public void setTimeCounterIPTV(int timeCounter) {
        e.putInt("timeCounterIPTV",timeCounter).commit();
    }

    public int getCercoTagCto() {
        // Falls back to 500 when unset, and is stored as an int like the counters above.
        return sharedPreferences.getInt("cercoTagCto",500);
    }

    public void setCercoTagCto(int time) {
        e.putInt("cercoTagCto",time).commit();
    }

    public String getTechnicianName() {
        return sharedPreferences.getString("technicianName","noexiste");
    }
    public void setTechnicianName(String name) {
        e.putString("technicianName",name).commit();
    }
    public String getTechnicianRUT() {
        return sharedPreferences.getString("technicianRUT","noexiste");
    }
    public void setTechnicianRUT(String rut) {
        e.putString("technicianRUT",rut).commit();
    }
    public String getActivityAccess() {
        return sharedPreferences.getString("activityAccess","noexiste");
    }
    public void setActivityAccess(String access) {
        e.putString("activityAccess",access).commit();
    }
    public String getTechnicianActivity() {
        return sharedPreferences.getString("technicianActivity","noexiste");
    }
    public void setTechnicianActivity(String activity) {
        e.putString("technicianActivity",activity).commit();
    }
    public String getTechnicianCompany() {
        return sharedPreferences.getString("technicianCompany","noexiste");
    }
    public void setTechnicianCompany(String company) {
        e.putString("technicianCompany", company).commit();
    }
    public String getTechnicianPhone() {
        return sharedPreferences.getString("technicianPhone","noexiste");
    }
    public void setTechnicianPhone(String phone) {
        e.putString("technicianPhone", phone).commit();
    }
    public String getNFCProfile() {
        // The profile is kept as text, with the string 0 as its unset value.
        return sharedPreferences.getString("NFCProfile","0");
    }
    public void setNFCProfile(String profile) {
        e.putString("NFCProfile", profile).commit();
    }
    /**
     * Returns the in-memory field, not a stored key, so the mode is null at every process start
     * until it is set.
     */
    public Boolean getOfflineMode() { return offlineMode; }
    public void setOfflineMode(Boolean offlineMode) { this.offlineMode = offlineMode; }
    public String getHadaId() {
        // The unset value is the text 0.
        return sharedPreferences.getString("hadaId","0");
    }
    public void setHadaId(String hadaId) {
        e.putString("hadaId",hadaId).commit();
    }
    public String getSignalName() {
        // The default is the four-letter text NULL, a real string rather than a null reference, so
        // a null check does not detect an unset name.
        return sharedPreferences.getString("signalName","NULL");
    }
    public void setSignalName(String signalName) {
        e.putString("signalName",signalName).commit();
    }
    public String getIp() {
        // The unset value is the literal text ip, not an address.
        return sharedPreferences.getString("ip","ip");
    }
    public void setIp(String ip) { e.putString("ip", ip).commit(); }
    public String getRssiMin24() {
        // Signal thresholds are kept as strings such as -55, so a caller has to parse them before
        // comparing. Each band has its own min and max keys with separate defaults.
        return sharedPreferences.getString("rssiMin24","-55");
    }
    public void setRssiMin24(String rssiMin){
        e.putString("rssiMin24",rssiMin).commit();
    }
    public String getRssiMax24() {
        return sharedPreferences.getString("rssiMax24","-66");
    }
    public void setRssiMax24(String rssiMax){
        e.putString("rssiMax24",rssiMax).commit();
    }
    public String getRssiMin5() {
        return sharedPreferences.getString("rssiMin5","-55");
    }
    public void setRssiMin5(String rssiMin){
        e.putString("rssiMin5",rssiMin).commit();
    }
    public String getRssiMax5() {
        return sharedPreferences.getString("rssiMax5","-60");
    }
    public void setRssiMax5(String rssiMax){
        e.putString("rssiMax5",rssiMax).commit();
    }
    /**
     * Each of these status getters falls back to the text NE, and each setter overwrites only its
     * own key. The same holds for the Voz, Toip, Ba, Dth, Iptv and speedTestCT entries that
     * follow.
     */
    public String getVozDE() { return sharedPreferences.getString("VozDE","NE"); }
    public void setVozDE(String voz){
        e.putString("VozDE",voz).commit();
    }
    public String getVozCYC() { return sharedPreferences.getString("VozCYC","NE"); }
    public void setVozCYC(String voz){
        e.putString("VozCYC",voz).commit();
    }
    public String getVozCT() { return sharedPreferences.getString("VozCT","NE"); }
    public void setVozCT(String voz){
        e.putString("VozCT",voz).commit();
    }
    public String getToipDE() { return sharedPreferences.getString("ToipDE","NE"); }
    public void setToipDE(String toip){
        e.putString("ToipDE",toip).commit();
    }
    public String getToipCYC() { return sharedPreferences.getString("ToipCYC","NE"); }
    public void setToipCYC(String toip){
        e.putString("ToipCYC",toip).commit();
    }
    public String getToipCT() { return sharedPreferences.getString("ToipCT","NE"); }
    public void setToipCT(String toip){
        e.putString("ToipCT",toip).commit();
    }
    public String getBaDE() { return sharedPreferences.getString("BaDE","NE"); }
    public void setBaDE(String baDE){
        e.putString("BaDE",baDE).commit();
    }
    public String getBaCYC() { return sharedPreferences.getString("BaCYC","NE"); }
    public void setBaCYC(String baCyc){
        e.putString("BaCYC",baCyc).commit();
    }
    public String getBaCT() { return sharedPreferences.getString("BaCT","NE"); }
    public void setBaCT(String baCt){
        e.putString("BaCT",baCt).commit();
    }
    public String getDthDE() { return sharedPreferences.getString("DthDE","NE"); }
    public void setDthDE(String dthDE){
        e.putString("DthDE", dthDE).commit();
    }
    public String getDthCYC() { return sharedPreferences.getString("DthCYC","NE"); }
    public void setDthCYC(String dthCyc){
        e.putString("DthCYC", dthCyc).commit();
    }
    public String getDthCT() { return sharedPreferences.getString("DthCT","NE"); }
    public void setDthCT(String dthCt){
        e.putString("DthCT", dthCt).commit();
    }
    public String getIptvDE() { return sharedPreferences.getString("IptvDE","NE"); }
    public void setIptvDE(String iptvDE){
        e.putString("IptvDE",iptvDE).commit();

    }
    public String getIptvCYC() { return sharedPreferences.getString("IptvCYC","NE"); }
    public void setIptvCYC(String iptvCyc) {
        e.putString("IptvCYC",iptvCyc).commit();
    }
    public String getIptvCT() { return sharedPreferences.getString("IptvCT","NE"); }
    public void setIptvCT(String iptvCt){
        e.putString("IptvCT",iptvCt).commit();
    }
    public String getSpeedTestCT() { return sharedPreferences.getString("speedTestCT","NE"); }
    public void setSpeedTestCT(String speedTest){
        e.putString("speedTestCT",speedTest).commit();
    }
    public String getListMetrosDrop() {
        // The list is held as one string, and empty means nothing was stored.
        return sharedPreferences.getString("listMetrosDrop","");
    }
    public void setListMetrosDrop(String list) {
        e.putString("listMetrosDrop",list).commit();
    }
    public Boolean isDarkTheme(){
        // getBoolean returns a primitive that is boxed here, so the result is never null even
        // though the return type would allow it.
        return sharedPreferences.getBoolean("darkTheme",false);
    }
    public void setDarkTheme(Boolean isDarkTheme){
        // putBoolean unboxes the Boolean argument, so passing null throws NullPointerException
        // before anything is written.
        e.putBoolean("darkTheme",isDarkTheme).commit();
    }

    /**
     * Resets the customer session one setter at a time, so it performs ten separate commits. The
     * order id, interval, processing type, order status, cerco value, location interval, broadband
     * flag, selected order and user id keys are left unchanged.
     */
    public void clearMeuData() {
        setMeuCustomerActive(false);
        setMeuCustomerIdActivity(null);
        setMeuCustomerNumPet(null);
        setMeuCustomerPhoneNumber(null);
        setChatRoutingKey(null);
        setMeuCustomerLatCli(null);
        setMeuCustomerLongCli(null);
        setMeuCustomerToken(null);
        setMeuCustomTokenNotification(false);
        setMeuCustomChatNotification(false);
    }

    public String getMainArrayButtons(){
        // The buttons are stored as a single string under the jsonArrayButtons key, with an empty
        // string when none was stored.
        return sharedPreferences.getString("jsonArrayButtons","");
    }

    public void setMainArrayButtons(String buttons){
        e.putString("jsonArrayButtons",buttons).commit();
    }

    public String getBlockForumResponse() {
        // From here to the band and Wi-Fi accessors, values live only in fields, unlike the
        // preference-backed accessors above.
        return blockForumResponse;
    }

    public void setBlockForumResponse(String blockForumResponse) {
        this.blockForumResponse = blockForumResponse;
    }

    public String getBlockForumDate() {
        return blockForumDate;
    }

    public void setBlockForumDate(String blockForumDate) {
        this.blockForumDate = blockForumDate;
    }

    public String getBlockForumWrite() {
        return blockForumWrite;
    }

    public void setBlockForumWrite(String blockForumWrite) {
        this.blockForumWrite = blockForumWrite;
    }

    public int getDensidadTelefono() {
        // Returns 0 until setDensidadTelefono stores a value.
        return densidadTelefono;
    }

    public void setDensidadTelefono(int densidadTelefono) {
        this.densidadTelefono = densidadTelefono;
    }

    public String getSelectedBand() {
        return selectedBand;
    }

    public void setSelectedBand(String selectedBand) {
        this.selectedBand = selectedBand;
    }

    public Boolean isBand5ghz() {
        // Reads the same field as getBand5ghz below, so either name gives the same answer.
        return band5ghz;
    }

    public void setBand5ghz(Boolean band5ghz) {
        this.band5ghz = band5ghz;
    }

    public Boolean getCertify() {
        return certify;
    }

    public void setCertify(Boolean certify) {
        this.certify = certify;
    }

    public String getWifiLow2_4() {
        return wifiLow2_4;
    }

    public void setWifiLow2_4(String wifiLow2_4) {
        this.wifiLow2_4 = wifiLow2_4;
    }

    public String getWifiMedium2_4() {
        return wifiMedium2_4;
    }

    public void setWifiMedium2_4(String wifiMedium2_4) {
        this.wifiMedium2_4 = wifiMedium2_4;
    }

    public String getWifiLow5_0() {
        return wifiLow5_0;
    }

    public void setWifiLow5_0(String wifiLow5_0) {
        this.wifiLow5_0 = wifiLow5_0;
    }

    public String getWifiMedium5_0() {
        return wifiMedium5_0;
    }

    public void setWifiMedium5_0(String wifiMedium5_0) {
        this.wifiMedium5_0 = wifiMedium5_0;
    }

    public Boolean getBand5ghz() {
        // Second reader of band5ghz alongside isBand5ghz; both return null until the band is set.
        return band5ghz;
    }

    public String getUserIdMeu(){
        // This key is also the marker onCreate checks for in the old unencrypted preferences. Here
        // it is read from the encrypted file, with noexiste as the fallback.
        return sharedPreferences.getString("user_id_meu","noexiste");
    }

    public void setUserIdMeu(String userId){
        e.putString("user_id_meu", userId).commit();
    }

    public boolean getMeuCustomerActive(){
        // Stored under meuCustomer. It reads false when nothing was saved, which is also the value
        // clearMeuData writes.
        return sharedPreferences.getBoolean("meuCustomer", false);
    }

    public void setMeuCustomerActive(boolean isMeuCustomerActive){
        e.putBoolean("meuCustomer", isMeuCustomerActive).commit();
    }

    public boolean isAvailableTestCU(){
        // The flag defaults to false.
        return sharedPreferences.getBoolean("isAvailableTestCU", false);
    }

    public void setAvailableTestCU(boolean availableTestCU){
        e.putBoolean("isAvailableTestCU", availableTestCU).commit();
    }

    public String getMeuCustomerInterval(){
        // The interval is text under meuCustomInterval and defaults to 10. The key differs from
        // the method name, so code looking up the stored value has to use the key text.
        return sharedPreferences.getString("meuCustomInterval", "10");
    }
    public void setMeuCustomerInterval(String interval){
        e.putString("meuCustomInterval", interval).commit();
    }

    public String getMeuCustomerIdActivity(){
        // Defaults to the text 0.
        return sharedPreferences.getString("meuCustomActivity", "0");
    }

    public void setMeuCustomerIdActivity(String idActivity){
        e.putString("meuCustomActivity",idActivity).commit();
    }

    public String getMeuCustomerOrderId(){
        return sharedPreferences.getString("meuCustomOrderId", "0");
    }

    public void setMeuCustomerOrderId(String orderId){
        e.putString("meuCustomOrderId",orderId).commit();
    }

    public String getMeuCustomerNumPet(){
        return sharedPreferences.getString("meuCustomNumPet", "0");
    }

    public void setMeuCustomerNumPet(String numPet){
        e.putString("meuCustomNumPet", numPet).commit();
    }

    public String getMeuCustomePhoneNumber(){
        // Reads meuCustomPhoneNumber, the same key that setMeuCustomerPhoneNumber writes.
        return sharedPreferences.getString("meuCustomPhoneNumber", "0");
    }
    public void setMeuCustomerPhoneNumber(String phoneNumber){
        e.putString("meuCustomPhoneNumber", phoneNumber).commit();
    }

    public String getChatRoutingKey() {
        // Unlike most getters here, the fallback is null, so callers get null when no routing key
        // was stored.
        return sharedPreferences.getString("chatRoutingKey",null);
    }

    public void setChatRoutingKey(String routingKey) {
        e.putString("chatRoutingKey", routingKey).commit();
    }

    public String getMeuCustomerLatCli(){
        // Latitude and longitude are stored as text, and both default to null.
        return sharedPreferences.getString("meuCustomLatCli", null);
    }

    public void setMeuCustomerLatCli(String latCli){
        e.putString("meuCustomLatCli",latCli).commit();
    }

    public String getMeuCustomerLongCli(){
        return sharedPreferences.getString("meuCustomLongCli", null);
    }

    public void setMeuCustomerLongCli(String LongCli){
        e.putString("meuCustomLongCli", LongCli).commit();
    }

    public String getMeuCustomerProcessingType(){
        return sharedPreferences.getString("meuCustomerProcessingType", "");
    }

    public void setMeuCustomerProcessingType(String processingType){
        e.putString("meuCustomerProcessingType", processingType).commit();
    }

    public String getMeuCustomerOrderStatus(){
        return sharedPreferences.getString("meuCustomerOrderStatus", "");
    }

    public void setMeuCustomerOrderStatus(String orderStatus){
        e.putString("meuCustomerOrderStatus", orderStatus).commit();
    }

    public String getMeuCustomerInCerco(){
        // Stored under meuCustomerCerco as text rather than as a boolean, and empty when unset.
        return sharedPreferences.getString("meuCustomerCerco", "");
    }

    public void setMeuCustomerInCerco(String isInCerco){
        e.putString("meuCustomerCerco", isInCerco).commit();
    }

    public String getMeuCustomerToken(){
        // The token defaults to an empty string.
        return sharedPreferences.getString("meuCustomerToken", "");
    }

    public void setMeuCustomerToken(String token){
        e.putString("meuCustomerToken", token).commit();
    }

    public boolean isMeuCustomChatNotification(){
        // Stored under meuCustomChatNot and false when unset. The token flag below uses
        // meuCustomTokenNot.
        return sharedPreferences.getBoolean("meuCustomChatNot", false);
    }

    public void setMeuCustomChatNotification(boolean show){
        e.putBoolean("meuCustomChatNot", show).commit();
    }

    public boolean isMeuCustomTokenNotification(){
        return sharedPreferences.getBoolean("meuCustomTokenNot", false);
    }

    public void setMeuCustomTokenNotification(boolean show){
        e.putBoolean("meuCustomTokenNot", show).commit();
    }

    public String getMeuCustomerLocationInterval(){
        // Defaults to the text 5. This is separate from the interval stored under
        // meuCustomInterval, which defaults to 10.
        return sharedPreferences.getString("meuCustomLocInterval", "5");
    }
    public void setMeuCustomerLocationInterval(String interval){
        e.putString("meuCustomLocInterval", interval).commit();
    }

    public Boolean getMeuCustomerOrderIsBroadBand() {
        // Read as a primitive and boxed, so the result is never null.
        return sharedPreferences.getBoolean("meuCustomerOrderIsBroadBand", false);
    }

    public void setMeuCustomerOrderIsBroadBand(Boolean isBroadBand) {
        // putBoolean unboxes the argument, so a null value throws NullPointerException.
        e.putBoolean("meuCustomerOrderIsBroadBand", isBroadBand).commit();
    }

    public String getMeuOrderSelected(){
        return sharedPreferences.getString("meuOrderSelected", "");
    }

    public void setMeuOrderSelected(String order){
        e.putString("meuOrderSelected",order).commit();
    }

    public boolean isGPSActive() {
        // Stored under isGpsActive and false until set.
        return sharedPreferences.getBoolean("isGpsActive", false);
    }

    public void setGPSActive(boolean isActive){
        e.putBoolean("isGpsActive", isActive).commit();
    }

    public String getHeatMapTutorialUrl(){
        // This and the other tutorial and animation getters below share the noexiste fallback.
        return sharedPreferences.getString("heatMapTutorial", "noexiste");
    }

    public void setHeatMapTutorialUrl(String heatMapTutorial){
        e.putString("heatMapTutorial", heatMapTutorial).commit();
    }

    public String getHeatMapGif(){
        return sharedPreferences.getString("heatMapGif", "noexiste");
    }

    public void setHeatMapGif(String heatMapGif){
        e.putString("heatMapGif", heatMapGif).commit();
    }

    public String getHeatMapGif2(){
        return sharedPreferences.getString("heatMapGif2", "noexiste");
    }

    public void setHeatMapGif2(String heatMapGif2){
        e.putString("heatMapGif2", heatMapGif2).commit();
    }

    public String getRepetidorRecGif(){
        // The key is recRepGif, which does not follow the method name.
        return sharedPreferences.getString("recRepGif", "noexiste");
    }

    public void setRepetidorRecGif(String repetidorRecGif){
        e.putString("recRepGif", repetidorRecGif).commit();
    }

    public String getCalidad2G(){
        // Each quality level has its own key and falls back to noexiste.
        return sharedPreferences.getString("calidad2G", "noexiste");
    }

    public void setCalidad2G(String calidad2G){
        e.putString("calidad2G", calidad2G).commit();
    }

    public String getCalidad3G(){
        return sharedPreferences.getString("calidad3G", "noexiste");
    }

    public void setCalidad3G(String calidad3G){
        e.putString("calidad3G", calidad3G).commit();
    }

    public String getCalidad4G(){
        return sharedPreferences.getString("calidad4G", "noexiste");
    }

    public void setCalidad4G(String calidad4G){
        e.putString("calidad4G", calidad4G).commit();
    }

    public int getHeatmapRuleCooldown() {
        // The cooldown is stored under heatmapCooldown, with 5000 as the int default.
        return sharedPreferences.getInt("heatmapCooldown",5000);
    }

    public void setHeatmapRuleCooldown(int time) {
        e.putInt("heatmapCooldown",time).commit();
    }

    public String getHeatmapDegrees(){
        // Degrees are stored as text and default to 0.
        return sharedPreferences.getString("heatmapDegrees", "0");
    }

    public void setHeatmapDegrees(String degrees){
        e.putString("heatmapDegrees", degrees).commit();
    }

    /**
     * Método que obtiene el máximo de la desviación estándar
     * para clasificar una zona como buena
     * @return El valor máximo de la desviación estándar
     */
    public String getHeatmapDeviationGoodSignal(){
        // The default 4 is an integer string, while the detect variant defaults to 3.4. Reading
        // both with Integer.parseInt would throw NumberFormatException on the second.
        return sharedPreferences.getString("heatmapDeviationGoodSignal", "4");
    }

    /**
     * Método que se utilizará para establecer el valor de la desviación estándar
     * y así poder clasificar una zona como buena
     * @param maxDeviation El valor a aplicar
     */
    public void setHeatmapDeviationGoodSignal(String maxDeviation){
        e.putString("heatmapDeviationGoodSignal", maxDeviation).commit();
    }

    /**
     * Método que obtiene el máximo de la desviación estándar detectada
     * para clasificar una zona como buena
     * @return El valor máximo de la desviación estándar
     */
    public String getHeatmapDetectDeviationGoodSignal(){
        // The fallback 3.4 is kept under its own key, apart from the 4 used by
        // getHeatmapDeviationGoodSignal.
        return sharedPreferences.getString("heatmapDetectDeviationGoodSignal", "3.4");
    }

    /**
     * Método que se utilizará para establecer el valor de la desviación estándar detectada
     * y así poder clasificar una zona como buena
     * @param maxDeviation El valor a aplicar
     */
    public void setHeatmapDetectDeviationGoodSignal(String maxDeviation){
        e.putString("heatmapDetectDeviationGoodSignal", maxDeviation).commit();
    }

    /**
     * Método que obtiene el máximo de la desviación estándar
     * para clasificar una zona como regular
     * @return El valor máximo de la desviación estándar
     */
    public String getHeatmapDeviationRegularSignal(){
        // The regular fallback is 5, one more than the good-signal fallback of 4.
        return sharedPreferences.getString("heatmapDeviationRegularSignal", "5");
    }

    /**
     * Método que se utilizará para establecer el valor de la desviación estándar
     * y así poder clasificar una zona como regular
     * @param maxDeviation El valor a aplicar
     */
    public void setHeatmapDeviationRegularSignal(String maxDeviation){
        e.putString("heatmapDeviationRegularSignal", maxDeviation).commit();
    }

    /**
     * Método que obtiene el máximo de la desviación estándar detectada
     * para clasificar una zona como regular
     * @return El valor máximo de la desviación estándar
     */
    public String getHeatmapDetectDeviationRegularSignal(){
        // The detect fallback 4.4 pairs with 3.4 in the good case; both are decimal text.
        return sharedPreferences.getString("heatmapDetectDeviationRegularSignal", "4.4");
    }

    /**
     * Método que se utilizará para establecer el valor de la desviación estándar detectada
     * y así poder clasificar una zona como regular
     * @param maxDeviation El valor a aplicar
     */
    public void setHeatmapDetectDeviationRegularSignal(String maxDeviation){
        e.putString("heatmapDetectDeviationRegularSignal", maxDeviation).commit();
    }

    /**
     * Método para obtener la diferencia de velocidad entre un mapa y otro en 5 Ghz
     */
    public String getHeatmapDifferenceReg5Ghz(){
        // Defaults to 9.87, while the 2.4 GHz counterpart defaults to 16.133.
        return sharedPreferences.getString("heatmapDifferenceReg5Ghz", "9.87");
    }

    /**
     * Método para establecer la diferencia de velocidad entre un mapa y otro en 5 Ghz
     */
    public void setHeatmapDifferenceReg5Ghz(String diff){
        e.putString("heatmapDifferenceReg5Ghz", diff).commit();
    }

    /**
     * Método para obtener la diferencia de velocidad entre un mapa y otro en 2.4 Ghz
     */
    public String getHeatmapDifferenceReg24Ghz(){
        return sharedPreferences.getString("heatmapDifferenceReg24Ghz", "16.133");
    }

    /**
     * Método para establecer la diferencia de velocidad entre un mapa y otro en 2.4 Ghz
     */
    public void setHeatmapDifferenceReg24Ghz(String diff){
        e.putString("heatmapDifferenceReg24Ghz", diff).commit();
    }

    /**
     * Método para obtener la velocidad mínima para ser considerada regular
     */
    public String getHeatmapRegularSignal(){
        // Falls back to 70 when unset.
        return sharedPreferences.getString("heatmapRegularSignal", "70");
    }

    /**
     * Método para establecer la velocidad mínima para ser considerada regular
     */
    public void setHeatmapRegularSignal(String regularSpeed){
        e.putString("heatmapRegularSignal", regularSpeed).commit();
    }

    /**
     * Método para obtener la velocidad máxima para ser considerada mala señal
     */
    public String getHeatmapBadSignal(){
        // Falls back to 75 when unset.
        return sharedPreferences.getString("heatmapBadSignal", "75");
    }

    /**
     * Método para establecer la velocidad máxima para ser considerada mala señal
     */
    public void setHeatmapBadSignal(String badSpeed){
        e.putString("heatmapBadSignal", badSpeed).commit();
    }

    /**
     * Método para obtener los motivos de rechazo guardados
     */
    public String getRefuseMotives() {
        // The motives are held as one string, empty when unset.
        return sharedPreferences.getString("refuseMotives","");
    }

    /**
     * Método para guardar los motivos de rechazo
     */
    public void setRefuseMotives(String refuseMotives) {
        e.putString("refuseMotives", refuseMotives).commit();
    }

    /**
     * Método que obtiene el valor mínimo de potencia recibida del router en 2.4 GHz
     */
    public String getRssiMinRouter24Ghz(){
        // The router threshold for 2.4 GHz defaults to -40. It is a separate key from rssiMin24
        // above.
        return sharedPreferences.getString("rssiMinRouter24Ghz", "-40");
    }

    /**
     * Método que se utiliza para establecer el valor mínimo de potencia recibida
     * del router en 2.4 GHz
     */
    public void setRssiMinRouter24Ghz(String rssiMinRouter24Ghz){
        e.putString("rssiMinRouter24Ghz", rssiMinRouter24Ghz).commit();
    }

    /**
     * Método que obtiene el valor mínimo de potencia recibida del router en 5 GHz
     */
    public String getRssiMinRouter5Ghz(){
        // The 5 GHz router threshold defaults to -47.
        return sharedPreferences.getString("rssiMinRouter5Ghz", "-47");
    }

    /**
     * Método que se utiliza para establecer el valor mínimo de potencia recibida
     * del router en 5 GHz
     */
    public void setRssiMinRouter5Ghz(String rssiMinRouter5Ghz){
        e.putString("rssiMinRouter5Ghz", rssiMinRouter5Ghz).commit();
    }

    /**
     * Método que se utiliza para obtener la anchura que se utilizará
     * para graficar el mapa de calor
     */
    public String getMinimumX(){
        // Width and height are stored as text, and both default to 300.
        return sharedPreferences.getString("minimumX", "300");
    }

    /**
     * Método que se utiliza para establecer la anchura que se utilizará
     * para graficar el mapa de calor
     * @param x El valor en "x"
     */
    public void setMinimumX(String x){
        e.putString("minimumX", x).commit();
    }

    /**
     * Método que se utiliza para obtener la altura que se utilizará
     * para graficar el mapa de calor
     */
    public String getMinimumY(){
        return sharedPreferences.getString("minimumY", "300");
    }

    /**
     * Método que se utiliza para establecer la altura que se utilizará
     * para graficar el mapa de calor
     * @param y El valor en "y"
     */
    public void setMinimumY(String y){
        e.putString("minimumY", y).commit();
    }

    /**
     * Método para obtener la clave de la API de Google Maps
     * @return La clave de la API
     */
    public String getGoogleMapsApiKey(){
        // The fallback is read from the google_maps_key string resource on each call. A stored
        // value wins; with nothing stored, the resource text is returned.
        return sharedPreferences.getString("googleMapsApiKey",
                getApplicationContext().getResources().getString(R.string.google_maps_key));
    }

    /**
     * Método para asignar la clave de la API de Google Maps
     * @param key La clave de la API
     */
    public void setGoogleMapsApiKey(String key){
        // Once a key is stored here, the getter no longer returns the resource value.
        e.putString("googleMapsApiKey", key).commit();
    }

    public boolean getTrackingAvailable(){
        // The tracking flag defaults to false.
        return sharedPreferences.getBoolean("isTrackingAvailable", false);
    }

    public void setTrackingAvailable(boolean isAvailable){
        e.putBoolean("isTrackingAvailable", isAvailable).commit();
    }

    public String getMsgAlwaysAllowLocation(){
        // With nothing stored, this returns the built-in Spanish message. Any text saved through
        // the setter replaces it.
        return sharedPreferences.getString("msgAlwaysAllowLocation","Es necesario acceder siempre a su ubicación en viaje. Por ello, seleccione \"Permite el acceso en configuración\" y elija \"Permitir todo el tiempo\".");
    }

    public void setMsgAlwaysAllowLocation(String alwaysAllowMsg){
        e.putString("msgAlwaysAllowLocation", alwaysAllowMsg).commit();
    }

    public String getIdFlowMeuCustomer() {
        // Defaults to the text 40; getIdFlowNLineas uses 47.
        return sharedPreferences.getString("idFlowMeuCustomer","40");
    }

    public void setIdFlowMeuCustomer(String idFlow) {
        e.putString("idFlowMeuCustomer", idFlow).commit();
    }

    public String getIdFlowNLineas() {
        return sharedPreferences.getString("idFlowNLineas","47");
    }

    public void setIdFlowNLineas(String idFlow) {
        e.putString("idFlowNLineas", idFlow).commit();
    }

    public String getMaxSecPingInitial() {
        // Defaults to 5; the test limit below defaults to 10.
        return sharedPreferences.getString("maxSecPingInitial","5");
    }

    public void setMaxSecPingInitial(String maxSecPingInitial) {
        e.putString("maxSecPingInitial", maxSecPingInitial).commit();
    }

    public String getMaxSecPingTest() {
        return sharedPreferences.getString("maxSecPingTest","10");
    }

    public void setMaxSecPingTest(String maxSecPingTest) {
        e.putString("maxSecPingTest", maxSecPingTest).commit();
    }

    public String getMaxSecDownload() {
        // Download and upload limits default to 20, and the Cu variants below default to 15 and
        // 10.
        return sharedPreferences.getString("maxSecDownload","20");
    }

    public void setMaxSecDownload(String maxSecDownload) {
        e.putString("maxSecDownload", maxSecDownload).commit();
    }

    public String getMaxSecUpload() {
        return sharedPreferences.getString("maxSecUpload","20");
    }

    public void setMaxSecUpload(String maxSecUpload) {
        e.putString("maxSecUpload", maxSecUpload).commit();
    }

    public String getMaxSecDownloadCu() {
        return sharedPreferences.getString("maxSecDownloadCu","15");
    }

    public void setMaxSecDownloadCu(String maxSecDownload) {
        e.putString("maxSecDownloadCu", maxSecDownload).commit();
    }

    public String getMaxSecUploadCu() {
        return sharedPreferences.getString("maxSecUploadCu","10");
    }

    public void setMaxSecUploadCu(String maxSecUpload) {
        e.putString("maxSecUploadCu", maxSecUpload).commit();
    }

    public String getHeatmapMinPointsMsg(){
        // The message defaults to an empty string, as does the motives list below.
        return sharedPreferences.getString("heatmapMinPointsMsg", "");
    }

    public void setHeatmapMinPointsMsg(String msg){
        e.putString("heatmapMinPointsMsg", msg).commit();
    }

    public String getHeatmapMotivosMinPoints(){
        return sharedPreferences.getString("heatmapMotivosMinPoints", "");
    }

    public void setHeatmapMotivosMinPoints(String msg){
        e.putString("heatmapMotivosMinPoints", msg).commit();
    }


    public String getWifiDesignMaterialList(){
        // The material list is held as one string, empty when unset.
        return sharedPreferences.getString("wifiDesignMaterialList", "");
    }

    public void setWifiDesignMaterialList(String materialList){
        e.putString("wifiDesignMaterialList", materialList).commit();
    }

    public String getHeatmapNetwork24Name(){
        // Network names are stored under heatmapNetwork24 and heatmapNetwork5, and both are empty
        // when unset.
        return sharedPreferences.getString("heatmapNetwork24", "");
    }

    public void setHeatmapNetwork24Name(String networkName){
        e.putString("heatmapNetwork24", networkName).commit();
    }

    public String getHeatmapNetwork5Name(){
        return sharedPreferences.getString("heatmapNetwork5", "");
    }

    public void setHeatmapNetwork5Name(String networkName){
        e.putString("heatmapNetwork5", networkName).commit();
    }

    public String getSpeedTestScript(){
        // The script is stored under testScript, a key that differs from the method name.
        return sharedPreferences.getString("testScript", "");
    }

    public void setSpeedTestScript(String script){
        e.putString("testScript", script).commit();
    }

    public String getSpeedTestUrl(){
        // The URL and the user agent both default to an empty string.
        return sharedPreferences.getString("speedTestUrl", "");
    }

    public void setSpeedTestUrl(String url){
        e.putString("speedTestUrl", url).commit();
    }

    public String getSpeedTestUserAgent(){
        return sharedPreferences.getString("speedTestUserAgent", "");
    }

    public void setSpeedTestUserAgent(String userAgent){
        e.putString("speedTestUserAgent", userAgent).commit();
    }

    /**
     * Required by ActivityLifecycleCallbacks. The body does nothing, and the same is true of the
     * six callbacks that follow.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
