package info.zenberex.fwe.tsukipuri;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.tapjoy.Tapjoy;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class MainActivityTest extends Host {
    @Test
    public void startOpensTitlePageWithClientAndBridge() {
        WebView view = activity.mainWebView;
        // onCreate loads the resource address; Host changes the host only after the activity is
        // built.
        assertEquals(activity.getString(R.string.game_server_url), shadowOf(view).getLastLoadedUrl());
        assertSame(activity.webViewClient, shadowOf(view).getWebViewClient());
        assertSame(activity, activity.webViewClient.context);
        assertTrue(shadowOf(view).getJavascriptInterface("Android") instanceof JavaScriptInterface);
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertNotNull(activity.getSharedPreferences("user_pref", 0).getString("USER-AGENT", null));
        // No social ID is saved on a first start, so Tapjoy stays unconnected.
        assertFalse(Tapjoy.connected);
    }

    @Test
    public void savedSocialIdIsRestoredAtStart() {
        activity.getSharedPreferences("user_pref", 0).edit().putString("X-Open-Social-Id", "123").apply();
        // The new activity reads the ID through the shared preferences and connects Tapjoy at
        // once.
        MainActivity restarted = Robolectric.setupActivity(MainActivity.class);
        assertEquals("123", restarted.webViewClient.social_id);
        assertEquals("123", restarted.webViewClient.headers.get("X-Open-Social-Id"));
        assertTrue(Tapjoy.connected);
    }

    @Test
    public void tapjoyCommandsCallThePageBackOnceTheServerSentASocialId() throws Exception {
        // Before any session page Tapjoy is unconnected, so check and show both report false.
        open("app-api://tapjoy,check,stage_clear");
        assertEquals("javascript:tapjoyCheck('stage_clear', false)", lastUrl());
        open("app-api://tapjoy,show,stage_clear,42");
        assertEquals("javascript:tapjoyShow('42', false)", lastUrl());
        server.enqueue(session(""));
        // The session page supplies the social ID and connects Tapjoy, so check and show now
        // report true.
        load(activity, host);
        open("app-api://tapjoy,check,stage_clear");
        assertEquals("javascript:tapjoyCheck('stage_clear', true)", lastUrl());
        open("app-api://tapjoy,show,stage_clear,42");
        assertEquals("javascript:tapjoyShow('42', true)", lastUrl());
        open("app-api://tapjoy,show,bonus");
        assertEquals("javascript:tapjoyShow('0', true)", lastUrl());
    }

    @Test
    public void unpaidPaymentShowsDialogAndPostsNothing() {
        // The link carries the item ID and the post URL; billing reports a cancel, so the error
        // dialog shows and nothing is posted.
        open("app-api://payment,gem100," + host + "payment");
        assertEquals("決済が完了しませんでした。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void paidPaymentIsPostedAndTheAnswerShown() throws Exception {
        server.enqueue(new MockResponse().setBody("<html>thanks</html>"));
        // Marks only the next launchBillingFlow as paid.
        BillingClient.setNextPurchasePaidForTest();
        open("app-api://payment,gem100," + host + "payment");
        RecordedRequest posted = server.takeRequest();
        assertEquals("/payment", posted.getPath());
        // signed_data is the URL-encoded purchase JSON (%22 for quotes, %3A for colons) and the
        // signature is empty.
        assertTrue(posted.getBody().readUtf8().matches("signed_data=.*%22productId%22%3A%22gem100%22.*&signature="));
        waitFor(() -> shadowOf(activity.mainWebView).getLastLoadDataWithBaseURL() != null);
        assertEquals("<html>thanks</html>", shadowOf(activity.mainWebView).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void soundCommandsPlayAndStopPlayers() {
        for (String file : new String[] {"bgm/a.mp3", "bgm/b.mp3", "voice/v.mp3"}) {
            // Each data source gets 1000 ms of media with no preparation delay, so the URLs must
            // match those SoundControll builds from the host.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host + file), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        open("app-api://bgm,play,bgm/a.mp3");
        MediaPlayer first = activity.bgmPlayer;
        assertTrue(first.isPlaying() && first.isLooping());
        open("app-api://bgm,play,bgm/b.mp3");
        // Playing b releases a, leaving it in END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        MediaPlayer second = activity.bgmPlayer;
        // pause is not a command, so the same player keeps playing.
        open("app-api://bgm,pause");
        assertSame(second, activity.bgmPlayer);
        assertTrue(second.isPlaying());
        open("app-api://bgm,stop");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
        assertNull(activity.bgmPlayer);

        open("app-api://voice,play,voice/v.mp3");
        assertTrue(activity.voicePlayer.isPlaying());
        // Voice takes the same path without looping.
        assertFalse(activity.voicePlayer.isLooping());
    }
}
