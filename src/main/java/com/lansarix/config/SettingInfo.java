/*
 * One editable row of a settings list: a title, its value as text, and how the row reacts to taps.
 * The two-argument and KeyListener constructors default the mode to OPEN_EDITTEXT, and the
 * ClickMode constructor takes the mode given. Optional hooks stay null until set. They carry the
 * click and long-click handlers the list adapter calls, and a regex the edit dialog checks input
 * against. They also hold a KeyListener the dialog installs on its input field and a callback the
 * dialog runs after storing a new value.
 */
package com.lansarix.config;

import android.text.method.KeyListener;
import android.view.View;

public class SettingInfo {
    public interface SettingCallBack {
        void setConfigInfo();
    }

    public interface OnItemClickListener {
        void onClick(View view);
    }

    public interface OnItemLongClickListener {
        void onLongClick(View view);
    }

    private String title = null;
    private String value = null;
    private KeyListener keyListener = null;
    private ClickMode clickMode = null;
    /**
     * Checked with String.matches, so the whole input must match, not just part of it. Null means
     * any non-empty input is accepted.
     */
    private String matchRegex = null;
    /**
     * The edit dialog runs this after setValue and before Tools.saveConfig writes
     * Global.configInfo, so any change it makes to that object is saved as well.
     */
    private SettingCallBack settingCallBack = null;
    /**
     * The adapter calls it with the row's value TextView, not the row view.
     */
    private OnItemClickListener onItemClickListener = null;
    private OnItemLongClickListener onItemLongClickListener = null;

    public SettingInfo(String title, String value) {
        this.title = title;
        this.value = value;
        clickMode = ClickMode.OPEN_EDITTEXT;
    }

    public SettingInfo(String title, String value, ClickMode clickMode) {
        this.title = title;
        this.value = value;
        this.clickMode = clickMode;
    }

    /**
     * Chains to the two-argument constructor, so the mode is OPEN_EDITTEXT.
     */
    public SettingInfo(String title, String value, KeyListener keyListener) {
        this(title, value);
        this.keyListener = keyListener;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public KeyListener getKeyListener() {
        return keyListener;
    }

    public void setKeyListener(KeyListener keyListener) {
        this.keyListener = keyListener;
    }

    public ClickMode getClickMode() {
        return clickMode;
    }

    public void setClickMode(ClickMode clickMode) {
        this.clickMode = clickMode;
    }

    public String getMatchRegex() {
        return matchRegex;
    }

    public void setMatchRegex(String matchRegex) {
        this.matchRegex = matchRegex;
    }

    public SettingCallBack getSettingCallBack() {
        return settingCallBack;
    }

    public void setSettingCallBack(SettingCallBack settingCallBack) {
        this.settingCallBack = settingCallBack;
    }

    public OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public OnItemLongClickListener getOnItemLongClickListener() {
        return onItemLongClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
    }

    public enum ClickMode {OPEN_EDITTEXT, NONE}

}
