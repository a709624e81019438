/*
 * Holds the display data for one row of an expandable advanced-settings list: a tag, an icon
 * resource id and a text resource id fixed at construction, plus optional extras. An extra button
 * exists only once its text resource id has been set, and an extra switch exists only after
 * setExtendedSwitch has been called. After that the switch value can be changed on its own.
 */
package com.lorsatec.omguardmonitor.gcm.old;

public class AdvancedSettingExpandableListItemModel {

    private Integer tag;
    private Integer iconResId;
    private Integer textId;
    /**
     * Starts false and becomes true only through the four-argument constructor or
     * setHighlightable, so isHighlightable never unboxes a null.
     */
    private Boolean highlightable = false;
    /**
     * 額外按鈕文字(資源檔), 若不為 null 代表有按鈕
     */
    private Integer extendedButtonTextId = null;
    /**
     * 額外開關, 為 true 代表有開關
     */
    private Boolean hasExtendedSwitch = false;
    /**
     * setExtendedSwitchValue changes this value without marking a switch as present;
     * hasExtendedSwitch stays false until setExtendedSwitch is called.
     */
    private Boolean extendedSwitchValue = false;

    public AdvancedSettingExpandableListItemModel(Integer tag, Integer iconResId, Integer textId) {
        this.tag = tag;
        this.iconResId = iconResId;
        this.textId = textId;
    }

    public AdvancedSettingExpandableListItemModel(Integer tag, Integer iconResId, Integer textId, boolean highlightable) {
        this.tag = tag;
        this.iconResId = iconResId;
        this.textId = textId;
        this.highlightable = highlightable;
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

    public void setHighlightable(boolean highlightable) {
        this.highlightable = highlightable;
    }

    public boolean isHighlightable() {
        return highlightable;
    }

    public void setExtendedButton(int textId) {
        this.extendedButtonTextId = textId;
    }

    public Integer getExtendedButton() {
        return extendedButtonTextId;
    }

    public boolean hasExtendedButton() {
        return extendedButtonTextId != null;
    }

    public void setExtendedSwitch(boolean on) {
        hasExtendedSwitch = true;
        extendedSwitchValue = on;
    }

    public boolean hasExtendedSwitch() {
        return hasExtendedSwitch;
    }

    public boolean getExtendedSwitchValue() {
        return extendedSwitchValue;
    }

    public void setExtendedSwitchValue(boolean value) {
        extendedSwitchValue = value;
    }
}
