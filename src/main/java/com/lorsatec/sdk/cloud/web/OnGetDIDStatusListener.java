package com.lorsatec.sdk.cloud.web;

/**
 * Result of JswOmgWebController.getDIDStatus, delivered on the main thread. code 0: the DID is
 * bound to the signed-in account (didStatus set); -1: it is not bound; -2: the request failed.
 */
public interface OnGetDIDStatusListener {
	void onResponse(int code, DIDStatus didStatus);
}
