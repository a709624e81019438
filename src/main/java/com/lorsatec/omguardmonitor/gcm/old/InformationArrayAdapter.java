/*
 * Fills each row with a title from a string resource id and a content string at the same position,
 * reusing recycled rows through a Holder stored in the view tag. titleIds and contents are
 * parallel arrays, so titleIds needs at least as many entries as contents.
 */
package com.lorsatec.omguardmonitor.gcm.old;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorsatec.omguardmonitor.gcm.R;

public class InformationArrayAdapter extends ArrayAdapter<String> {

    private Context context;
    private String[] contents;
    private int[] titleIds;

    public InformationArrayAdapter(Context context, int resource, int textViewResourceId, int[] titleIds, String[] contents) {
        super(context, resource, textViewResourceId, contents);
        this.context = context;
        this.contents = contents;
        this.titleIds = titleIds;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // When contents is null, the recycled view is returned untouched, which may be null.
        View row = convertView;

        if (contents != null) {
            Holder holder;
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.information_item, parent, false);
                holder = new Holder();
                holder.textViewTitle = (TextView) row.findViewById(R.id.textViewTitle);
                holder.textViewContent = (TextView) row.findViewById(R.id.textViewContent);
                row.setTag(holder);
            } else {
                holder = (Holder) row.getTag();
            }

            // titleIds holds resource ids, so setText(int) looks up the string rather than showing
            // the number.
            holder.textViewTitle.setText(titleIds[position]);
            holder.textViewContent.setText(contents[position]);
        }
        return row;
    }

    class Holder {
        public TextView textViewTitle;
        public TextView textViewContent;
    }
}
