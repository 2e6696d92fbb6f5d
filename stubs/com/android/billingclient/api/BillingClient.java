// Google Play Billing Library の代役（stand-in）: MainActivity が呼ぶものだけを持つ。
// 決済はせず、いつも未払い（ユーザーのキャンセル、購入なし）と答える。
// 支払い済みの答えは、テスト自身が setNextPurchasePaidForTest() を呼んだ次の一回だけ。
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.Collections;
import java.util.UUID;

public class BillingClient {
    public static class BillingResponse {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
    }

    private static boolean nextPurchasePaid = false;
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    // テスト専用: 次の一回の購入を支払い済みにする
    public static void setNextPurchasePaidForTest() {
        nextPurchasePaid = true;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Calls the listener before returning and needs no startConnection, unlike the Play Billing
     * Library, which answers later.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!nextPurchasePaid) {
            listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
            return BillingResponse.OK;
        }
        nextPurchasePaid = false;
        // 代役は署名の鍵を持たないので署名は空
        String json = "{\"packageName\":\"" + activity.getPackageName() + "\",\"productId\":\"" + params.getSku()
                + "\",\"purchaseTime\":" + System.currentTimeMillis() + ",\"purchaseState\":0,\"purchaseToken\":\"" + UUID.randomUUID() + "\"}";
        listener.onPurchasesUpdated(BillingResponse.OK, Collections.singletonList(new Purchase(json, "")));
        return BillingResponse.OK;
    }
}
