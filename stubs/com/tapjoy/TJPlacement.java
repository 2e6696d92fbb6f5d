// Tapjoy SDK の代役（stand-in）: 広告の枠。接続前の要求は失敗し、接続後は広告がすぐ用意でき、表示するとすぐ閉じる。
package com.tapjoy;

public class TJPlacement {
    private final String name;
    private final TJPlacementListener listener;
    private boolean ready = false;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    /**
     * Calls the listener before returning; Tapjoy's requestContent answers asynchronously.
     */
    public void requestContent() {
        if (!Tapjoy.connected) {
            listener.onRequestFailure(this, new TJError(-1, "Tapjoy is not connected: " + name));
            return;
        }
        ready = true;
        listener.onContentReady(this);
    }

    public boolean isContentReady() {
        return ready;
    }

    public void showContent() {
        if (!ready) {
            return;
        }
        ready = false;
        listener.onContentDismiss(this);
    }
}
