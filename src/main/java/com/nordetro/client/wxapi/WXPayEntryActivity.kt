/*
 * Receives WeChat's answer to a payment request, posts it as a WxPayResultEvent on the default
 * EventBus and then closes. The intent is handed to the API object both in onCreate and in
 * onNewIntent, so the answer arrives whether the activity is new or reused. Dispatch then reaches
 * onResp through the IWXAPIEventHandler callbacks.
 */
package com.nordetro.client.wxapi

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.nordetro.client.R
import com.nordetro.client.event.WxPayResultEvent
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import org.greenrobot.eventbus.EventBus

class WXPayEntryActivity : AppCompatActivity(), IWXAPIEventHandler {

    private var api: IWXAPI? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wxpay_entry)
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID")
        // handleIntent reads the intent and calls back onReq or onResp on this activity.
        api!!.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so later getIntent calls return it rather than the launch intent.
        setIntent(intent)
        api!!.handleIntent(intent, this)
    }

    // 微信发送请求到第三方应用时，会回调到该方法
    override fun onReq(baseReq: BaseReq?) {}

    // 第三方应用发送到微信的请求处理后的响应结果，会回调到该方法
    override fun onResp(baseResp: BaseResp) {
        // Only pay responses post an event and close; other types leave the activity open.
        if (baseResp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // errCode 0 maps to code 1, -2 maps to code 3, and -1 or any other value maps to code
            // 2.
            if (baseResp.errCode == 0) {
                /**0 成功 */
                EventBus.getDefault().post(WxPayResultEvent(1, "成功"))
            } else if (baseResp.errCode == -1) {
                /**-1 错误 */
                EventBus.getDefault().post(WxPayResultEvent(2, ""))
            } else if (baseResp.errCode == -2) {
                /**-2 用户取消 */
                EventBus.getDefault().post(WxPayResultEvent(3, ""))
            } else {

                EventBus.getDefault().post(WxPayResultEvent(2, ""))
            }
            // Closes once the result has been posted.
            finish()
        }
    }
}
