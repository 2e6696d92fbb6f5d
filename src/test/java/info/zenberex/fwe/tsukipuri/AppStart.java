/*
 * Runs the activity under Robolectric against the server named by game_server_url and prints the
 * result of one title page load instead of asserting; Host.load plays the WebView's part, so the
 * cookies and social ID shown come from that single response.
 */
package info.zenberex.fwe.tsukipuri;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// アプリの起動（テストではない）：Robolectric の上で MainActivity を作り、タイトルページを読み込み、
// ページと保存したクッキー・ソーシャルIDを表示する。先にゲームサーバの代役 stubs/game_server.py を起動しておく。
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // AppConst keeps the resource's address here, since nothing replaces it as Host does.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        String url = shadowOf(activity.mainWebView).getLastLoadedUrl();
        System.out.println("title page " + url + ":\n" + Host.load(activity, url));
        System.out.println("cookies: " + activity.GetSavedCookie());
        System.out.println("X-Open-Social-Id: " + activity.webViewClient.social_id);
    }
}
