/*
 * Shows a string array as list rows, each a text label beside a check box, where a row's box is
 * checked only when its position equals selectedPosition. getView inflates the row layout only
 * when no recycled view is passed in, keeps the found child views in a Holder stored as the view's
 * tag, and reads that Holder back on reuse. The layout given as resource must therefore contain
 * textViewInfo and checkBoxChoice.
 */
package com.lorsatec.omguardmonitor.gcm.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.TextView

import com.lorsatec.omguardmonitor.gcm.R

class SingleChoiceArrayAdapter(context: Context, resource: Int, textViewResourceId: Int, objects: Array<String>) : ArrayAdapter<String>(context, resource, textViewResourceId, objects) {
    private var innerContext = context
    private var layoutResourceId: Int = 0
    private var objects: Array<String>? = null

    /**
     * Starts at 0, so the first row shows checked until a caller sets another position. If the
     * value matches no position (for example -1), no row is checked.
     */
    var selectedPosition: Int = 0

    /**
     * Inner holder class
     */
    inner class Holder {
        var textViewInfo: TextView? = null
        var checkBoxChoice: CheckBox? = null
    }

    init {
        this.layoutResourceId = resource
        this.objects = objects
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView

        if(objects != null) {
            var holder: Holder

            if (convertView == null) {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                convertView = inflater.inflate(layoutResourceId, parent, false)
                holder = Holder()
                holder.textViewInfo = convertView!!.findViewById(R.id.textViewInfo) as TextView?
                holder.checkBoxChoice = convertView.findViewById(R.id.checkBoxChoice) as CheckBox?

                convertView.tag = holder
            } else {
                // The cast expects every recycled view to have been built by this adapter, so its
                // tag holds a Holder.
                holder = convertView.tag as SingleChoiceArrayAdapter.Holder
            }

            // The position indexes the array directly, so it must be below the array's size.
            holder.textViewInfo!!.text = objects!![position]
            holder.checkBoxChoice!!.setChecked(selectedPosition == position)
        }
        return convertView!!
    }
}
