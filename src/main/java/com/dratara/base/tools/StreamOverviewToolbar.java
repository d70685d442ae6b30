/*
 * Builds a toolbar with a left button but no label or right button, then adds a pair of toggle
 * buttons, inflated from their own layout, to the right-side frame. Tapping either button
 * highlights it, resets the other and then forwards the tap to that button's own listener, so the
 * highlight follows the last tap. setActiveButton applies the same highlight without calling
 * either listener. The constructor applies no highlight itself.
 */
package com.dratara.base.tools;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.dratara.base.R;

public class StreamOverviewToolbar extends Toolbar {

    private Context context;
    private FrameLayout rightContainer;
    private Button firstButton, secondButton;

    public StreamOverviewToolbar(Context context, LayoutInflater inflater, final View viewToolbar, ToolbarButton leftButton, String label1, final View.OnClickListener listener1, String label2, final View.OnClickListener listener2) {
        super(viewToolbar, null, leftButton, null);
        this.context = context;

        // The toolbar layout must contain frameLayoutRight, and the inflated layout must contain
        // button1 and button2.
        rightContainer = (FrameLayout) viewToolbar.findViewById(R.id.frameLayoutRight);
        View rightButtons = inflater.inflate(R.layout.toolbar_streamoverview_buttons, null);

        rightContainer.addView(rightButtons);

        firstButton = (Button) rightButtons.findViewById(R.id.button1);
        secondButton = (Button) rightButtons.findViewById(R.id.button2);

        firstButton.setText(label1);
        firstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                highlightButton(firstButton, secondButton);
                listener1.onClick(v);
            }
        });
        secondButton.setText(label2);
        secondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                highlightButton(secondButton, firstButton);
                listener2.onClick(v);
            }
        });

    }

    /**
     * The first argument gets the selected background and gold text, the second the normal
     * background and white text.
     */
    private void highlightButton(Button button1, Button button2) {
        button1.setBackgroundResource(R.drawable.toolbar_streamoverview_button_selected);
        button2.setBackgroundResource(R.drawable.toolbar_streamoverview_button);

        // Context.getColor is only available from API 23; older versions read the same color
        // through ContextCompat, so both branches show the same result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            button1.setTextColor(context.getColor(R.color.baseColorGold));
            button2.setTextColor(Color.WHITE);
        } else {
            button1.setTextColor(ContextCompat.getColor(context, R.color.baseColorGold));
            button2.setTextColor(Color.WHITE);
        }
    }

    /** Accepts active state for first button, else second button
     *
     * @param first true to activate the first button
     */
    public void setActiveButton(boolean first) {
        // Callers use this to set the initial highlight or to follow a change not made by a tap.
        if (first) {
            highlightButton(firstButton, secondButton);
        } else {
            highlightButton(secondButton, firstButton);
        }
    }
}
