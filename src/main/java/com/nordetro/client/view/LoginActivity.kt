/*
 * Logs a user in with a phone number and an SMS code. The send-code button posts send_code and,
 * only on success, starts a 60-second countdown that keeps the button disabled. onPause cancels
 * that timer and onResume rebuilds it from the saved end time, so the wait carries on while the
 * screen is away. The login button checks the phone, the code and the consent box in that order.
 * It then posts sms_login with device details, saves the returned user data and replaces this
 * screen with MainActivity.
 */
package com.nordetro.client.view

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.SystemClock
import android.text.TextUtils
import com.nordetro.client.R
import com.nordetro.client.base.ActivityManager
import com.nordetro.client.base.BaseActivity
import com.nordetro.client.models.UserModel
import com.nordetro.client.retrofit.http.Api
import com.nordetro.client.retrofit.http.HttpUtil
import com.nordetro.client.retrofit.http.ProgressSubscriber
import com.nordetro.client.retrofit.util.ActivityLifeCycleEvent
import com.nordetro.client.retrofit.util.MapUtils
import com.nordetro.client.utils.CommonUtils
import com.nordetro.client.utils.SystemUtils
import com.nordetro.client.utils.UserInfoUtils
import com.nordetro.client.view.main.MainActivity
import com.nordetro.client.view.main.WebviewActivity
import com.orhanobut.hawk.Hawk
import kotlinx.android.synthetic.main.activity_login_layout.*

class LoginActivity :BaseActivity(){
    // Rebuilt for every countdown and null only after onDestroy. The !! uses in _onNext and
    // onResume rely on initTimer having just assigned it.
    private var timer:CountDownTimer? = null
    // Last label shown on the send-code button, for example "42s后重试" with 42 s left.
    var timeStr:String? = null
    override fun initListener() {
        allTvLogin.setOnClickListener { //登陆
            // The first check that fails shows its toast and returns, so requestLogin only runs
            // for a valid phone, a non-empty code and a ticked consent box.
            if(!CommonUtils.isPhoneNumber(allEtPhone.text.toString())){
                showToast("请输入正确的手机号码")
                return@setOnClickListener
            }
            if(isEmpty(allEtVerifyCode.text.toString())){
                showToast("请输入验证码")
                return@setOnClickListener
            }
            if(!allCkProtocol.isChecked){
                showToast("请阅读并选中同意隐私政策")
                return@setOnClickListener
            }
            requestLogin()
        }
        allTvPrivacy.setOnClickListener { //隐私政策
            // Whatever Hawk holds under privacy_url is passed to WebviewActivity as is; this
            // screen never writes that key.
            var url = Hawk.get<String>("privacy_url")
            val privacy = Intent(this@LoginActivity,WebviewActivity::class.java)
            privacy.putExtra("title", "隐私政策")
            privacy.putExtra("type", "privacy")
            privacy.putExtra("url", url)
            startActivity(privacy)
        }

        tvSendVerifyCode.setOnClickListener {//发送验证码
            // Only the phone is checked here, so a code can be requested before consent is given.
            if(!CommonUtils.isPhoneNumber(allEtPhone.text.toString())){
                showToast("请输入正确的手机号码")
                return@setOnClickListener
            }
            requestGetVerifyCode()
        }

        allRlCkCon.setOnClickListener {
            // Tapping the surrounding row flips the checkbox, so the consent check at login sees
            // the same state as a direct tap.
            if(allCkProtocol.isChecked) allCkProtocol.isChecked = false
            else allCkProtocol.isChecked = true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_layout)
        setStatusBarTrans()
        initData()
        initListener()
    }

    override fun initData() {
        initTimer()
    }

    // When the countdown that send_code started ends; onResume goes on with it after onPause.
    private var timerEnd = 0L

    // Defaults to 60 000 ms with 1 s ticks. onResume passes the time left instead, e.g. 60 000 −
    // 35 000 = 25 000 ms when the screen returns 35 s after the send.
    private fun initTimer(millis: Long = 1000 * 60) {
        timer = object : CountDownTimer(millis, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division gives whole seconds left: 42 700 ms shows "42s后重试".
                timeStr = (millisUntilFinished / 1000).toString() + "s"+ "后重试"
                tvSendVerifyCode.text = (timeStr)
                // Disabled on each tick, so no second send can start while the countdown runs.
                tvSendVerifyCode.isEnabled = false
            }
            override fun onFinish() {
                tvSendVerifyCode.setText(getString(R.string.get_verify_tip))
                tvSendVerifyCode.isEnabled = true
            }
        }
    }

    private fun requestGetVerifyCode() {
        val params = MapUtils.createMap()
        params.put("phone",allEtPhone.text.toString())
        params.put("code_type","403")
        val call = Api.getDefault().send_code(params)
        HttpUtil.getInstance().toSubscribe(call,object : ProgressSubscriber<List<Any>>(this){
            override fun _onNext(ls: List<Any>) {
                // The countdown starts only after send_code succeeds, so a failed send leaves the
                // button usable. A fresh 60 s timer, since onResume may have left a shorter one.
                timerEnd = SystemClock.elapsedRealtime() + 1000 * 60
                initTimer()
                timer!!.start()
                showToast("验证码已发送")
            }
        },"send_code",ActivityLifeCycleEvent.DESTROY,lifecycleSubject,false,false,true)

    }

    private fun requestLogin() {
        val params = MapUtils.createMap()
        // Device and app version fields go into the same map as the credentials.
        setMapSystemData(params)
        params.put("mobile",allEtPhone.text.toString())
        params.put("verify_code",allEtVerifyCode.text.toString())
        val call = Api.getDefault().sms_login(params)
        HttpUtil.getInstance().toSubscribe(call,object : ProgressSubscriber<List<UserModel>>(this){
            override fun _onNext(ls: List<UserModel>) {
                // The user data is stored before leaving. finish() drops this screen from the back
                // stack, so Back from MainActivity does not return to login.
                UserInfoUtils.saveInfo(this@LoginActivity,ls)
                openActivity(MainActivity::class.java)
                finish()
            }
        },"send_code",ActivityLifeCycleEvent.DESTROY,lifecycleSubject,false,false,true)

    }


    override fun onBackPressed() {
        super.onBackPressed()
        ActivityManager.getInstance().removeAllActivity()
    }

    override fun onResume() {
        super.onResume()
        // The countdown that onPause cancelled goes on with the time left, or ends at once.
        if (timerEnd > 0) {
            initTimer(timerEnd - SystemClock.elapsedRealtime())
            timer!!.start()
        }
    }

    override fun onPause() {
        super.onPause()
        // Only cancels the timer. timerEnd is kept, so onResume can carry on the countdown.
        if (timer != null) {
            timer!!.cancel()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (timer != null) {
            timer!!.cancel()
            // Set to null so the cancelled timer is not kept after the activity is gone.
            timer = null
        }
    }

    // Adds each device or app field only when its value is non-empty, changing the caller's map in
    // place. requestLogin ignores the returned map because the entries are already in its own.
    private fun setMapSystemData(params: MutableMap<String, String>): MutableMap<String, String> {
        //手机系统版本
        if (!TextUtils.isEmpty(SystemUtils.getSystemVersion())) {
            val system_version = SystemUtils.getSystemVersion()
            params.put("system_version",system_version)
        }
        //手机型号
        if (!TextUtils.isEmpty(SystemUtils.getSystemModel())) {
            val system_model = SystemUtils.getSystemModel()
            params.put("system_model",system_model)
        }
        //品牌
        if (!TextUtils.isEmpty(SystemUtils.getDeviceBrand())) {
            val device_brand = SystemUtils.getDeviceBrand()
            params.put("device_brand",device_brand)
        }
        //版本号
        if (!TextUtils.isEmpty(SystemUtils.getVersionName(this))) {
            val version_name = SystemUtils.getVersionName(this)
            params.put("version_name",version_name)
        }
        // The version code is turned into text by concatenation, and that text always has at least
        // one character, so version_code is always sent.
        if (!TextUtils.isEmpty("" + SystemUtils.getVersionCode(this))) {
            val version_code = "" + SystemUtils.getVersionCode(this)
            params.put("version_code",version_code)
        }
        return params
    }
}
