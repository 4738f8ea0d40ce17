/*
 * Shows an about screen with the app version and a back control, and opens the privacy policy in
 * WebviewActivity. onCreate sets the layout and status bar before calling initData and
 * initListener, because both look up views in activity_about_us.
 */
package com.nordetro.client.view.main

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.nordetro.client.R
import com.nordetro.client.base.BaseActivity
import com.nordetro.client.utils.SystemUtils
import com.orhanobut.hawk.Hawk

class AboutUsActivity : BaseActivity(){
    override fun initData() {
        findViewById<TextView>(R.id.tvTitle).text="关于我们"
        // The label is "V" followed by whatever SystemUtils.getVersionName returns, so a version
        // name of 1.2.0 is shown as V1.2.0.
        findViewById<TextView>(R.id.aauTvVersion).text="V${SystemUtils.getVersionName(this)}"
    }

    override fun initListener() {
        findViewById<RelativeLayout>(R.id.rlTitleBack).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
               finish()
            }
        })
        findViewById<LinearLayout>(R.id.fmLlPrivacy).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Hawk returns null when nothing was stored under "privacy_url", and that null is
                // passed on unchanged as the "url" extra.
                var privacyUrl:String?= Hawk.get("privacy_url")
                val intent = Intent(this@AboutUsActivity, WebviewActivity::class.java)
                intent.putExtra("title","隐私政策")
                intent.putExtra("type","privacy")
                intent.putExtra("url",privacyUrl)
                startActivity(intent)
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before initData and initListener, since every findViewById in them needs this
        // layout in place.
        setContentView(R.layout.activity_about_us)
        setStatusBarTrans()
        initData()
        initListener()
    }
}
