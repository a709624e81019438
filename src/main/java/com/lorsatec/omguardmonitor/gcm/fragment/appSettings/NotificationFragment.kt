/*
 * Lets the user turn notifications on or off, and reports the choice on leaving by posting
 * NOTIFICATION_BACK with the checkbox state on the default EventBus. newInstance stores the
 * starting value in a companion field that onCreateView then reads, so all instances share it. A
 * status label next to the checkbox mirrors its state through setNotificationStatus, both at setup
 * and on every change.
 */
package com.lorsatec.omguardmonitor.gcm.fragment.appSettings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.lorsatec.omguardmonitor.gcm.R
import com.lorsatec.omguardmonitor.gcm.eventBus.AppSettingsEvent
import com.lorsatec.omguardmonitor.gcm.fragment.KeyEventHandledFragment

import org.greenrobot.eventbus.EventBus

class NotificationFragment : KeyEventHandledFragment() {
	/**
	 * Both views stay null until initFunctionsSet runs inside onCreateView; the back handlers and
	 * status updates dereference them with !!.
	 */
	private var checkBoxNotification: CheckBox? = null
	private var textViewStatus: TextView? = null

	companion object {
		private var notificationEnable = false

		fun newInstance(notificationEnable: Boolean): NotificationFragment {
			Companion.notificationEnable = notificationEnable
			return NotificationFragment()
		}
	}

	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
	): View? {
		val view = inflater.inflate(R.layout.fragment_app_settings_notification, container, false)
		setupViewComponents(view)
		return view
	}


	private fun setupViewComponents(view: View) {
		initTitleBar(view)
		initFunctionsSet(view)
	}


	private fun initTitleBar(view: View) {
		val imgBtnLeft = view.findViewById<ImageButton>(R.id.imgBtnLeft)
		imgBtnLeft!!.setImageResource(R.drawable.btn_select_back)
		imgBtnLeft.setOnClickListener { postEventBus(AppSettingsEvent.NOTIFICATION_BACK, checkBoxNotification!!.isChecked) }
		val textViewHeaderTitle = view.findViewById<TextView>(R.id.textViewHeaderTitle)
		textViewHeaderTitle.setText(R.string.notification)
	}

	private fun initFunctionsSet(view: View) {
		// textViewStatus has to be found first, because setNotificationStatus writes to it
		// straight away.
		textViewStatus = view.findViewById(R.id.textViewStatus)
		setNotificationStatus(notificationEnable)
		checkBoxNotification = view.findViewById(R.id.checkBoxNotification)
		// The listener is attached before isChecked is set. If the starting value differs from the
		// layout's default, the assignment fires it and the label is refreshed again; if not, the
		// call above has already set the label.
		checkBoxNotification!!.setOnCheckedChangeListener { _, isChecked -> setNotificationStatus(isChecked) }
		checkBoxNotification!!.isChecked = notificationEnable
	}

	private fun setNotificationStatus(isChecked: Boolean) {
		// On uses the subText color from resources; off uses a fixed ARGB int.
		if (isChecked) {
			textViewStatus!!.setText(R.string.on)
			textViewStatus!!.setTextColor(ContextCompat.getColor(context!!, R.color.subText))
		} else {
			textViewStatus!!.setText(R.string.off)
			textViewStatus!!.setTextColor(-0x757576)
		}
	}

	private fun postEventBus(type: Int, obj: Any?) {
		val appSettingsEvent = AppSettingsEvent()
		appSettingsEvent.setEvent(type)
		appSettingsEvent.setObject(obj)
		EventBus.getDefault().post(appSettingsEvent)
	}

	override fun onBackPress() {
		// Posts the same event as the back button, carrying the current checked state as a
		// Boolean.
		postEventBus(AppSettingsEvent.NOTIFICATION_BACK, checkBoxNotification!!.isChecked)
	}

}
