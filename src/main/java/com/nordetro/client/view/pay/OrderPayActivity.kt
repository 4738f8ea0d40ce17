/*
 * Lets the user pick WeChat or Alipay, asks the server for a payment order on that channel, and
 * hands it to the matching SDK. Alipay's payV2 blocks, so it runs on a worker thread and sends its
 * result to mHandler on the main thread, which only shows a toast. WeChat's result comes back
 * later as a WxPayResultEvent over EventBus. Code 1 calls submit, which checks the order on the
 * server and then opens PaySuccessActivity; every other code opens PayFailActivity. Both request
 * callbacks store order_no, which submit reads, and EventBus registration runs from initData until
 * onDestroy.
 */
package com.nordetro.client.view.pay

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Toast
import com.alipay.sdk.app.PayTask
import com.nordetro.client.R
import com.nordetro.client.base.BaseActivity
import com.nordetro.client.event.WxPayResultEvent
import com.nordetro.client.models.AlipayPayModel
import com.nordetro.client.models.PayResult
import com.nordetro.client.models.PayResultModel
import com.nordetro.client.models.PaySuccessEvent
import com.nordetro.client.models.WeixinPayModel
import com.nordetro.client.retrofit.http.Api
import com.nordetro.client.retrofit.http.HttpUtil
import com.nordetro.client.retrofit.http.ProgressSubscriber
import com.nordetro.client.retrofit.util.ActivityLifeCycleEvent
import com.nordetro.client.retrofit.util.MapUtils
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.android.synthetic.main.activity_order_pay.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class OrderPayActivity : BaseActivity(), View.OnClickListener {

  /**
   * Taken from the first element of the payment-order response; submit sends it, so a payment
   * request must have succeeded first.
   */
  private var order_no: String? = null
  /**
   * 0 means WeChat and 1 means Alipay; with the default of 0, confirming without tapping a row
   * pays through WeChat.
   */
  var payType = 0
  /**
   * Filled from the fee extra, shown in tvMoney, and passed on to PaySuccessActivity.
   */
  var money = "0"
  var law_case_id = ""

  /**
   * Built in onStart, which always runs before a user tap can reach requestWxPay.
   */
  private lateinit var api: IWXAPI

  /**
   * Tags the Alipay result Message; handleMessage ignores any other what value.
   */
  val SDK_PAY_FLAG = 1

  override fun onClick(v: View?) {
    when (v!!.id) {
      R.id.rlTitleBack -> {
        finish()
      }
      R.id.aopTvConfirmPay -> {
        if (payType == 0) {
          requestWxPay()
        } else {
          requestAliPay()
        }
      }
      R.id.aopLlWxCon -> {
        payType = 0
        aopIvWxSelect.setImageResource(R.mipmap.icon_ck_check)
        aopIvAliSelect.setImageResource(R.mipmap.icon_ck_defaut)
      }
      R.id.aopLlAliCon -> {
        payType = 1
        aopIvWxSelect.setImageResource(R.mipmap.icon_ck_defaut)
        aopIvAliSelect.setImageResource(R.mipmap.icon_ck_check)
      }
      else -> {
      }
    }
  }

  private fun requestAliPay() {
    var map = MapUtils.createMap()
    val s = tvMoney.text.toString()
    // The Alipay amount is read back from the displayed text and trimmed, so " 99.00 " is sent as
    // "99.00".
    map["pay_amount"] = s.trim()

    var service = Api.getDefault()
    var observable = service.aliPay(map)
    HttpUtil.getInstance().toSubscribe(
        observable,
        object : ProgressSubscriber<List<AlipayPayModel>>(this) {
          override fun _onNext(ls: List<AlipayPayModel>) {
            // An empty response launches nothing and leaves order_no unchanged.
            if (ls.isNotEmpty()) {
              order_no = ls[0].order_no
              val payRunnable = Runnable {
                val alipay = PayTask(this@OrderPayActivity)
                /**
                 * 完整的符合支付宝参数规范的订单信息
                 */
                val payInfo = ls[0].orderstr
                // payV2 blocks until the Alipay flow ends and returns its result as a map, which
                // is why this runs on its own thread.
                val result = alipay.payV2(payInfo, true)

                val msg = Message()
                msg.what = SDK_PAY_FLAG
                msg.obj = result
                // mHandler is bound to the main looper, so the toast below is shown on the UI
                // thread.
                mHandler.sendMessage(msg)
              }
              val payThread = Thread(payRunnable)
              payThread.start()
            }
          }
        },
        "alipay_pay",
        ActivityLifeCycleEvent.DESTROY,
        lifecycleSubject,
        false, false, true
    )

  }

  /**
   * A single PayReq is reused, and each successful response overwrites all of its fields before it
   * is sent.
   */
  var request = PayReq()

  private fun requestWxPay() {
    var map = MapUtils.createMap()
    map["law_case_id"] = law_case_id
    var service = Api.getDefault()
    var observable = service.wxPay(map)
    HttpUtil.getInstance().toSubscribe(
        observable,
        object : ProgressSubscriber<List<WeixinPayModel>>(
            this) {
          override fun _onNext(ls: List<WeixinPayModel>) {
            if (ls.isNotEmpty()) {
              request.appId = "YOUR_WECHAT_APP_ID"
              request.partnerId = ls[0].partnerid.toString() + ""
              request.prepayId = ls[0].prepayid.toString() + ""
              request.packageValue = ls[0].packageX.toString() + ""
              request.nonceStr = ls[0].noncestr.toString() + ""
              request.timeStamp = ls[0].timestamp.toString() + ""
              request.sign = ls[0].sign.toString() + ""
              order_no = ls[0].order_no
              Log.d("flag", "_onNext: 正常调起支付")
              // Returns at once; the outcome arrives through event() as a WxPayResultEvent.
              api.sendReq(request)
            }
          }
        },
        "weixin_pay",
        ActivityLifeCycleEvent.DESTROY,
        lifecycleSubject,
        false, false, true)

  }

  override fun initData() {
    tvTitle.text = "支付订单"
    // Paired with the unregister call in onDestroy.
    EventBus.getDefault().register(this)

    money = intent.getStringExtra("fee")
    law_case_id = intent.getStringExtra("law_case_id")
    tvMoney.text = money

  }

  override fun initListener() {
    rlTitleBack.setOnClickListener(this)
    aopLlWxCon.setOnClickListener(this)
    aopLlAliCon.setOnClickListener(this)
    aopTvConfirmPay.setOnClickListener(this)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_order_pay)
    setStatusBarWhite()
    initData()
    initListener()
  }

  override fun onStart() {
    super.onStart()
    // Registering the app id with the WeChat API happens before any sendReq call, because a
    // confirm tap can only come after onStart.
    api = WXAPIFactory.createWXAPI(this, null)
    api.registerApp("YOUR_WECHAT_APP_ID")
  }

  private fun submit() {
    var map = MapUtils.createMap()

    map["order_type"] = "101"

    map["order_no"] = order_no

    var service = Api.getDefault()
    var observable = service.checkPay(map)
    HttpUtil.getInstance().toSubscribe(
        observable,
        object : ProgressSubscriber<List<PayResultModel>>(this) {
          // The list is not inspected, so any delivery here counts as confirmed payment.
          override fun _onNext(ls: List<PayResultModel>) {
            EventBus.getDefault().post(PaySuccessEvent())
            val intent = Intent(this@OrderPayActivity, PaySuccessActivity::class.java)
            intent.putExtra("money", money)
            startActivity(intent)
            // Closes the payment screen so that pressing back from the success screen skips it.
            finish()
          }
        },
        "check_pay_result",
        ActivityLifeCycleEvent.DESTROY,
        lifecycleSubject,
        false, false, true
    )
  }

  @SuppressLint("HandlerLeak")
  val mHandler = object : Handler() {
    override fun handleMessage(msg: Message) {
      when (msg.what) {
        SDK_PAY_FLAG -> {
          // payV2 returns a Map<String, String>, which matches this cast.
          val payResult = PayResult(msg.obj as Map<String, String>)
          /**
           * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
           */
          val resultInfo = payResult.result // 同步返回需要验证的信息
          val resultStatus = payResult.resultStatus
          // 判断resultStatus 为9000则代表支付成功
          if (TextUtils.equals(resultStatus, "9000")) {
            // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
            Toast.makeText(this@OrderPayActivity, "支付成功", Toast.LENGTH_SHORT).show()
          } else {
            // 判断resultStatus 为非9000则代表可能支付失败
            Toast.makeText(this@OrderPayActivity, "支付失败", Toast.LENGTH_SHORT).show()
          }
        }
      }
    }
  }

  @Subscribe
  fun event(event: WxPayResultEvent) {
    // Only code 1 leads to the server check; codes 2 and 3 and any other value all open
    // PayFailActivity, leaving this screen open underneath.
    when (event.code) {
      1 -> {
        submit()
      }
      2 -> {
        startActivity(Intent(this, PayFailActivity::class.java))
      }
      3 -> {
        startActivity(Intent(this, PayFailActivity::class.java))
      }
      else -> {
        startActivity(Intent(this, PayFailActivity::class.java))
      }
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    // Stops delivery of WxPayResultEvent to the destroyed activity.
    EventBus.getDefault().unregister(this)

  }

}
