/*
 * Shows the list of DI entries for editing and turns user actions into DISetupEvent posts on the
 * default EventBus. On each resume it registers, shows a non-cancelable loading dialog and posts
 * EDIT_DI_FETCH_DI_LIST. The EDIT_DI_FETCH_DI_LIST_RESP reply is handled on the main thread: it
 * closes the dialog and then either fills the RecyclerView or posts EDIT_DI_BACK. The delete and
 * setting buttons on each row open a confirmation dialog whose OK posts a request carrying the row
 * position, and a delete reply with result 0 is forwarded as EDIT_DI_DELETE_DI_OK. Subscriptions
 * are active only between onResume and onPause.
 */
package com.lorsatec.omguardmonitor.gcm.fragment.diSetup

import android.app.Fragment
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorsatec.omguardmonitor.gcm.R
import com.lorsatec.omguardmonitor.gcm.adapter.EditDIRecyclerViewAdapter
import com.lorsatec.omguardmonitor.gcm.eventBus.DISetupEvent
import com.lorsatec.omguardmonitor.gcm.view.CustomDialog
import com.lorsatec.sdk.p2p.device.io.OptexDeleteDIDevice
import com.lorsatec.sdk.p2p.device.io.OptexDoorChimeInfo
import com.victor.loading.rotate.RotateLoading
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class EditDIFragment : Fragment() {

    /**
     * Loading dialog shown while the DI list is fetched. It is null until the first onResume,
     * replaced on each later one, and closed only through dismissLoadingDialog.
     */
    private var builderLoadingDialog: CustomDialog? = null

    // RecyclerView 物件參考
    private var recyclerViewDIList: RecyclerView? = null
    /**
     * Rebuilt from each list reply in setupDIList, and stays null until a reply with at least one
     * valid device arrives.
     */
    private var editDIRecyclerViewAdapter: EditDIRecyclerViewAdapter? = null

    companion object {
        fun newInstance() = EditDIFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_di_setup_edit_di, container, false)
        setupViewComponents(view)
        return view
    }

    private fun setupViewComponents(view: View)
    {
        initTitleBar(view)
        initDIList(view)
        initFunctionSet(view)
    }

    private fun initTitleBar(view:View)
    {
        // The back arrow posts EDIT_DI_BACK and does no navigation itself, so leaving the screen
        // is up to whichever subscriber handles that code.
        val imageButton = view.findViewById<ImageButton>(R.id.imgBtnLeft)!!
        imageButton.setImageResource(R.drawable.btn_select_back)
        imageButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                postEventBus(DISetupEvent.EDIT_DI_BACK, null)
            }
        })

        val textView = view.findViewById<TextView>(R.id.textViewHeaderTitle)
        textView.setText(R.string.di_list_edit)
    }

    private fun initFunctionSet(view:View)
    {

    }

    private fun setupAndShowLoadingDialog() {
        // Wrapped in runOnUiThread so the dialog is built on the main thread whatever thread calls
        // it. When called from the main thread, the block runs at once.
        activity.runOnUiThread(object : Runnable {
            override fun run() {
                builderLoadingDialog = CustomDialog(activity)
                val dialogView = activity.layoutInflater.inflate(R.layout.dialog_loading, null)
                val textViewMessage = dialogView.findViewById<TextView>(R.id.textViewMessage)
                textViewMessage.setText(R.string.tips_waiting)
                val loadingIndicator =
                    dialogView.findViewById<RotateLoading>(R.id.rotateLoading)
                loadingIndicator.start()
                // Non-cancelable, so Back or an outside tap cannot close it. Only
                // dismissLoadingDialog does, on the list reply or in onPause.
                builderLoadingDialog!!.setContentView(dialogView).setCancelable(false)
                    .show()
            }
        })
    }

    private fun initDIList(view:View)
    {
        // Only the view reference is kept here. The layout manager and adapter are attached when
        // list data arrives.
        recyclerViewDIList = view.findViewById<RecyclerView>(R.id.recyclerViewDIList)
    }

    private fun fetchDIList()
    {
        // The request has no payload. The answer is handled as EDIT_DI_FETCH_DI_LIST_RESP in
        // onDISetupEventUI.
        postEventBus(DISetupEvent.EDIT_DI_FETCH_DI_LIST, null)
    }

    /**
     * Passed to each new adapter in setupDIList. The adapter reports the clicked child view, its
     * row position and that row's DI name.
     */
    private val onEditDIItemClick: EditDIRecyclerViewAdapter.OnItemClickListener =
        object : EditDIRecyclerViewAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {}

            override fun onSubViewItemClick(
                view: View,
                position: Int,
                diName: String?
            ) {
                Log.v("hsc", "mapping position = " + position)
                var builder: CustomDialog? = null
                // Branches on the id of the clicked child view. A click on any other child id
                // opens no dialog.
                when (view.id) {
                    R.id.imageBtnDIDelete -> {
                        var diNameWithDeleteTips = String.format(getText(R.string.tips_delete_di).toString(), diName)
                        builder = CustomDialog(activity)
                        builder!!.setContentText(diNameWithDeleteTips).setLeftButton(
                            activity.getText(R.string.btn_cancel).toString(),
                            object : View.OnClickListener {
                                override fun onClick(view: View?) {
                                }
                            }).setRightButton(
                            activity.getText(R.string.btn_ok).toString(),
                            object : View.OnClickListener {
                                override fun onClick(view: View?) {
                                    // The row position is the event object, so the handler of
                                    // EDIT_DI_DELETE_DI has to map it to a device. This fragment
                                    // reacts only to the EDIT_DI_DELETE_DI_RESP reply.
                                    postEventBus(DISetupEvent.EDIT_DI_DELETE_DI, position)
                                }
                            }).setCancelable(true).setCanceledOnTouchOutside(false).show()
                    }
                    R.id.imageBtnDISetting -> {
                        // Same confirm flow as delete, but OK posts EDIT_DI_EDIT_DI_NAME with the
                        // row position.
                        var diNameWithEditTips = String.format(getText(R.string.tips_edit_di).toString(), diName)
                        builder = CustomDialog(activity)
                        builder!!.setContentText(diNameWithEditTips).setLeftButton(
                            activity.getText(R.string.btn_cancel).toString(),
                            object : View.OnClickListener {
                                override fun onClick(view: View?) {
                                }
                            }).setRightButton(
                            activity.getText(R.string.btn_ok).toString(),
                            object : View.OnClickListener {
                                override fun onClick(view: View?) {
                                    postEventBus(DISetupEvent.EDIT_DI_EDIT_DI_NAME, position)
                                }
                            }).setCancelable(true).setCanceledOnTouchOutside(false).show()
                    }
                }
            }
        }

     /**
      * Wraps a code and an optional payload in a fresh DISetupEvent. While this fragment is
      * registered, its own posts also reach its subscriber methods, which ignore any code they do
      * not match.
      */
     fun postEventBus(posterEventCode:Int, obj:Any?)
    {
        var event = DISetupEvent()
        event.event = posterEventCode
        event.`object` = obj
        EventBus.getDefault().post(event)
    }

    override fun onResume() {
        super.onResume()
        // Registration comes before fetchDIList posts the request, so a reply posted right away
        // still reaches this fragment.
        EventBus.getDefault().register(this)
        setupAndShowLoadingDialog()
        fetchDIList()
    }

    override fun onPause() {
        super.onPause()
        // After unregistering, list and delete replies no longer reach the paused fragment. The
        // loading dialog is closed here so it does not outlive the screen.
        EventBus.getDefault().unregister(this)
        dismissLoadingDialog()
    }

    /**
     * In BACKGROUND mode, posts from a worker thread are handled on that thread and posts from the
     * main thread go to EventBus's background thread. Nothing in this handler touches views.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onDISetupEvent(posterEvent: DISetupEvent)
    {
        when(posterEvent.event) {

            DISetupEvent.EDIT_DI_DELETE_DI_RESP -> {
                Log.v("hsc", "result = " + (posterEvent.`object` as OptexDeleteDIDevice).result)
                // Only result 0 counts as success and is forwarded as EDIT_DI_DELETE_DI_OK; any
                // other value is logged and dropped. The object must be an OptexDeleteDIDevice, or
                // the cast throws.
                if(0 == (posterEvent.`object` as OptexDeleteDIDevice).result){
                    postEventBus(DISetupEvent.EDIT_DI_DELETE_DI_OK, null)
                }
            }

            DISetupEvent.BACK_PRESS -> {
                // The system back press becomes the same EDIT_DI_BACK code that the title bar
                // button posts.
                postEventBus(DISetupEvent.EDIT_DI_BACK, null)
            }
        }
    }

    private fun dismissLoadingDialog() {
        // These checks let onPause call this when no dialog was ever created or when it is already
        // dismissed.
        if (null != builderLoadingDialog) {
            if (builderLoadingDialog!!.isShowing) {
                builderLoadingDialog!!.dismiss()
            }
        }
    }

    /**
     * MAIN mode, because handling the reply closes a dialog and builds the RecyclerView.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDISetupEventUI(posterEvent: DISetupEvent)
    {
        when(posterEvent.event) {
            DISetupEvent.EDIT_DI_FETCH_DI_LIST_RESP -> {
                dismissLoadingDialog()
                var optexDoorChimeInfo: OptexDoorChimeInfo = (posterEvent.`object` as OptexDoorChimeInfo)
                // A count of zero or less means there is nothing to edit. For example, a count of
                // 0 posts EDIT_DI_BACK, while a count of 3 builds the list.
                if(optexDoorChimeInfo.validRfDeviceCount <= 0){
                    postEventBus(DISetupEvent.EDIT_DI_BACK, null)
                }else{
                    setupDIList(optexDoorChimeInfo)
                }
            }
        }
    }

    private fun setupDIList(optexDoorChimeInfo:OptexDoorChimeInfo) {

        Log.v("hsc", "optexDoorChimeInfo, 0 deviceSN = " + optexDoorChimeInfo.getDoorChimeSn(0))
        Log.v("hsc", "optexDoorChimeInfo, 1 deviceSN = " + optexDoorChimeInfo.getDoorChimeSn(1))
        Log.v("hsc", "optexDoorChimeInfo, 2 deviceSN = " + optexDoorChimeInfo.getDoorChimeSn(2))
        Log.v("hsc", "optexDoorChimeInfo, 3 deviceSN = " + optexDoorChimeInfo.getDoorChimeSn(3))
        // Called from onDISetupEventUI, this already runs on the main thread, where runOnUiThread
        // executes the block immediately.
        activity.runOnUiThread(object : Runnable {
            override fun run() {
                var layoutManager: LinearLayoutManager? = null
                layoutManager = LinearLayoutManager(activity)
                layoutManager.orientation = LinearLayoutManager.VERTICAL
                recyclerViewDIList!!.layoutManager = layoutManager
                // Each reply builds a new adapter that replaces any earlier one. The shared click
                // listener is attached before the adapter is set on the view.
                editDIRecyclerViewAdapter = EditDIRecyclerViewAdapter(activity, optexDoorChimeInfo)
                editDIRecyclerViewAdapter!!.setOnItemClickListener(onEditDIItemClick)
                recyclerViewDIList!!.adapter = editDIRecyclerViewAdapter
            }
        })
    }
}
