/*
 * Holds one settings group: a tag, an icon and a text resource id, plus an ordered list of child
 * items. The adapter reads the children by position through getItemSize and getItem, and the group
 * label through getTextId. Items appear in the order addItem was called.
 */
package com.lorsatec.omguardmonitor.gcm.old;

import java.util.ArrayList;
import java.util.List;

public class AdvancedSettingExpandableListGroupModel {
	List<AdvancedSettingExpandableListItemModel> advancedSettingExpandableListItemModel;
	Integer textId;
	Integer iconResId;
	Integer tag;
	
	public AdvancedSettingExpandableListGroupModel(Integer tag, Integer iconResId, Integer textId) {
		this.tag = tag;
		this.iconResId = iconResId;
		this.textId = textId;
		this.advancedSettingExpandableListItemModel = new ArrayList<AdvancedSettingExpandableListItemModel>();
	}
	
	public void addItem(AdvancedSettingExpandableListItemModel advancedSettingExpandableListItemModel) {
		this.advancedSettingExpandableListItemModel.add(advancedSettingExpandableListItemModel);
	}
	/**
	 * Delegates to List.get, so a position outside 0 to getItemSize() - 1 throws
	 * IndexOutOfBoundsException.
	 */
	public AdvancedSettingExpandableListItemModel getItem(int childPosition) {
		return this.advancedSettingExpandableListItemModel.get(childPosition);
	}
	public int getItemSize() {
		return this.advancedSettingExpandableListItemModel.size();
	}
	
	public Integer getTag() {
		return tag;
	}
	public Integer getIconResId() {
		return iconResId;
	}
	public Integer getTextId() {
		return textId;
	}

}
