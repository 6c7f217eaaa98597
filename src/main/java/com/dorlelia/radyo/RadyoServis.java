/*
 * Owns the ExoPlayer and the single MediaSession that RadyoCalarPlugin's controller connects to,
 * and every controller is handed that same session. When the app's task is removed, the service
 * stops itself unless something is loaded and set to play. On destroy it releases the player, then
 * the session.
 */
package com.dorlelia.radyo;

import android.content.Intent;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

/**
 * Media3 çalma servisi: ExoPlayer ile akışı çalar ve bir MediaSession açar.
 */
public class RadyoServis extends MediaSessionService {

    private MediaSession oturum;

    @Override
    public void onCreate() {
        super.onCreate();
        ExoPlayer player = new ExoPlayer.Builder(this)
            .setAudioAttributes(
                new AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                true)            // odak taşımayı ExoPlayer yönetsin
            .setHandleAudioBecomingNoisy(true)   // kulaklık çıkınca duraklat
            .setWakeMode(C.WAKE_MODE_NETWORK)    // ekran kapalı/arkada çalsın
            .build();
        oturum = new MediaSession.Builder(this, player).build();
    }

    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        return oturum;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Player p = oturum.getPlayer();
        // The service keeps running in the background only if play is requested and an item is
        // loaded. For example, after dur clears the items the count is 0, so stopSelf runs.
        if (!p.getPlayWhenReady() || p.getMediaItemCount() == 0) stopSelf();
    }

    @Override
    public void onDestroy() {
        // The player is released on its own because releasing the session does not release the
        // player it was built with.
        oturum.getPlayer().release();
        oturum.release();
        super.onDestroy();
    }
}
