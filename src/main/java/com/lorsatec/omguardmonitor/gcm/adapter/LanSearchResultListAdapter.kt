/*
 * Shows LAN device search results in a list, one row per result with its device id and an icon.
 * getView inflates a row only when no recycled view is given, caches its views in a ViewHolder
 * stored as the row's tag, and reads that holder back on reuse.
 */
package com.lorsatec.omguardmonitor.gcm.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.lorsatec.omguardmonitor.gcm.R
import com.lorsatec.sdk.p2p.device.extend.SearchLAN_Result

class LanSearchResultListAdapter(context: Context, inflater: LayoutInflater, listSearch: List<SearchLAN_Result>) : BaseAdapter() {
    private var context: Context = context
    private var mInflater: LayoutInflater = inflater
    private var mListSearch: List<SearchLAN_Result> = listSearch


    override fun getCount(): Int {
        return mListSearch.size
    }

    override fun getItem(position: Int): Any {

        return mListSearch[position]
    }

    /**
     * The position serves as the id, so ids follow list order rather than the device.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view:View
        var holder: ViewHolder? = null
        if(convertView == null)
        {
            view = mInflater.inflate(R.layout.search_dev_result, null)
            holder = ViewHolder()
            holder.model = view.findViewById(R.id.model) as ImageView
            holder.did = view.findViewById(R.id.did) as TextView
            view.tag = holder
        }else{
            view = convertView
            // A recycled view must carry the ViewHolder set at inflation, or this cast fails.
            holder =  convertView.tag as ViewHolder
        }
        var camera:  SearchLAN_Result = getItem(position) as SearchLAN_Result
        holder!!.did!!.setText(camera.devId)
        // Reads back the id just set: an id such as "DO12" gets icon_ds_01, any other id the
        // camera icon.
        if (holder.did!!.getText().startsWith("DO")) {
            holder.model!!.setImageResource(R.mipmap.icon_ds_01);
        } else {
            holder.model!!.setImageResource(R.mipmap.icon_camera_01);
        }
        return view
    }

    inner class ViewHolder {
        var model: ImageView? = null
        var did: TextView? = null
    }
}
