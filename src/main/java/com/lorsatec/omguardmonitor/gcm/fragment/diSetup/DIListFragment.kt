/*
 * Shows the list of door-chime inputs and forwards every user action as a DISetupEvent on the
 * default EventBus instead of acting on it directly. On each resume it registers with the bus,
 * shows a modal loading dialog and posts a fetch request. When the matching response arrives on
 * the main thread, it dismisses the dialog and uses the OptexDoorChimeInfo and unlock index
 * carried in the event to set the edit button, build the list adapter and enable or disable the
 * two function buttons. Pausing unregisters and dismisses the dialog, so responses posted while
 * paused are not handled.
 */
package com.lorsatec.omguardmonitor.gcm.fragment.diSetup

import android.app.Fragment
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lorsatec.omguardmonitor.gcm.R
import com.lorsatec.omguardmonitor.gcm.adapter.DIListRecyclerViewAdapter
import com.lorsatec.omguardmonitor.gcm.eventBus.DISetupEvent
import com.lorsatec.omguardmonitor.gcm.view.CustomDialog
import com.lorsatec.sdk.p2p.device.io.OptexDoorChimeInfo
import com.victor.loading.rotate.RotateLoading

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DIListFragment: Fragment() {
    companion object{
        fun newInstance(): DIListFragment{
            return DIListFragment()
        }
    }

    /**
     * These view references are filled in onCreateView and used later by the response handlers, so
     * those handlers assume the view has already been created.
     */
    private var imgBtnEdit: ImageButton? = null
    private var recyclerViewDIList: RecyclerView? = null
    private var btnChimeTone: Button? = null
    private var btnUnlockSetting: Button? = null

    private var loadingDialog: CustomDialog? = null

    /**
     * A new adapter replaces this one on every fetch response, and the item click listener reads
     * it to tell which row type was tapped.
     */
    private var diListRecyclerViewAdapter: DIListRecyclerViewAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_di_setup_di_list, container, false)
        setupViewComponents(view)
        return view
    }

    private fun setupViewComponents(parentView: View){
        initTitleBar(parentView)
        initDIList(parentView)
        initFunctionSet(parentView)
    }

    private fun initTitleBar(parentView: View){
        parentView.findViewById<ImageButton>(R.id.imgBtnLeft)!!.let {
            it.setImageResource(R.drawable.btn_select_back)
            it.setOnClickListener(object: View.OnClickListener{
                override fun onClick(p0: View?) {
                    postEventBus(DISetupEvent.DI_LIST_BACK, null)
                }
            })
        }

        parentView.findViewById<TextView>(R.id.textViewHeaderTitle).setText(R.string.di_list)

        // The right-hand title bar button acts as the edit button, and setupTitleBar updates its
        // visibility from the fetched device count.
        imgBtnEdit = parentView.findViewById<ImageButton>(R.id.imgBtnRight)!!
        imgBtnEdit!!.let {
            it.setImageResource(R.drawable.btn_select_edit)
            it.setOnClickListener(object : View.OnClickListener{
                override fun onClick(p0: View?) {
                    Log.v("hsc", "edit DI")
                    postEventBus(DISetupEvent.DI_LIST_EDIT_DI, null)
                }
            })
        }
    }

    private fun initDIList(parentView: View){
        recyclerViewDIList = parentView.findViewById<RecyclerView>(R.id.recyclerViewDIList)
    }

    private fun initFunctionSet(parentView: View){
        btnChimeTone = parentView.findViewById<Button>(R.id.btnChimeTone)!!.also {
            it.setOnClickListener(object: View.OnClickListener{
                override fun onClick(p0: View?) {
                    postEventBus(DISetupEvent.DI_LIST_CHIME_TONE, null)
                }
            })
        }
        btnUnlockSetting = parentView.findViewById<Button>(R.id.btnUnlockSetting)!!.also {
            it.setOnClickListener(object: View.OnClickListener{
                override fun onClick(p0: View?) {
                    postEventBus(DISetupEvent.DI_LIST_UNLOCK_SETTING, null)
                }
            })
        }
    }

    /**
     * Each call creates a new dialog and overwrites loadingDialog, so only the latest dialog can
     * be dismissed. When called from onResume on the main thread, runOnUiThread runs the block at
     * once. Setting cancelable to false keeps the dialog up until dismissLoadingDialog runs.
     */
    private fun setupAndShowLoadingDialog(){
        this.activity.runOnUiThread(object: Runnable{
            override fun run() {
                loadingDialog = CustomDialog(this@DIListFragment.activity)
                var view  = this@DIListFragment.activity.layoutInflater.inflate(R.layout.dialog_loading, null)
                view.findViewById<TextView>(R.id.textViewMessage).setText(R.string.tips_waiting)
                view.findViewById<RotateLoading>(R.id.rotateLoading).start()
                loadingDialog!!
                    .setContentView(view)
                    .setCancelable(false)
                    .show()
            }
        })
    }

    private fun fetchDIList(){
        postEventBus(DISetupEvent.DI_LIST_FETCH_DI_LIST, null)
    }

    /**
     * Wraps an event code and an optional payload in a DISetupEvent and posts it to the default
     * bus. This fragment's own subscribers also receive it, which is why they react only to
     * specific codes.
     */
    private fun postEventBus(event: Int, obj: Any?){
        val e: DISetupEvent = DISetupEvent()
        e.event = event
        e.`object` = obj
        EventBus.getDefault().post(e)
    }

    override fun onResume() {
        super.onResume()
        // Registration has to come before the fetch request so that the response event can reach
        // onDISetupEventUI.
        EventBus.getDefault().register(this)
        setupAndShowLoadingDialog()
        fetchDIList()
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
        dismissLoadingDialog()
    }

    /**
     * Runs off the main thread and turns a generic BACK_PRESS into this screen's DI_LIST_BACK. The
     * events this fragment posts never equal BACK_PRESS, so reposting does not loop.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onDISetupEvent(e: DISetupEvent){
        if(e.event == DISetupEvent.BACK_PRESS) {
            postEventBus(DISetupEvent.DI_LIST_BACK, null)
        }
    }

    /**
     * Delivered on the main thread, so it can touch views directly. The response must carry an
     * OptexDoorChimeInfo in object and the unlock index as an Int in object2, because any other
     * types make the casts throw.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDISetupEventUI(e: DISetupEvent){
        if(e.event == DISetupEvent.DI_LIST_FETCH_DI_LIST_RESP){
            dismissLoadingDialog()
            setupTitleBar(e.`object` as OptexDoorChimeInfo)
            setupDIList(e.`object` as OptexDoorChimeInfo, e.`object2` as Int)
            setupFunctionSet(e.`object` as OptexDoorChimeInfo)
        }
    }


    private val onDIListItemClick = object: DIListRecyclerViewAdapter.OnItemClickListener{
        override fun onItemClick(view: View, position: Int) {
            Log.v("hsc", "position = ${position}")
            // Only rows of the add view type post a request for a new input, and taps on other
            // rows are logged and otherwise ignored.
            if(diListRecyclerViewAdapter!!.getItemViewType(position) == DIListRecyclerViewAdapter.VIEW_TYPE_ADD) {
                postEventBus(DISetupEvent.DI_LIST_FETCH_NEW_DI, null)
            }
        }

        override fun onSubViewItemClick(view: View, position: Int) {
        }
    }

    private fun setupTitleBar(optexDoorChimeInfo: OptexDoorChimeInfo){
        if(optexDoorChimeInfo.validRfDeviceCount > 0)
            imgBtnEdit!!.visibility = if(optexDoorChimeInfo.validRfDeviceCount > 0) View.VISIBLE else View.GONE
    }

    private fun setupDIList(optexDoorChimeInfo: OptexDoorChimeInfo, unLockIndex: Int){

        Log.v("hsc", "optexDoorChimeInfo, 0 deviceSN = ${optexDoorChimeInfo.getDoorChimeSn(0)}")
        Log.v("hsc", "optexDoorChimeInfo, 1 deviceSN = ${optexDoorChimeInfo.getDoorChimeSn(1)}")
        Log.v("hsc", "optexDoorChimeInfo, 2 deviceSN = ${optexDoorChimeInfo.getDoorChimeSn(2)}")
        Log.v("hsc", "optexDoorChimeInfo, 3 deviceSN = ${optexDoorChimeInfo.getDoorChimeSn(3)}")
        Log.v("hsc", "optexDoorChimeInfo, unLockIndex = ${unLockIndex}")
        // A fresh vertical layout manager and adapter are created each time, so the list is
        // rebuilt from the latest response rather than updated in place.
        this.activity.runOnUiThread(Runnable {
            kotlin.run {
                val linearLayoutManager = LinearLayoutManager(this.activity)
                linearLayoutManager.orientation = RecyclerView.VERTICAL
                recyclerViewDIList!!.setLayoutManager(linearLayoutManager)
                diListRecyclerViewAdapter = DIListRecyclerViewAdapter(this.activity, optexDoorChimeInfo, unLockIndex)
                diListRecyclerViewAdapter!!.setOnItemClickListener(onDIListItemClick)
                recyclerViewDIList!!.adapter = diListRecyclerViewAdapter
            }
        })

    }

    private fun setupFunctionSet(optexDoorChimeInfo: OptexDoorChimeInfo){
        // Both buttons need at least one valid RF device, so a count of 0 disables them and a
        // count of 2 enables them.
        val validRfDeviceExist = optexDoorChimeInfo.validRfDeviceCount > 0
        btnChimeTone!!.isEnabled = validRfDeviceExist
        btnUnlockSetting!!.isEnabled = validRfDeviceExist
    }

    private fun dismissLoadingDialog(){
        // Does nothing when no dialog exists yet or it is already hidden, so both onPause and the
        // response handler can call it.
        if(loadingDialog != null && loadingDialog!!.isShowing)
            loadingDialog!!.dismiss()
    }
}
