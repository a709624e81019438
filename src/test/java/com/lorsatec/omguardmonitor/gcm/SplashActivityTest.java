/*
 * Checks that SplashActivity is the launcher entry and walks its first-start consent flow: the
 * consent dialog, the terms dialog, agreeing to both, then the start of DeviceListActivity. A
 * second test takes the screen through a full stop and resume and checks that exactly one dialog
 * is showing afterwards.
 */
package com.lorsatec.omguardmonitor.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** A first start asks for consent; terms, Agree, Agree stores it and opens the device list. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
	@Test
	public void firstStartAsksConsentThenOpensDeviceList() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		// Resolving through the package manager makes the test fail if the manifest's launcher
		// activity is ever something else.
		ResolveInfo info = context.getPackageManager().resolveActivity(launcher, 0);
		assertEquals(SplashActivity.class.getName(), info.activityInfo.name);
		// Starts it as a launcher would, with the resolved class and a new task.
		launcher.setClassName(context, info.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();

		Dialog consent = ShadowDialog.getLatestDialog();
		assertTrue(consent.isShowing());
		// Not cancelable, so back or an outside tap cannot get past consent.
		assertFalse(shadowOf(consent).isCancelable());
		// Agree stays off until the terms are accepted.
		assertFalse(consent.findViewById(R.id.agreeButton).isEnabled());

		consent.findViewById(R.id.textViewTerms).performClick();
		Dialog terms = ShadowDialog.getLatestDialog();
		assertFalse(consent.isShowing());
		assertTrue(terms.isShowing());
		terms.findViewById(R.id.agreeButtonLayout).performClick();
		// The terms button stores the privacy-policy preference as VALUE_FUNC_ON before the
		// consent dialog comes back.
		assertEquals(MainApplication.VALUE_FUNC_ON, context.getSharedPreferences(MainApplication.NAME_APP_PREFERENCE,
				Context.MODE_PRIVATE).getString(MainApplication.KEY_FUNC_PRIVACY_POLICY, null));

		// Fetched again because the consent dialog now showing may be a new instance.
		consent = ShadowDialog.getLatestDialog();
		assertTrue(consent.findViewById(R.id.agreeButton).isEnabled());
		consent.findViewById(R.id.agreeButton).performClick();
		// Moves the main-thread clock on 3 s so the delayed start of the device list runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(DeviceListActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void leavingBeforeConsentLeavesOneDialog() {
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		// A full trip away from the screen and back; the resume must not add a second consent
		// dialog next to the first.
		splash.pause().stop().restart().start().resume();
		long showing = ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count();
		assertEquals(1, showing);
	}
}
