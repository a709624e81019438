/*
 * Backs a list of drawer entries and renders each into a graphics_context_item view using the
 * view-holder pattern. Each Item supplies an id, an icon resource and a string resource. One
 * position can be marked activated, and getView sets every row's activated state by comparing its
 * position with that mark. The no-argument constructors are private, so instances are built
 * through the public constructors that fill every field.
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

class GraphicsContextAdapter private constructor() : BaseAdapter() {

    private var context: Context? = null

    private var drawerContentList: List<Item>? = null
    /**
     * -1 matches no position, so no row is activated until setActivateItem is called.
     */
    private var activatedItemPosition: Int = -1

    class Item private constructor() {

        /**
         * These -1 defaults are overwritten by the public constructor, the only way to build an
         * Item from outside.
         */
        var itemId: Long = -1

        var iconResId: Int = -1
        var stringId: Int = -1

        constructor(itemId: Long, iconResId: Int, stringId: Int) : this() {
            this.itemId = itemId
            this.iconResId = iconResId
            this.stringId = stringId
        }
    }

    constructor(context: Context, drawerContentList: MutableList<Item>) : this() {
        this.context = context
        // Only the reference is stored, so later changes to the caller's list show up in getCount
        // and getView.
        this.drawerContentList = drawerContentList
    }

    inner class ViewHolder {
        var imageViewIcon: ImageView? = null
        var textViewContent: TextView? = null
    }

    override fun getCount(): Int {
        return drawerContentList!!.size
    }

    override fun getItem(position: Int): Item {
        return drawerContentList!!.get(position)
    }

    override fun getItemId(position: Int): Long {
        // Returns the Item's own itemId rather than its position.
        return getItem(position).itemId
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        var convertView: View? = convertView
        var holder: ViewHolder
        // A new view gets a ViewHolder stored in its tag, while recycled views reuse it and skip
        // findViewById.
        if (convertView == null) {
            val vi: LayoutInflater =
                context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            convertView = vi.inflate(R.layout.graphics_context_item, null)
            holder = ViewHolder()

            holder.imageViewIcon = convertView.findViewById(R.id.imageViewIcon)
            holder.textViewContent = convertView.findViewById(R.id.textViewContent)

            convertView.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }

        holder.imageViewIcon!!.setImageResource(getItem(position).iconResId)
        holder.textViewContent!!.setText(getItem(position).stringId)
        // Set both ways on every call because a recycled view may still be activated from its
        // previous position.
        convertView!!.setActivated(activatedItemPosition == position)
        return convertView
    }

    public fun setActivateItem(position: Int) {
        // Takes effect only when getView runs again, since nothing here notifies the list. For
        // example, after setActivateItem(2) and a redraw, only row 2 is activated.
        activatedItemPosition = position
    }
}
