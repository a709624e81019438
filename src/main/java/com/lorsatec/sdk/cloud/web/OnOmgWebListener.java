package com.lorsatec.sdk.cloud.web;

/**
 * Result of JswOmgWebController.login, delivered on the main thread.
 */
public interface OnOmgWebListener {
	void onLoginSuccess();

	void onLoginFail(JswOmgWebFailEnum errorType);
}
