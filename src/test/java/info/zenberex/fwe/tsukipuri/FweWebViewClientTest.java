package info.zenberex.fwe.tsukipuri;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.tapjoy.Tapjoy;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class FweWebViewClientTest extends Host {
    @Test
    public void pageIsFetchedWithTheSessionTheServerSent() throws Exception {
        server.enqueue(session("<html>top</html>"));
        // One cookie value contains '=' and another is empty; the asserts below show the split is
        // at the first '=' only and an empty value is kept as "".
        server.enqueue(new MockResponse().setBody("<html>next</html>").addHeader("Set-Cookie", "sid=a=b; path=/").addHeader("Set-Cookie", "empty="));
        // The first page stores fuel_csrf_token in the client's map and the CookieManager, saves
        // X-Open-Social-Id in preferences and connects Tapjoy.
        assertEquals("<html>top</html>", load(activity, host));
        assertEquals("abc", activity.webViewClient.cookies.get("fuel_csrf_token"));
        assertEquals("fuel_csrf_token=abc", activity.cookieManager.getCookie(host));
        assertEquals("123", activity.getSharedPreferences("user_pref", 0).getString("X-Open-Social-Id", null));
        assertTrue(Tapjoy.connected);

        assertEquals("<html>next</html>", load(activity, host + "next"));
        // Drops the first request so the next takeRequest returns the /next fetch.
        server.takeRequest();
        RecordedRequest next = server.takeRequest();
        assertEquals("GET", next.getMethod());
        assertEquals("123", next.getHeader("X-Open-Social-Id"));
        // The first answer's cookie goes back with no trailing ';', unlike the bridge's POST in
        // JavaScriptInterfaceTest.
        assertEquals("fuel_csrf_token=abc", next.getHeader("Cookie"));
        assertEquals("a=b", activity.webViewClient.cookies.get("sid"));
        assertEquals("", activity.webViewClient.cookies.get("empty"));
    }

    @Test
    public void resourceFromAnotherHostRefreshesHeaderDataFromCurrentHost() throws Exception {
        server.enqueue(session(""));
        // A resource on another host gives null, leaving it to the WebView, yet the client first
        // requests the current host's root and takes the social ID from that answer.
        assertNull(load(activity, "http://cdn.example/a.png"));
        assertEquals("/", server.takeRequest().getPath());
        assertEquals("123", activity.webViewClient.social_id);
    }

    @Test
    public void postsAndAssetsAreLeftToWebView() {
        // Both return null without any request reaching the server.
        assertNull(activity.webViewClient.shouldInterceptRequest(activity.mainWebView, request(host + "form", "POST")));
        assertNull(activity.webViewClient.shouldInterceptRequest(activity.mainWebView, request(host + "assets/a.js", "GET")));
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void loadingViewIsShownWhileAPageLoads() {
        WebView view = activity.mainWebView;
        View loading = activity.findViewById(R.id.loadingView);
        // An image URL does not show the loading view and a page does; finishing a select_region
        // URL leaves it up, while finishing an ordinary page hides it.
        activity.webViewClient.onPageStarted(view, host + "img/a.png", null);
        assertEquals(View.GONE, loading.getVisibility());
        activity.webViewClient.onPageStarted(view, host + "page", null);
        assertEquals(View.VISIBLE, loading.getVisibility());
        activity.webViewClient.onPageFinished(view, host + "select_region");
        assertEquals(View.VISIBLE, loading.getVisibility());
        activity.webViewClient.onPageFinished(view, host + "page");
        assertEquals(View.GONE, loading.getVisibility());
    }

    @Test
    public void connectionErrorDialogGoesToTitleOrRetries() {
        // The positive button reloads the title (host) and the negative retries the failing URL;
        // idle runs any work posted to the main looper before the URL is read.
        activity.webViewClient.onReceivedError(activity.mainWebView, -2, "error", host + "page");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(host, lastUrl());
        activity.webViewClient.onReceivedError(activity.mainWebView, -2, "error", host + "page");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(host + "page", lastUrl());
    }

    @Test
    public void eventLogIsRecorded() {
        // eventLog,name,key,value reaches AppConst.LogEvent as name with {key=value}; true means
        // the client handled the link and the WebView does not load it.
        assertTrue(open("app-api://eventLog,battle,stage,3"));
        assertTrue(ShadowLog.getLogsForTag("tsukipuri").stream().anyMatch(l -> l.msg.equals("LogEvent: battle {stage=3}")));
    }

    @Test
    public void linksAreOpenedOutsideTheAppOrLeftToWebView() {
        // server_select is not taken by the client, so false leaves the link to the WebView.
        assertFalse(open("app-api://server_select,1"));
        assertTrue(open("external-url://https://example.com/news"));
        Intent chrome = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.chrome", chrome.getComponent().getPackageName());
        assertEquals("https://example.com/news", chrome.getDataString());
        assertTrue(open("mailto:support@example.com"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@example.com", mail.getDataString());
    }

    @Test
    public void externalUrlOpensAnyBrowserWithoutChrome() {
        // With activity checking on, a started intent must resolve; only a generic browser is
        // registered for ACTION_VIEW, so the client falls back to an intent with no component.
        shadowOf(activity.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/")), browser);
        assertTrue(open("external-url://https://example.com/"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNull(started.getComponent());
        assertEquals("https://example.com/", started.getDataString());
    }
}
