/*
 * Builds a tip whose layout has a second, action button beside the close button and routes its
 * clicks to the subclass's onClick.
 */
package com.dratara.base.tools;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.dratara.base.R;

/**
 * Tip with an action button (R.id.bAction) beside the close button; the action button calls
 * onClick.
 */
public abstract class TwoButtonTip extends Tip implements View.OnClickListener {

    protected Button actionBtn;

    public TwoButtonTip(Activity activity, View view, String title, String text, String actionBtnText, String closeBtnText) throws LayoutContainerNotFoundException {
        super(activity, view, title, text, closeBtnText);

        // The view passed in must contain R.id.bAction, or findViewById returns null and setText
        // throws.
        actionBtn = (Button) this.view.findViewById(R.id.bAction);
        actionBtn.setText(actionBtnText);
        actionBtn.setOnClickListener(this);
    }

    /**
     * Inflates the stock two-button layout with no parent, then delegates to the constructor
     * above.
     */
    public TwoButtonTip(Activity activity, String title, String text, String actionBtnText, String closeBtnText) throws LayoutContainerNotFoundException {
        this(activity,
                ((LayoutInflater) activity.getApplicationContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tip_twobutton, null),
                title, text, actionBtnText, closeBtnText);
    }
}
