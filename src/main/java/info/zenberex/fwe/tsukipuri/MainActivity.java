package info.zenberex.fwe.tsukipuri;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.Tapjoy;

import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends Activity implements TJPlacementListener, PurchasesUpdatedListener {
    public WebView mainWebView;
    public FweWebViewClient webViewClient;
    public CookieManager cookieManager;
    public Handler handler;
    public String gameEventid = "";
    private JavaScriptInterface jsInterface;
    /**
     * One TJPlacement per name, so repeated requests share one object and its ready state.
     */
    private HashMap<String,TJPlacement> placements = new HashMap<String,TJPlacement>();
    /**
     * Set by the last ADCheckContents or ADShowContents call; the Tapjoy callbacks read it to
     * choose between showing the ad and which page function to call.
     */
    private boolean adShow = false;
    private BillingClient billingClient;
    /**
     * Where onPurchasesUpdated posts the purchase, since the result arrives through the listener
     * rather than from StartPayment.
     */
    private String paymentUrl;
    /**
     * Kept so the next play or stop command can release the previous player; null when none
     * exists.
     */
    MediaPlayer bgmPlayer;
    MediaPlayer voicePlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must come before BrowserTop and any sound URL, which both read the host.
        AppConst.setCurrentHost(getString(R.string.game_server_url));
        handler = new Handler(Looper.getMainLooper());

        mainWebView = findViewById(R.id.mainWebView);
        // Needed for the page's scripts, the Android bridge and the javascript: callback URLs this
        // class loads.
        mainWebView.getSettings().setJavaScriptEnabled(true);
        webViewClient = new FweWebViewClient();
        // The client needs the activity to reach its methods; set before the WebView loads
        // anything.
        webViewClient.context = this;
        mainWebView.setWebViewClient(webViewClient);
        cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Gets the client's headers map, so bridge requests carry the same game headers (the tests
        // see X-Open-Social-Id on posts).
        jsInterface = new JavaScriptInterface(this, mainWebView, webViewClient.headers);
        mainWebView.addJavascriptInterface(jsInterface, "Android");

        // ブリッジの通信で送るUser-Agentを保存する
        SharedPreferences pref = getSharedPreferences("user_pref", MODE_PRIVATE);
        pref.edit().putString("USER-AGENT", mainWebView.getSettings().getUserAgentString()).apply();
        // 保存済みのソーシャルIDを戻す
        String socialId = pref.getString("X-Open-Social-Id", null);
        // On a first start nothing is saved, so Tapjoy stays unconnected until the server sends an
        // ID.
        if (socialId != null) {
            webViewClient.social_id = socialId;
            // Also put into the header map so the title page request below already carries it.
            webViewClient.headers.put("X-Open-Social-Id", socialId);
            InitTapjoy(socialId);
        }
        BrowserTop();
    }

    public void LoadingView(boolean show) {
        findViewById(R.id.loadingView).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    // タイトルページを開く
    public void BrowserTop() {
        // Sends the client's current headers, so a restored social ID goes with the first request.
        mainWebView.loadUrl(AppConst.getCurrentHost(), webViewClient.headers);
    }

    public String GetSavedCookie() {
        return webViewClient.GetSavedCookie();
    }

    // TapJoy 接続後にユーザーIDを設定する
    public void InitTapjoy(final String userId) {
        // The user ID is set in the success callback, once the connection exists.
        Tapjoy.connect(getApplicationContext(), getString(R.string.tapjoy_sdk_key), null, new TJConnectListener() {
            @Override
            public void onConnectSuccess() {
                Tapjoy.setUserID(userId);
            }
        });
    }

    private TJPlacement GetPlacement(String placementName) {
        // Created on first use only; later calls with the same name reuse it.
        if (!placements.containsKey(placementName)) {
            placements.put(placementName, Tapjoy.getPlacement(placementName, this));
        }
        return placements.get(placementName);
    }

    // 広告の有無を確認し、結果を tapjoyCheck で返す
    public void ADCheckContents(String placementName) {
        // Cleared so onContentReady only reports availability instead of showing the ad.
        adShow = false;
        GetPlacement(placementName).requestContent();
    }

    // 広告を表示し、閉じたら tapjoyShow で返す
    public void ADShowContents(String placementName) {
        adShow = true;
        TJPlacement placement = GetPlacement(placementName);
        // An ad prepared by an earlier check is shown at once; otherwise onContentReady shows it
        // when it arrives, because adShow is true.
        if (placement.isContentReady()) {
            placement.showContent();
        } else {
            placement.requestContent();
        }
    }

    private void CallbackAD(String function, boolean result) {
        // Builds a call such as javascript:tapjoyCheck('stage_clear', true).
        mainWebView.loadUrl("javascript:" + function + "('" + gameEventid + "', " + result + ")", null);
    }

    @Override
    public void onRequestFailure(TJPlacement placement, TJError error) {
        AppConst.showError("TapJoy: " + error.message);
        // Answers whichever call was pending, chosen by adShow, with false.
        CallbackAD(adShow ? "tapjoyShow" : "tapjoyCheck", false);
    }

    @Override
    public void onContentReady(TJPlacement placement) {
        // A check keeps the ad ready for a later ADShowContents instead of showing it.
        if (adShow) {
            placement.showContent();
        } else {
            CallbackAD("tapjoyCheck", true);
        }
    }

    @Override
    public void onContentDismiss(TJPlacement placement) {
        CallbackAD("tapjoyShow", true);
    }

    // 決済：itemId を購入し、支払い済みなら url に送る
    public void StartPayment(String itemId, String url) {
        // Saved for onPurchasesUpdated; a second call before the result replaces it.
        paymentUrl = url;
        if (billingClient == null) {
            // Built once and reused, with the activity as its purchase listener.
            billingClient = BillingClient.newBuilder(this).setListener(this).build();
        }
        billingClient.launchBillingFlow(this, BillingFlowParams.newBuilder().setSku(itemId).build());
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // Any other code, or OK with a null list, falls through to the error dialog.
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                try {
                    // Each purchase becomes a form body of the URL-encoded original JSON and
                    // signature; submit posts it and shows the answer in the WebView.
                    jsInterface.submit(paymentUrl, "signed_data=" + URLEncoder.encode(purchase.getOriginalJson(), "UTF-8")
                            + "&signature=" + URLEncoder.encode(purchase.getSignature(), "UTF-8"));
                } catch (Exception e) {
                    // A failure for one purchase is only logged; the loop goes on and the page is
                    // not told.
                    AppConst.showError("Exception　" + e.toString());
                }
            }
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("決済エラー")
                .setMessage("決済が完了しませんでした。")
                .setCancelable(false)
                .setPositiveButton("OK", null)
                .show();
    }

    // BGM 制御（ループ再生）
    public void BGMControll(String command, String file) {
        // The returned player replaces the field, so a release and null from SoundControll take
        // effect.
        bgmPlayer = SoundControll(bgmPlayer, command, file, true);
    }

    // 音声制御（一回再生）
    public void VoiceControll(String command, String file) {
        voicePlayer = SoundControll(voicePlayer, command, file, false);
    }

    // play：再生中のものを止めて file を再生する　stop：止めて解放する　それ以外：何もしない
    private MediaPlayer SoundControll(MediaPlayer player, String command, String file, boolean loop) {
        // Commands such as pause leave the current player untouched and still playing.
        if (!command.equals("play") && !command.equals("stop")) {
            return player;
        }
        if (player != null) {
            // Play and stop both release first, so each channel has at most one player.
            player.release();
            player = null;
        }
        // play with a null file ends like stop, returning null.
        if (command.equals("play") && file != null) {
            try {
                player = new MediaPlayer();
                player.setDataSource(new URL(new URL(AppConst.getCurrentHost()), file).toString());
                player.setLooping(loop);
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // prepareAsync returns at once; playback starts here when preparation
                        // ends.
                        mp.start();
                    }
                });
                player.prepareAsync();
            } catch (Exception e) {
                // The player created before the failure is still returned and stored, so the next
                // command releases it.
                AppConst.showError("Exception　" + e.toString());
            }
        }
        return player;
    }
}
