/*
 * Shows the paid amount passed in the launching Intent and closes on the back or finish button,
 * and it also holds two payment launchers. onCreate inflates the layout, then fills the views,
 * then wires the clicks. onStart builds and registers the WeChat API object that requestWxPay
 * sends through, so requestWxPay is meant for after onStart. requestAlipay runs the Alipay pay
 * task on a worker thread and posts its result map to mHandler, which shows a success or failure
 * toast on the main thread.
 */
package com.nordetro.client.view.pay

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.widget.Toast

import com.alipay.sdk.app.PayTask
import com.nordetro.client.R
import com.nordetro.client.base.BaseActivity
import com.nordetro.client.models.PayResult
import com.nordetro.client.models.WeixinPayModel
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import kotlinx.android.synthetic.main.activity_pay_success.*

/**
 * @describe: 支付成功页面
 */
class PaySuccessActivity : BaseActivity() {

    // lateinit and only assigned in onStart, so requestWxPay called before onStart throws
    // UninitializedPropertyAccessException.
    private lateinit var api: IWXAPI
    // Order number of the most recent payment request, written by both requestAlipay and
    // requestWxPay.
    private var mOrderNo: String? = null
    // Tag that ties the message posted by the Alipay worker thread to its branch in handleMessage.
    private val SDK_PAY_FLAG = 1

    var money = ""
    /****************微信*******************/
    var request = PayReq()
    /*******************************************/

    @SuppressLint("HandlerLeak")
    private val mHandler = object : Handler() {
        // The no-argument Handler binds to the looper of the thread that builds the activity, so
        // this runs on the main thread and may show toasts.
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                SDK_PAY_FLAG -> {
                    @Suppress("UNCHECKED_CAST")
                    val payResult = PayResult(msg.obj as Map<String, String>)
                    /**
                     * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     */
                    val resultInfo = payResult.result// 同步返回需要验证的信息
                    // Only the status string "9000" counts as success; any other value, including
                    // a user cancel, shows the failure toast.
                    val resultStatus = payResult.resultStatus

                    when {
                        TextUtils.equals(resultStatus, "9000") -> {// 判断resultStatus 为9000则代表支付成功
                            Toast.makeText(this@PaySuccessActivity, "支付成功", Toast.LENGTH_SHORT).show()
                        }
                        else -> {// 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
                            Toast.makeText(this@PaySuccessActivity, "支付失败", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }
    }

    override fun initData() {
        tvTitle.text = "支付成功"
        // The raw string gets a yuan sign in front, e.g. "12.50" is shown as "¥12.50".
        money = intent.getStringExtra("money")
        tvMoney.text = "¥$money"
    }

    override fun initListener() {
        rlTitleBack.setOnClickListener {
            finish()
        }
        apsTvFinish.setOnClickListener { finish() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initData and initListener, since both reach views from
        // this layout.
        setContentView(R.layout.activity_pay_success)
        setStatusBarWhite()
        initData()
        initListener()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every onStart, so the API object is rebuilt and registered each time the
        // activity becomes visible.
        api = WXAPIFactory.createWXAPI(this, null)
        api.registerApp("YOUR_WECHAT_APP_ID")
    }
    // payV2 blocks until the payment ends, so it runs on a new thread and hands its result map to
    // mHandler.
    fun requestAlipay(orderNo:String) {
        mOrderNo = orderNo
        val runnable = Runnable {
            val alipay = PayTask(this@PaySuccessActivity)
            val result = alipay.payV2(orderNo, true)
            val msg = Message()
            msg.what = SDK_PAY_FLAG
            msg.obj = result
            mHandler.sendMessage(msg)
        }
        // 必须异步调用
        val payThread = Thread(runnable)
        payThread.start()
    }
    /**
     * 请求微信支付
     */
    fun  requestWxPay(model:WeixinPayModel) {
        // Each model field is turned into text with toString(); in Kotlin a null field becomes the
        // text "null".
        request.appId = "YOUR_WECHAT_APP_ID"
        request.partnerId = model.partnerid.toString() + ""
        request.prepayId = model.prepayid.toString() + ""
        request.packageValue = model.packageX.toString() + ""
        request.nonceStr = model.noncestr.toString() + ""
        request.timeStamp = model.timestamp.toString() + ""
        request.sign = model.sign.toString() + ""
        mOrderNo = model.order_no
        Log.d("flag", "_onNext: 正常调起支付")
        // The payment outcome does not return here; WeChat delivers it to
        // WXPayEntryActivity.onResp.
        api.sendReq(request)
    }
}
