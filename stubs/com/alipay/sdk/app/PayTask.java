// Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app), which Maven Central does not serve.
// No payment service can be reached here, so every payment answers unpaid: resultStatus "6001"
// (never "9000", which means paid), an empty result and a memo saying so. Only the members this app calls.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    /** There is no payment app to open from the activity, so it is not kept. */
    public PayTask(Activity activity) {
    }

    /**
     * Both arguments go unused here; the real SDK sends orderInfo for payment.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "没有可用的支付服务 (no payment service is present)");
        return result;
    }
}
