/*
 * Robolectric tests for MainActivity and RadyoServis that drive the app through the Capacitor
 * bridge. Each test first builds the activity with a faked WebView package. It then checks which
 * URL the shadow WebView loaded, or posts RadyoCalar plugin calls as JSON to the androidBridge
 * interface and reads the reply from the last evaluated JavaScript. Playback tests bind the real
 * service, write a small HLS stream into its cache dir and inspect the player and media session.
 */
package com.dorlelia.radyo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.*;

import androidx.media3.common.*;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSessionService;

import com.getcapacitor.MessageHandler;

import java.nio.file.*;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowWebView;

// Host stand-ins: a WebView package, a do-nothing ServiceWorkerController, RadyoServis bound as the
// system would, and the JSON that the page's JS posts.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RadyoTest.ServiceWorkerYok.class)
public class RadyoTest {

    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkerYok {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /**
     * Set by baslat, and read by yuklenen and cagir, so each test must call baslat, directly or
     * through cal, before using either helper.
     */
    private ActivityController<MainActivity> uygulama;
    /**
     * Set only by cal, together with url, and used afterwards by the playback tests.
     */
    private RadyoServis servis;
    private String url;

    /**
     * The WebView package is registered before setup() so it is in place when the activity's
     * create, start and resume run; a null intent builds with the default launch intent.
     */
    private void baslat(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        uygulama = Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private String yuklenen() {
        // Running pending main-looper tasks first lets any load posted by the activity or a new
        // intent reach the shadow WebView.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(uygulama.get().getBridge().getWebView()).getLastLoadedUrl();
    }

    /**
     * Polls up to 1000 times, advancing the main looper 10 ms and sleeping 5 ms of real time
     * between checks so player threads can progress. That is at most 10 s of looper time, after
     * which the assertion fails if the condition is still false.
     */
    private static void bekle(BooleanSupplier kosul) throws Exception {
        for (int i = 0; i < 1000 && !kosul.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        assertTrue(kosul.getAsBoolean());
    }

    private String cagir(String yontem, String secenekler) throws Exception {
        var webView = shadowOf(uygulama.get().getBridge().getWebView());
        String once = webView.getLastEvaluatedJavascript();
        // Each space-separated method is posted as its own message with the same callbackId and
        // options. The wait below ends at the first changed reply, so with "durum cal" the string
        // returned is whichever reply was evaluated last at that moment.
        for (String y : yontem.split(" ")) ((MessageHandler) webView.getJavascriptInterface("androidBridge"))
            .postMessage("{'callbackId':'1','pluginId':'RadyoCalar','methodName':'" + y + "','options':" + secenekler + "}");
        bekle(() -> webView.getLastEvaluatedJavascript() != once); // each reply is a new String
        return webView.getLastEvaluatedJavascript();
    }

    // Plays a tiny HLS stream: a playlist and ADTS AAC frames.
    private Player cal(String baslik) throws Exception {
        baslat(null);
        servis = Robolectric.setupService(RadyoServis.class);
        ComponentName cn = new ComponentName(servis, RadyoServis.class);
        // Makes bindService for this component return the service's own MediaSessionService
        // binder, so the plugin connects to this instance.
        shadowOf(servis.getApplication()).setComponentNameAndServiceForBindService(cn,
            servis.onBind(new Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(cn)));
        Path dir = servis.getCacheDir().toPath();
        byte[] parca = new byte[3200];
        // The 7-byte header is copied at every 16-byte step, giving 200 frames in the 3200 bytes.
        for (int i = 0; i < parca.length; i += 16) {
            System.arraycopy(new byte[] {-1, -15, 0x50, -128, 2, 0x1F, -4}, 0, parca, i, 7);
        }
        Files.write(dir.resolve("a.aac"), parca);
        // EXT-X-ENDLIST marks the playlist as complete, with one 4.6 s segment.
        Files.writeString(dir.resolve("a.m3u8"), "#EXTM3U\n#EXT-X-TARGETDURATION:5\n#EXTINF:4.6,\na.aac\n#EXT-X-ENDLIST");
        url = "file://" + dir + "/a.m3u8";
        // baslik is spliced in raw, so callers pass either an empty string or one starting with a
        // comma.
        assertTrue(cagir("durum cal", "{'url':'" + url + "'" + baslik + "}").contains("\"success\":true"));
        Player p = servis.getSessions().get(0).getPlayer();
        bekle(p::isPlaying);
        return p;
    }

    @Test
    public void uygulamaBaslar() {
        baslat(null);
        assertNotNull(uygulama.get().getBridge().getPlugin("RadyoCalar"));
        assertEquals("https://kanal.example", yuklenen());
    }

    @Test
    public void baglantiSayfayiYukler() {
        Intent ac = new Intent(Intent.ACTION_VIEW, Uri.parse("https://kanal.example/program"));
        baslat(ac);
        assertEquals(MainActivity.class.getName(),
            uygulama.get().getPackageManager().resolveActivity(ac, 0).activityInfo.name);
        assertEquals("https://kanal.example/program", yuklenen());
        // An http scheme, a different host and a missing URI each leave the current page loaded.
        for (String yanlis : new String[] {"http://kanal.example/a", "https://kanal.example.com/a", null}) {
            uygulama.newIntent(new Intent(Intent.ACTION_VIEW, yanlis == null ? null : Uri.parse(yanlis)));
            assertEquals("https://kanal.example/program", yuklenen());
        }
        uygulama.newIntent(ac.setData(Uri.parse("https://kanal.example/yayin")));
        assertEquals("https://kanal.example/yayin", yuklenen());
    }

    @Test
    public void calAkisiCalar() throws Exception {
        Player p = cal(",'baslik':'Sabah'");
        MediaItem m = p.getCurrentMediaItem();
        assertEquals(url, m.localConfiguration.uri.toString());
        assertEquals(MimeTypes.APPLICATION_M3U8, m.localConfiguration.mimeType);
        assertEquals("Sabah", m.mediaMetadata.title.toString());
        assertTrue(cagir("durum", "{}").contains("\"caliyor\":true"));
        // A different URL replaces the item rather than queueing it, and without baslik the title
        // falls back to "Canlı Radyo".
        cagir("cal", "{'url':'" + url + "?2'}");
        assertEquals(1, p.getMediaItemCount());
        assertEquals("Canlı Radyo", p.getCurrentMediaItem().mediaMetadata.title.toString());
        assertTrue(cagir("cal", "{}").contains("\"message\":\"url yok\""));
        var oturum = servis.getSessions().get(0); // the notification's and the plugin's
        assertEquals(2, oturum.getConnectedControllers().size());
        // Destroying the activity drops the plugin's controller and leaves the notification's.
        uygulama.destroy();
        assertEquals(1, oturum.getConnectedControllers().size());
        servis.onDestroy(); // media3 keeps session ids for the whole JVM
    }

    @Test
    public void durVeServisKapanir() throws Exception {
        Player p = cal("");
        // While playing, task removal does not stop the service; after dur empties the player, it
        // does.
        servis.onTaskRemoved(null);
        assertFalse(shadowOf(servis).isStoppedBySelf());
        assertTrue(cagir("dur", "{}").contains("\"success\":true"));
        assertEquals(Player.STATE_IDLE, p.getPlaybackState());
        assertEquals(0, p.getMediaItemCount());
        servis.onTaskRemoved(null);
        assertTrue(shadowOf(servis).isStoppedBySelf());
        servis.onDestroy();
        assertTrue(((ExoPlayer) p).isReleased());
        // Once the player is released, durum replies with an error instead of a state.
        assertTrue(cagir("durum", "{}").contains("Çalar açılamadı: "));
    }
}
