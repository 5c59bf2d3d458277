package com.xd.intl.payment.wallet;

/**
 * Result of a payment operation. Codes: 0 success, 1 cancelled, 2 processing, -1 failed,
 * -2 network error, -3 upload failed, -4 fatal; callers may also pass server codes such as 42902.
 * Public fields, because Java callers read them directly.
 */
public class XDGPaymentResult {

    public int code;

    public String debugMessage;

    public XDGPaymentResult(int code, String debugMessage) {
        this.code = code;
        this.debugMessage = debugMessage;
    }
}
