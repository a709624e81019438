package com.lorsatec.sdk.cloud.web;

/**
 * A DID as the signed-in account holds it on the cloud service: the DID and the name it is bound
 * under.
 */
public class DIDStatus {
	private String did;
	private String name;

	public DIDStatus(String did, String name) {
		this.did = did;
		this.name = name;
	}

	public String getDid() {
		return did;
	}

	public String getName() {
		return name;
	}
}
