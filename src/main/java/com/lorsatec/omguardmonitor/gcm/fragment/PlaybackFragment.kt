/*
 * Plays back one recorded camera event, either a photo or a video, which it takes from a P2P
 * device download, a cloud-drive download or an existing local file. newInstance stores the
 * arguments in companion fields; onCreateView reads them, picks the source type, builds the views
 * and starts any download. A finished download, reported through the message handler or the drive
 * listener, goes to onDownloadFinish, which either shows the image or prepares the shared
 * MediaPlayer. Once the player is prepared it starts, and a task repeated every 30 ms moves the
 * seek bar and time text. A downloaded file is deleted on back press and on destroy unless the
 * source type is local storage.
 */
package com.lorsatec.omguardmonitor.gcm.fragment

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PixelFormat
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import com.lorsatec.omguardmonitor.gcm.R
import com.lorsatec.omguardmonitor.gcm.model.P2PDevManager
import com.lorsatec.omguardmonitor.gcm.view.CustomDialog
import com.lorsatec.sdk.cloud.drive.JswDriveFileEnum
import com.lorsatec.sdk.cloud.drive.JswDriveFileInfo
import com.lorsatec.sdk.cloud.drive.JswDriveFolderInfo
import com.lorsatec.sdk.cloud.drive.JswDriveManager
import com.lorsatec.sdk.cloud.drive.OnJswDriveListener
import com.lorsatec.sdk.p2p.device.P2PDev
import com.lorsatec.sdk.p2p.device.P2PListener

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Gets download results through P2PListener callbacks and gets the video surface through
 * SurfaceHolder.Callback; for a local file, playback only begins once the surface exists.
 */
class PlaybackFragment: KeyEventHandledFragment(), SurfaceHolder.Callback, P2PListener {

    /**
     * Shows the event time to the minute, in the default locale and time zone.
     */
    private val dateTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())

    private var imageBtnSound: ImageButton? = null
    var imageBtnPlay: ImageButton? = null
    var seekBar: SeekBar? = null
    private var imageBtnSnapshot: ImageButton? = null
    var textViewCurrentTime: TextView? = null
    private var textViewEndTime: TextView? = null
    private var layoutProgressBar: LinearLayout? = null
    private var p2pDevice: P2PDev? = null

    private var imageView: ImageView? = null
    private var progressCustomDialog: CustomDialog? = null

    /**
     * Set by onPause when it interrupts running playback, so that onResume restarts it.
     */
    private var needPlayAfterResume: Boolean = false
    /**
     * True only for the P2P download path, which tells onResume to register the listener again
     * after onPause removed it.
     */
    private var p2pListenerAdded: Boolean = false
    /**
     * Limits the not-seekable reload in PreparePlayer to once per fragment; the flag is never
     * reset.
     */
    private var notSeekableReloaded: Boolean = false
    var mActivity: Activity? = null

    /**
     * Set when playback completes; the play button then reloads the file instead of resuming, and
     * onPause skips pausing.
     */
    var isPlayFinished: Boolean = false

    /**
     * Holds a TYPE_* constant. It starts as TYPE_P2P_DOWNLOAD until setupParameters sets it, and
     * the download button can later change it to TYPE_LOCAL_STORAGE.
     */
    private var currentPlayType = 1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.fragment_playback, container, false)
        // Must run first, because the view setup reads p2pDevice and currentPlayType.
        setupParameters()
        setupViewComponents(view)
        initByPlayType()

        return view
    }

    private fun setupParameters() {
        if (p2pIndex >= 0)
            // A negative index leaves p2pDevice null, and the !! calls in initInformationBar and
            // elsewhere then throw, so callers must pass a valid index.
            p2pDevice = P2PDevManager.getInstance(activity!!).getDevice(p2pIndex)

        // Precedence: url and bindingDrive both set means TYPE_URL, else a non-empty filePath
        // means TYPE_LOCAL_STORAGE, else TYPE_P2P_DOWNLOAD. Example: url set, bindingDrive null,
        // filePath "" gives TYPE_P2P_DOWNLOAD.
        currentPlayType = (if (url != null && bindingDrive != null) TYPE_URL else if (filePath != null && filePath!!.isNotEmpty()) TYPE_LOCAL_STORAGE else TYPE_P2P_DOWNLOAD)
        Log.d(TAG, "CurrentPlayType=$currentPlayType")
    }

    private fun setupViewComponents(view: View) {
        initTitleBar(view)
        initInformationBar(view)
        initDisplayView(view)
        initFunctionsSet(view)
        initProgressBar(view)
    }

    private fun initTitleBar(view: View) {
        val imageBtnLeft: ImageButton? = view.findViewById(R.id.imgBtnLeft)!!
        imageBtnLeft!!.setImageResource(R.drawable.btn_select_back)
        imageBtnLeft.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                onBackPress()
            }
        })
        val textViewHeaderTitle: TextView? = view.findViewById(R.id.textViewHeaderTitle)
        textViewHeaderTitle!!.setText(R.string.event_play)
        val imageBtnRight2: ImageButton? = view.findViewById(R.id.imgBtnRight2)
        imageBtnRight2!!.visibility = View.GONE
        val viewRightDivider: View? = view.findViewById(R.id.viewRightDivider)!!
        viewRightDivider!!.visibility = View.GONE
        val imageBtnRight1: ImageButton? = view.findViewById(R.id.imgBtnRight1)
        imageBtnRight1!!.visibility = View.GONE
    }

    private fun initInformationBar(view : View) {
        val textViewCameraName: TextView? = view.findViewById(R.id.textViewCameraName)!!
        textViewCameraName!!.setText(p2pDevice!!.cam_name)
        val textViewPlaybackTime: TextView? = view.findViewById(R.id.textViewPlaybackTime)
        textViewPlaybackTime!!.setText(dateTimeFormat.format(playbackTime))
    }

    private fun initDisplayView(view: View) {
        // Stored in companion fields, so every instance shares one surface and one player, and
        // each new view replaces them.
        surfaceView = view.findViewById(R.id.surfaceView) as SurfaceView?
        surfaceHolder = surfaceView!!.holder
        surfaceHolder!!.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)
        surfaceHolder!!.setFormat(PixelFormat.RGBA_8888)
        surfaceHolder!!.addCallback(this)
        // A fresh player is created here; onDestroy releases it.
        mMediaPlayer = MediaPlayer()
        imageView = view.findViewById(R.id.imageView)
    }

    private fun initFunctionsSet(view: View) {
        val imageBtnDownload = view.findViewById(R.id.imageBtnDownload) as ImageButton?
        imageBtnDownload!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Keep the downloaded file instead of deleting it on exit
                currentPlayType = TYPE_LOCAL_STORAGE
                // Marks the file as kept; onBackPress and onDestroy delete the file only when the
                // type is not local storage.
                imageBtnDownload.setImageDrawable(activity!!.getDrawable(R.mipmap.img_check_01))
            }
        })

        // A local file needs no download, so the button stays invisible but still takes up its
        // space.
        if (currentPlayType == TYPE_LOCAL_STORAGE)
            imageBtnDownload.visibility = View.INVISIBLE
        else
            imageBtnDownload.visibility = View.VISIBLE

        imageBtnSound = view.findViewById(R.id.imageBtnSound) as ImageButton?
        imageBtnSound!!.isSelected = true
        imageBtnSound!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                imageBtnSound!!.isSelected = (!imageBtnSound!!.isSelected)
                if (imageBtnSound!!.isSelected)
                    mMediaPlayer!!.setVolume(1.0f, 1.0f)
                else
                    mMediaPlayer!!.setVolume(0.0f, 0.0f)
            }
        })

        imageBtnSnapshot = view.findViewById(R.id.imageBtnSnapshot) as ImageButton?
        imageBtnSnapshot!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {

                val mediaDataRetriever: MediaMetadataRetriever = MediaMetadataRetriever()
                try {
                    mediaDataRetriever.setDataSource(filePath)
                    Log.v(TAG, "mMediaPlayer!!.currentPosition.toLong() = ${mMediaPlayer!!.currentPosition.toLong()}")
                    // The player position is in milliseconds, while getFrameAtTime takes
                    // microseconds: 2500 ms becomes 2,500,000 µs. OPTION_CLOSEST picks the nearest
                    // frame, not only a sync frame.
                    val bitmap : Bitmap? = mediaDataRetriever.getFrameAtTime(mMediaPlayer!!.currentPosition.toLong()*1000, MediaMetadataRetriever.OPTION_CLOSEST)
                    p2pDevice!!.saveScreenshot(bitmap)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

            }
        })
        // The snapshot button is hidden right after setup, so its handler stays unreachable from
        // the UI.
        imageBtnSnapshot!!.visibility = View.GONE

        val imageBtnLiveViewBack: ImageButton? = view.findViewById(R.id.imageBtnLiveViewBack)!!
        imageBtnLiveViewBack!!.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                onBackPress()
            }
        })
    }

    private fun initProgressBar(view: View) {
        layoutProgressBar = view.findViewById(R.id.layoutProgressBar)

        imageBtnPlay = view.findViewById(R.id.imageBtnPlay)
        // Unselected is the playing state, since a prepared file starts by itself; selected means
        // paused or finished.
        imageBtnPlay!!.isSelected = false
        imageBtnPlay!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (imageBtnPlay!!.isSelected) {
                    // After completion the file is loaded again from the start; it starts, and its
                    // progress shows, once prepared.
                    if (isPlayFinished) {
                        isPlayFinished = false
                        mMediaPlayer!!.seekTo(0)
                        // PreparePlayer resets the player, and its prepared callback starts
                        // playback; the button is set unselected to show that coming state.
                        PreparePlayer(filePath!!)
                        imageBtnPlay!!.isSelected = false
                        return
                    }
                    mMediaPlayer!!.start()
                } else {
                    mMediaPlayer!!.pause()
                }
                // Flips the button between playing and paused, then posts the progress task again.
                imageBtnPlay!!.isSelected = !imageBtnPlay!!.isSelected
                updateProgressBar()
            }
        })

        textViewCurrentTime = view.findViewById(R.id.textViewCurrentTime)
        seekBar = view.findViewById(R.id.seekBar)
        // A drag of the seek bar moves the player to where it is let go.
        seekBar!!.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {}
            override fun onStartTrackingTouch(bar: SeekBar) {}
            override fun onStopTrackingTouch(bar: SeekBar) {
                // The bar's max is the duration in ms, so progress maps straight to a position;
                // the seek-complete listener set in PreparePlayer then starts the player, even if
                // it was paused.
                mMediaPlayer!!.seekTo(bar.progress)
            }
        })
        textViewEndTime = view.findViewById(R.id.textViewEndTime)
    }

    private fun initByPlayType() {
        when (currentPlayType) {
            TYPE_P2P_DOWNLOAD -> {
                // The listener and flag are set before the request so that the download's result
                // messages reach the handler.
                p2pDevice!!.addP2PListener(this)
                p2pListenerAdded = true
                // Results come back through onCommandRecieved: progress percentages first, then an
                // end code.
                p2pDevice!!.downloadEvent(0, playbackTime, eventType, photoNumber)
                showDownloadImageProgressDialog()
            }
            TYPE_URL -> {
                downloadFileFromCloud()
            }
            TYPE_LOCAL_STORAGE -> {

            }
        }
    }

    private fun downloadFileFromCloud() {
        // Download callbacks arrive through onJswDriveListener.
        driveMod = JswDriveManager.getInstatnce(context, bindingDrive)
        driveMod!!.setListener(onJswDriveListener)

        val localTime = getLocalTime(playbackTime, null)
        // Builds "photo_<yyyyMMddHHmmss>" when eventType is 1, else "video_<yyyyMMddHHmmss>", in
        // the device's time zone.
        val localFileName = "${if (eventType == 1) "photo" else "video"}_$localTime"
        val info = JswDriveFileInfo(
                localFileName,
                "",
                url,
                "",
                if (eventType == 1) JswDriveFileEnum.IMAGE else JswDriveFileEnum.VIDEO
        )

        val directoryPath : String = p2pDevice!!.cloudFolderPath
        val directory = File(directoryPath)
        if (!directory.exists()) {
            try {
                // If a SecurityException stops this, the method returns with no download and no
                // progress dialog.
                directory.mkdirs()
            } catch (e: SecurityException) {
                return
            }
        }

        // Example: a photo with photoNumber 2 gets "-2.jpg", and a video gets ".mp4".
        val suffix = if (eventType == 1) "-$photoNumber.jpg" else ".mp4"
        // filePath is set before the download completes, so back press or destroy can delete a
        // partial file.
        filePath = "$directoryPath/${info.getTitle()}$suffix"
        driveMod!!.startDownloadFile(filePath, info)
        showDownloadImageProgressDialog()
    }

    private fun getLocalTime(utcTime: Long, calendarTimeZone: TimeZone?): String {
        val format = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
        // The calendar's time zone does not change the result, since only its instant is
        // formatted, and always in the default zone set below.
        val calendar = if (calendarTimeZone == null) Calendar.getInstance() else Calendar.getInstance(calendarTimeZone)
        calendar.setTimeInMillis(utcTime)
        format.timeZone = TimeZone.getDefault()
        return format.format(calendar.time)
    }

    private val onJswDriveListener = object : OnJswDriveListener {
        override fun OnInitSuccess() {
            // Once the drive is ready, it asks for the folder of this device's dev_id1.
            driveMod!!.getDriveFolder(p2pDevice!!.dev_id1)
        }

        override fun OnInitFail(errCode: Int) {
        }

        override fun OnGetFolderSuccess(driveFolderInfo: JswDriveFolderInfo?) {
        }

        override fun OnGetFolderFail(errCode: Int) {
        }

        override fun OnGetFileSuccess(list: MutableList<JswDriveFileInfo>?) {

        }

        override fun OnGetFileFail(errCode: Int) {

        }

        override fun OnDownloadProgress(progress: Int) {
            if (progressCustomDialog != null)
                progressCustomDialog!!.setProgressBarPercentage(progress)
        }

        override fun OnDownloadFinish(fileName: String?) {
            dismissProgressDialog()
            // fileName must be non-null; it is shown or played through onDownloadFinish.
            onDownloadFinish(fileName!!)
        }

        override fun OnDownloadFail(errCode: Int) {
            // On failure the dialog only closes; no playback follows and the activity stays open.
            dismissProgressDialog()
        }
    }

    private fun showDownloadImageProgressDialog() {
        // Closes any earlier dialog first, so at most one progress dialog is showing.
        dismissProgressDialog()
        progressCustomDialog = CustomDialog(activity).initProgressBar(R.string.file_downloading, 0).show()
        progressCustomDialog!!.setOnCancelListener(object : DialogInterface.OnCancelListener {
            override fun onCancel(dialog: DialogInterface?) {
                // Cancelling the download dialog closes the whole activity, not just this
                // fragment.
                activity!!.finish()
            }
        })
    }

    private fun dismissProgressDialog() {
        if (progressCustomDialog != null)
            progressCustomDialog!!.dismiss()
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is Activity) {
            // Kept for the completion listener and onBackPress, which use mActivity instead of
            // activity.
            mActivity = context
        }
    }

    override fun onResume() {
        super.onResume()
        // addP2PListener ignores a listener that is already added, as on the first resume.
        if (p2pListenerAdded) {
            p2pDevice!!.addP2PListener(this)
        }
        if (needPlayAfterResume) {
            mMediaPlayer!!.start()
            needPlayAfterResume = false
        }
    }

    override fun onPause() {
        super.onPause()
        // Pauses only running, unfinished playback and records this so onResume can restart it.
        if (!isPlayFinished && mMediaPlayer!!.isPlaying) {
            mMediaPlayer!!.pause()
            needPlayAfterResume = true
        }
        // The listener is added in initByPlayType when the view is created and again in onResume.
        p2pDevice!!.removeP2PListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes every pending post of the progress task before the player it reads is released.
        updateTimeHandler.removeCallbacks(updateTimeTask)
        if (mMediaPlayer != null) {
            // stop() is only called while playing; release() then frees the player in any state.
            if (mMediaPlayer!!.isPlaying)
                mMediaPlayer!!.stop()
            mMediaPlayer!!.release()
        }
        // Deletes the downloaded file unless the type is local storage, including when the
        // download button changed the type to keep it.
        if (currentPlayType != TYPE_LOCAL_STORAGE && filePath != null) {
            val file: File = File(filePath)
            file.delete()
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) {
        Log.d(TAG, "surfaceChanged called")
    }

    override fun surfaceDestroyed(holder: SurfaceHolder?) {
        Log.d(TAG, "surfaceDestroyed called")
    }

    override fun surfaceCreated(holder: SurfaceHolder?) {
        Log.d(TAG, "surfaceCreated called")
        // Local files need setDisplay on a live surface, so they are loaded only now; downloaded
        // files load from their completion callbacks.
        if (currentPlayType == TYPE_LOCAL_STORAGE) {
            onDownloadFinish(filePath!!)
        }
    }

    private fun onDownloadFinish(fileName : String) {
        Log.d(TAG, "Filename=$fileName")
        // Runs on the UI thread, because it changes views whichever thread delivered the download
        // result.
        activity!!.runOnUiThread(object:Runnable {
            override fun run() {
                // eventType 1 is a photo: the bitmap is shown in the image view and every video
                // control is hidden.
                if (eventType == 1) {
                    val bm = BitmapFactory.decodeFile(fileName)
                    imageView!!.visibility = View.VISIBLE
                    imageView!!.setImageBitmap(bm)
                    surfaceView!!.visibility = View.GONE
                    imageBtnSound!!.visibility = View.GONE
                    imageBtnSnapshot!!.visibility = View.GONE
                    layoutProgressBar!!.visibility = View.GONE
                } else {
                    PreparePlayer(fileName)
                }
            }
        })
    }

    private fun PreparePlayer(fileName : String) {
        // reset() returns the player to its idle state, so setDataSource can be called again for a
        // replay or reload.
        mMediaPlayer!!.reset()
        try {
            mMediaPlayer!!.setDataSource(fileName)
            mMediaPlayer!!.setDisplay(surfaceHolder)
            mMediaPlayer!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
            mMediaPlayer!!.prepareAsync()
            mMediaPlayer!!.setOnCompletionListener(completeListener)
            mMediaPlayer!!.setOnInfoListener(object:MediaPlayer.OnInfoListener {
                override fun onInfo(mp: MediaPlayer?, info: Int, warning: Int): Boolean {
                    Log.d(TAG, "On info, info code=$info warning code=$warning")
                    // 801: media is not seekable, so reload the file
                    if (info == MediaPlayer.MEDIA_INFO_NOT_SEEKABLE && warning == 0 && filePath != null && !notSeekableReloaded) {
                        notSeekableReloaded = true
                        PreparePlayer(filePath!!)
                        return true
                    }
                    return false
                }
            })
            mMediaPlayer!!.setOnPreparedListener(object:MediaPlayer.OnPreparedListener {
                override fun onPrepared(mp: MediaPlayer) {
                    textViewEndTime!!.setText(getTimeFormat(mMediaPlayer!!.duration.toLong()))
                    // Duration in ms: a 125,000 ms clip gives max 125000, with the end text
                    // "02:05".
                    seekBar!!.max = mMediaPlayer!!.duration
                    mp.setOnSeekCompleteListener(object:MediaPlayer.OnSeekCompleteListener {
                        override fun onSeekComplete(mp: MediaPlayer) {
                            mMediaPlayer!!.start()
                        }
                    })
                    // The player starts once prepared; before that start() is a wrong-state call.
                    mp.start()
                    updateProgressBar()
                }
            })
        } catch (e : Exception) {
            // A failed prepare is only logged; the player stays unprepared and no progress task is
            // posted.
            Log.v(TAG, "mMediaPlayer Exception: $e")
        }
    }

    private val completeListener = object:MediaPlayer.OnCompletionListener {
        override fun onCompletion(mp: MediaPlayer?) {
            Log.d(TAG, "Play finish ")
            // The play button's next tap reads this and reloads the file from the start.
            isPlayFinished = true
            mActivity!!.runOnUiThread(object:Runnable {
                override fun run() {
                    // Selected shows the play state, so the next tap goes down the replay branch.
                    imageBtnPlay!!.isSelected = true
                }
            })

            // Stops the time updates, so the bar keeps its last sampled position.
            updateTimeHandler.removeCallbacks(updateTimeTask)
        }
    }

    /**
     * Minutes are not wrapped into hours: 3,725,000 ms is 3725 s, which gives min 62 and sec 5, so
     * "62:05".
     */
    internal fun getTimeFormat(timeInMs: Long): String {
        var timeInSec = (timeInMs / 1000).toInt()
        val min = timeInSec / 60
        timeInSec = timeInSec % 60
        return String.format(Locale.getDefault(), "%02d:%02d", min, timeInSec)
    }

    private fun updateProgressBar() {
        // The task re-posts itself every 30 ms until completion, back press or destroy removes it.
        updateTimeHandler.postDelayed(updateTimeTask, 30)
        Log.v(TAG, "getCurrentPosition = ${mMediaPlayer!!.currentPosition}")
        Log.v(TAG, "getDuration = ${mMediaPlayer!!.duration}")
    }

    /**
     * Created without a Looper, so it posts to the thread that built the fragment.
     */
    private val updateTimeHandler = Handler()

    private val updateTimeTask = object:Runnable {
        override fun run() {
            // Reads the position twice, once for the bar and once for the text, both in ms.
            seekBar!!.progress = mMediaPlayer!!.currentPosition
            textViewCurrentTime!!.setText(getTimeFormat(mMediaPlayer!!.currentPosition.toLong()))

            updateTimeHandler.postDelayed(this, 30)
        }
    }

    override fun onBackPress() {
        // Stops the updates before the activity finishes; the player itself is released later, in
        // onDestroy.
        updateTimeHandler.removeCallbacks(updateTimeTask)

        // Same deletion rule as onDestroy, applied here before the activity finishes.
        if (currentPlayType != TYPE_LOCAL_STORAGE) {
            if (filePath != null) {
                val file: File = File(filePath)
                file.delete()
            }
        }
        mActivity!!.finish()
    }

    /**
     * Handles the P2P device replies posted by onCommandRecieved, on this handler's thread.
     */
    private val handler = object : Handler() {

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            msg.let {
                when (it.what) {

                    // Download progress in percent
                    P2PDev.COMMAND_RESP_DOWNLOAD_UPDATE_STATE -> {
                        if (progressCustomDialog != null)
                            progressCustomDialog!!.setProgressBarPercentage(msg.obj as Int)
                    }

                    // Download result, 0 on success
                    P2PDev.COMMAND_RESP_DOWNLOAD_UPDATE_END -> {
                        val result = msg.obj as Int
                        // Only a successful result loads the file; any other result leaves the
                        // dialog open until the user cancels it.
                        if (result == P2PDev.COMMAND_RESP_SUCCESSFUL) {
                            dismissProgressDialog()
                            // The path of the finished download comes from the device, using the
                            // same time, type and photo number as the request.
                            filePath = p2pDevice!!.getDownloadSDFilePath(playbackTime, eventType, photoNumber)
                            onDownloadFinish(filePath!!)
                        }
                    }

                }
            }
        }
    }

    override fun onCommandRecieved(id: Long, command: Int, obj: Any?, userInfo: Any?) {
        // Routes each command through the handler, so the download handling runs on its thread and
        // not on the caller's.
        val message: Message = handler.obtainMessage()
        message.what = command
        message.obj = obj
        handler.sendMessage(message)
    }

    override fun onStatusUpdated(id: Long, status: Int, obj: Any?, userInfo: Any?) {

    }

    companion object {

        const val TYPE_P2P_DOWNLOAD   = 1
        const val TYPE_URL            = 2
        const val TYPE_LOCAL_STORAGE  = 3
        val TAG                       = "Playback"

        /**
         * Arguments are kept in static fields instead of a Bundle: they outlive each instance, and
         * a later newInstance overwrites them for every instance.
         */
        var p2pIndex : Int = -1
        var playbackTime : Long = 0
        /**
         * Also reassigned by both download paths, so it always holds the file currently shown.
         */
        var filePath : String? = null
        var eventType : Int = 0
        var photoNumber : Int = 0
        var url : String? = null
        var bindingDrive : String? = null

        var driveMod: JswDriveManager? = null
        var surfaceHolder : SurfaceHolder? = null
        var mMediaPlayer : MediaPlayer? = null
        var surfaceView   : SurfaceView? = null

        /**
         * Must be called before the fragment's view is created, because onCreateView reads these
         * fields.
         */
        fun newInstance(p2pIndex: Int, playbackTime: Long, filePath: String?, eventType: Int, photoNumber: Int,
                        url: String?, bindingDrive: String?): PlaybackFragment {
            this.p2pIndex = p2pIndex
            this.playbackTime = playbackTime
            this.filePath = filePath
            this.eventType = eventType
            this.photoNumber = photoNumber
            this.url = url
            this.bindingDrive = bindingDrive
            return PlaybackFragment()
        }

    }

}
