// Tapjoy SDK の代役（stand-in）: MainActivity が呼ぶものだけを持ち、広告サーバには繋がずその場で答える。
package com.tapjoy;

import android.content.Context;

import java.util.Hashtable;

public class Tapjoy {
    // 接続済みか（テストが最初の状態に戻せるように公開）
    public static boolean connected = false;
    private static String userId = null;

    // 接続はいつも成功する
    public static boolean connect(Context context, String sdkKey, Hashtable<String, ?> connectFlags, TJConnectListener listener) {
        // The key and flags are ignored; real Tapjoy connects asynchronously and can fail.
        connected = true;
        listener.onConnectSuccess();
        return true;
    }

    public static void setUserID(String id) {
        userId = id;
    }

    public static TJPlacement getPlacement(String placementName, TJPlacementListener listener) {
        return new TJPlacement(placementName, listener);
    }
}
