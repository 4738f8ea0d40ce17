/*
 * Shows the payment failure screen. Both the back button and the retry button just finish it,
 * returning to the OrderPayActivity that opened it and was left open, where the user can choose
 * and confirm a payment again.
 */
package com.nordetro.client.view.pay

import android.os.Bundle
import com.nordetro.client.R
import com.nordetro.client.base.BaseActivity
import kotlinx.android.synthetic.main.activity_pay_fail.*

class PayFailActivity : BaseActivity() {

  override fun initData() {

    rlTitleBack.setOnClickListener {
      finish()
    }
    apfTvAgain.setOnClickListener {
      finish()
    }

  }

  override fun initListener() {
    tvTitle.text = "支付失败"
  }

  // Listeners are attached in initData and the title is set in initListener, both after
  // setContentView so the synthetic views exist.
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_pay_fail)
    setStatusBarWhite()
    initData()
    initListener()
  }

}
