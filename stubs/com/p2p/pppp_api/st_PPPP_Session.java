/*
 * A stand-in for the session-info structure of the vendor's native P2P library (PPPP), written
 * from its callers (P2PDev). PPPP_APIs.PPPP_Check fills it for an open session; the callers read
 * only the connection mode from it.
 */
package com.p2p.pppp_api;

public class st_PPPP_Session {

    /** 0 = P2P, 1 = relay (P2PDev.CONN_MODE_P2P / CONN_MODE_RLY), as the camera stand-in answered. */
    int mode;

    public int getMode() {
        return mode;
    }
}
