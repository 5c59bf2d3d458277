// Stand-in for the UnionPay payment SDK's entry point (outside code, not served by any registry).
// startPay answers like a payment the user left unpaid: the calling Activity's onActivityResult
// gets extra "pay_result" = "cancel". Only a test's own setNextPayResult call changes the answer.
package com.unionpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;

public final class UPPayAssistEx {

    /** Request code of the result delivered to the calling Activity. */
    private static final int REQUEST_CODE = 10;

    private static volatile String nextPayResult = "cancel";

    private UPPayAssistEx() {
    }

    /** Test hook: pay_result of the next startPay only ("success", "cancel", "fail"). */
    public static void setNextPayResult(String payResult) {
        nextPayResult = payResult;
    }

    /**
     * Delivers the result on the main thread after the caller returns, as a real payment Activity
     * would: onActivityResult(REQUEST_CODE, RESULT_OK, data with "pay_result").
     */
    public static void startPay(Activity activity, String spId, String sysProvider, String orderInfo, String mode) {
        String payResult = nextPayResult;
        nextPayResult = "cancel";
        Intent data = new Intent().putExtra("pay_result", payResult);
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                onActivityResult.setAccessible(true);
                onActivityResult.invoke(activity, REQUEST_CODE, Activity.RESULT_OK, data);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("UPPayAssistEx stand-in could not deliver the result", e);
            }
        });
    }
}
