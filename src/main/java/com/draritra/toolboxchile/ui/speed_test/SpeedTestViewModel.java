/*
 * Holds the speed-test screen's display strings as LiveData. Ping, download, upload and test id
 * are pushed in from outside, while checkNetwork reads the current Wi-Fi link and fills the SSID,
 * access-point BSSID and gateway address. checkNetwork passes accepted values to setNetworkInfo,
 * and setNetworkInfo calls checkNetwork again when given an all-zero BSSID or an empty SSID.
 * getPositionByRate maps a measured rate to a gauge position.
 */
package com.draritra.toolboxchile.ui.speed_test;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.widget.Toast;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.draritra.toolboxchile.R;
import com.draritra.toolboxchile.utils.Funciones;

public class SpeedTestViewModel extends ViewModel {

    //Valores visbiles en layout
    private MutableLiveData<String> mPing = new MutableLiveData<>("");
    private MutableLiveData<String> mDownload = new MutableLiveData<>("");
    private MutableLiveData<String> mUpload = new MutableLiveData<>("");
    private MutableLiveData<String> mIdTest = new MutableLiveData<>("");
    private MutableLiveData<String> mSSID = new MutableLiveData<>("");
    private MutableLiveData<String> mMacAddress = new MutableLiveData<>("");
    private MutableLiveData<String> mIpAddress = new MutableLiveData<>("");

    public SpeedTestViewModel() {

    }

    public LiveData<String> getSSIDText() {
        return mSSID;
    }

    public LiveData<String> getMacAddressText() {
        return mMacAddress;
    }

    public LiveData<String> getIpAddressText() {
        return mIpAddress;
    }

    public LiveData<String> getPing() {
        return mPing;
    }

    /**
     * postValue lets measuring code publish from a worker thread; if several posts arrive before
     * the main thread runs, observers see only the latest one.
     */
    public void setPing(String ping) {
        mPing.postValue(ping);
    }

    public LiveData<String> getDownload() {
        return mDownload;
    }

    public void setDownload(String text) {
        mDownload.postValue(text);
    }

    public LiveData<String> getUpload() {
        return mUpload;
    }

    public void setUpload(String text) {
        mUpload.postValue(text);
    }

    public LiveData<String> getIdTest() {
        return mIdTest;
    }

    public void setIdTest(String text) {
        mIdTest.postValue(text);
    }

    /**
     * Must run on the main thread because it uses setValue and shows a Toast. When Wi-Fi is off or
     * not connected, it only shows the error toast and keeps the previous values.
     */
    public void checkNetwork(Context context) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wm.isWifiEnabled() && Funciones.isWifiConnected(context)) {
            // The address stored is the DHCP gateway, formatted as dotted IPv4 text, not the
            // device's own address.
            String ip = Formatter.formatIpAddress(wm.getDhcpInfo().gateway);
            String mac = wm.getConnectionInfo().getBSSID();
            String ssid = wm.getConnectionInfo().getSSID();
            // A null, empty or all-zero BSSID, or an empty SSID, blanks all three values.
            if (mac == null || mac.isEmpty() || mac.equals("00:00:00:00:00:00") || ssid.isEmpty()) {
                mac = ssid = ip = "";
                mSSID.setValue(ssid);
                mMacAddress.setValue(mac);
                mIpAddress.setValue(ip);
                return;
            }
            setNetworkInfo(context, ssid, mac, ip);
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.msg_error_no_wifi),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * When checkNetwork calls this, the values have already passed its checks, so the first branch
     * is taken only for outside callers. In that case the Wi-Fi manager is queried again instead
     * of storing the rejected data.
     */
    public void setNetworkInfo(Context context, String ssid, String mac, String ipAdd) {
        if (mac.equals("00:00:00:00:00:00") || ssid.isEmpty()) {
            checkNetwork(context);
        } else {
            // getSSID returns the name wrapped in double quotes, which are stripped for display;
            // the BSSID is upper-cased.
            mSSID.setValue(ssid.replace("\"", ""));
            mMacAddress.setValue(mac.toUpperCase());
            mIpAddress.setValue(ipAdd);
        }
    }

    /**
     * Maps the rate through linear bands, each with its own slope and offset, and truncates the
     * result to int. For example, 0.5 gives 2, 5 gives 10, 20 gives 25, 40 gives 50 and 75 gives
     * 85. Anything above 230 is pinned to 240, and a negative rate gives a negative position from
     * the first band.
     */
    public int getPositionByRate(double rate) {
        if (rate <= 1d)
            return (int) (5 * rate);
        else if (rate <= 10d)
            return (int) (rate + 5);
        else if (rate <= 30d)
            return (int) (rate - 10) + 15;
        else if (rate <= 50d)
            return (int) ((rate - 30) * 1.5) + 35;
        else if (rate <= 100d)
            return (int) ((rate - 50) * 1.2) + 55;
        else if (rate <= 150d)
            return (int) ((rate - 100) * 1.2) + 105;
        else if (rate <= 200d)
            return (int) ((rate - 150) * 1.2) + 155;
        else if (rate <= 230d)
            return (int) ((rate - 200) * 1.2) + 205;
        else return 240;
    }
}
