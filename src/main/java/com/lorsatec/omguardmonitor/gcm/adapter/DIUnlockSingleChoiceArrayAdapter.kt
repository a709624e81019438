/*
 * Backs a single-choice ListView of DI names read from an OptexDoorChimeInfo. One row is checked,
 * the one whose position equals selectedPosition. The position and the device's unlock index are
 * converted both ways through the info object: setUSelectedPosition maps an index to a row, and
 * unlockIndex maps the checked row back to an index. Every row's enabled state follows one shared
 * flag set by setClickable.
 */
package com.lorsatec.omguardmonitor.gcm.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.TextView
import com.lorsatec.omguardmonitor.gcm.R
import com.lorsatec.sdk.p2p.device.io.OptexDoorChimeInfo

class DIUnlockSingleChoiceArrayAdapter(
    context: Context,
    private val optexDoorChimeInfo: OptexDoorChimeInfo
) : BaseAdapter() {
    private val innerContext: Context
    private val objects: Array<String>?
    var selectedPosition = 0
        private set
    private var isClickable = true

    init {
        innerContext = context
        // The names array is read once here, so count and text come from this snapshot, not from
        // later changes in the info object.
        objects = optexDoorChimeInfo.dINameStringArry as Array<String>
    }

    override fun getItem(position: Int): Any {
        return objects!![position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return objects!!.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        if (objects != null) {
            val holder: Holder
            // A fresh view is inflated only when the ListView has none to recycle, and its Holder
            // is stored in the tag so later calls skip the lookups.
            if (convertView == null) {
                val inflater =
                    innerContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                convertView = inflater.inflate(R.layout.single_choice_item, parent, false)
                holder = Holder()
                holder.textViewInfo =
                    convertView!!.findViewById<View>(R.id.textViewInfo) as TextView?
                holder.checkBoxChoice =
                    convertView.findViewById<View>(R.id.checkBoxChoice) as CheckBox?
                convertView.tag = holder
            } else {
                holder = convertView.tag as Holder
            }
            holder.textViewInfo!!.text = objects[position]
            // selectedPosition starts at 0, so the first row is checked until setUSelectedPosition
            // is called.
            holder.checkBoxChoice!!.isChecked = selectedPosition == position
        }
        return convertView!!
    }

    override fun isEnabled(position: Int): Boolean {
        // Returns the same value for every position, so setClickable enables or disables the whole
        // list at once.
        return isClickable
    }

    fun setClickable(clickable: Boolean) {
        isClickable = clickable
    }

    fun setUSelectedPosition(unlockIndex: Int) {
        // Converts an unlock index into a row position, and notifyDataSetChanged redraws the
        // checkboxes so only the new row appears checked.
        selectedPosition = optexDoorChimeInfo.getUnlockPosition(unlockIndex)
        notifyDataSetChanged()
    }

    /**
     * Inverse of setUSelectedPosition: it turns the checked row back into a door chime index.
     */
    val unlockIndex: Int
        get() = optexDoorChimeInfo.getDoorChimeIndex(selectedPosition)

    internal inner class Holder {
        var textViewInfo: TextView? = null
        var checkBoxChoice: CheckBox? = null
    }
}
