// Tapjoy SDK の代役（stand-in）: 接続のコールバック。代役の接続は失敗しない。
package com.tapjoy;

public interface TJConnectListener {
    void onConnectSuccess();
}
