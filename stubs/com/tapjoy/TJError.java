// Tapjoy SDK の代役（stand-in）: 要求の失敗の内容。
package com.tapjoy;

public class TJError {
    public final int code;
    public final String message;

    public TJError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
