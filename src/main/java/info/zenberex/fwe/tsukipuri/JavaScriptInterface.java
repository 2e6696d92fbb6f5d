/*
 * Exposes two methods to page JavaScript that send form POSTs through OkHttp with the WebView
 * client's headers, its cookies and the saved user agent. submit shows the response as the main
 * WebView's page. post turns the response into a JavaScript value and runs the caller's success or
 * failure code, followed by the completion code, in the page. Cookies in OkHttp responses flow
 * back through UserCookieJar into the client's cookie map and the activity's cookie manager, so
 * later WebView requests and posts send them. The context must be a MainActivity whose
 * webViewClient is set.
 */
package info.zenberex.fwe.tsukipuri;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Xml;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.IOException;
import java.io.StringReader;
import java.net.ContentHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class JavaScriptInterface {
    private SharedPreferences pref;
    /**
     * Replaced by the client's headers map at the start of each request, so the constructor
     * argument only counts until the first call.
     */
    private HashMap<String,String> extraHeaders;
    private WebView webView;
    public Context context;
    private ContentHandler xmlHandler;

    /**
     * pref is the user_pref store, which also holds the social id and the USER-AGENT value read
     * for every request.
     */
    public JavaScriptInterface(Context context, WebView webView, HashMap<String,String> headers) {
        this.context = context;
        this.webView = webView;
        this.extraHeaders = headers;
        pref = context.getSharedPreferences("user_pref", Context.MODE_PRIVATE);
    }

    /**
     * Page JavaScript calls this; WebView runs such calls off the UI thread, so all WebView work
     * below goes through runOnUiThread.
     */
    @JavascriptInterface
    public void submit(String url, final String param) {
        try {
            // 相対パスは現在のホストに付ける
            if(!url.contains("://")) url = AppConst.getCurrentHost() + url;
            URL targetUrl = new URL(url);
            if(targetUrl.getHost().length() <= 0) {
                url = AppConst.getCurrentHost() + url;
                targetUrl = new URL(url);
            }
            final MainActivity mActivity = (MainActivity)context;
            Request.Builder request = new Request.Builder();
            request.url(url);
            this.extraHeaders = mActivity.webViewClient.headers;
            // Extra headers and saved cookies go only to the current host, so requests to other
            // hosts carry neither.
            if(isCurrentHost(targetUrl)) {
                for(HashMap.Entry<String,String> e : this.extraHeaders.entrySet()) {
                    request.addHeader(e.getKey(),e.getValue());
                }
                request.addHeader("Cookie",mActivity.GetSavedCookie());
            }
            request.addHeader("User-Agent", pref.getString("USER-AGENT", null));
            request.post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"),param));

            OkHttpClient.Builder Client = new OkHttpClient.Builder();
            final String pageUrl = url;
            final CookieManager manager = new CookieManager();
            manager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            // Each call builds a new client. The request runs on OkHttp's threads, and this method
            // returns at once.
            Client.cookieJar(new UserCookieJar(manager,this)).build().newCall(request.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    AppConst.showError("Exception　" + e.toString());
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        final String result = response.body().string();
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The submitted URL serves as the base, so relative links and
                                // scripts in the returned HTML resolve against it.
                                mActivity.mainWebView.loadDataWithBaseURL(pageUrl, result, "text/html", "utf-8", "");
                            }
                        });
                    } else {
                        // On an error status only the body is closed and the page stays as it is;
                        // onFailure likewise only logs.
                        response.close();
                    }
                }
            });
        }catch (MalformedURLException e){
            AppConst.showError("MalformedURLException　" + e.toString());
        } catch (Exception e) {
            AppConst.showError("Exception　" + e.toString());
        }
    }

    /**
     * Builds the request the same way as submit, but reports the outcome back to the page as
     * script. return_value names the variable that receives the converted response, and success,
     * failure and complete are JavaScript source run after it. Any failure before or during the
     * request runs failure and then complete.
     */
    @JavascriptInterface
    public void post(String url, String data, final String return_value, final String success, final String failure, final String complete) {
        AppConst.showLog("post\nurl: " + url + "\nparam: " + data + "\nreturn_value: " + return_value +"\nsuccess: " + success + "\n failed: " + failure +"\ncomplete: " + complete);
        try {
            // 相対パスは現在のホストに付ける
            if(!url.contains("://")) url = AppConst.getCurrentHost() + url;
            URL targetUrl = new URL(url);
            if(targetUrl.getHost().length() <= 0) {
                url = AppConst.getCurrentHost() + url;
                targetUrl = new URL(url);
            }
            final MainActivity mActivity = (MainActivity)context;
            Request.Builder request = new Request.Builder();
            request.url(url);
            this.extraHeaders = mActivity.webViewClient.headers;
            boolean sameHost = isCurrentHost(targetUrl);
            if(sameHost) {
                for(HashMap.Entry<String,String> e : this.extraHeaders.entrySet()) {
                    request.addHeader(e.getKey(),e.getValue());
                }
            }
            request.addHeader("User-Agent", pref.getString("USER-AGENT", null));

            // A foreign host gets an empty map, so it receives no Cookie header and no CSRF
            // filling.
            HashMap<String,String> cookies = sameHost ? mActivity.webViewClient.cookies : new HashMap<String,String>();
            StringBuilder cookieHeader = new StringBuilder();
            for(HashMap.Entry<String ,String> e : cookies.entrySet()){
                cookieHeader.append(e.getKey()+ "=" + e.getValue() + ";");
                // 空のCSRFトークンは保存済みの値で埋める
                if(e.getKey().equals("fuel_csrf_token")){
                    // Filling happens only when some pair is exactly fuel_csrf_token= with nothing
                    // after it. With saved value xyz, a=1&fuel_csrf_token= becomes
                    // a=1&fuel_csrf_token=xyz.
                    boolean csrf = false ;
                    for (String o : data.split("&")) {
                        if (o.startsWith("fuel_csrf_token="))
                            if(o.equals("fuel_csrf_token="))
                                csrf = true ;
                    }
                    if(csrf)
                        data = data.replace("fuel_csrf_token=", e.getKey()+ "=" + e.getValue());
                }
            }
            if(sameHost) {
                request.addHeader("Cookie",cookieHeader.toString());
            }

            request.post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"),data));

            OkHttpClient.Builder Client = new OkHttpClient.Builder();
            final CookieManager manager = new CookieManager();
            manager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
            Client.cookieJar(new UserCookieJar(manager,this)).build().newCall(request.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    AppConst.showError("Exception　" + e.toString());
                    runScript(failure + "\n" + complete);
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        String result = response.body().string();
                        AppConst.showLog(result);

                        // Text that starts with { or [ is inserted unchanged as a JavaScript
                        // literal. Other non-XML text becomes a double-quoted string: backslashes
                        // are doubled, double quotes turn into single quotes and CR or LF
                        // characters are dropped, so say "hi" becomes "say 'hi'".
                        if(!result.startsWith("<?xml version") && (result.startsWith("{") || result.startsWith("["))){
                            // JSONはそのまま
                        } else if(!result.startsWith("<?xml version")){
                            // XMLじゃないものは文字列にする。
                            result = "\"" + result.replace("\\","\\\\").replaceAll("\"","'").replaceAll("[\r\n]","") + "\"";
                        }else {
                            // XMLの場合Jsonに変換
                            try {
                                // XML becomes an object literal with single-quoted keys. Each
                                // element other than xml writes its name, then its text (bare if
                                // all digits, quoted otherwise) or '' if it has none, then a
                                // comma. <?xml version="1.0"?><xml><a>5</a><b>x</b></xml> gives
                                // {'a' : 5, 'b' : 'x', }.
                                XmlPullParser parser = Xml.newPullParser();
                                parser.setInput(new StringReader(result));
                                StringBuilder json = new StringBuilder();
                                int eventtype = parser.getEventType();
                                // Tracks whether the current element produced text, so <c></c>
                                // writes 'c' : '', as its entry.
                                boolean noText = true;
                                while (eventtype != XmlPullParser.END_DOCUMENT) {
                                    switch (eventtype) {
                                        case XmlPullParser.START_DOCUMENT:
                                            json.append("{");
                                            break;
                                        case XmlPullParser.END_DOCUMENT:
                                            json.append("}");
                                            break;
                                        case XmlPullParser.START_TAG:
                                            if (!parser.getName().equals("xml")) {
                                                json.append("\'" + parser.getName() + "\' : ");
                                            }
                                            break;
                                        case XmlPullParser.END_TAG:
                                            if (!parser.getName().equals("xml")) {
                                                if(noText){
                                                    json.append("\'\', ");
                                                }else{
                                                    json.append(", ");
                                                }
                                                noText = true;
                                            }
                                            break;
                                        case XmlPullParser.TEXT:
                                            // 整数値の場合は\'\'を外す
                                            if(Pattern.compile("^[0-9]*$").matcher(parser.getText()).find()){
                                                json.append(parser.getText());
                                            }else{
                                                json.append("\'" + parser.getText() + "\'");
                                            }
                                            noText = false;
                                            break;
                                    }
                                    eventtype = parser.next();
                                }
                                // The closing brace is added here, after the loop has ended.
                                result = json.append("}").toString();
                            } catch (XmlPullParserException e) {
                                AppConst.showError("XmlPullParserException　" + e.toString());
                                // On a parse error no page script runs at all: not success, not
                                // failure and not complete.
                                return;
                            } catch (Exception e) {
                                AppConst.showError("Exception　" + e.toString());
                                return;
                            }
                        }

                        // With return_value res and the response {"ok":1}, the page runs var res =
                        // {"ok":1}; and then the success code and the complete code, each on its
                        // own line.
                        final String return_script = "var " + return_value + " = " + result + ";\n"
                                + success + "\n"
                                + complete;
                        AppConst.showLog(return_script);

                        runScript(return_script);
                    } else {
                        response.close();
                        runScript(failure + "\n" + complete);
                    }
                }
            });
        }catch (MalformedURLException e){
            AppConst.showError("MalformedURLException　" + e.toString());
            runScript(failure + "\n" + complete);
        } catch (Exception e) {
            AppConst.showError("Exception　" + e.toString());
            runScript(failure + "\n" + complete);
        }
    }

    // ページのスクリプトをUIスレッドで実行する
    private void runScript(final String script) {
        ((MainActivity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The script runs as a javascript: URL in the WebView passed to the constructor.
                webView.loadUrl("javascript:" + script, null);
            }
        });
    }


    private boolean isCurrentHost(URL target) {
        String current = AppConst.getCurrentHost();
        if(current == null || target == null || target.getHost() == null) {
            return false;
        }
        try {
            return target.getHost().equalsIgnoreCase(new URL(current).getHost());
        } catch (MalformedURLException e) {
            return false;
        }
    }

    //cookie自動更新用クラス
    public class UserCookieJar implements CookieJar {
        /**
         * Bridges OkHttp cookies into the app's stores. Response cookies are merged into the
         * client's map and set on the activity's cookie manager, and requests get no cookies from
         * the jar, so the Cookie header comes only from the headers that submit and post add.
         */
        public UserCookieJar(CookieManager cookieManager, JavaScriptInterface javaScriptInterface) {
            this.jsInterface = javaScriptInterface;
        }
        JavaScriptInterface jsInterface;
        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            if(url == null || cookies == null) return;
            MainActivity mainActivity = (MainActivity)this.jsInterface.context;
            HashMap<String ,String> savedCookies = mainActivity.webViewClient.cookies;
            if(savedCookies == null) savedCookies = new HashMap<>();
            for(Cookie c : cookies){
                savedCookies.put(c.name(),c.value());
                // Each cookie is stored under the current host whatever URL sent it. Only the name
                // and value are kept, so attributes such as path and expiry are dropped.
                mainActivity.cookieManager.setCookie(AppConst.getCurrentHost(),c.name() + "=" + c.value() + ";");
            }
            // Writing the map back covers the case where the client's map was null and a new one
            // was created.
            mainActivity.webViewClient.cookies = savedCookies;
        }

        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
            return new ArrayList<Cookie>();
        }
    }
}
