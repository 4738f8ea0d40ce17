/*
 * Tests the payment screens reached from a case detail: choosing WeChat or Alipay, creating the
 * order on the server, signing the WeChat request, and the success and failure screens. WeChat
 * results reach the pay screen as WxPayResultEvent codes on EventBus. wx() posts those codes
 * directly, and the last test checks how WXPayEntryActivity turns SDK errCodes into them. order()
 * reads the created order from the server log, so the paid check can be flipped with markPaid.
 */
package com.nordetro.client

import android.app.Activity
import android.content.Intent
import android.os.Message
import android.view.View
import com.nordetro.client.event.WxPayResultEvent
import com.nordetro.client.models.WeixinPayModel
import com.nordetro.client.view.pay.*
import com.nordetro.client.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayResp
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.shadows.ShadowLog
import server.ApiServer

class PayTest : CaseScreens() {
    /**
     * Collects event codes in the order they are posted, while it is registered.
     */
    class Events {
        val codes = ArrayList<Int>()
        @Subscribe fun on(e: WxPayResultEvent) { codes.add(e.code) }
    }

    /**
     * The detail screen is kept so the test can check it updates once the order is paid.
     */
    private lateinit var detail: Activity
    private fun pay(): OrderPayActivity {
        detail = detail(0)
        detail.v(R.id.fcdIvPay).performClick()
        return startNext(detail) as OrderPayActivity
    }
    private fun Activity.tap(id: Int) = v(id).performClick().also { idle() }
    private fun OrderPayActivity.checks() = listOf(R.id.aopIvWxSelect, R.id.aopIvAliSelect).map { icon(findViewById(it)) }
    /**
     * The line's second space-separated word is the order id, and its end is the amount.
     */
    private fun order() = server.log().last { it.contains(" created: ") }
    /**
     * Stands in for WXPayEntryActivity's post; idling lets the pay screen react before asserting.
     */
    private fun wx(code: Int) = EventBus.getDefault().post(WxPayResultEvent(code, "")).also { idle() }
    /**
     * A sendReq entry in the WeChat SDK's log shows the request reached the SDK.
     */
    private fun sdkGotIt() = ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").any { it.msg.startsWith("sendReq") }

    @Test
    fun weChatPayIsCheckedWithTheServerUntilPaid() {
        val pay = pay()
        assertEquals(listOf("支付订单", "3000"), listOf(pay.text(R.id.tvTitle), pay.text(R.id.tvMoney)))
        // The WeChat icon is checked first, so WeChat is the default choice.
        val on = listOf(R.mipmap.icon_ck_check, R.mipmap.icon_ck_defaut)
        assertEquals(on, pay.checks())
        pay.tap(R.id.aopLlAliCon)
        assertEquals(on.reversed(), pay.checks())
        pay.tap(R.id.aopLlWxCon)
        assertEquals(on, pay.checks())
        pay.tap(R.id.aopTvConfirmPay)
        // The order amount is sent with two decimals: 3000 becomes 3000.00.
        assertTrue(order().endsWith("3000.00"))
        with(pay.request) {
            // The expected sign is the uppercase MD5 of the fields in alphabetical key order,
            // joined by &, followed by &key=.
            assertEquals(ApiServer.md5("noncestr=$nonceStr&package=$packageValue&partnerid=$partnerId&prepayid=$prepayId" +
                    "&timestamp=$timeStamp&key=stand-in-key").uppercase(), sign)
        }
        assertTrue(sdkGotIt())
        // Code 1 makes the app ask the server first; the order is still unpaid, so it only shows a
        // toast and starts nothing.
        wx(1)
        assertEquals("订单未支付", toast())
        assertNull(nextClass(pay))
        // Once the server marks the order paid, the same code 1 opens the success screen and
        // finishes the pay screen.
        assertTrue(server.markPaid(order().split(" ")[1]))
        wx(1)
        val done = startNext(pay)
        assertEquals(listOf("支付成功", "¥3000"), listOf(done.text(R.id.tvTitle), done.text(R.id.tvMoney)))
        assertTrue(pay.isFinishing)
        assertEquals("已支付", detail.text(R.id.fcdTvPayStatus))
        assertEquals(View.GONE, detail.v(R.id.fcdIvPay).visibility)
    }

    @Test
    fun aliPayOrdersTheShownAmountAndFailsUnpaid() {
        val pay = pay()
        pay.tap(R.id.aopLlAliCon)
        pay.tap(R.id.aopTvConfirmPay)
        assertTrue(order().endsWith("3000.00"))
        // The Alipay call cannot complete here, so the app reports a failed payment.
        waitFor { toast() == "支付失败" }
    }

    @Test
    fun onlyA9000ResultIsPaid() {
        val pay = pay()
        for ((map, shown) in listOf(mapOf("resultStatus" to "9000") to "支付成功", mapOf("resultStatus" to "6001") to "支付失败",
                mapOf("result" to "9000") to "支付失败")) {
            // Only resultStatus "9000" counts as paid; "6001", or a map without the resultStatus
            // key, shows failure.
            pay.mHandler.handleMessage(Message.obtain(null, pay.SDK_PAY_FLAG, map))
            assertEquals(shown, toast())
        }
    }

    @Test
    fun weChatFailuresOpenTheFailScreenWhoseButtonsClose() {
        val pay = pay()
        // Codes 2, 3 and 9 all open the failure screen, and both its back and retry buttons finish
        // it.
        for ((code, id) in listOf(2 to R.id.rlTitleBack, 3 to R.id.apfTvAgain, 9 to R.id.apfTvAgain)) {
            wx(code)
            val fail = startNext(pay)
            assertEquals(listOf(PayFailActivity::class.java, "支付失败"), listOf(fail.javaClass, fail.text(R.id.tvTitle)))
            fail.tap(id)
            assertTrue(fail.isFinishing)
        }
    }

    @Test
    fun weChatCallbackMapsErrCodes() {
        val events = Events()
        EventBus.getDefault().register(events)
        for (err in listOf(0, -1, -2, -5)) {
            val entry = start(WXPayEntryActivity::class.java)
            // A non-payment response is ignored and leaves the entry screen open.
            entry.onResp(SendAuth.Resp())
            assertFalse(entry.isFinishing)
            entry.onResp(PayResp().apply { errCode = err })
            assertTrue(entry.isFinishing)
        }
        EventBus.getDefault().unregister(events)
        // errCode 0 maps to 1, -1 and -5 to 2, and -2 to 3.
        assertEquals(listOf(1, 2, 3, 2), events.codes)
    }

    @Test
    fun paySuccessScreenClosesAndPaysAgain() {
        // The screen shows the money extra with a ¥ prefix: "50" becomes ¥50.
        val intent = Intent(app, PaySuccessActivity::class.java).putExtra("money", "50")
        for (id in listOf(R.id.rlTitleBack, R.id.apsTvFinish)) {
            val done = start(PaySuccessActivity::class.java, intent)
            done.tap(id)
            assertTrue(done.isFinishing)
        }
        val done = start(PaySuccessActivity::class.java, intent)
        assertEquals(listOf("支付成功", "¥50"), listOf(done.text(R.id.tvTitle), done.text(R.id.tvMoney)))
        done.requestAlipay("1")
        waitFor { toast() == "支付失败" }
        // The WeChat model's first six fields are copied into the request unchanged, and the
        // request is sent to the SDK.
        done.requestWxPay(WeixinPayModel("p", "wx1", "Sign=WXPay", "n", "1", "s", "o"))
        assertEquals(listOf("p", "wx1", "Sign=WXPay", "n", "1", "s"), with(done.request) { listOf(partnerId, prepayId, packageValue, nonceStr, timeStamp, sign) })
        assertTrue(sdkGotIt())
    }
}
