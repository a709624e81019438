/*
 * Shows the stored P2P devices in a scaled DiscreteScrollView carousel with delete and edit
 * actions on each item. initEditDevice binds an EditDeviceRecyclerViewAdapter over P2PDevManager
 * to the scroll view and sends button taps to onEditDeviceItemClick. That listener opens a
 * confirmation CustomDialog for each button. Confirming a delete removes the device and redraws
 * the list, or closes the activity when no device remains. Confirming an edit starts
 * DeviceSettingActivity with the position as the "index" extra. The adapter is refreshed on every
 * resume, so changes made on other screens show up when this one returns.
 */
package com.lorsatec.omguardmonitor.gcm.fragment

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.lorsatec.omguardmonitor.gcm.DeviceSettingActivity
import com.lorsatec.omguardmonitor.gcm.R
import com.lorsatec.omguardmonitor.gcm.adapter.EditDeviceRecyclerViewAdapter
import com.lorsatec.omguardmonitor.gcm.model.P2PDevManager
import com.lorsatec.omguardmonitor.gcm.view.CustomDialog
import com.lorsatec.omguardmonitor.gcm.view.IndefinitePagerIndicator
import com.yarolegovich.discretescrollview.DiscreteScrollView
import com.yarolegovich.discretescrollview.transform.ScaleTransformer

class EditDeviceFragment : KeyEventHandledFragment() {

    /**
     * Created in initEditDevice during onCreateView and null before that, which is why onResume
     * checks it before calling refresh.
     */
    internal var editDeviceRecyclerViewAdapter: EditDeviceRecyclerViewAdapter? = null

    /**
     * Both dialogs use the tapped adapter position directly as the P2PDevManager device index.
     */
    private val onEditDeviceItemClick = object : EditDeviceRecyclerViewAdapter.OnItemClickListener {
        // Taps on the item body have no action. Only the delete and setting buttons are handled.
        override fun onItemClick(view: View, position: Int) {
        }

        override fun onSubViewItemClick(view: View, position: Int) {
            Log.v("hsc", "position = $position")
            Log.v("hsc", "view.id = ${view.id}")
            when (view.id) {
                R.id.imageBtnDelete -> {
                    // delete
                    val mTipView =
                        View.inflate(activity, R.layout.dialog_delete_device, null)
                    // The message is the tips_delete_camera format string filled with the cam_name
                    // of the device at this position.
                    val tv: TextView = mTipView.findViewById(R.id.textViewDeleteMessage)
                    tv.text =
                        String.format(
                            resources.getString(R.string.tips_delete_camera),
                            P2PDevManager.getInstance(activity).getDevice(position).cam_name
                        )

                    val cbKeepSavedFile = mTipView.findViewById<CheckBox>(R.id.cbKeepSavedFile)
                    // Relabels the checkbox itself. Checked shows the on string in mainColor, and
                    // unchecked shows the off string in wizardCommonText.
                    cbKeepSavedFile.setOnCheckedChangeListener { buttonView, isChecked ->
                        buttonView.setText(if (isChecked) R.string.on else R.string.off)

                        buttonView.setTextColor(
                            ContextCompat.getColor(
                                context,
                                if (isChecked) R.color.mainColor else R.color.wizardCommonText
                            )
                        )
                    }

                    CustomDialog(activity).setContentView(mTipView)
                        .setLeftButton(
                            activity.getText(R.string.btn_cancel).toString(),
                            object : View.OnClickListener {
                                // Cancel does no extra work here.
                                override fun onClick(view: View) {

                                }
                            })
                        .setRightButton(
                            activity.getText(R.string.btn_ok).toString(),
                            object : View.OnClickListener {
                                override fun onClick(view: View) {
                                    val deviceManager =
                                        P2PDevManager.getInstance(activity)
                                    // The second argument is the inverse of the checkbox. With
                                    // "keep saved files" checked it passes false, and with it
                                    // unchecked it passes true.
                                    deviceManager.deleteDevice(
                                        position,
                                        cbKeepSavedFile.isChecked.not()
                                    )

                                    // Once the last device is deleted there is nothing left to
                                    // show, so the activity closes instead of redrawing an empty
                                    // carousel.
                                    if (deviceManager.getDevicesCount() > 0) {
                                        editDeviceRecyclerViewAdapter!!.notifyDataSetChanged()   // need to refresh
                                    } else {
                                        activity.finish()
                                    }
                                }
                            })
                        .setCancelable(true)
                        .setCanceledOnTouchOutside(false)
                        .show()
                }

                R.id.imageBtnSetting -> {
                    // settings
                    val mTipView =
                        View.inflate(activity, R.layout.dialog_delete_device, null)
                    // Reuses the delete dialog layout, with its message filled from
                    // tips_edit_camera instead.
                    val tv: TextView = mTipView.findViewById<TextView>(R.id.textViewDeleteMessage)
                    tv.text =
                        String.format(
                            resources.getString(R.string.tips_edit_camera),
                            P2PDevManager.getInstance(activity).getDevice(position).cam_name
                        )
                    // INVISIBLE hides the keep-files row but keeps its space in the layout, so the
                    // dialog stays the same size as the delete one.
                    mTipView.findViewById<LinearLayout>(R.id.llKeepSavedFile).visibility = View.INVISIBLE
                    CustomDialog(activity).setContentView(mTipView)
                        .setLeftButton(
                            activity.getText(R.string.btn_cancel).toString(),
                            object : View.OnClickListener {
                                override fun onClick(view: View) {

                                }
                            })
                        .setRightButton(
                            activity.getText(R.string.btn_ok).toString(),
                            object : View.OnClickListener {
                                override fun onClick(view: View) {
                                    val intent = Intent()
                                    intent.setClass(
                                        activity,
                                        DeviceSettingActivity::class.java
                                    )
                                    // DeviceSettingActivity receives the tapped position under the
                                    // "index" key.
                                    intent.putExtra("index", position)
                                    startActivity(intent)
                                }
                            })
                        .setCancelable(true)
                        .setCanceledOnTouchOutside(false)
                        .show()
                }
            }
        }
    }

    private fun setupViewComponents(view: View) {
        initTitleBar(view)
        initEditDevice(view)
    }

    private fun initTitleBar(view: View) {
        view.findViewById<ImageButton>(R.id.imgBtnLeft).run {
            setImageResource(R.drawable.btn_select_back)
            setOnClickListener { onBackPress() }
        }
        view.findViewById<TextView>(R.id.textViewHeaderTitle).setText(R.string.edit_device_title)
        // Hides both right-hand buttons and their divider, leaving only the back button and the
        // title.
        view.findViewById<ImageButton>(R.id.imgBtnRight2).setVisibility(View.GONE)
        view.findViewById<View>(R.id.viewRightDivider).setVisibility(View.GONE)
        view.findViewById<ImageButton>(R.id.imgBtnRight1).setVisibility(View.GONE)
    }

    private fun initEditDevice(view: View) {
        val scrollView = view.findViewById<DiscreteScrollView>(R.id.discreteScrollView)
        editDeviceRecyclerViewAdapter = EditDeviceRecyclerViewAdapter(
            activity, P2PDevManager.getInstance(
                activity
            )
        ).apply {
            // The listener is set before the adapter is attached to the scroll view.
            setOnItemClickListener(onEditDeviceItemClick)
            scrollView.adapter = this
        }
        // Items away from the centre shrink toward 75% of their full size.
        scrollView.setItemTransformer(
            ScaleTransformer.Builder().setMinScale(0.75f).build()
        )

        // The pager indicator follows the scroll view's current item.
        view.findViewById<IndefinitePagerIndicator>(R.id.indicator)
            .attachToRecyclerView(scrollView)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_edit_device, container, false)
        setupViewComponents(view)
        return view
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the return from DeviceSettingActivity after the edit
        // dialog launches it.
        if (editDeviceRecyclerViewAdapter != null) editDeviceRecyclerViewAdapter!!.refresh()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onBackPress() {
        // Back closes the host activity.
        activity.finish()
    }

    companion object {
        fun newInstance() = EditDeviceFragment()
    }
}
