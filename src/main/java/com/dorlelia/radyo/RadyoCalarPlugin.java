/*
 * Exposes play, stop and status calls to JS by driving RadyoServis's media session through one
 * shared MediaController. Every call goes through bagla, which on the UI thread either reuses a
 * connected controller or builds one asynchronously, then runs the call's task on the main
 * executor. The controller is released when the plugin is destroyed.
 */
package com.dorlelia.radyo;

import android.content.ComponentName;
import android.net.Uri;

import androidx.core.content.ContextCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * JS'ten gelen cal(url), dur() ve durum() çağrılarını RadyoServis'teki
 * MediaSession'a bir MediaController üzerinden iletir.
 */
@CapacitorPlugin(name = "RadyoCalar")
public class RadyoCalarPlugin extends Plugin {

    /**
     * Shared by all calls. It is null until the first connection completes and is only assigned in
     * main-executor callbacks.
     */
    private MediaController ctl;

    // Denetleyici bağlı değilse önce servise bağlanır, sonra görevi çalıştırır
    private void bagla(final PluginCall call, final Runnable gorev) {
        getActivity().runOnUiThread(() -> {
            if (ctl != null && ctl.isConnected()) { gorev.run(); return; }
            SessionToken tok = new SessionToken(getContext(),
                new ComponentName(getContext(), RadyoServis.class));
            ListenableFuture<MediaController> f = new MediaController.Builder(getContext(), tok).buildAsync();
            f.addListener(() -> {
                // An exception from connecting or from the task itself rejects the call, and the
                // task is not retried. A connection that finds another one connected is released.
                try {
                    MediaController yeni = f.get();
                    // Tasks read ctl rather than yeni, so releasing a surplus controller here does
                    // not affect the task that runs next.
                    if (ctl != null && ctl.isConnected()) yeni.release(); else ctl = yeni;
                    gorev.run();
                }
                catch (Exception e) { call.reject("Çalar açılamadı: " + e.getMessage()); }
            }, ContextCompat.getMainExecutor(getContext()));
        });
    }

    @PluginMethod
    public void cal(final PluginCall call) {
        final String url = call.getString("url");
        final String baslik = call.getString("baslik", "Canlı Radyo");
        // Only url is required; baslik falls back to a default title for the item's metadata.
        if (url == null) { call.reject("url yok"); return; }
        bagla(call, () -> {
            // The item is declared HLS (M3U8), so the player does not infer the format from the
            // URL.
            MediaItem item = new MediaItem.Builder()
                .setUri(url)
                .setMimeType(MimeTypes.APPLICATION_M3U8)
                .setMediaMetadata(new MediaMetadata.Builder()
                    .setTitle(baslik)
                    .setArtist("ÖRNEKKANAL · Deniz")
                    .setArtworkUri(Uri.parse("https://kanal.example/img/kanal-logo.jpg"))
                    .build())
                .build();
            // setMediaItem replaces whatever is loaded, so a second cal switches the stream
            // instead of queueing it.
            ctl.setMediaItem(item);
            ctl.prepare();
            ctl.play();
            call.resolve();
        });
    }

    @PluginMethod
    public void dur(final PluginCall call) {
        // Clearing the items after stop leaves an empty playlist, which lets
        // RadyoServis.onTaskRemoved stop the service.
        bagla(call, () -> { ctl.stop(); ctl.clearMediaItems(); call.resolve(); });
    }

    @PluginMethod
    public void durum(final PluginCall call) {
        bagla(call, () -> {
            JSObject r = new JSObject();
            // isPlaying is false while buffering, so caliyor can be false just after cal resolves.
            r.put("caliyor", ctl.isPlaying());
            call.resolve(r);
        });
    }

    @Override
    protected void handleOnDestroy() {
        if (ctl != null) ctl.release();
    }
}
