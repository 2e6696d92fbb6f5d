/*
 * Checks the Android bridge the page calls: submit posts a form and shows the HTML answer in the
 * WebView, and post sends a request and hands the answer to the page as a JavaScript variable,
 * followed by success or failure code and then the completion code. Each test first loads a
 * session page so the bridge has the social ID and the fuel_csrf_token cookie, then waits for
 * answers delivered from another thread.
 */
package info.zenberex.fwe.tsukipuri;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class JavaScriptInterfaceTest extends Host {
    JavaScriptInterface bridge;

    @Before
    public void startSession() throws Exception {
        // Taken from the WebView, so the test drives the same object onCreate registered.
        bridge = (JavaScriptInterface) shadowOf(activity.mainWebView).getJavascriptInterface("Android");
        server.enqueue(session("<html>top</html>"));
        load(activity, host);
        // Drops the session request so takeRequest in each test returns the bridge's own request.
        server.takeRequest();
    }

    @Test
    public void submitPostsFormWithGameHeadersAndShowsTheAnswer() throws Exception {
        server.enqueue(new MockResponse().setBody("<html>answer</html>"));
        bridge.submit(host + "form", "name=tsuki");
        RecordedRequest posted = server.takeRequest();
        assertEquals("name=tsuki", posted.getBody().readUtf8());
        assertEquals("123", posted.getHeader("X-Open-Social-Id"));
        // Cookies go out as name=value; pairs, so a single cookie still ends in ';'.
        assertEquals("fuel_csrf_token=abc;", posted.getHeader("Cookie"));
        // The answer is loaded with the form URL as its base.
        waitFor(() -> shadowOf(activity.mainWebView).getLastLoadDataWithBaseURL() != null);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(activity.mainWebView).getLastLoadDataWithBaseURL();
        assertEquals(host + "form", page.baseUrl);
        assertEquals("<html>answer</html>", page.data);
    }

    @Test
    public void postHandsJsonToThePageAndKeepsTheAnswersCookies() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"a\":1}").addHeader("Set-Cookie", "sid=s1"));
        // post gets a path starting with '/', and the host is set without its final '/' for it.
        AppConst.setCurrentHost(host.substring(0, host.length() - 1));
        // The empty fuel_csrf_token is filled from the saved cookie, so the body sent is
        // fuel_csrf_token=abc&a=1.
        bridge.post("/api", "fuel_csrf_token=&a=1", "res", "ok();", "ng();", "done();");
        waitFor(() -> lastUrl().startsWith("javascript:"));
        // JSON is assigned to the named variable as it is, then the success and completion code
        // follow, each on its own line.
        assertEquals("javascript:var res = {\"a\":1};\nok();\ndone();", lastUrl());
        assertEquals("fuel_csrf_token=abc&a=1", server.takeRequest().getBody().readUtf8());
        assertEquals("s1", activity.webViewClient.cookies.get("sid"));
        assertTrue(activity.cookieManager.getCookie(host).contains("sid=s1"));
    }

    @Test
    public void postTurnsXmlIntoAnObjectAndQuotesOtherText() throws Exception {
        server.enqueue(new MockResponse().setBody("<?xml version=\"1.0\"?><xml><a>1</a><b>x</b><c></c></xml>"));
        bridge.post(host + "api.xml", "a=1", "res", "ok();", "ng();", "done();");
        waitFor(() -> lastUrl().startsWith("javascript:"));
        // Each child element becomes a property: a number stays bare, text is single-quoted and an
        // empty element gives ''.
        assertEquals("javascript:var res = {'a' : 1, 'b' : 'x', 'c' : '', };\nok();\ndone();", lastUrl());

        server.enqueue(new MockResponse().setBody("say \"hi\" C:\\dir\r\n"));
        bridge.post(host + "api.txt", "a=1", "res", "ok();", "ng();", "done();");
        waitFor(() -> lastUrl().contains("say"));
        // Plain text becomes a double-quoted string: double quotes turn into single quotes, a
        // backslash is doubled and the trailing CR LF is dropped.
        assertEquals("javascript:var res = \"say 'hi' C:\\\\dir\";\nok();\ndone();", lastUrl());
    }

    @Test
    public void postThatFailsRunsFailureAndComplete() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));
        bridge.post(host + "api", "a=1", "res", "ok();", "ng(500);", "done();");
        waitFor(() -> lastUrl().startsWith("javascript:"));
        // HTTP 500 skips the variable and success code; only failure and completion run.
        assertEquals("javascript:ng(500);\ndone();", lastUrl());
        // A refused connection takes the same failure path.
        bridge.post("http://localhost:1/api", "a=1", "res", "ok();", "ng(refused);", "done();");
        waitFor(() -> lastUrl().contains("refused"));
        assertEquals("javascript:ng(refused);\ndone();", lastUrl());
        bridge.post("bad://url", "a=1", "res", "ok();", "ng();", "done();");
        // A URL that cannot be used fails before post returns, so no wait is needed.
        assertEquals("javascript:ng();\ndone();", lastUrl());
    }
}
