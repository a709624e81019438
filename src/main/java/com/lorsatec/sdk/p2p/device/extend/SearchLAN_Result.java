/*
 * Pairs a device ID buffer with an IP address found by a LAN search and returns both as strings,
 * substituting an empty string for a missing value.
 */
package com.lorsatec.sdk.p2p.device.extend;

/**
 * Class-Name: SearchLAN_Result
 * <p>
 * primary deal with the case type: <br/>
 *    searchLAN
 *
 */


public class SearchLAN_Result {

    byte[] dev_id = null;
    String ipaddress = null;

    public SearchLAN_Result(){}
    public SearchLAN_Result(byte[] dev_id){
        this.dev_id = dev_id;
    }

    public SearchLAN_Result(byte[] dev_id,String ipaddress){
        this.dev_id = dev_id;
        this.ipaddress = ipaddress;
    }

    /**
     * Decodes bytes up to the first zero byte with the platform charset. An empty buffer, or one
     * that starts with zero, gives an empty string.
     */
    private String bytesToString(byte[] b){
        int i;
        for (i = 0;i < b.length;i++){
            if (b[i] == 0) {
                break;
            }
        }
        return i == 0 ? "" : new String(b,0,i);
    }

    public String getDevId(){
        return dev_id == null ? "" : bytesToString(dev_id);
    }

    public String getIPAddr(){
        return ipaddress == null ? "" : ipaddress;
    }
}
