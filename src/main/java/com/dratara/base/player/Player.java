package com.dratara.base.player;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.icy.IcyHeaders;
import com.google.android.exoplayer2.metadata.icy.IcyInfo;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Plays a list of urls one after another with ExoPlayer; playlist urls (.m3u, .pls, .asx) are
 * expanded by the PlaylistParser first. Everything that happens is reported to the IPlayer.
 * It must be used on a thread with a Looper (the service's main thread).
 */
public class Player implements PlaylistParser.IParserCallback, com.google.android.exoplayer2.Player.Listener {
    private static String logTag = "Player";

    private Context context;
    private IPlayer callback;
    private Handler handler = new Handler();
    private SimpleExoPlayer exoPlayer;
    private PlaylistParser parser;
    private List<String> urls = new ArrayList<>();
    private int urlIndex = 0;
    private float volume = 1f;
    private boolean playThroughSpeaker = false;
    private boolean metaDataChecked;

    public Player(Context context, IPlayer callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Expands the playlists among the urls and plays the first url; the others are the
     * fallbacks, in order.
     */
    public void playUrl(String[] urls, float volume) {
        Log.d(logTag, "playUrl()");
        release();
        this.volume = volume;
        this.parser = new PlaylistParser(this, urls);
        this.parser.execute();
    }

    @Override
    public void onParsingFinished(Set<String> urls) {
        Log.d(logTag, "onParsingFinished() urls: " + urls);
        this.parser = null;
        this.urls = new ArrayList<>(urls);
        this.urlIndex = 0;
        if (this.urls.isEmpty()) {
            callback.onPlayerError(new IOException("no playable url"));
        } else {
            playCurrentUrl();
        }
    }

    /**
     * @return true when it moved on to the next url, false when no url is left
     */
    public boolean playNextItemFromPlaylist() {
        if (urlIndex + 1 >= urls.size()) {
            return false;
        }
        urlIndex++;
        playCurrentUrl();
        return true;
    }

    private void playCurrentUrl() {
        String url = urls.get(urlIndex);
        Log.d(logTag, "playCurrentUrl() url: " + url);
        if (exoPlayer == null) {
            DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                    .setAllowCrossProtocolRedirects(true);
            exoPlayer = new SimpleExoPlayer.Builder(context)
                    .setMediaSourceFactory(new DefaultMediaSourceFactory(new DefaultDataSourceFactory(context, httpFactory)))
                    .build();
            exoPlayer.addListener(this);
            applyAudioAttributes();
        }
        metaDataChecked = false;
        callback.onAudioUrlChanged(url);
        callback.onPlayerStateChanged(PlayerService.PlayerState.STATE_PREPARING);
        exoPlayer.setVolume(volume);
        // Local files (backup and classic alarm sounds) repeat until stopped, streams don't end.
        exoPlayer.setRepeatMode(url.startsWith("/") ? com.google.android.exoplayer2.Player.REPEAT_MODE_ONE
                : com.google.android.exoplayer2.Player.REPEAT_MODE_OFF);
        exoPlayer.setMediaItem(MediaItem.fromUri(url));
        exoPlayer.prepare();
        exoPlayer.setPlayWhenReady(true);
    }

    private void applyAudioAttributes() {
        exoPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(playThroughSpeaker ? C.USAGE_ALARM : C.USAGE_MEDIA)
                .setContentType(C.CONTENT_TYPE_MUSIC)
                .build(), false);
    }

    /**
     * The player is created again by the next playUrl.
     */
    public void release() {
        Log.d(logTag, "release()");
        if (parser != null) {
            parser.cancel();
            parser = null;
        }
        handler.removeCallbacksAndMessages(null);
        urls = new ArrayList<>();
        urlIndex = 0;
        if (exoPlayer != null) {
            exoPlayer.removeListener(this);
            exoPlayer.release();
            exoPlayer = null;
        }
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (exoPlayer != null) {
            exoPlayer.setVolume(volume);
        }
    }

    /**
     * @param playThroughSpeaker true plays on the alarm stream, false on the music stream
     */
    public void setPlayThroughSpeaker(boolean playThroughSpeaker) {
        this.playThroughSpeaker = playThroughSpeaker;
        if (exoPlayer != null) {
            applyAudioAttributes();
        }
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        PlayerService.PlayerState playerState = PlayerService.PlayerState.STATE_UNKNOWN;
        if (state == com.google.android.exoplayer2.Player.STATE_IDLE) {
            playerState = PlayerService.PlayerState.STATE_IDLE;
        } else if (state == com.google.android.exoplayer2.Player.STATE_BUFFERING) {
            playerState = PlayerService.PlayerState.STATE_BUFFERING;
        } else if (state == com.google.android.exoplayer2.Player.STATE_READY) {
            playerState = PlayerService.PlayerState.STATE_READY;
        } else if (state == com.google.android.exoplayer2.Player.STATE_ENDED) {
            playerState = PlayerService.PlayerState.STATE_ENDED;
        }
        callback.onPlayerStateChanged(playerState);

        // A stream sends ICY titles only when its headers name a metadata interval; a local file sends none.
        if (playerState == PlayerService.PlayerState.STATE_READY && !metaDataChecked) {
            metaDataChecked = true;
            if (!hasIcyMetaData() && !urls.get(urlIndex).startsWith("/")) {
                callback.onNoMetaDataReceived();
            }
        }
    }

    private boolean hasIcyMetaData() {
        for (Metadata metadata : exoPlayer.getCurrentStaticMetadata()) {
            for (int i = 0; i < metadata.length(); i++) {
                if (metadata.get(i) instanceof IcyHeaders && ((IcyHeaders) metadata.get(i)).metadataInterval > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onMetadata(Metadata metadata) {
        for (int i = 0; i < metadata.length(); i++) {
            if (metadata.get(i) instanceof IcyInfo) {
                String title = ((IcyInfo) metadata.get(i)).title;
                if (title != null && title.length() > 0) {
                    callback.onMetaDataReceived(title);
                }
            }
        }
    }

    /**
     * On an error the next url is tried; only when none is left the error is reported. Its cause
     * is the source's exception, e.g. HttpDataSource.InvalidResponseCodeException.
     */
    @Override
    public void onPlayerError(final ExoPlaybackException error) {
        Log.w(logTag, "onPlayerError() " + error.getMessage());
        // Posted, so the player has delivered this error's events before it is prepared again.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!playNextItemFromPlaylist()) {
                    callback.onPlayerError(error);
                }
            }
        });
    }
}
