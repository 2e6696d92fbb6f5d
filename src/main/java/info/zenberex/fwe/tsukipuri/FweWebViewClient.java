package info.zenberex.fwe.tsukipuri;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FweWebViewClient extends WebViewClient {
    /**
     * Extra request headers sent with every intercepted GET and with the retry reload.
     * saveHeaderData adds X-Open-Social-Id here once it is known, and JavaScriptInterface reads
     * this map for same-host posts.
     */
    public HashMap<String,String> headers = new HashMap<String,String>();
    public Context context = null;
    public String social_id = null;
    /**
     * Maps cookie names to values. It is filled from Set-Cookie headers here and from OkHttp
     * responses in JavaScriptInterface, and GetSavedCookie serializes it.
     */
    public HashMap<String,String> cookies = new HashMap<String,String>();
    private boolean isLoading = false;

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        HttpURLConnection urlConnection;
        // POST通信はWebViewに任せる
        if(request.getMethod().equals("POST")){
            return null;
        }

        // app-api:// の呼び出しはshouldOverrideUrlLoadingで処理する
        if(!isLoading && url.contains("app-api://")){
            shouldOverrideUrlLoading(view,url);
            // The empty response keeps the WebView from fetching the custom-scheme URL itself, and
            // isLoading stays as shouldOverrideUrlLoading left it.
            return new WebResourceResponse("text/html", "UTF-8", null);
        }

        // Asset and app-api URLs skip this block and reach the final return null, so the WebView
        // loads them itself.
        if(url != null && !url.contains("/assets/") && !url.contains("app-api://")) {
            WebResourceResponse wrr = null;
            try {
                // APIからのレスポンス設定値以外から取得されたリソースの場合設定値を取得するようにする
                if(AppConst.getCurrentHost() != null && !url.contains(AppConst.getCurrentHost())){
                    // For a URL off the current host, a request to the current host URL is made
                    // only to collect its Set-Cookie and social-id headers. getHeaderFields sends
                    // that request, and returning null lets the WebView load the original URL
                    // itself.
                    URL hostUrl = new URL(AppConst.getCurrentHost());
                    urlConnection = (HttpURLConnection) hostUrl.openConnection();
                    saveHeaderData(urlConnection.getHeaderFields());
                    urlConnection.disconnect();
                    isLoading = false;
                    return null;
                }

                URL fileUrl = new URL(url);

                URLConnection conn = fileUrl.openConnection();
                conn.setDoOutput(false); // GETのまま送る（trueにするとPOSTに変わる）
                // The Cookie value comes from the WebView's CookieManager for this exact URL, so
                // cookies that saveHeaderData stored for the current host go with it.
                conn.addRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
                AppConst.showLog("CookieManager: " + CookieManager.getInstance().getCookie(url));
                IsCheckPage(url, true);
                for (HashMap.Entry<String, String> e2 : headers.entrySet()) {
                    conn.addRequestProperty(e2.getKey(), e2.getValue());
                }

                urlConnection = (HttpURLConnection) conn;
                // getHeaderFields already performs the request, so the response headers are stored
                // before the body is wrapped, and the later connect call does nothing on an open
                // connection.
                saveHeaderData(urlConnection.getHeaderFields());
                conn.connect();
                wrr = new WebResourceResponse("text/html", conn.getContentEncoding(), conn.getInputStream());
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached after success or after an IOException; in the latter case wrr is still null
            // and the WebView fetches the URL itself.
            isLoading = false;
            return wrr;
        }
        isLoading = false;
        return null;
    }

    /**
     * Copies session data out of response headers into this client, the activity's cookie manager
     * and preferences; it is called for both intercepted requests and host probes.
     */
    public void saveHeaderData(Map<String,List<String>> headerFields) {
        AppConst.showLog(headerFields.toString());
        if (headerFields.containsKey("Set-Cookie")) {
            // context must be a MainActivity. When its cookieManager is null, only the local map
            // is updated.
            MainActivity activity = (MainActivity) context; // コンテキスト取得
            List<String> setCookies = headerFields.get("Set-Cookie");
            if (setCookies != null && this.cookies == null)
                this.cookies = new HashMap<>();
            for (String cookie : setCookies) {
                String[] nameValue = cookie.split(";")[0].split("=", 2); // 属性を除き、最初の「=」で名前と値に分ける
                // For "sid=ab=c; Path=/" the name is sid and the value is ab=c.
                AppConst.showLog("CookieUpdate:" + nameValue[0] + " = " + nameValue[1]);
                this.cookies.put(nameValue[0], nameValue[1]);
                if (activity.cookieManager != null) {
                    // The raw Set-Cookie string, attributes included, is stored under the current
                    // host rather than the host of the request URL.
                    activity.cookieManager.setCookie(AppConst.getCurrentHost(), cookie);
                }else{
                    AppConst.showLog("Cookie : notUpdate");
                }
            }
            if (activity.cookieManager != null) {
                // flush persists the cookies once, after the whole batch.
                activity.cookieManager.flush();
            }
        }

        // The social id is captured only once per client, so later responses that carry a
        // different value are ignored.
        if (this.social_id == null) {
            if (headerFields.containsKey("X-Open-Social-Id")) {
                this.social_id = headerFields.get("X-Open-Social-Id").get(0);
                // The id is stored in user_pref so it persists, and it is added to headers so
                // later intercepted requests and posts send it, before it is passed to InitTapjoy.
                SharedPreferences.Editor ed = this.context.getSharedPreferences("user_pref", Context.MODE_PRIVATE).edit();
                ed.putString("X-Open-Social-Id", social_id);
                ed.apply();
                headers.put("X-Open-Social-Id",social_id);
                ((MainActivity)this.context).InitTapjoy(social_id);
            }
        }
    }

    boolean IsCheckPage(String url, boolean Check){
        String host = AppConst.getCurrentHost();
        if(host != null && !url.contains(host)){
            return false;
        }
        if(!Check){
            if(url.endsWith(".js") && (url.contains("/game/") || url.contains("/tapjoy/") || url.contains("/admob/") )){
                return true;
            }
        }
        if(url.contains("/assets/")){
            return false;
        }
        return !url.endsWith(".png") && !url.endsWith(".jpg") && !url.endsWith(".js") && !url.endsWith(".css");
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Only page URLs raise the loading overlay, so image and script loads leave it alone.
        if(IsCheckPage(url,true)) {
            MainActivity activity = (MainActivity) context;
            if (activity != null) {
                activity.LoadingView(true);
            }
        }
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // URLs that contain select_region keep the overlay up after they finish loading.
        if(!url.contains("select_region")) {
            if (IsCheckPage(url, true)) {
                MainActivity activity = (MainActivity) context;
                if (activity != null) {
                    activity.LoadingView(false);
                }
            }
        }
        super.onPageFinished(view, url);
    }

    // 通信エラー処理
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, final String url) {
        // The overlay is hidden for every error, including errors from custom schemes.
        MainActivity activity = (MainActivity) context;
        if (activity != null) {
            activity.LoadingView(false);
        }

        // These schemes are handled in shouldOverrideUrlLoading, so their load errors raise no
        // dialog.
        if(!url.contains("app-api://") && !url.contains("external-url://") && !url.startsWith("mailto:")){
            // The dialog cannot be cancelled: タイトル calls BrowserTop, and リトライ reloads the failed
            // URL with the current headers map.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("通信エラー")
                    .setMessage("通信に失敗しました。\n少し時間を置いてから通信環境の良い場所で「リトライ」をするか、「タイトル」に戻ってください。")
                    .setCancelable(false)
                    .setPositiveButton("タイトル", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.BrowserTop();
                        }
                    })
                    .setNegativeButton("リトライ", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.mainWebView.loadUrl(url,headers);
                        }
                    })
                    .show();
            super.onReceivedError(view, errorCode, description, url);
        }
    }

    // jsのCallback処理
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, String url) {
        // Returning true means the URL was consumed here; returning false lets the WebView load
        // it.
        MainActivity activity = (MainActivity) context;
        AppConst.showLog("shouldOverrideUrlLoading: " + url);

        // Cleared on every call, so a tapjoy command has to set it again inside the posted
        // Runnable.
        activity.gameEventid = "";

        //Javascriptからの呼び出しがapp-api://以降に文字列を付加したURLが呼び出されるので　shouldOverrideUrlLoadingをフックして独自処理をします
        if (url.contains("app-api://")) {
            try {
                // Decoding happens before the split, so an encoded %2C also acts as a separator.
                url = URLDecoder.decode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            final String param = url.substring(10); // "app-api://" の後ろ
            AppConst.showLog("アプリ連携： " + param);
            // カンマ区切りの引数で処理を分岐させる
            // スクリプトの第1引数で処理を判断
            // 第2引数にパラメーター等を配置
            final String[] params = param.split(",",0);
            // The command runs later through the activity's handler, so this method returns before
            // it executes.
            activity.handler.post(new Runnable() {
                @Override
                public void run() {
                    switch(params[0]){
                        // TapJoy広告の確認・表示メソッド
                        case "tapjoy":
                            if(params[1].equals("check")){
                                activity.gameEventid = params[2];
                                activity.ADCheckContents(params[2]);
                            }else if(params[1].equals("show")){
                                if(params.length > 3){
                                    // In the example above gameEventid becomes 7 and
                                    // ADShowContents receives abc; without a fourth element
                                    // gameEventid becomes 0.
                                    activity.gameEventid = params[3];
                                } else {
                                    activity.gameEventid = "0";
                                }
                                activity.ADShowContents(params[2]);
                            }
                            break;

                        // 決済メソッド
                        case "payment":
                            // 決済の前に一つ前のページに戻す
                            if(activity.mainWebView.canGoBack()){
                                activity.mainWebView.goBackOrForward(-1);
                            }
                            activity.StartPayment(params[1],params[2]);
                            break;

                        // BGM 制御
                        case "bgm":
                            activity.BGMControll(params[1],params.length >= 3 ? params[2] : null);
                            break;

                        // 音声制御
                        case "voice":
                            activity.VoiceControll(params[1],params.length >= 3 ? params[2] : null);
                            break;

                        // サーバ選択の場合
                        case "server_select":
                            break;

                        // ログ
                        case "eventLog":
                            // An event needs four elements: its name, one parameter key and that
                            // key's value. Shorter commands are dropped without logging.
                            if(params.length >= 4){
                                Map<String,Object> pram = new HashMap<String,Object>();
                                pram.put(params[2],params[3]);
                                AppConst.LogEvent(activity.getApplicationContext(),params[1],pram);
                            }
                            break;
                    }
                }
            });
            // サーバ選択はWebViewでそのまま読み込む
            if(params[0].equals("server_select")){
                return false ;
            }
            this.isLoading = true;
            return true;

        //外部ブラウザで開くメソッド
        } else if (url.contains("external-url://")) {
            String link = url.substring(15);
            try{
                Intent cIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                cIntent.setClassName("com.android.chrome", "com.google.android.apps.chrome.Main");
                cIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(cIntent);
            }catch(ActivityNotFoundException e){
                Intent cIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                cIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(cIntent);
            }
            this.isLoading = true;
            return true;

            // mailto:アプリ連携
        } else if(url.startsWith("mailto:")){
            // mailto leaves isLoading unchanged.
            activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
            return true;
        }
        this.isLoading = true;
        // 通常の通信
        return false;
    }

    /**
     * Joins the map as name=value; pairs in HashMap iteration order, so {a=1, b=2} gives
     * "a=1;b=2;".
     */
    public String GetSavedCookie(){
        StringBuilder cookieText = new StringBuilder();
        for(Map.Entry<String,String> e : this.cookies.entrySet()){
            cookieText.append(e.getKey() + "=" + e.getValue() + ";");
        }
        AppConst.showLog("Cookie読出 : " + cookieText.toString());
        return cookieText.toString();
    }
}
