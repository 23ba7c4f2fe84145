/*
 * A text label that toggles play-when-ready on tap, standing in for ExoPlayer's control view,
 * whose buttons and time bar this stub lacks.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;

/**
 * Stand-in (stubs/) for the app's own modified player controller, which no served exoplayer-ui
 * has: a tap plays or pauses, and while the player plays its position in ms goes to the
 * thumbcut listener every POSITION_INTERVAL_MS.
 */
public class PlayerControlView extends TextView implements Player.Listener {

    private static final long POSITION_INTERVAL_MS = 100;

    private Player player;
    private thumbcut_pos_lisnr pos_lisnr;

    private final Runnable reportPosition = new Runnable() {
        @Override
        public void run() {
            if (player == null || !player.isPlaying()) {
                return;
            }
            if (pos_lisnr != null) {
                pos_lisnr.on_thumbcut_pos_chnge(player.getCurrentPosition());
            }
            postDelayed(this, POSITION_INTERVAL_MS);
        }
    };

    public PlayerControlView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setTextSize(24);
        setText("Play");
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null) {
                    player.setPlayWhenReady(!player.getPlayWhenReady());
                }
            }
        });
    }

    /**
     * A null player throws here, unlike ExoPlayer, whose setPlayer accepts null to detach.
     */
    void setPlayer(Player player) {
        if (this.player != null) {
            this.player.removeListener(this);
        }
        this.player = player;
        player.addListener(this);
        onIsPlayingChanged(player.isPlaying());
    }

    public void set_thumcut_pos_lisnr(thumbcut_pos_lisnr lisnr) {
        pos_lisnr = lisnr;
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        setText(isPlaying ? "" : "Play");
        removeCallbacks(reportPosition);
        if (isPlaying) {
            post(reportPosition);
        }
    }

    public interface thumbcut_pos_lisnr {
        void on_thumbcut_pos_chnge(long thumb_tm);
    }
}
