/*
 * Builds an ExoPlayer in onCreate from the url, position and play extras, pauses it in onStop and
 * releases it in onDestroy. The same position and play keys carry the state back in the result
 * that onBackPressed sets. The system UI is hidden on create and again on each resume.
 */
package com.galvaren.app.ui.post;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.galvaren.app.R;

/**
 * Полноэкранный плеер ExoPlayer в альбомной ориентации без системных панелей.
 * При выходе назад возвращает позицию и состояние воспроизведения.
 */
public class VideoPlayerActivity extends AppCompatActivity {
    /**
     * The position and play keys are shared between the input extras and the result extras.
     */
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_POSITION = "position";
    public static final String EXTRA_PLAY = "play";

    private ExoPlayer player;
    private PlayerView playerView;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        hideSystemUi();
        String url = getIntent().getStringExtra(EXTRA_URL);
        long startPos = getIntent().getLongExtra(EXTRA_POSITION, 0L);
        boolean startPlay = getIntent().getBooleanExtra(EXTRA_PLAY, true);
        // With no URL the activity finishes before the player exists, which is why later callbacks
        // check player for null.
        if (url == null || url.trim().isEmpty()) { finish(); return; }
        playerView = findViewById(R.id.player_view);
        player = new ExoPlayer.Builder(this).build();
        playerView.setPlayer(player);
        MediaItem item = MediaItem.fromUri(Uri.parse(url));
        player.setMediaItem(item);
        player.prepare();
        // Seeks only for a positive position, so the default 0 starts from the beginning; playback
        // starts by default unless the play extra is false.
        if (startPos > 0) player.seekTo(startPos);
        player.setPlayWhenReady(startPlay);
    }

    /**
     * The result is set before super.onBackPressed finishes the activity, and any exception from
     * the player is swallowed so going back still works.
     */
    @Override public void onBackPressed() {
        try {
            Intent data = new Intent();
            data.putExtra(EXTRA_POSITION, player != null ? player.getCurrentPosition() : 0L);
            data.putExtra(EXTRA_PLAY, player != null && player.getPlayWhenReady());
            setResult(RESULT_OK, data);
        } catch (Throwable ignored) {}
        super.onBackPressed();
    }

    /**
     * Flags are applied again on every resume so the full-screen state holds after returning to
     * the activity.
     */
    @Override protected void onResume() { super.onResume(); hideSystemUi(); }

    private void hideSystemUi() { try { getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY); } catch (Throwable ignored) {} }

    @Override protected void onStop() { super.onStop(); if (player != null) player.pause(); }
    /**
     * The view is detached before the player is released, and player is nulled so onBackPressed
     * and onStop skip it afterwards.
     */
    @Override protected void onDestroy() { try { if (playerView != null) playerView.setPlayer(null); if (player != null) player.release(); } catch (Throwable ignored) {} player = null; super.onDestroy(); }
}
