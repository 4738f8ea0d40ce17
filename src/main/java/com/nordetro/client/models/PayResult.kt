/*
 * Copies three fields out of the map the payment call returns; a null map or a missing key leaves
 * that field null.
 */
package com.nordetro.client.models

/**
 * 支付宝同步返回的结果：resultStatus、result、memo
 */
class PayResult(rawResult: Map<String, String>?) {
    var resultStatus: String? = null
    var result: String? = null
    var memo: String? = null

    init {
        if (rawResult != null) {
            resultStatus = rawResult["resultStatus"]
            result = rawResult["result"]
            memo = rawResult["memo"]
        }
    }
}
