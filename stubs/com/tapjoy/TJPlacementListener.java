// Tapjoy SDK の代役（stand-in）: 代役が呼ぶ広告枠のコールバックだけを持つ。
package com.tapjoy;

/**
 * Lacks Tapjoy's onRequestSuccess and onContentShow callbacks.
 */
public interface TJPlacementListener {
    void onRequestFailure(TJPlacement placement, TJError error);

    void onContentReady(TJPlacement placement);

    void onContentDismiss(TJPlacement placement);
}
