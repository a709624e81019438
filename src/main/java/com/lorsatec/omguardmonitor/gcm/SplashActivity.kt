/*
 * Runs the launch screen and the privacy-policy consent flow before opening DeviceListActivity.
 * Each onResume rebuilds the view unless the intent's flags are exactly NEW_TASK plus
 * FROM_BACKGROUND, in which case the task is sent to the back. If MainApplication's
 * privacyPolicyAgree is set, goToMain posts a delayed launch. Otherwise a privacy dialog opens
 * with its agree button disabled; its terms link leads to a terms dialog whose agree button
 * records consent and reopens the privacy dialog with agree enabled, which then calls goToMain.
 * The companion's isFirstLaunch and handler last for the process and are shared by every instance.
 */
package com.lorsatec.omguardmonitor.gcm

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Locale

class SplashActivity : AppCompatActivity() {

    /**
     * The splash layout's content group, visible only on first launch and hidden whenever a
     * consent dialog is shown.
     */
    private var splashContent: ViewGroup? = null
    /**
     * The most recent consent dialog, kept so that the next setupViewComponents can dismiss it
     * before rebuilding. Without it, every resume would stack another dialog.
     */
    private var shownDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Once the first launch has passed in this process, the splash runs fullscreen. On the
        // first launch the window flags are left as they are.
        if (isFirstLaunch == false) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN)
        }
    }

    override fun onResume() {
        super.onResume()

        val intent = this.intent
        // `or` binds tighter than ==, so this is an exact match on 0x10000000 | 0x00000004. An
        // intent that also carries any other flag, such as CLEAR_TOP, rebuilds the view instead.
        if (intent.flags == Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_FROM_BACKGROUND) {
            moveTaskToBack(true)
        } else {
            setupViewComponents()
        }
    }

    private fun setupViewComponents() {
        shownDialog?.dismiss()
        setContentView(R.layout.activity_splash)

        val splashContentVisibility = (if (isFirstLaunch) View.VISIBLE else View.GONE)
        splashContent = findViewById(R.id.splashContent) as ViewGroup
        splashContent!!.visibility = splashContentVisibility

        initTextViewVersion(splashContentVisibility)

        checkAgreeTermsOfUse()
    }

    private fun checkAgreeTermsOfUse() {

        // When consent is already recorded, no dialog is shown and navigation starts straight
        // away.
        if (MainApplication.getInstance()!!.privacyPolicyAgree) {
            goToMain()
        } else {
            showPrivaceDialog(false)
        }
    }

    /**
     * hasAggreedPrivate is false on the first showing, which leaves the agree button disabled and
     * without a listener. It is true only when this dialog is reopened from the terms dialog,
     * either after agreeing or through its back button.
     */
    private fun showPrivaceDialog(hasAggreedPrivate: Boolean) {
        splashContent!!.visibility = View.GONE

        val alertDialog: AlertDialog
        val context: Context = this
        alertDialog = AlertDialog.Builder(
            context,
            android.R.style.Theme_DeviceDefault_Light_DialogWhenLarge_NoActionBar
        ).create()
        alertDialog.show()
        shownDialog = alertDialog

        val view = View.inflate(context, R.layout.tems_and_conditions_menu, null)
        val termsTextView = view.findViewById(R.id.textViewTerms) as TextView
        val agreeButtonTextView = view.findViewById(R.id.agreeButton) as TextView

        agreeButtonTextView.isEnabled = hasAggreedPrivate

        if (hasAggreedPrivate == true) {
            agreeButtonTextView.setOnClickListener {
                isFirstLaunch = false
                goToMain()
            }
        }

        // Dismisses this dialog before opening the terms dialog, and passes the same flag on so
        // that the terms dialog knows whether to offer back or agree.
        termsTextView.setOnClickListener {
            splashContent!!.visibility = View.GONE
            alertDialog.dismiss()
            showTermsAndConditionsDialog(hasAggreedPrivate)
        }

        alertDialog.setContentView(view)
        alertDialog.setCancelable(false)
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.window!!.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )
    }

    private fun showTermsAndConditionsDialog(hasAggreedPrivate: Boolean) {
        val alertDialog: AlertDialog
        val context: Context = this
        alertDialog = AlertDialog.Builder(
            context,
            android.R.style.Theme_DeviceDefault_Light_DialogWhenLarge_NoActionBar
        ).create()
        alertDialog.show()
        shownDialog = alertDialog

        val view = View.inflate(context, R.layout.tems_and_conditions, null)
        val headerTitle = view.findViewById(R.id.textViewHeaderTitle) as TextView
        headerTitle.visibility = View.INVISIBLE

        val imgBtnRight2 = view.findViewById(R.id.imgBtnRight2) as ImageButton
        imgBtnRight2.visibility = View.INVISIBLE
        val viewRightDivider = view.findViewById<View>(R.id.viewRightDivider)
        viewRightDivider.visibility = View.INVISIBLE
        val imgBtnRight1 = view.findViewById(R.id.imgBtnRight1) as ImageButton
        imgBtnRight1.visibility = View.INVISIBLE
        val checkBox = view.findViewById(R.id.checkBox) as CheckBox
        checkBox.visibility = View.GONE
        val imageButtonBack = view.findViewById(R.id.imgBtnLeft) as ImageButton
        // Back is offered only after agreeing. Before that the dialog cannot be cancelled, so
        // agree is the only way out.
        imageButtonBack.visibility = if (hasAggreedPrivate == true) View.VISIBLE else View.INVISIBLE
        imageButtonBack.setImageResource(R.drawable.btn_select_back)
        imageButtonBack.setOnClickListener {
            alertDialog.dismiss()
            showPrivaceDialog(true)
        }

        val policyMessage = view.findViewById(R.id.policyMessage) as TextView
        val agreeButton = view.findViewById(R.id.agreeButtonLayout) as LinearLayout
        var layoutParams = policyMessage.getLayoutParams()
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        policyMessage.setLayoutParams(layoutParams)
        val policy = getPrivacyPolicy(context)
        // The two-argument fromHtml needs API 24. Flag FROM_HTML_MODE_LEGACY is legacy mode.
        policyMessage.text = Html.fromHtml(policy, Html.FROM_HTML_MODE_LEGACY)
        // Enabled only before agreement. Pressing it records consent in MainApplication and
        // returns to the privacy dialog with its own agree button now enabled.
        agreeButton!!.isEnabled = !hasAggreedPrivate
        agreeButton.setOnClickListener {
            alertDialog.dismiss()
            MainApplication.getInstance()!!.privacyPolicyAgree = (true)
            showPrivaceDialog(true)
        }

        alertDialog.setContentView(view)
        alertDialog.setCancelable(false)
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.window!!.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )
    }

    private fun initTextViewVersion(splashContentVisibility: Int) {
        // The nullable cast lets a layout without textViewVersion simply skip the version text.
        val textViewVersion = findViewById(R.id.textViewVersion) as TextView?
        if (textViewVersion != null) {
            textViewVersion.visibility = splashContentVisibility
            if (splashContentVisibility == View.VISIBLE) {
                textViewVersion.text = getVersion()
            }
        }
    }

    private fun getVersion(): String {
        try {
            val info = packageManager.getPackageInfo(packageName, 0)

            return info.versionName
        } catch (e: PackageManager.NameNotFoundException) {
        }

        // Falls back to an empty label when the package lookup fails.
        return ""
    }

    /**
     * The delay is chosen before isFirstLaunch is cleared, so a first launch waits
     * SPLASH_DISPLAY_TIME (3000 ms) and later calls wait 200 ms. Agreeing in the privacy dialog
     * clears the flag first, so that path waits only 200 ms.
     */
    private fun goToMain() {
        handler.postDelayed({
            val intent = Intent(this@SplashActivity, DeviceListActivity::class.java)
            startActivity(intent)
            finish()
        }, (if (isFirstLaunch) SPLASH_DISPLAY_TIME else SPLASH_DELAY_TIME).toLong())
        isFirstLaunch = false
    }

    override fun finish() {
        // Clears every pending callback and message on the shared companion handler, not just this
        // activity's. A posted launch cannot run after finish, and anything posted through
        // getHandler is dropped as well.
        handler.removeCallbacksAndMessages(null)
        super.finish()
    }

    companion object {
        /**
         * Milliseconds, since both values are passed to postDelayed.
         */
        private var SPLASH_DISPLAY_TIME = 3000
        private var SPLASH_DELAY_TIME = 200
        /**
         * Process-wide: once false, it stays false for every later instance until the process
         * restarts.
         */
        private var isFirstLaunch = true

        /**
         * Created when the companion object is first loaded and bound to that thread's Looper. It
         * is exposed by getHandler and shared by every instance.
         */
        private val handler = Handler()

        fun getHandler(): Handler {
            return handler
        }

        fun getPrivacyPolicy(context: Context): String {
            return readHtmlTxtToString(context, getPrivacyPolicyFromAssets(context))
        }

        fun getPrivacyPolicyFromAssets(context: Context): String {
            return checkMultiLangFromAssets(context, "optex_vision_terms_and_conditions_privacy_statment_")
        }

        // Falls back to the English asset when no file exists for the device language
        fun checkMultiLangFromAssets(context: Context, assets: String): String {
            val language: String
            val assetsMgr: AssetManager
            val defaultLocate = Locale.getDefault()
            // Only the language part of the locale is used, lowercased. For example, a French
            // locale probes the prefix plus "fr.html". The stream is opened only to test that the
            // file exists and is closed at once.
            language = defaultLocate.language.toLowerCase()
            assetsMgr = context.resources.assets
            var multiLangAssetsName: String
            try {
                assetsMgr.open(assets + language + ".html").close()
                multiLangAssetsName = assets + language + ".html"
            } catch (e: IOException) {
                multiLangAssetsName = assets + "en" + ".html"
            }

            return multiLangAssetsName
        }

        /**
         * Copies the asset one byte at a time and decodes it with the platform default charset. On
         * IOException it logs the error and returns whatever was read, possibly an empty string.
         */
        fun readHtmlTxtToString(context: Context, assetsName: String): String {
            val byteArrayOutputStream = ByteArrayOutputStream()
            try {
                val inputStream = context.resources.assets.open(assetsName)
                var i = inputStream.read()

                while (i != -1) {
                    byteArrayOutputStream.write(i)
                    i = inputStream.read()
                }
                inputStream.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            return byteArrayOutputStream.toString()
        }
    }
}
