/*
 * Base class of the Robolectric tests: before each test it starts a MockWebServer, builds
 * MainActivity and points AppConst at the server, so later requests land on the mock, and
 * afterwards it stops the server. Its helpers make the calls a WebView would: load runs
 * onPageStarted, shouldInterceptRequest and onPageFinished for one GET, and open passes a link to
 * shouldOverrideUrlLoading. waitFor polls for results that bridge requests deliver from other
 * threads.
 */
package info.zenberex.fwe.tsukipuri;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.tapjoy.Tapjoy;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// ホスト（WebView）の役：WebViewが行う呼び出しを代わりに行う。テストではゲームサーバを MockWebServer にする
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
    MockWebServer server = new MockWebServer();
    MainActivity activity;
    String host;

    @Before
    public void startApp() throws Exception {
        // The flag is static and outlives a test, so it is reset before the activity starts.
        Tapjoy.connected = false;
        server.start();
        activity = Robolectric.setupActivity(MainActivity.class);
        // onCreate has already run with the resource's address; only later calls go to the mock.
        host = server.url("/").toString();
        AppConst.setCurrentHost(host);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    // クッキーとソーシャルIDを付けたゲームサーバのページ
    static MockResponse session(String body) {
        return new MockResponse().setBody(body).addHeader("Set-Cookie", "fuel_csrf_token=abc").addHeader("X-Open-Social-Id", "123");
    }

    // ページが app-api:// などのリンクを開く
    boolean open(String url) {
        boolean result = activity.webViewClient.shouldOverrideUrlLoading(activity.mainWebView, url);
        // Runs what the client posted to the main looper so its effects are visible on return.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    String lastUrl() {
        return shadowOf(activity.mainWebView).getLastLoadedUrl();
    }

    static WebResourceRequest request(final String url, final String method) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            // Every request counts as a main-frame, non-redirect request with no headers.
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return new HashMap<String, String>(); }
        };
    }

    // ページの読み込み：開始・取得・完了。取得したページを返す
    static String load(MainActivity activity, String url) throws Exception {
        WebView view = activity.mainWebView;
        activity.webViewClient.onPageStarted(view, url, null);
        WebResourceResponse page = activity.webViewClient.shouldInterceptRequest(view, request(url, "GET"));
        activity.webViewClient.onPageFinished(view, url);
        // null means the client left the request to the WebView; otherwise the body is read as
        // UTF-8.
        return page == null ? null : new String(page.getData().readAllBytes(), "UTF-8");
    }

    // 別スレッドの通信の結果がメインスレッドに届くまで待つ
    static void waitFor(BooleanSupplier done) throws Exception {
        // Polls up to 100 times at 50 ms, about 5 seconds, running the main looper each time; on
        // timeout it returns quietly and the caller's assert fails.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
