package com.lorsatec.sdk.cloud.web;

/**
 * Why a login failed: no account has been saved from the web pages yet, the service refused the
 * saved account and key, or the service could not be reached or answered with an error.
 */
public enum JswOmgWebFailEnum {
	NO_ACCOUNT,
	AUTH_FAILED,
	NETWORK_ERROR
}
