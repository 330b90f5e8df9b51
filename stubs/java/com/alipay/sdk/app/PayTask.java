package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Alipay SDK's payment call (com.alipay.sdk.app.PayTask), which can't be had
 * here. It takes no payment: every call answers unpaid (resultStatus "6001").
 */
public class PayTask {

    /**
     * For tests only: a test may put a result map here to be answered instead of the unpaid one.
     * Null (always, outside tests) means unpaid.
     */
    public static Map<String, String> result;

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        if (result != null) {
            return new HashMap<>(result);
        }
        Map<String, String> unpaid = new HashMap<>();
        unpaid.put("resultStatus", "6001");
        unpaid.put("memo", "未支付");
        unpaid.put("result", "");
        return unpaid;
    }
}
