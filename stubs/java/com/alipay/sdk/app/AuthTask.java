package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Alipay SDK's sign-in call (com.alipay.sdk.app.AuthTask), which can't be had
 * here. It authorises nobody: every call answers not authorised (resultStatus "6001").
 */
public class AuthTask {

    /**
     * For tests only: a test may put a result map here to be answered instead of the refusal.
     * Null (always, outside tests) means not authorised.
     */
    public static Map<String, String> result;

    public AuthTask(Activity activity) {
    }

    public Map<String, String> authV2(String authInfo, boolean showLoading) {
        if (result != null) {
            return new HashMap<>(result);
        }
        Map<String, String> refused = new HashMap<>();
        refused.put("resultStatus", "6001");
        refused.put("memo", "未授权");
        refused.put("result", "");
        return refused;
    }
}
