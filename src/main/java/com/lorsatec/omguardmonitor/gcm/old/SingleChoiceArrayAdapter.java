/*
 * Draws each string as a row with a checkbox and ticks only the row whose position equals
 * selectedPosition, reusing rows through a Holder in the view tag. The setter stores the index but
 * does not refresh the list, so rows already on screen change only when they are next bound.
 */
package com.lorsatec.omguardmonitor.gcm.old;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lorsatec.omguardmonitor.gcm.R;

public class SingleChoiceArrayAdapter extends ArrayAdapter<String> {

    private Context context;
    private String[] objects;
    /**
     * Defaults to 0, so the first row shows as checked until a caller sets a different position. A
     * value outside the list range leaves every row unchecked.
     */
    private int selectedPosition;

    public SingleChoiceArrayAdapter(Context context, int resource, int textViewResourceId, String[] objects) {
        super(context, resource, textViewResourceId, objects);
        this.context = context;
        this.objects = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        if (objects != null) {
            Holder holder;
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.sc_advanced_setting_operate_zone_list_single_choice_item, parent, false);
                holder = new Holder();
                holder.textViewInfo = (TextView) row.findViewById(R.id.textViewInfo);
                holder.checkBoxChoice = (CheckBox) row.findViewById(R.id.checkBoxChoice);
                row.setTag(holder);
            } else {
                holder = (Holder) row.getTag();
            }
            holder.textViewInfo.setText(objects[position]);
            // Set on every bind, not only when a row is inflated, so a recycled row never keeps
            // the tick from the position it showed before.
            holder.checkBoxChoice.setChecked(selectedPosition == position);


        }

        return row;
    }

    class Holder {
        public TextView textViewInfo;
        public CheckBox checkBoxChoice;
    }

    /**
     * Only stores the index; the owner must trigger a redraw for visible checkboxes to change.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }
}
