/*
 * Pairs an SSID with its password; the Wi-Fi setting fragment sends it as the SET_WIFI payload.
 */
package com.lorsatec.omguardmonitor.gcm.old;

public class WifiSsidAndPassword {
    public String ssid;
    public String password;

    public WifiSsidAndPassword( String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
    }
}
