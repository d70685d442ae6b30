/*
 * Describes one toolbar slot: an optional label, an optional icon and a click listener, set only
 * through the constructors, which differ in whether the label or the icon stays null. Toolbar
 * shows the text button only for a non-null label and the icon only for a non-null drawable.
 */
package com.dratara.base.tools;

import android.graphics.drawable.Drawable;

public class ToolbarButton {

    private String label = null;
    private Drawable icon = null;
    private ToolbarButtonListener onClickListener = null;

    public interface ToolbarButtonListener {
        public void onToolbarButtonClicked();
    }

    public ToolbarButton(Drawable icon, ToolbarButtonListener listener) {
        this(null, icon, listener);
    }

    public ToolbarButton(String label, Drawable icon, ToolbarButtonListener listener) {
        this.label = label;
        this.icon = icon;
        this.onClickListener = listener;
    }

    public ToolbarButton(String label, ToolbarButtonListener listener) {
        this(label, null, listener);
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getLabel() {
        return label;
    }

    public ToolbarButtonListener getOnClickListener() {
        return onClickListener;
    }
}
