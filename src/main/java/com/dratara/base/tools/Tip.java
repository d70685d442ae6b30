/*
 * Base class for a slide-in panel. The constructor fills the title, the optional text and the
 * close button in the supplied view and appends it to the activity's R.id.layout, throwing
 * LayoutContainerNotFoundException when that container is missing. The animations need the panel's
 * measured height, so a one-shot global layout listener builds them. A showAnimated call made
 * before that only sets pendingShow, and the listener then starts the show. Showing slides the
 * panel up from the bottom edge of the display and pins it with a top margin; hiding slides it
 * down, and isShowing reports the last state recorded for the activity.
 */
package com.dratara.base.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.TextView;

import com.dratara.base.R;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Slide-in panel added at the end of the activity's R.id.layout; visibility is tracked per
 * activity in a static map that holds its activities weakly.
 */
public abstract class Tip {

    private static String logTag = "Tip";

    private TextView titleView, textView;

    protected View view;
    /**
     * Static map holds activities weakly, so a finished activity and its views can be collected.
     */
    private static Map<Activity, Boolean> showingByActivity = new WeakHashMap<>();

    /**
     * Set when showAnimated runs before the panel is measured; the layout listener reads it and
     * starts the show.
     */
    private boolean pendingShow;
    /**
     * 0 means not measured yet; showAnimated uses this to decide between deferring and animating.
     */
    private int tipHeight = 0;
    private Animation showAnimation;
    private Animation hideAnimation;

    protected Activity activity;
    protected Button closeBtn;

    public class LayoutContainerNotFoundException extends Exception {
        public LayoutContainerNotFoundException(String message) {
            super(message);
        }
    }

    public Tip(final Activity activity, View view, String title, String text, String btnCloseText) throws LayoutContainerNotFoundException {
        this.activity = activity;
        this.view = view;

        this.view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // This empty listener makes the panel consume taps, so they do not reach views beneath it.
        this.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        titleView = (TextView)this.view.findViewById(R.id.tvTitle);
        titleView.setText(title);

        // With empty text, textView stays null, so setText must not be called on such a tip.
        if (text.length() > 0) {
            textView = (TextView) this.view.findViewById(R.id.tvText);
            textView.setText(text);
        }

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Display height in pixels: the show animation starts here, just below the visible screen.
        final int height = size.y;

        final ViewGroup layoutToShowTipIn = (ViewGroup)activity.findViewById(R.id.layout);

        if (layoutToShowTipIn == null) {
            throw new LayoutContainerNotFoundException("Layout not found, skip showing the Tip!");
        }

        // Added as the last child of the container.
        layoutToShowTipIn.addView(this.view, layoutToShowTipIn.getChildCount());

        closeBtn = (Button)this.view.findViewById(R.id.bClose);
        closeBtn.setText(btnCloseText);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAnimated();
            }
        });

        this.view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("NewApi")
            @Override
            public void onGlobalLayout() {
                tipHeight = view.getMeasuredHeight();

                // Built only once the measured height is known, because both animations are offset
                // by it.
                setupAnimations(height);

                if (pendingShow) {
                    showAnimated();
                }

                // removeOnGlobalLayoutListener exists from API 16 and older versions use the
                // earlier name; removing it keeps the listener one-shot, so later layouts neither
                // rebuild the animations nor show the tip again.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    private static int getTopOffset(Resources resources) {
        // Offset in dp, 24 from Android M on and 25 before, scaled by density, e.g. 24 dp at
        // density 3 gives 72 px.
        int topOffsetDp = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 24 : 25;
        DisplayMetrics metrics = resources.getDisplayMetrics();

        return (int)(topOffsetDp * metrics.density);
    }

    private void setupAnimations(final int height) {
        int topOffset = 0;

        // The offset is only applied when the container fits system windows.
        if (((ViewGroup) activity.findViewById(R.id.layout)).getFitsSystemWindows()) {
            topOffset = getTopOffset(activity.getResources());
        }


        // show animation
        showAnimation = new TranslateAnimation(
                TranslateAnimation.ABSOLUTE, 0f,
                TranslateAnimation.ABSOLUTE, 0f,
                TranslateAnimation.ABSOLUTE, height,
                TranslateAnimation.ABSOLUTE, height - this.tipHeight - topOffset
        );

        // Example: display height 1920, tipHeight 300 and offset 0 slide the panel from y 1920 up
        // to y 1620.
        showAnimation.setDuration(1000);
        final int savedOffset = topOffset;
        showAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                // A TranslateAnimation only moves the drawing, so at the end the top margin places
                // the view where the animation stopped, and clearAnimation drops the transform so
                // the offset is not applied twice.
                params.setMargins(0, height - tipHeight - savedOffset, 0, 0);
                view.setLayoutParams(params);
                view.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });


        // hide animation
        hideAnimation = new TranslateAnimation(
                TranslateAnimation.ABSOLUTE, 0,
                TranslateAnimation.ABSOLUTE, 0,
                TranslateAnimation.ABSOLUTE, 0,
                TranslateAnimation.ABSOLUTE, this.tipHeight + topOffset
        );
        // Slides down by the panel height plus offset, e.g. 300 px, which takes it off the bottom
        // edge.
        hideAnimation.setDuration(1000);
    }

    public static boolean isShowing(Activity activity) {
        Log.d(logTag, "isShowing(Activity activity) activity: " + activity + " showing: " + showingByActivity + " count: " + showingByActivity.size());

        if (showingByActivity.get(activity) == null) {
            Log.d(logTag, "isShowing(Activity activity) return false");
            return false;
        } else {
            // Returns the last value put by showAnimated or hideAnimated for this activity.
            return showingByActivity.get(activity);
        }
    }

    public final View getView() {
        return view;
    }

    public void hideAnimated() {
        view.startAnimation(hideAnimation);
        view.setVisibility(View.GONE);
        // The hidden state is recorded at once, not when the animation ends.
        showingByActivity.put(this.activity, false);
    }

    protected void setText(String text) {
        this.textView.setText(text);
    }

    protected void setTitle(String text) {
        this.titleView.setText(text);
    }

    public void showAnimated() {
        // Recorded as showing even when the animation is deferred until layout.
        showingByActivity.put(this.activity, true);

        // Not measured yet: the layout listener starts the show later through pendingShow.
        if (this.tipHeight == 0) {
            this.pendingShow = true;
        } else {
            // The show animation starts from the top, so the margin of an earlier show is reset.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            view.setLayoutParams(params);
            this.view.setVisibility(View.VISIBLE);
            this.view.startAnimation(showAnimation);
        }
    }
}
