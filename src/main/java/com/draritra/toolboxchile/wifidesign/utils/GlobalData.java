package com.draritra.toolboxchile.wifidesign.utils;

/**
 * Process-wide Wi-Fi design settings: the server choice for RestClientWifiDesign and the signal
 * thresholds (in percent) that WifiDesignActivity receives from its caller.
 */
public class GlobalData {
    // The app runs against the QA environment (MQConfig "Qas"), so the development server is used.
    private static final boolean RELEASE_MODE = false;

    private static int lowSpeedPercentValue2_4ghz;
    private static int mediumSpeedPercentValue2_4ghz;
    private static int lowSpeedPercentValue5ghz;
    private static int mediumSpeedPercentValue5ghz;

    public static boolean isOnReleaseMode() {
        return RELEASE_MODE;
    }

    public static void setLowSpeedPercentValue2_4ghz(int value) {
        lowSpeedPercentValue2_4ghz = value;
    }

    public static void setMediumSpeedPercentValue2_4ghz(int value) {
        mediumSpeedPercentValue2_4ghz = value;
    }

    public static void setLowSpeedPercentValue5ghz(int value) {
        lowSpeedPercentValue5ghz = value;
    }

    public static void setMediumSpeedPercentValue5ghz(int value) {
        mediumSpeedPercentValue5ghz = value;
    }
}
