// Google Play Billing Library の代役（stand-in）: 購入の結果を受け取る。
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
