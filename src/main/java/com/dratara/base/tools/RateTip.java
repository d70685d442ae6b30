/*
 * Runs a short rating dialog inside a two-button tip and tracks the user's answers in choice. The
 * first press of onClick sets choice to LOVE_IT or COULD_BE_BETTER; later presses set it to RATE,
 * SEND_FEEDBACK or NOT_NOW. applyChoice then updates the texts, hides the tip, opens the store
 * page or starts a feedback mail to match.
 */
package com.dratara.base.tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;

import com.dratara.base.R;

/**
 * Tip asking the user to rate the app or to send feedback
 *
 */
public class RateTip extends TwoButtonTip {

    /**
     * Starts at NO_CHOICE; once it leaves that value, no path in onClick sets it back.
     */
    private RateChoice choice = RateChoice.NO_CHOICE;

    enum RateChoice {
        NO_CHOICE,
        LOVE_IT,
        COULD_BE_BETTER,
        RATE,
        SEND_FEEDBACK,
        NOT_NOW
    }

    public RateTip(Activity activity) throws LayoutContainerNotFoundException {

        super(activity,
              ((LayoutInflater) activity.getApplicationContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tip_rate, null),
                        activity.getString(R.string.rateTip_title1), "", activity.getString(R.string.rateTip_leftbtn1), activity.getString(R.string.rateTip_rightbtn1));

        // The close button also goes to onClick, so its first press answers the second option
        // instead of only closing the tip.
        closeBtn.setOnClickListener(this);
    }

    /**
     * LOVE_IT and COULD_BE_BETTER replace the title and button labels for the second question, and
     * NOT_NOW hides the tip. RATE and SEND_FEEDBACK leave the tip shown and start another
     * activity, so they can repeat.
     */
    private void applyChoice(){

        if(choice == RateChoice.LOVE_IT){
            setTitle(activity.getString(R.string.rateTip_title2));
            actionBtn.setText(activity.getString(R.string.rateTip_leftbtn2));
            closeBtn.setText(activity.getString(R.string.rateTip_rightbtn2));
        } else if(choice == RateChoice.COULD_BE_BETTER){
            setTitle(activity.getString(R.string.rateTip_title3));
            actionBtn.setText(activity.getString(R.string.rateTip_leftbtn3));
            closeBtn.setText(activity.getString(R.string.rateTip_rightbtn3));
        } else if(choice == RateChoice.NOT_NOW){
            hideAnimated();
        } else if(choice == RateChoice.RATE){

            openMarket();

        } else if(choice == RateChoice.SEND_FEEDBACK){

            sendFeedback();
        }
    }

    private void openMarket(){
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // Without a store app the store's web page opens instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
        }
    }

    private void sendFeedback(){


        // The mail goes through a mailto URI. Its subject is the app name followed by " (Android):
        // Feedback", and its body is empty.
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts(
                        "mailto","info@alarm-app.example", null));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " (Android): Feedback");
        intent.putExtra(Intent.EXTRA_TEXT, "");
        // A chooser lets the user pick the mail app.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.rateTip_sendEmail)));
    }

    @Override
    public void onClick(View view){

        // For example: action then action gives RATE and opens the store; close then action gives
        // SEND_FEEDBACK; any close after the first press gives NOT_NOW.
        if(choice == RateChoice.NO_CHOICE){
            choice = view == actionBtn ? RateChoice.LOVE_IT : RateChoice.COULD_BE_BETTER;
        } else {

            if(view==closeBtn){
                choice = RateChoice.NOT_NOW;
            } else {
                // The action button leads to rating after love it (again after rate), and to feedback
                // after could be better.
                choice = choice == RateChoice.LOVE_IT || choice == RateChoice.RATE ? RateChoice.RATE : RateChoice.SEND_FEEDBACK;
            }
        }

        applyChoice();
    }


}
