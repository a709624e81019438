/*
 * A settings screen that shows the privacy policy on request and lets the user remove a device ID,
 * both by sending an unmapping request to the server and by deleting it from the local device
 * list. onCreateView inflates the layout and wires the title bar, the policy link, the ID field
 * and the delete button. Confirming the delete dialog sends the request, deletes the device
 * locally and then shows a success dialog. Leaving the screen, by back or by confirming success,
 * posts an AppSettingsEvent with PRIVACY_POLICY_BACK to the default EventBus, so whoever receives
 * that event decides what happens next.
 */
package com.lorsatec.omguardmonitor.gcm.fragment.appSettings

import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.app.AlertDialog

import com.lorsatec.omguardmonitor.gcm.R
import com.lorsatec.omguardmonitor.gcm.SplashActivity
import com.lorsatec.omguardmonitor.gcm.eventBus.AppSettingsEvent
import com.lorsatec.omguardmonitor.gcm.fragment.KeyEventHandledFragment
import com.lorsatec.omguardmonitor.gcm.model.P2PDevManager
import com.lorsatec.omguardmonitor.gcm.view.CustomDialog
import com.lorsatec.sdk.push.ServerUtilities

import org.greenrobot.eventbus.EventBus

/**
 * Back handling comes from KeyEventHandledFragment through the onBackPress override, which is also
 * used by the title bar's back button.
 */
class PrivacyPolicyFragment: KeyEventHandledFragment() {

    private lateinit var textViewTerms: TextView
    /**
     * Set only in initFunctionsSet and used with !! everywhere, so touching it before onCreateView
     * has run throws.
     */
    internal  var editTextDid: EditText? = null
    private lateinit var deleteButton: TextView
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.tems_and_conditions_remove, container, false)
        setupViewComponents(rootView)
        return rootView
    }

    private fun setupViewComponents(view: View) {
        initTitleBar(view)
        initFunctionsSet(view)
    }

    private fun initTitleBar(view: View) {
        val imgBtnLeft = view.findViewById<ImageButton>(R.id.imgBtnLeft)
        imgBtnLeft.setImageResource(R.drawable.btn_select_back)
        imgBtnLeft.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                onBackPress()
            }
        })

        val textViewHeaderTitle = view.findViewById<TextView>(R.id.textViewHeaderTitle)
        textViewHeaderTitle.setText(R.string.privacy_policy)
    }

    private fun initFunctionsSet(view: View) {
        textViewTerms = view.findViewById(R.id.textViewTerms)
        editTextDid = view.findViewById(R.id.editDeviceID)
        deleteButton = view.findViewById(R.id.deleteButton)

        textViewTerms.setOnClickListener(object: View.OnClickListener {
            override fun onClick(p0: View?) {
                showTermsAndConditionsDialog()
            }
        })

        // The watcher gets both the ID field and the delete button, so how the button reacts to
        // typed text is decided inside P2PDevManager.
        editTextDid!!.addTextChangedListener(P2PDevManager.getDidWatcher(editTextDid!!,deleteButton))

        deleteButton.setOnClickListener(object: View.OnClickListener{

            override fun onClick(p0: View?) {
                // activity!! throws if the fragment is detached when the button is clicked.
                val customDialog = CustomDialog(activity!!)
                customDialog.setContentText(getString(R.string.privacy_policy_delete_did_tips))
                customDialog.setLeftButton(activity!!.getText(R.string.btn_cancel).toString(), object :View.OnClickListener {

                    override fun onClick(p0: View?) { }
                })
                customDialog.setRightButton(activity!!.getText(R.string.btn_ok).toString(), object :View.OnClickListener {

                    override fun onClick(p0: View?) {
                        // The success dialog is shown straight after the delete starts, without
                        // waiting for the server reply, which is only logged.
                        deleteDeviceFromServer(editTextDid!!.text.toString())
                        showDeleteSuccessDialog()
                    }
                })

                customDialog.setCancelable(false)
                customDialog.setCanceledOnTouchOutside(false)
                customDialog.show()
            }
        })
    }

    internal fun deleteDeviceFromServer(did: String) {
        // The Runnable is built and run at once on the calling thread, so it starts no thread of
        // its own. For ID ABC123 the request string is cmd=unmappingbydid&did=ABC123.
        Runnable() {
            val sb = "cmd=unmappingbydid&did="+did
            ServerUtilities.getInstance().getServerRequest(sb, object : ServerUtilities.OnRequestTaskListener {
                override fun onPostExecute(result: String) {
                    Log.d("GDPR", "delete "+did+" result="+result)
                }
            })
        }.run()
        // The local delete does not wait for onPostExecute, so it happens whatever the server
        // answers.
        P2PDevManager.getInstance(activity!!).deleteDevice(did)
    }

    internal fun showDeleteSuccessDialog() {

        val successDialogView = View.inflate(activity!!, R.layout.tems_and_conditions_remove_success, null);

        val customDialog = CustomDialog(activity!!)
        customDialog.setContentView(successDialogView)
                .setRightButton(activity!!.getText(R.string.btn_ok).toString(), object : View.OnClickListener {

                    override fun onClick(p0: View?) {
                        // OK posts the same back event as onBackPress, so the screen closes only
                        // through the event receiver.
                        postEventBus(AppSettingsEvent.PRIVACY_POLICY_BACK, null)
                    }
                })

        customDialog.setCancelable(false)
        customDialog.setCanceledOnTouchOutside(false)
        customDialog.show()
    }





    private fun showTermsAndConditionsDialog() {
        // The device-default light theme for DialogWhenLarge without an action bar gives a
        // full-screen look on small screens.
        val termsDialog=AlertDialog.Builder(activity!!, android.R.style.Theme_DeviceDefault_Light_DialogWhenLarge_NoActionBar).create()
        // show() comes before setContentView because AlertDialog installs its own layout when it
        // is first created during show, which would otherwise replace the custom view.
        termsDialog.show()
        val dialogView = View.inflate(activity!!, R.layout.tems_and_conditions, null)

        initDialogTitleBar(termsDialog, dialogView)

        val textViewPrivacyPolicy = dialogView.findViewById<TextView>(R.id.policyMessage)
        val checkBox = dialogView.findViewById<CheckBox>(R.id.checkBox)
        // The terms layout is reused read-only here, so the agree checkbox and button row are
        // hidden with GONE and take no space.
        checkBox.setVisibility(View.GONE)
        val buttonLayout = dialogView.findViewById<LinearLayout>(R.id.agreeButtonLayout)
        buttonLayout.setVisibility(View.GONE)
        // The policy text view is stretched to fill the dialog so long text scrolls within the
        // whole screen area.
        val textLayoutParams = textViewPrivacyPolicy.getLayoutParams()
        textLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        textLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        textViewPrivacyPolicy.setLayoutParams(textLayoutParams)
        // The policy comes from SplashActivity as HTML and is rendered in legacy mode.
        textViewPrivacyPolicy.text = Html.fromHtml(SplashActivity.getPrivacyPolicy(activity!!), Html.FROM_HTML_MODE_LEGACY)

        termsDialog.setContentView(dialogView)
        termsDialog.setCancelable(false)
        termsDialog.setCanceledOnTouchOutside(false)
        // The window size is set after show so the dialog covers the full screen, not the default
        // dialog size.
        termsDialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    private fun initDialogTitleBar(termsDialog: AlertDialog, dialogView: View) {
        val imgBtnLeft = dialogView.findViewById<ImageButton>(R.id.imgBtnLeft)
        imgBtnLeft.setImageResource(R.drawable.btn_select_back)
        imgBtnLeft.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View) {
                termsDialog.dismiss()
            }
        })

        val textViewHeaderTitle = dialogView.findViewById<TextView>(R.id.textViewHeaderTitle)
        // INVISIBLE keeps the hidden views' space, so the back button stays where the shared title
        // bar places it.
        textViewHeaderTitle.setVisibility(View.INVISIBLE)
        val imgBtnRight2 = dialogView.findViewById<ImageButton>(R.id.imgBtnRight2)
        imgBtnRight2.setVisibility(View.INVISIBLE)
        val viewRightDivider = dialogView.findViewById<View>(R.id.viewRightDivider)
        viewRightDivider.setVisibility(View.INVISIBLE)
        val imgBtnRight1 = dialogView.findViewById<ImageButton>(R.id.imgBtnRight1)
        imgBtnRight1.setVisibility(View.INVISIBLE)
    }

    /**
     * Wraps an event code and an optional payload into a new AppSettingsEvent for each post.
     */
    private fun postEventBus(event:Int, any:Any?) {
        val appEvent: AppSettingsEvent = AppSettingsEvent()
        appEvent.event = event
        appEvent.`object` = any
        EventBus.getDefault().post(appEvent)
    }

    public override fun onBackPress() {
        postEventBus(AppSettingsEvent.PRIVACY_POLICY_BACK, null)
    }

    companion object {

        /**
         * Kept on the companion, so it is shared by every instance and holds the value from the
         * most recent newInstance call.
         */
        var notificationEnable: Boolean = false
        /**
         * Declared nullable, yet it always returns a new fragment.
         */
        fun newInstance(isNotificationEnable:Boolean): PrivacyPolicyFragment? {
            notificationEnable = isNotificationEnable
            return PrivacyPolicyFragment()
        }
    }
}
