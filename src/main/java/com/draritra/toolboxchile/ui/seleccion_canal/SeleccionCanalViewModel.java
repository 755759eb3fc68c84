/*
 * Holds the state behind the channel-selection screen: four LiveData strings describing the
 * current Wi-Fi connection, and a ChannelManager that collects per-channel data. checkNetwork
 * reads the connection from WifiManager and passes it to setNetworkInfo, which decides whether to
 * publish it. Scan data reaches the manager through setTotalWifiCount and addChannel, and
 * evaluateChannels, evaluateRange and the getters then expose the results. clearData replaces the
 * manager, so it belongs before a new round of additions. The two thresholds are static and are
 * also read by the adapter that colours each channel.
 */
package com.draritra.toolboxchile.ui.seleccion_canal;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.format.Formatter;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.draritra.toolboxchile.utils.Funciones;
import com.draritra.toolboxchile.wifidesign.objects.ChannelManager;
import com.draritra.toolboxchile.wifidesign.objects.ChannelPresentation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SeleccionCanalViewModel extends ViewModel {

    private ChannelManager channelManager ;
    private MutableLiveData<String> mSSID;
    private MutableLiveData<String> mMacAddress;
    private MutableLiveData<String> mIpAddress;
    private MutableLiveData<String> mChannelConnected;
    /**
     * Static and public, so a change made through setTHRESHOLD is seen by every instance and by
     * the adapter's next bind; stored as a fraction, where 0.50 means 50 %.
     */
    public static double MEDIUM_THRESHOLD = .50;
    public static double THRESHOLD = 0.70;
    /**
     * Minimum signal level in dBm handed to each new ChannelManager; a change only reaches the
     * manager on the next clearData.
     */
    private double mindBm =  -80 ;

    public SeleccionCanalViewModel(){
        channelManager = new ChannelManager(MEDIUM_THRESHOLD, mindBm);
        mSSID = new MutableLiveData<>();
        mMacAddress = new MutableLiveData<>();
        mIpAddress = new MutableLiveData<>();
        mChannelConnected = new MutableLiveData<>();

        // Every field starts as an empty string, so observers never receive null before the first
        // checkNetwork.
        mSSID.setValue("");
        mMacAddress.setValue("");
        mIpAddress.setValue("");
        mChannelConnected.setValue("");
    }

    /**
     * A zero argument leaves that setting unchanged. Thresholds arrive as percentages, so 70
     * becomes 0.70. Only the static fields and mindBm change here; the current manager keeps the
     * values it was built with.
     */
    public void setTHRESHOLD(double mindBm, double threshold, double mediumThreshold){
        if (mindBm != 0){
            this.mindBm = mindBm;
        }
        if(threshold != 0){
            THRESHOLD=  threshold/100;
        }
        if (mediumThreshold != 0){
            MEDIUM_THRESHOLD = mediumThreshold/100;
        }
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

    public LiveData<String> getChannelConnectedText() {
        return mChannelConnected;
    }

    /**
     * Publishes through LiveData.setValue via setNetworkInfo, so this must run on the main thread.
     */
    public void checkNetwork(Context context){
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The DHCP gateway address is rendered as a dotted IPv4 string.
        String ip_address = Formatter.formatIpAddress(wifiManager.getDhcpInfo().gateway);
        String mac_address = wifiManager.getConnectionInfo().getBSSID();
        String ssid = wifiManager.getConnectionInfo().getSSID();
        String channel_connected = "";
        // WifiInfo.getFrequency exists only from API 21, so on older devices the channel stays
        // empty.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            channel_connected = String.valueOf(Funciones.getWifiChannel(wifiManager.getConnectionInfo().getFrequency()));
        }

        // A null BSSID blanks all four values. setNetworkInfo still publishes those empty strings,
        // because an empty BSSID is not the all-zero one.
        if (mac_address == null) {
            ssid = "";
            mac_address = "";
            ip_address = "";
            channel_connected = "";
        }

        setNetworkInfo(ssid,mac_address, ip_address, channel_connected);
    }

    public void setNetworkInfo(String ssid, String mac_address, String ip_address, String channel_connected){
        // The update is skipped only when the BSSID is all zeros and the SSID is empty. Otherwise
        // the SSID loses its quotes ("Home" becomes Home), the BSSID is upper-cased, and channel 6
        // shows as "Canal 6".
        if (!mac_address.equals("00:00:00:00:00:00") || !ssid.isEmpty()) {
            mSSID.setValue(ssid.replace("\"", ""));
            mMacAddress.setValue(mac_address.toUpperCase());
            mIpAddress.setValue(ip_address);
            mChannelConnected.setValue((!channel_connected.isEmpty())? "Canal "+channel_connected : "");
        }
    }

    public void setTotalWifiCount(int accesses){
        channelManager.setTotalAccesos(accesses);
    }

    /**
     * Builds a fresh manager from the current MEDIUM_THRESHOLD and mindBm, which is how values
     * from setTHRESHOLD take effect.
     */
    public void clearData(){
        channelManager = new ChannelManager(MEDIUM_THRESHOLD, mindBm);
    }
    public void addChannel(int channel, int level, int quantity){
        channelManager.addAccessPoint(channel, quantity);
        channelManager.addlevel(channel, level);
    }

    public boolean getSignalEvaluaction(int channel){
       return channelManager.adHocSignalStrength(channel);
    }

    public void evaluateChannels(int amount){
        channelManager.evaluateChannels(amount);
    }

    public String generateRecomendedChannels(){
        return channelManager.getCanalesRecomendados();
    }

    /**
     * The value returned by retainKnownChannels is ignored here.
     */
    public void evaluateRange(){channelManager.retainKnownChannels();}

    public List<ChannelPresentation> getChannelList(){
        // Copies the manager's channel values into a new list, so the adapter can sort it in place
        // without touching the manager's collection.
        return new ArrayList<>(channelManager.getListaCanales().values());
    }

    public Set<Map.Entry<Integer,ChannelPresentation>> getSet(){
        // Unlike getChannelList, this returns the map's entry-set view, which is backed by the
        // manager's map.
        return channelManager.getListaCanales().entrySet();
    }

    public int getAccessPoints(){
        return channelManager.getTotalAccesos();
    }
}
