/*
 * Adapts a list of group models, each holding ordered item models, to an ExpandableListView. The
 * expand and collapse listeners it installs on the list keep a per-group state array, which
 * getGroupView uses to pick the arrow image. One child is highlighted at a time, tracked as a
 * combined id. Row taps on highlightable items move the highlight. Row taps and extended button or
 * checkbox clicks are forwarded to the ItemClickListener with the item's Integer tag.
 */
package com.lorsatec.omguardmonitor.gcm.old;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsatec.omguardmonitor.gcm.R;

import java.util.List;

public class AdvancedSettingExpandableListAdapter extends BaseExpandableListAdapter {

	private Context context;
	private List<AdvancedSettingExpandableListGroupModel> advancedSettingExpandableListGroupModel;
	private ItemClickListener itemClickListener;
    /**
     * Combined id of the highlighted child. It starts at group 0, child 0, so the first item is
     * drawn selected before any tap.
     */
    private long selectedChildId;
	private ExpandableListView mExpandableListView;
	/**
	 * STATUS_COLLAPSE and STATUS_EXPEND are the values stored in groupStatus. An int array starts
	 * at 0, so every group starts as collapsed.
	 */
	public static int STATUS_COLLAPSE = 0;
	public static int STATUS_EXPEND = 1;
	/**
	 * Has one slot per group, indexed by group position and sized at construction. The group list
	 * must therefore not grow after the adapter is created.
	 */
	private int[] groupStatus;

	/**
	 * Shared by every row's extended button and checkbox. The tag is the item tag set in
	 * handlerExtendedSession. isChecked is read only for a CheckBox and is false for a Button.
	 * Clicks with no listener or no tag are dropped.
	 */
	private View.OnClickListener extendedItemOnClickListener = new View.OnClickListener() {			
		@Override
		public void onClick(View v) {
			Log.v("hsc", "extendedItemOnClickListener = " + v.getTag());
			Integer tag = (Integer)v.getTag(); 
			boolean isChecked = false;
			
			if ( v instanceof CheckBox ) {
				isChecked = ((CheckBox)v).isChecked();
			}
			
			if(AdvancedSettingExpandableListAdapter.this.itemClickListener != null && tag != null) {
				AdvancedSettingExpandableListAdapter.this.itemClickListener.onExtendedItemClick(v, tag, isChecked);
			}
		}
	};
	
	/**
	 * The constructor installs expand and collapse listeners on the given list view, replacing any
	 * it already had.
	 */
	public AdvancedSettingExpandableListAdapter(Context context, ExpandableListView pExpandableListView, List<AdvancedSettingExpandableListGroupModel> advancedSettingExpandableListGroupModel) {
		this.context = context;
		mExpandableListView = pExpandableListView;
		this.advancedSettingExpandableListGroupModel = advancedSettingExpandableListGroupModel;
		this.selectedChildId = getCombinedChildId(0, 0);
		groupStatus = new int[advancedSettingExpandableListGroupModel.size()];

		setListEvent();
	}

	private void setListEvent() {
		// Keeps groupStatus in step with the list, so the next getGroupView call draws the
		// matching arrow.
		mExpandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                groupStatus[groupPosition] = STATUS_EXPEND;
            }
        });
		 
		mExpandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                groupStatus[groupPosition] = STATUS_COLLAPSE;
            }
        });
	}
	
	@Override
	public int getGroupCount() {
		return advancedSettingExpandableListGroupModel.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return advancedSettingExpandableListGroupModel.get(groupPosition).getItemSize();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return advancedSettingExpandableListGroupModel.get(groupPosition); 
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return advancedSettingExpandableListGroupModel.get(groupPosition).getItem(childPosition);
	}

	/**
	 * Group and child ids are plain positions. getCombinedChildId in getChildView and in the click
	 * handler therefore identifies a child by its group and child position.
	 */
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		GroupHolder holder;
		
		if(convertView == null) {
			// Inflated without a parent. The holder is stored in the view tag so recycled views
			// skip the findViewById calls.
			convertView = LayoutInflater.from(context).inflate(R.layout.sc_advanced_setting_list_landscape_group, null);
			holder = new GroupHolder();
			holder.textViewGroup = (TextView) convertView.findViewById(R.id.textViewContent);
			holder.imageViewGroup = (ImageView) convertView.findViewById(R.id.imageViewContent);
			convertView.setTag(holder);
		} else {
			holder = (GroupHolder)convertView.getTag();
		}
		
		//Judge the group status, change the image
		if ( groupStatus[groupPosition] == STATUS_COLLAPSE ) {
			holder.imageViewGroup.setImageResource(R.mipmap.img_show_02);
		}else {
			holder.imageViewGroup.setImageResource(R.mipmap.img_show_03);
		}
		
		holder.textViewGroup.setText(advancedSettingExpandableListGroupModel.get(groupPosition).getTextId());

		// The child click listener is re-installed on each group render, replacing the previous
		// one with identical behaviour. A highlightable item becomes the selected child and the
		// list redraws. Every tap with a tag reaches onItemClick. Returning true consumes the
		// click.
		ExpandableListView expendableListView = (ExpandableListView)parent;
		expendableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parentList, View view, int groupPosition, int childPosition, long id) {
            	AdvancedSettingExpandableListItemModel item = advancedSettingExpandableListGroupModel.get(groupPosition).getItem(childPosition);
            	Integer tag = item.getTag();
                if(item.isHighlightable()) { 
                	AdvancedSettingExpandableListAdapter.this.selectedChildId = AdvancedSettingExpandableListAdapter.this.getCombinedChildId(groupPosition, childPosition);
                	AdvancedSettingExpandableListAdapter.this.notifyDataSetChanged();
                }

                if(AdvancedSettingExpandableListAdapter.this.itemClickListener != null && tag != null) {
                	AdvancedSettingExpandableListAdapter.this.itemClickListener.onItemClick(view, tag);
                }
                return true;
            }
        });
		return convertView;
	}
    
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// The item is looked up by position before the view is reused, so recycled rows always
		// show the current item.
		AdvancedSettingExpandableListItemModel item = advancedSettingExpandableListGroupModel.get(groupPosition).getItem(childPosition);
		ItemHolder holder;
		
		if(convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.sc_advanced_setting_list_landscape_item, null);
			holder = new ItemHolder();
			holder.textViewContent = (TextView) convertView.findViewById(R.id.textViewContent);
			holder.imageViewIcon = (ImageView) convertView.findViewById(R.id.imageViewIcon);
			holder.imageViewExtended = (ImageView) convertView.findViewById(R.id.imageViewExtended);
			holder.btnExtended = (Button) convertView.findViewById(R.id.btnExtended);
			// Listeners are attached once at inflation. Recycled rows keep them, and only the tags
			// change per bind in handlerExtendedSession.
			if(holder.btnExtended != null) {
				holder.btnExtended.setOnClickListener(extendedItemOnClickListener);
			}
			holder.checkBoxExtended = (CheckBox) convertView.findViewById(R.id.checkBoxExtended);
			if(holder.checkBoxExtended != null) {
				holder.checkBoxExtended.setOnClickListener(extendedItemOnClickListener);
			}
			convertView.setTag(holder);
		} else {
			holder = (ItemHolder)convertView.getTag();
		}

		// A row counts as selected only when its combined id equals selectedChildId. For example,
		// tapping group 1, child 2 highlights only that row.
		boolean selected = this.selectedChildId == getCombinedChildId(groupPosition, childPosition);

		holder.textViewContent.setText(item.getTextId());
		// Selection changes the text colour and the icon's activated state, and below that it
		// gives the row the main colour as its background.
		holder.textViewContent.setTextColor(context.getResources().getColor(selected ? R.color.scAdvancedSettingLandscapeSettingListItemText_selected : R.color.scAdvancedSettingLandscapeSettingListItemText));
		holder.imageViewIcon.setImageResource(item.getIconResId());
		holder.imageViewIcon.setActivated(selected);
		
		View linearLayoutExtended = convertView.findViewById(R.id.linearLayoutExtended); 
		linearLayoutExtended.setBackgroundColor(context.getResources().getColor(selected ? R.color.mainColor : R.color.scAdvancedSettingLandscapeSettingListItemBackground));
		
		handlerExtendedSession(holder, item);
		
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	/**
	 * Hides all three extended widgets and then shows one of them. A button is shown if the item
	 * has one. Otherwise a switch is shown, checked and labelled on or off by its value. Otherwise
	 * the plain arrow image is shown. Because recycled rows are hidden again first, a row never
	 * keeps a widget from the item it showed before.
	 */
	private void handlerExtendedSession(ItemHolder holder, AdvancedSettingExpandableListItemModel item) {
		holder.imageViewExtended.setVisibility(View.GONE);
		holder.btnExtended.setVisibility(View.GONE);
		holder.checkBoxExtended.setVisibility(View.GONE);
		
		if(item.hasExtendedButton() && holder.btnExtended != null) {
			holder.btnExtended.setVisibility(View.VISIBLE);
			holder.btnExtended.setText(item.getExtendedButton());
			holder.btnExtended.setTag(item.getTag());
		} else if (item.hasExtendedSwitch() && holder.checkBoxExtended != null) {
			holder.checkBoxExtended.setVisibility(View.VISIBLE);
			holder.checkBoxExtended.setChecked(item.getExtendedSwitchValue());
			holder.checkBoxExtended.setText(item.getExtendedSwitchValue() ? R.string.on : R.string.off);
			holder.checkBoxExtended.setTextColor(context.getResources().getColor(item.getExtendedSwitchValue() ? R.color.mainColor : R.color.wizardCommonText));
			holder.checkBoxExtended.setTag(item.getTag());
		} else {
			holder.imageViewExtended.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * View holders cached in each row's tag to avoid repeated findViewById calls.
	 */
	class GroupHolder {
		public TextView textViewGroup;
		public ImageView imageViewGroup;
	}
	
	class ItemHolder {
		public TextView textViewContent;
		public ImageView imageViewIcon;
		public ImageView imageViewExtended;
		public Button btnExtended;
		public CheckBox checkBoxExtended;
	}

	public void setItemClickListener(ItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	/**
	 * onItemClick fires for row taps, and onExtendedItemClick for the button or checkbox, with the
	 * checkbox's state or false.
	 */
	public static interface ItemClickListener {
		public abstract void onItemClick(View v, Integer tag);
		public abstract void onExtendedItemClick(View v, Integer tag, boolean checked);
	}
}
