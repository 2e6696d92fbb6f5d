/*
 * Holds the game server address as one static value that MainActivity sets at start and tests
 * replace, and sends debug, error and event messages to the Android log under one tag.
 */
package info.zenberex.fwe.tsukipuri;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppConst {
    private static final String TAG = "tsukipuri";
    // 接続先のゲームサーバ（起動時に設定 game_server_url から取る）
    private static String currentHost = null;

    public static String getCurrentHost() {
        return currentHost;
    }

    public static void setCurrentHost(String host) {
        currentHost = host;
    }

    public static void showLog(String msg) {
        Log.d(TAG, msg);
    }

    public static void showError(String msg) {
        Log.e(TAG, msg);
    }

    // イベントの名前と値を記録する
    public static void LogEvent(Context context, String name, Map<String,Object> params) {
        // Events go only to the info log; params prints through its toString, so a map holding
        // stage=3 appears as {stage=3}.
        Log.i(TAG, "LogEvent: " + name + " " + params);
    }
}
