/*
 * Shows why a camera setup attempt failed: the device name, plus an error text and picture chosen
 * from an error code, with Next and back buttons that report through WizardFlowEvent posts on the
 * default EventBus. newInstance stores the code and the name both in companion fields and in the
 * fragment arguments. onCreateView copies the arguments back into the fields before the view is
 * built, so the values survive the fragment being recreated from its arguments. The message views
 * read those fields, and the bus registration between onResume and onPause maps a back press onto
 * this step's back code.
 */
package com.lorsatec.omguardmonitor.gcm.fragment.wizard

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.lorsatec.omguardmonitor.gcm.R
import com.lorsatec.omguardmonitor.gcm.eventBus.WizardFlowEvent
import com.lorsatec.omguardmonitor.gcm.model.WizardParameters

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SetupCameraFailFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Missing keys keep the current field values: getInt falls back to errorMessageId, and the
        // elvis keeps deviceName when the string is absent.
        arguments?.let {
            errorMessageId = it.getInt("errorMessageId", errorMessageId)
            deviceName = it.getString("deviceName") ?: deviceName
        }
        val view = inflater.inflate(R.layout.fragment_wizard_setup_camera_fail, container, false)
        setupViewComponents(view)
        return view
    }

    private fun setupViewComponents(view: View) {
        initTitleBar(view)
        initMessagePart(view)
        initFunctionsSet(view)
    }

    private fun initTitleBar(view: View) {
        val imgBtnLeft: ImageButton = view.findViewById(R.id.imgBtnLeft) as ImageButton
        imgBtnLeft.setImageResource(R.drawable.btn_select_back)
        imgBtnLeft.setOnClickListener { postEventBus(WizardFlowEvent.SETUP_CAMERA_FAIL_BACK, null) }

        val textViewHeaderTitle: TextView = view.findViewById(R.id.textViewHeaderTitle) as TextView
        textViewHeaderTitle.setText(R.string.device_name)
    }

    private fun initMessagePart(view: View) {
        val textViewDeviceName: TextView = view.findViewById(R.id.textViewDeviceName) as TextView
        // Appends to the text already in the layout, so the layout's own text acts as a label in
        // front of the name. Because the view is freshly inflated each time, the name is never
        // appended twice.
        textViewDeviceName.setText(textViewDeviceName.text.toString() + deviceName)

        val imageView: ImageView = view.findViewById(R.id.imageView) as ImageView
        // The picture and the text are chosen separately from the same code by the two mappers
        // below.
        imageView.setImageResource(getErrorImageResId(errorMessageId))

        val textViewErrorMessage: TextView = view.findViewById(R.id.textViewErrorMessage) as TextView
        textViewErrorMessage.setText(textViewErrorMessage.text.toString() + getErrorMessage(errorMessageId))
    }

    /**
     * Maps the five known failure codes to string resources. Any other code is shown as its
     * number, so an unknown code 42 produces the text 42 after the layout's label. The initial
     * value is always replaced, since every branch assigns one.
     */
    private fun getErrorMessage(errorMessageId: Int): String {
        var pattern = ""
        when (errorMessageId) {
            WizardFlowEvent.SETUP_CAMERA_FAIL_TO_FOUND_DID -> {
                pattern = getString(R.string.setup_camera_fail_to_found_did)
            }
            WizardFlowEvent.SETUP_CAMERA_FAIL_TO_SEND_HTTP -> {
                pattern = getString(R.string.setup_camera_fail_to_send_http)
            }
            WizardFlowEvent.SETUP_CAMERA_FAIL_TO_CONNECT_WIFI_AP -> {
                pattern = getString(R.string.setup_camera_fail_to_connect_wifi_ap)
            }
            WizardFlowEvent.SETUP_CAMERA_FAIL_TO_CONNECT_DEVICE -> {
                pattern = getString(R.string.setup_camera_fail_to_connect_device)
            }
            WizardFlowEvent.SETUP_CAMERA_FAIL_EXISTED_DEVICE -> {
                pattern = getString(R.string.setup_camera_fail_to_exist_device)
            }
            else -> pattern = errorMessageId.toString()
        }

        return pattern
    }

    /**
     * Next carries no payload; whichever subscriber receives the event decides where a failed
     * setup continues.
     */
    private fun initFunctionsSet(view: View) {
        val btnNext: Button = view.findViewById(R.id.btnNext) as Button
        btnNext.setOnClickListener {
            postEventBus(WizardFlowEvent.SETUP_CAMERA_FAIL_NEXT, null)
        }
    }

    private fun postEventBus(event: Int, pObject: Any?) {
        val wizardFlowEvent = WizardFlowEvent()
        wizardFlowEvent.event = event
        wizardFlowEvent.`object` = pObject

        EventBus.getDefault().post(wizardFlowEvent)
    }

    override fun onResume() {
        super.onResume()
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onAddDeviceFlowEvent(event: WizardFlowEvent) {
        when (event.event) {
            // Event -1 is handled like the title bar back button
            WizardFlowEvent.BACK_PRESS -> {
                postEventBus(WizardFlowEvent.SETUP_CAMERA_FAIL_BACK, null)
            }
            else -> {
            }
        }
    }

    private fun getErrorImageResId(errorMessageId: Int): Int {
        // Starts from the 12_2 image, which SETUP_CAMERA_FAIL_TO_FOUND_DID and every unknown code
        // keep because neither has a branch. Each of the four listed codes swaps in its own image.
        var imageResId = R.mipmap.img_error_message_12_2

        when (errorMessageId) {
            WizardFlowEvent.SETUP_CAMERA_FAIL_TO_SEND_HTTP -> imageResId = R.mipmap.img_error_message_12_3
            WizardFlowEvent.SETUP_CAMERA_FAIL_TO_CONNECT_WIFI_AP -> imageResId = R.mipmap.img_error_message_12_4
            WizardFlowEvent.SETUP_CAMERA_FAIL_TO_CONNECT_DEVICE -> imageResId = R.mipmap.img_error_message_12_5
            WizardFlowEvent.SETUP_CAMERA_FAIL_EXISTED_DEVICE -> imageResId = R.mipmap.img_error_message_12_6
            else -> {}
        }

        return imageResId
    }

    companion object {
        // Shared by all instances; set by newInstance before the fragment is created
        var errorMessageId = 0

        fun newInstance(errorMessageId: Int, wizardParameters: WizardParameters): SetupCameraFailFragment {
            // The values are also stored in fragment arguments and copied back when the view is
            // built. A fragment created by any means other than newInstance shows whatever was
            // set last.
            this.errorMessageId = errorMessageId
            deviceName = wizardParameters.deviceName
            val fragment = SetupCameraFailFragment()
            val args = Bundle()
            args.putInt("errorMessageId", errorMessageId)
            args.putString("deviceName", wizardParameters.deviceName)
            fragment.arguments = args
            return fragment
        }

        /**
         * This companion property works like errorMessageId, so every instance shares one name.
         * initMessagePart reads it only after onCreateView has had the chance to replace it from
         * the arguments.
         */
        var deviceName = ""
    }
}
