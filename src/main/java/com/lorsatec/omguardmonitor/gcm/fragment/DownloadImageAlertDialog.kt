/*
 * Asks the user whether to install a firmware image, with the version code in the prompt. Cancel
 * deletes the image file at the device's firmware path, if it exists, and destroys the OTA
 * manager. OK stores that file on the fragment and opens the admin-password dialog for a firmware
 * update.
 */
package com.lorsatec.omguardmonitor.gcm.fragment

import android.view.View
import com.lorsatec.omguardmonitor.gcm.R
import com.lorsatec.omguardmonitor.gcm.view.CustomDialog
import java.io.File
import java.util.Locale

class DownloadImageAlertDialog(private val fragment: LiveViewFragment,
                               private val versionCode: String) : Runnable {

    override fun run() {
        val mPath = fragment.p2pDevice!!.getFirmwareVersionFilePath()
        // The File is built once here and shared by both button handlers, so both act on the same
        // path.
        val mFile = File(mPath)

        val mDialog = CustomDialog(fragment.mActivity)
        mDialog.setContentText(String.format(Locale.getDefault(),
                fragment.resources.getString(R.string.new_firmware_available_download),
                versionCode))
            .setLeftButton(fragment.activity!!.getText(R.string.btn_cancel).toString(),
                object : View.OnClickListener {
                    override fun onClick(v: View) {
                        if (mFile.exists())
                            mFile.delete()
                        fragment.destroyOtaManager()
                    }
                })
            .setRightButton(fragment.activity!!.getText(R.string.btn_ok).toString(),
                object : View.OnClickListener {
                    override fun onClick(v: View) {
                        fragment.versionFile = mFile
                        fragment.setupAndShowEnterAdminDialog(LiveViewFragment.ADMIN_DIALOG_INDEX_FW_UPDATE)
                    }
                })
            .setCancelable(true).setCanceledOnTouchOutside(false).show()
    }
}
