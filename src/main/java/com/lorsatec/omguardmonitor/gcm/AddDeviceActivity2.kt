/*
 * Screen for adding a P2P camera. The user types a name, device id and password, or fills the id
 * from a LAN search; the entry is then verified and stored. The search path runs from the right
 * header button through a wait dialog and a LanSearchManager callback, whose results are filtered
 * with DeviceVerifyManager and shown in a list dialog. Picking a row copies its id into the id
 * field. The OK path builds a DeviceVerifyManager from the three fields and runs execute; its
 * callback either shows a tips alert or adds the device through P2PDevManager and finishes with
 * RESULT_OK.
 */
package com.lorsatec.omguardmonitor.gcm

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.LinearLayout.LayoutParams
import android.widget.ListView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.lorsatec.omguardmonitor.gcm.adapter.LanSearchResultListAdapter
import com.lorsatec.omguardmonitor.gcm.model.DeviceVerifyManager
import com.lorsatec.omguardmonitor.gcm.model.P2PDevManager
import com.lorsatec.omguardmonitor.gcm.model.SharedContentValue
import com.lorsatec.omguardmonitor.gcm.view.Alert
import com.lorsatec.omguardmonitor.gcm.view.CustomDialog
import com.lorsatec.omguardmonitor.gcm.view.LoadingDialog
import com.lorsatec.sdk.p2p.device.LanSearchManager
import com.lorsatec.sdk.p2p.device.extend.SearchLAN_Result

import java.util.LinkedList

class AddDeviceActivity2 : Activity() {
    /**
     * Kept as a field so the search dialog's left button can start another search by calling
     * performClick on it.
     */
    var imgBtnSearch: ImageButton? = null
    var editCamName: EditText? = null
    var editDevId: EditText? = null
    var editDevPassword: EditText? = null
    //Search Wait Dialog
    var waitDialog: LoadingDialog? = null
    /**
     * Replaced on every OK click; deviceVerifyManagerResult reads the name, formatted id and
     * security code back from this latest instance.
     */
    var deviceVerifyManager: DeviceVerifyManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupViewComponents()
    }

    /**
     *  Sets up the add device views.
     */
    private fun setupViewComponents() {
        // The layout must be set before any findViewById call here or in initHeader, or those
        // lookups find no views.
        setContentView(R.layout.activity_add_device_2)
        //Update the Header of add device page
        initHeader()

        //Setup the input fields
        editCamName = findViewById(R.id.editCamName)
        editDevId = findViewById(R.id.editDevId)
        editDevPassword = findViewById(R.id.editDevPassword)


        // The OK button verifies and adds the device.
        val btnOK = findViewById<Button>(R.id.btnOK)
        // Property initializers run when the activity is constructed, before onCreate, so
        // btnOKOnClickListener already exists even though it is declared lower in the class.
        btnOK.setOnClickListener(btnOKOnClickListener)

    }

    /**
     * This method will update the header with the button click events
     */
    private fun initHeader() {
        //Obtain the left header button
        val btnBack = findViewById<ImageButton>(R.id.imgBtnLeft)

        //Set the back image
        btnBack.setImageResource(R.drawable.btn_select_back)

        //Call the OnClick back finish event.
        btnBack.setOnClickListener(object : View.OnClickListener {
            //Finish the add device on back press
            override fun onClick(v: View?) {
                // Finishing without setResult leaves the caller with the default RESULT_CANCELED.
                finish()
            }
        })
        //Update the Header Text
        val headerTitle = findViewById<TextView>(R.id.textViewHeaderTitle)
        headerTitle.setText(R.string.add_camera)

        //The right header button starts a LAN search for devices.
        imgBtnSearch = findViewById<ImageButton>(R.id.imgBtnRight)
        // The same header layout is used with a right button, which this page turns into the
        // search button.
        imgBtnSearch!!.visibility = View.VISIBLE
        imgBtnSearch!!.setImageResource(R.drawable.btn_select_search)
        imgBtnSearch!!.setOnClickListener(imgBtnSearchOnClickListener)
    }

    /**
     * Define Search Button Click Event
     */
    private val imgBtnSearchOnClickListener = object : View.OnClickListener {
        // A new LanSearchManager is made on every click, including clicks triggered by the
        // dialog's "again" button.
        override fun onClick(v: View?) {
            //Show our Wait Dialog
            showWaitDialog()

            // Perform the search operation
            val lanSearchManager = LanSearchManager()
            lanSearchManager.setOnSearchListener(object : LanSearchManager.OnSearchListener {
                // setupAndShowLanSearchDialog posts its work with runOnUiThread, so this callback
                // does not have to run on the UI thread.
                override fun onSearch(results: LinkedList<SearchLAN_Result>) {
                    // Found devices go through the same id check as typed ids, so the list offers
                    // only ids that verification would accept.
                    val rightSearchResults = updateSearchList(results)
                    setupAndShowLanSearchDialog(rightSearchResults)
                }
            })

            //Invoke Start Search
            lanSearchManager.startSearch()
        }
    }

    /**
     * Define btnOK Button Click Event
     */
    private val btnOKOnClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            // Verify the device information
            deviceVerifyManager = DeviceVerifyManager(this@AddDeviceActivity2, editCamName?.text.toString(), editDevId?.text.toString(), editDevPassword?.text.toString())
            // The engineering mode flag and the optional sample and white-list filter are set the
            // same way as in updateSearchList.
            deviceVerifyManager!!.setEngineerMode(SharedContentValue.engineeringMode)
            if (resources.getBoolean(R.bool.camera_did_filter_enable)) {
                deviceVerifyManager!!.addDeviceIdFilter(R.array.camera_did_sample_list, R.array.camera_did_white_list)
            }
            // execute reports its status through the lambda, and deviceVerifyManagerResult decides
            // what happens next.
            deviceVerifyManager!!.execute { status -> deviceVerifyManagerResult(status) }
        }
    }

    internal fun showWaitDialog() {
        // Any dialog still open from an earlier search is closed first, so the field never loses
        // track of a dialog that is still showing.
        dismissWaitDialog()
        waitDialog = LoadingDialog(this@AddDeviceActivity2, resources.getString(R.string.searching_the_camera))
        waitDialog!!.setImageInsideRotateLoading(R.mipmap.img_search_wizard)
        waitDialog!!.show()
    }

    internal fun dismissWaitDialog() {
        // With no dialog yet, or one already closed, this does nothing, so it is safe to call more
        // than once.
        if (waitDialog != null && waitDialog!!.isShowing) {
            waitDialog!!.dismiss()
        }
    }

    internal fun updateSearchList(results: LinkedList<SearchLAN_Result>): LinkedList<SearchLAN_Result> {
        val rightSearchResults = LinkedList<SearchLAN_Result>()
        for (searchLANResult in results) {
            // A non-empty placeholder name and password are passed, so between loop rounds only
            // the found devId changes.
            val deviceVerifyFilter = DeviceVerifyManager(this@AddDeviceActivity2, "fake", searchLANResult.devId, "fake")
            deviceVerifyFilter.setEngineerMode(SharedContentValue.engineeringMode)
            if (resources.getBoolean(R.bool.camera_did_filter_enable)) {
                deviceVerifyFilter.addDeviceIdFilter(R.array.camera_did_sample_list, R.array.camera_did_white_list)
            }
            // check() returns its status directly, unlike execute. For example, three results with
            // one rejected id leave a two-item list in the original order.
            val filterStatus = deviceVerifyFilter.check()
            if (filterStatus == DeviceVerifyManager.RESULT_SUCCESSFUL) {
                rightSearchResults.add(searchLANResult)
            }
        }
        // An empty or fully rejected search still opens the dialog, with an empty list.
        return rightSearchResults
    }

    /**
     * This method will display found devices to screen
     *
     * @param results
     */
    internal fun setupAndShowLanSearchDialog(results: LinkedList<SearchLAN_Result>) {
        // Everything here creates or changes views, so it runs on the UI thread.
        runOnUiThread {
            dismissWaitDialog()
            val dialog = CustomDialog(this@AddDeviceActivity2)
            val adapter = LanSearchResultListAdapter(this@AddDeviceActivity2, dialog.layoutInflater, results)
            val contextThemeWrapper = ContextThemeWrapper(this@AddDeviceActivity2, R.style.CustomListView)
            val dialogContentView = LinearLayout(contextThemeWrapper)
            dialogContentView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            val dialogListView = ListView(this@AddDeviceActivity2)
            dialogListView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            // Color.WHITE is the ARGB value 0xFFFFFFFF, opaque white.
            dialogListView.setBackgroundColor(Color.WHITE)
            dialogListView.divider = ColorDrawable(ContextCompat.getColor(this@AddDeviceActivity2, R.color.listDividerColor))
            // setDividerHeight takes pixels, so the divider is 2 px thick on every screen density.
            dialogListView.dividerHeight = 2
            dialogListView.setFadingEdgeLength(1)
            dialogListView.adapter = adapter
            dialogContentView.addView(dialogListView)
            dialog.setTitleText(getText(R.string.select_a_camera))
                    .setContentView(dialogContentView)
                    .setLeftButton(resources.getString(R.string.btn_again), View.OnClickListener { imgBtnSearch!!.performClick() })
                    .setRightButton(resources.getString(R.string.btn_back), null)
                    .setCancelable(false)
                    .show()
            // position indexes the same results list the adapter shows, so the chosen row's devId
            // goes into the id field.
            dialogListView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
                editDevId!!.setText(results[position].devId)
                // Selecting a row only fills the field. The user still has to press OK to verify
                // and add the device.
                dialog.dismiss()
            }
        }
    }

    internal fun deviceVerifyManagerResult(status: Int) {
        Log.v("hsc", "deviceVerifyManagerResult = $status")
        if (status != DeviceVerifyManager.RESULT_SUCCESSFUL) {
            val title = resources.getString(R.string.tips)
            showAlert(title, convertDeviceVerifyText(status))
        } else {
            val p2PDevManager = P2PDevManager.getInstance(this@AddDeviceActivity2)
            // The stored id is the verifier's formatted form, not the raw text from the field.
            val info = p2PDevManager.addDevice(//Name of Cam
                    deviceVerifyManager!!.deviceName,
                    deviceVerifyManager!!.formatedDeviceId,
                    deviceVerifyManager!!.deviceSecurityCode)

            when {
                // Only a duplicate id keeps the user on this page. Every other addDevice result is
                // passed to backForResult.
                info == P2PDevManager.RESULT_FAIL_EXISTED_DEVICE_ID -> {
                    val title = resources.getString(R.string.tips)
                    val text = resources.getString(R.string.tips_same_did)
                    showAlert(title, text)
                }
                else -> backForResult(info)
            }
        }
    }

    /**
     * Maps a device verification status to a tips message.
     *
     * @param status
     * @return
     */
    private fun convertDeviceVerifyText(status: Int): String {
        // Each failure status maps to one tips string. INVALID and NOT_SUPPORT share a message,
        // and any unlisted status falls back to the same invalid-id text.
        when (status) {
            DeviceVerifyManager.RESULT_FAIL_DEVICE_NAME_EMPTY
            -> return resources.getString(R.string.tips_input_camname)
            DeviceVerifyManager.RESULT_FAIL_DEVICE_ID_EMPTY
            -> return resources.getString(R.string.tips_input_devid)
            DeviceVerifyManager.RESULT_FAIL_DEVICE_ID_LESS_THAN_15
            -> return resources.getString(R.string.tips_did_15_char)
            DeviceVerifyManager.RESULT_FAIL_DEVICE_ID_INVALID
            ,
            DeviceVerifyManager.RESULT_FAIL_DEVICE_ID_NOT_SUPPORT
            -> return resources.getString(R.string.tips_invalid_did)
            else -> return getText(R.string.tips_invalid_did).toString()
        }
    }

    private fun showAlert(title: String, content: String) {
        // Wrapped in runOnUiThread so that callers on any thread, such as the verification
        // callback, can show the alert.
        runOnUiThread {
            Alert.showDialog(this@AddDeviceActivity2, title, content, resources.getString(R.string.btn_ok))
        }
    }

    /**
     * Returns RESULT_OK to the caller and closes the page.
     *
     * @param addDevice_index
     */
    private fun backForResult(addDevice_index: Int) {
        // The caller gets RESULT_OK with an intent that carries no extras.
        val dataIntent = Intent()
        this.setResult(Activity.RESULT_OK, dataIntent)
        finish()
    }

}
