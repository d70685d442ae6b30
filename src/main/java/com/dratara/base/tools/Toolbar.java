/*
 * Binds a toolbar layout: sets the label and configures a left and a right slot, each made of a
 * Button and an ImageView icon, from ToolbarButton descriptors, hiding a slot whose descriptor is
 * null. In a slot, the text button is shown only when the descriptor has a label and the icon only
 * when it has a drawable, and both call the same listener. The toolbar is the touch listener of
 * both views in every configured slot and dims both views of that slot while pressed. A second
 * right icon stays hidden until initSecondRightButton gives it a drawable and a plain click
 * listener.
 */
package com.dratara.base.tools;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratara.base.R;

public class Toolbar implements View.OnTouchListener {

    public static int IMAGE_SIZE_BACK_BTN = 24;

    protected Button bLeft, bRight;
    protected ImageView bIconLeft, bIconRight, bIconRight2;
    protected View viewToolbar;
    protected TextView tvLabel;

    public Toolbar(View viewToolbar, String label) {
        this(viewToolbar, label, null, null);
    }

    /**
     * The layout must contain tvLabel, bLeft, bIconLeft, bRight, bIconRight and bIconRight2.
     */
    public Toolbar(View viewToolbar, String label, ToolbarButton leftButton, ToolbarButton rightButton) {
        this.viewToolbar = viewToolbar;

        tvLabel = (TextView)viewToolbar.findViewById(R.id.tvLabel);
        tvLabel.setText(label);

        bLeft = (Button)viewToolbar.findViewById(R.id.bLeft);
        bIconLeft = (ImageView)viewToolbar.findViewById(R.id.bIconLeft);

        bRight = (Button)viewToolbar.findViewById(R.id.bRight);
        bIconRight = (ImageView)viewToolbar.findViewById(R.id.bIconRight);
        bIconRight2 = (ImageView)viewToolbar.findViewById(R.id.bIconRight2);
        // Hidden by default; only initSecondRightButton shows it.
        bIconRight2.setVisibility(View.GONE);

        if (leftButton == null) {
            bLeft.setVisibility(View.GONE);
            bIconLeft.setVisibility(View.GONE);
        } else {
            configureButton(leftButton, bLeft, bIconLeft);
        }

        if (rightButton == null) {
            bRight.setVisibility(View.GONE);
            bIconRight.setVisibility(View.GONE);
        } else {
            configureButton(rightButton, bRight, bIconRight);
        }
    }

    /**
     * Method to initialize a button and its assigned icon or text.
     *
     *      Automatically registers the onTouch event to set an alpha value to allow tap feedback.
     * @param toolbarButton Contains the information of the left or right button.
     * @param button Is either bLeft or bRight.
     * @param icon Is either bIconLeft or bIconRight
     */
    private void configureButton(final ToolbarButton toolbarButton, Button button, ImageView icon) {
        // The listener is called without a null check, so a descriptor with a label or icon needs
        // a listener.
        if (toolbarButton.getLabel() != null) {
            button.setText(toolbarButton.getLabel());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toolbarButton.getOnClickListener().onToolbarButtonClicked();
                }
            });
        } else {
            button.setVisibility(View.GONE);
        }

        if (toolbarButton.getIcon() != null) {
            icon.setImageDrawable(toolbarButton.getIcon());
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toolbarButton.getOnClickListener().onToolbarButtonClicked();
                }
            });
        } else {
            icon.setVisibility(View.GONE);
        }

        // Both views get the touch feedback even when one of them was hidden above.
        button.setOnTouchListener(this);
        icon.setOnTouchListener(this);
    }

    /**
     * The second right icon gets no touch feedback, because it is not registered with onTouch.
     */
    public void initSecondRightButton(Drawable icon, View.OnClickListener listener) {
        bIconRight2.setImageDrawable(icon);
        bIconRight2.setVisibility(View.VISIBLE);
        bIconRight2.setOnClickListener(listener);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Button button = null;
        ImageView icon = null;

        if (v instanceof Button) {
            button = (Button)v;
            // Any Button other than bLeft is treated as the right slot, and any ImageView other
            // than bIconLeft as well.
            icon = button == bLeft ? bIconLeft : bIconRight;
        } else if (v instanceof ImageView) {
            icon = (ImageView)v;
            button = icon == bIconLeft ? bLeft : bRight;
        }

        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Both views of the pressed slot dim together, so a slot with a label and an icon
                // shows the press as one unit.
                button.setAlpha(0.5f);
                icon.setAlpha(0.5f);
                break;
            case MotionEvent.ACTION_UP:
                button.setAlpha(1f);
                icon.setAlpha(1f);
                break;
            default:
                break;
        }

        // Returns false so the view still handles the event and its click listener fires.
        return false;
    }
}
