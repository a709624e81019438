/*
 * Shows an About screen with the app and API version strings, and posts an AppSettingsEvent on the
 * default EventBus when the user leaves. newInstance stores both strings in companion fields
 * before it builds the fragment, and onCreateView reads them when it inflates the layout, so every
 * instance shares them and the last call wins. The title-bar back button and the key-event back
 * press both post ABOUT_BACK with no payload.
 */
package com.lorsatec.omguardmonitor.gcm.fragment.appSettings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import com.lorsatec.omguardmonitor.gcm.R
import com.lorsatec.omguardmonitor.gcm.eventBus.AppSettingsEvent
import com.lorsatec.omguardmonitor.gcm.fragment.KeyEventHandledFragment

import org.greenrobot.eventbus.EventBus

class AboutFragment : KeyEventHandledFragment() {
	companion object {
		/**
		 * These are companion fields, not fragment arguments: they hold what the latest
		 * newInstance call set, and start empty.
		 */
		private var appVersion: String = ""
		private var apiVersion: String = ""

		fun newInstance(appVersion: String, apiVersion: String): AboutFragment {
			AboutFragment.appVersion = appVersion
			AboutFragment.apiVersion = apiVersion
			return AboutFragment()
		}
	}

	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
	): View? {
		val view = inflater.inflate(R.layout.fragment_app_settings_about, container, false)
		setupViewComponents(view)
		return view
	}

	private fun setupViewComponents(view: View) {
		initTitleBar(view)
		initListViewContent(view)
		initFunctionsSet(view)
	}


	private fun initTitleBar(view: View) {
		val imgBtnLeft = view.findViewById<ImageButton>(R.id.imgBtnLeft)
		imgBtnLeft!!.setImageResource(R.drawable.btn_select_back)
		imgBtnLeft.setOnClickListener { postEventBus(AppSettingsEvent.ABOUT_BACK, null) }
		val textViewHeaderTitle = view.findViewById<TextView>(R.id.textViewHeaderTitle)
		textViewHeaderTitle.setText(R.string.optAbout)
	}

	private fun initListViewContent(view: View) {
		val textViewAppVer = view.findViewById<TextView>(R.id.textViewAppVer)
		textViewAppVer.text = appVersion
		// A long press appends a fixed suffix in parentheses to the shown version; returning true
		// consumes the press.
		textViewAppVer.setOnLongClickListener {
			textViewAppVer.text = "$appVersion(14)"
			true
		}
		val textViewApiVer = view.findViewById<TextView>(R.id.textViewApiVer)
		textViewApiVer.text = apiVersion
	}

	private fun initFunctionsSet(view: View) {}
	/**
	 * Wraps the type and payload in a new AppSettingsEvent and posts it to the default EventBus
	 * for its subscribers to handle.
	 */
	private fun postEventBus(type: Int, obj: Any?) {
		val appSettingsEvent = AppSettingsEvent()
		appSettingsEvent.setEvent(type)
		appSettingsEvent.setObject(obj)
		EventBus.getDefault().post(appSettingsEvent)
	}

	override fun onBackPress() {
		postEventBus(AppSettingsEvent.ABOUT_BACK, null)
	}

}
