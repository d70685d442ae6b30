/*
 * Adds a now-playing display to the player activity: a text line for player state or stream title,
 * and an image for album art found through an iTunes lookup. Metadata callbacks normalize the
 * title with updateStreamTitle. A search starts when a new title arrives while the player is
 * READY, or when READY arrives after metadata, unless the title is the no-information text.
 * startItunesSearch fades both views out, cancels any pending search and cover load, and starts a
 * new search. onItunesDataReceived loads the artwork with Picasso; success, failure and the
 * no-data callbacks all fade the views back in. onCreate must run first, since it binds the views
 * and animations.
 */
package com.dratara.base.player;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratara.base.R;
import com.dratara.base.tools.ITunesSearch;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.UnsupportedEncodingException;

/**
 * This class extends our player activity by some things proper for a activity having a GUI including itunes functionality
 */

public abstract class GuiPlayerActivity extends PlayerActivity implements ITunesSearch.ITunesSearchCallback {
    protected TextView tvInfo;
    protected ImageView imageView;
    protected ITunesSearch iTunesSearch;
    protected Animation fadeOutAnimation;
    /**
     * Last normalized title; starts empty and becomes null when a null title arrives.
     */
    protected String streamTitle = "";
    private Animation fadeInAnimation;
    /**
     * True from a metadata callback until a no-data callback; decides what READY shows.
     */
    private boolean metaDataReceived;
    /**
     * Kept so an older artwork load can be cancelled before a new one starts.
     */
    protected Target coverTarget;
    private static String TAG = "GuiPlayerActivity";


    /**
     * Stores the current stream title and return true if the new stream title is different to the old one.
     *
     * @param streamTitle the received stream title
     * @return true if the new stream title is different to the old one
     */
    private boolean updateStreamTitle(String streamTitle) {
        boolean isNew = false;
        if (streamTitle != null) {
            // Empty titles and titles that are only a text= block become the no-information
            // string, which other methods check to skip searches.
            if (streamTitle.length() == 0 || streamTitle.startsWith("text=")) {
                streamTitle = getString(R.string.player_state_noInformation);
            } else if (streamTitle.contains("- text=")) {
                // strip the extra info some streams append, e.g. Artist - text="Artist - Title"
                String[] parts = streamTitle.split(" - text=");
                // Only a single " - text=" splits into two parts; e.g. X - text="Y" gives "X - Y".
                // A dash with no space before it, or more than one such block, leaves the title
                // unchanged.
                if (parts.length == 2) {
                    // Drops the opening quote and cuts at the next quote; without a closing quote
                    // the rest of the text is kept.
                    String part2 = parts[1].substring(1);
                    int end = part2.indexOf("\"");
                    streamTitle = parts[0] + " - " + (end < 0 ? part2 : part2.substring(0, end));
                }
            }
            isNew = !streamTitle.equals(this.streamTitle);
        }
        this.streamTitle = streamTitle;
        return isNew;
    }


    public void onAlbumCoverLoaded(Bitmap bitmap) {
        Log.d(TAG, "onAlbumCoverLoaded()");
        // Both views share one Animation instance; its listener sets the text and makes them
        // visible as the fade-in starts.
        this.tvInfo.startAnimation(this.fadeInAnimation);
        this.imageView.startAnimation(this.fadeInAnimation);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        // Runs before the lookups below, which need the content view to be set first.
        super.onCreate(savedInstanceState);

        tvInfo = (TextView) findViewById(R.id.tvInfo);
        imageView = (ImageView) findViewById(R.id.imageView);

        fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in_animation);
        fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out_animation);

        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The title is written as the fade-in starts, replacing any state text, so it
                // appears together with the cover.
                tvInfo.setText(streamTitle);
                tvInfo.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The fade-out can end after the activity starts finishing; the check skips
                // touching its views then.
                if (!isFinishing() && !isDestroyed()) {
                    // INVISIBLE keeps the views' layout space, and they stay hidden until a later
                    // fade-in.
                    tvInfo.setVisibility(View.INVISIBLE);
                    imageView.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // just to be sure to always have this value (even when not connected)
        tvInfo.setSelected(true);
        // Loading text stays until the first player state or metadata callback replaces it.
        tvInfo.setText(getString(R.string.selectStreamOverviewActivity_loading));
    }


    @Override
    public void onItunesDataReceived(String artist, String title, String artworkUrl) {
        Log.d(TAG, "onItunesDataReceived() artist: " + artist + " title: " + title + " artworkUrl: " + artworkUrl);

        if (imageView != null) {
            // Cancels the previous cover load so a late result for an older title can't replace
            // the new one.
            Picasso.with(this).cancelRequest(coverTarget);

            // Falls back to 80 when the view isn't laid out yet and reports 0; e.g. width 0 and
            // height 120 load at 80x120.
            int width = 80;
            if (imageView.getWidth() > 0) {
                width = imageView.getWidth();
            }
            int height = 80;
            if (imageView.getHeight() > 0) {
                height = imageView.getHeight();
            }

            // The new Target is stored in coverTarget within the call, so it can be cancelled
            // later.
            Picasso.with(this)
                    .load(artworkUrl)
                    .resize(width, height)
                    .centerCrop()
                    .into(coverTarget = new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            imageView.setImageBitmap(bitmap);
                            onAlbumCoverLoaded(bitmap);
                        }

                        @Override
                        public void onBitmapFailed(Drawable drawable) {
                            // Even on failure the default icon is shown and both views fade in, so
                            // the text comes back.
                            setDefaultImage();
                            tvInfo.startAnimation(fadeInAnimation);
                            imageView.startAnimation(fadeInAnimation);
                        }

                        @Override
                        public void onPrepareLoad(Drawable drawable) {
                        }
                    });
        }
    }


    @Override
    public void onMetaDataReceived(String streamtitle) {
        Log.d(TAG, "onMetaDataReceived() streamtitle: " + streamtitle);

        metaDataReceived = true;
        // True only for a non-null title that differs from the one stored before.
        boolean streamChanged = updateStreamTitle(streamtitle);
        tvInfo.setText(streamTitle);
        // When not READY the search waits; onPlayerStateChanged starts it once READY arrives with
        // metadata.
        if (streamChanged && getCurrentState() == PlayerService.PlayerState.STATE_READY) {
            // only search iTunes if the mediaplayer metadata is valid
            if (streamTitle == null || !streamTitle.equals(getString(R.string.player_state_noInformation))) {
                startItunesSearch();
            }
        }
    }


    @Override
    public void onNoItunesDataAvailable() {
        Log.d(TAG, "onNoItunesDataAvailable()");
        // Clearing the flag makes a later READY show no-information instead of searching again.
        metaDataReceived = false;
        setDefaultImage();

        tvInfo.startAnimation(fadeInAnimation);
        imageView.startAnimation(fadeInAnimation);
    }


    @Override
    public void onNoMetaDataReceived() {
        Log.d(TAG, "onNoMetaDataReceived()");
        metaDataReceived = false;
        // Only a direct setText; streamTitle is unchanged, so the fade-in below shows the stored
        // title.
        tvInfo.setText(getString(R.string.player_state_noInformation));
        setDefaultImage();

        tvInfo.startAnimation(fadeInAnimation);
        imageView.startAnimation(fadeInAnimation);
    }


    @Override
    public void onPlayerStateChanged(PlayerService.PlayerState state) {
        // The parent handles the state first; this method then only sets the status text.
        super.onPlayerStateChanged(state);
        Log.d(TAG, "onPlayerStateChanged to " + state);
        if (state == PlayerService.PlayerState.STATE_IDLE) {
            tvInfo.setText(getString(R.string.player_state_idle));
        } else if (state == PlayerService.PlayerState.STATE_PREPARING) {
            tvInfo.setText(getString(R.string.player_state_preparing));
        } else if (state == PlayerService.PlayerState.STATE_BUFFERING) {
            tvInfo.setText(getString(R.string.player_state_buffering));
        } else if (state == PlayerService.PlayerState.STATE_READY) {
            // Without metadata, reaching READY shows the no-information text and starts no search;
            // neither does a title that is the no-information text.
            if (!metaDataReceived) {
                tvInfo.setText(getString(R.string.player_state_noInformation));
            } else {
                tvInfo.setText(streamTitle);
                if (!getString(R.string.player_state_noInformation).equals(streamTitle)) {
                    startItunesSearch();
                }
            }
        } else if (state == PlayerService.PlayerState.STATE_ENDED) {
            tvInfo.setText(getString(R.string.player_state_ended));
        } else if (state == PlayerService.PlayerState.STATE_STOPPED_BY_USER) {
            tvInfo.setText(getString(R.string.player_state_stopped));
        } else if (state == PlayerService.PlayerState.STATE_UNKNOWN) {
            tvInfo.setText(getString(R.string.player_state_unknown));
        }
    }


    protected final void setDefaultImage() {
        Log.d(TAG, "setDefaultImage()");

        // show default image
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Since Lollipop the theme-aware overload is used; older versions use the
            // single-argument form.
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.microphone_icon, null));
        } else {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.microphone_icon));
        }
    }


    protected void startItunesSearch() {
        // Views fade out while searching; a result or failure callback later fades them back in.
        tvInfo.startAnimation(fadeOutAnimation);
        imageView.startAnimation(fadeOutAnimation);

        try {
            // A search still running is cancelled before a new one replaces it.
            if (iTunesSearch != null) {
                iTunesSearch.cancel();
            }
            Picasso.with(this).cancelRequest(coverTarget);
            iTunesSearch = new ITunesSearch(this);
            iTunesSearch.search(this.streamTitle);
        } catch (UnsupportedEncodingException ex) {
            // On this error no search runs and the views stay faded out until another callback
            // fades them in.
            ex.printStackTrace();
        }
    }
}
