/*
 * Builds a tip from the tip_onebutton layout with a title, a text and a single close button, and
 * passes the inflated view to Tip.
 */
package com.dratara.base.tools;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;

import com.dratara.base.R;

/**
 * One Button Tip implementation
 *
 */
public class OneButtonTip extends Tip {

    public OneButtonTip(Activity activity, String title, String text) throws LayoutContainerNotFoundException {
        // When no label is given, the close button shows the general close string.
        this(activity,title,text, activity.getString(R.string.general_close));
    }

    public OneButtonTip(Activity activity, String title, String text, String closeBtnText) throws LayoutContainerNotFoundException {

        super(activity,
                ((LayoutInflater) activity.getApplicationContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tip_onebutton, null),
                title, text, closeBtnText);

    }

}
