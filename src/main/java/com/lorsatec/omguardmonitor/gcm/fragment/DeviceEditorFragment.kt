/*
 * Shows the stored P2P devices as a list that can be reordered by dragging, with edit and delete
 * actions that each ask for confirmation in a dialog first. onCreateView sets up the title bar and
 * the DragListView, and the list's adapter receives the shared onItemClick listener. Dragging an
 * item to a new position moves the device in P2PDevManager at once and sets the companion flag
 * needSortDatabase, which onPause checks before calling sortDatabase. onResume refreshes the
 * adapter, and deleting the last device finishes the host activity.
 */
package com.lorsatec.omguardmonitor.gcm.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.lorsatec.omguardmonitor.gcm.DeviceSettingActivity
import com.lorsatec.omguardmonitor.gcm.R
import com.lorsatec.omguardmonitor.gcm.adapter.DeviceEeitorDraggableAdapter
import com.lorsatec.omguardmonitor.gcm.model.P2PDevManager
import com.lorsatec.omguardmonitor.gcm.view.CustomDialog
import com.woxthebox.draglistview.DragItem
import com.woxthebox.draglistview.DragListView

class DeviceEditorFragment : KeyEventHandledFragment() {

    /**
     * Created in initEditDevice during onCreateView and null before that, which is why onResume
     * and the delete handler check it.
     */
    private var deviceEeitorDraggableAdapter : DeviceEeitorDraggableAdapter? = null

    /**
     * Shared by the buttons of every row; it reads the device index from the clicked view's tag,
     * so a tag that is not an Int makes the cast throw.
     */
    private val onItemClick = View.OnClickListener { v ->
        val index = v.tag as Int
        when (v.id) {
            // Edit reuses the delete-dialog layout with the keep-files row hidden, and
            // DeviceSettingActivity opens only when OK is pressed.
            R.id.devsEditorImgEdit -> {
                val tips: View = View.inflate(activity!!, R.layout.dialog_delete_device, null)

                val tvMessage = tips.findViewById<TextView>(R.id.textViewDeleteMessage)
                tvMessage.text = String.format(
                    resources.getString(R.string.tips_edit_camera), P2PDevManager.getInstance(activity!!).getDevice(index).cam_name
                )
                val llKeepSavedFile = tips.findViewById<LinearLayout>(R.id.llKeepSavedFile)
                // INVISIBLE, not GONE, so the hidden row still takes up its space in the layout.
                llKeepSavedFile.visibility = View.INVISIBLE

                CustomDialog(activity!!)
                    .setContentView(tips)
                    .setLeftButton(activity!!.getText(R.string.btn_cancel).toString(),
                        View.OnClickListener {
                        })
                    .setRightButton(activity!!.getText(R.string.btn_ok).toString(),
                        View.OnClickListener {
                            val intent = Intent()
                            intent.setClass(activity!!, DeviceSettingActivity::class.java)
                            // This is the list position captured at click time, passed under the
                            // "index" key.
                            intent.putExtra("index", index)
                            startActivity(intent)
                        })
                    .setCancelable(true)
                    .setCanceledOnTouchOutside(false)
                    .show()
            }
            // Delete passes the negation of the checkbox to deleteDevice, so checking "keep" sends
            // false; for example, leaving it unchecked calls deleteDevice(index, true).
            R.id.devsEditorImgDel -> {
                val tips = View.inflate(activity!!, R.layout.dialog_delete_device, null)

                val tvMessage = tips.findViewById<TextView>(R.id.textViewDeleteMessage)
                tvMessage.text = String.format(
                    resources.getString(R.string.tips_delete_camera), P2PDevManager.getInstance(activity!!).getDevice(index).cam_name
                )

                val cbKeepSavedFile = tips.findViewById<CheckBox>(R.id.cbKeepSavedFile)
                // Switches the label between the on and off strings, and its colour between
                // mainColor and wizardCommonText, whenever the box changes; no label is set before
                // the first change.
                cbKeepSavedFile.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(p0: CompoundButton, p1: Boolean) {
                        p0.setText(if (p1) R.string.on else R.string.off)
                        p0.setTextColor(ContextCompat.getColor(context!!, if (p1) R.color.mainColor else R.color.wizardCommonText))

                    }
                })

                CustomDialog(activity!!)
                    .setContentView(tips)
                    .setLeftButton(activity!!.getText(R.string.btn_cancel).toString(),
                        View.OnClickListener {
                        })
                    .setRightButton(activity!!.getText(R.string.btn_ok).toString(),
                        View.OnClickListener {
                            P2PDevManager.getInstance(activity!!).deleteDevice(
                                index,
                                !cbKeepSavedFile.isChecked
                            )

                            // If devices remain, the list is reloaded through refresh; with none
                            // left there is nothing to edit, so the activity closes.
                            if (P2PDevManager.getInstance(activity!!).getDevicesCount() > 0) {
                                if( deviceEeitorDraggableAdapter!=null )
                                    deviceEeitorDraggableAdapter!!.refresh()
                            }else{
                                activity!!.finish()
                            }

                        })
                    .setCancelable(true)
                    .setCanceledOnTouchOutside(false)
                    .show()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater!!.inflate(R.layout.fragment_devices_editor, container, false)
        setupViewComponents(view)
        return view
    }


    private fun setupViewComponents(view: View) {
        initTitleBar(view)
        initEditDevice(view)
    }


    /**
     * The back button calls onBackPress, and both right-hand buttons and their divider are hidden.
     */
    private fun initTitleBar(view: View) {

        val mLeftButton = view.findViewById<ImageButton>(R.id.imgBtnLeft)
        mLeftButton.setImageResource(R.drawable.btn_select_back)
        mLeftButton.setOnClickListener({ onBackPress() })

        val mTitle = view.findViewById<TextView>(R.id.textViewHeaderTitle)
        mTitle.setText(R.string.edit_device_title)


        val mRightButton2 = view.findViewById<ImageButton>(R.id.imgBtnRight2)
        mRightButton2.visibility = View.GONE
        val mRightDivider = view.findViewById<View>(R.id.viewRightDivider)
        mRightDivider.visibility = View.GONE
        val mRightButton1 = view.findViewById<ImageButton>(R.id.imgBtnRight1)
        mRightButton1.visibility = View.GONE


    }

    private fun initEditDevice(view: View) {
        val mDeviceEditorRecycler = view.findViewById<DragListView>(R.id.drag_list_view)
        // The listener keeps the same P2PDevManager instance that the adapter gets, so moves in
        // the list and in the data stay in step.
        mDeviceEditorRecycler.setDragListListener(dragListListener(P2PDevManager.getInstance(activity!!)))
        mDeviceEditorRecycler.setLayoutManager(LinearLayoutManager(context))

        deviceEeitorDraggableAdapter = DeviceEeitorDraggableAdapter(activity!!,P2PDevManager.getInstance(activity!!),R.layout.devices_editor_list_item,onItemClick)
        mDeviceEditorRecycler.setAdapter(deviceEeitorDraggableAdapter, true)
        // Items can only be dragged vertically.
        mDeviceEditorRecycler.setCanDragHorizontally(false)

        // The floating drag view is built from the same row layout as the list items.
        mDeviceEditorRecycler.setCustomDragItem(MyDragItem(context!!, R.layout.devices_editor_list_item))

    }

    /**
     * Copies the pressed row's text into the floating view and paints it with
     * devices_editor_item_background while it is being dragged.
     */
    private class MyDragItem(context: Context, layoutId: Int) : DragItem(context, layoutId) {
        override fun onBindDragView(clickedView: View, dragView: View) {
            val text = (clickedView.findViewById(R.id.devsEditorTv) as TextView).text
            (dragView.findViewById(R.id.devsEditorTv) as TextView).text = text
            val dragLayout = dragView.findViewById<LinearLayout>(R.id.item_layout)
            dragLayout.setBackgroundColor(ContextCompat.getColor(dragView.context, R.color.devices_editor_item_background) );
        }
    }

    /**
     * Runs each time the screen returns, for example after DeviceSettingActivity closes, so that
     * changes made there show in the list.
     */
    override fun onResume() {
        super.onResume()
        if (deviceEeitorDraggableAdapter!=null)
            deviceEeitorDraggableAdapter!!.refresh()
    }

    override fun onPause() {
        super.onPause()

        // The stored order is sorted only when a drag has changed it; the in-memory move already
        // happened in onItemDragEnded.
        if (needSortDatabase)
            P2PDevManager.getInstance(activity!!).sortDatabase()
    }

    /**
     * Both the system back button and the title-bar back button finish the whole host activity.
     */
    override fun onBackPress() {
        activity!!.finish()
    }


    /**
     * Of the three callbacks, only onItemDragEnded does any work.
     */
    private class dragListListener(var p2PDevManager: P2PDevManager) : DragListView.DragListListener {
        override fun onItemDragStarted(position: Int) {

        }

        override fun onItemDragging(itemPosition: Int, x: Float, y: Float) {
        }

        override fun onItemDragEnded(fromPosition: Int, toPosition: Int) {
            // Dropping an item where it started (for example, 2 to 2) changes nothing; a move from
            // 0 to 3 moves the device and sets the flag.
            if( fromPosition != toPosition ){
                needSortDatabase = true
                p2PDevManager.moveDevice(fromPosition,toPosition)
            }
        }

    }

    /**
     * needSortDatabase is kept here so the static nested dragListListener can set it without a
     * reference to the fragment; the flag is shared by every instance of this fragment.
     */
    companion object {

        // Set once the device order has been changed by dragging; the database is sorted on pause
        var needSortDatabase = false

        /**
         * Takes no arguments and returns a new fragment.
         */
        fun newInstance(): DeviceEditorFragment {
            return DeviceEditorFragment()
        }

    }


}
