/*
 * Shows the current user's verification record. On creation it registers with EventBus and
 * requests `authInfo`. The first returned record fills the screen: a two-photo ID layout when
 * `client_type` is "1", a single license photo otherwise. Tapping an image opens a viewer fed
 * through the shared `images` list. Resubmitting opens PersonAuthActivity, and the UpdateInfoEvent
 * that screen posts after a successful submit finishes this one; the bus registration in
 * `initData` is released in `onDestroy`.
 */
package com.nordetro.client.view.auth

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.nordetro.client.R
import com.nordetro.client.base.BaseActivity
import com.nordetro.client.models.AuthDetailBean
import com.nordetro.client.models.UpdateInfoEvent
import com.nordetro.client.retrofit.http.Api
import com.nordetro.client.retrofit.http.HttpUtil
import com.nordetro.client.retrofit.http.ProgressSubscriber
import com.nordetro.client.retrofit.util.ActivityLifeCycleEvent
import com.nordetro.client.retrofit.util.MapUtils
import com.nordetro.client.utils.CommonUtils

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class AuthDetailActivity : BaseActivity() {
    /**
     * Assigned only inside the `authInfo` response callback; the image click handlers read it, so
     * they rely on the response having arrived first.
     */
    lateinit var model: AuthDetailBean
    /**
     * Reused buffer for the image viewer: each tap clears it and adds exactly one URL before
     * opening the viewer.
     */
    var images = ArrayList<String>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_company_auth)
        setStatusBarWhite()
        // `initData` runs before `initListener`, so the request is already in flight while the
        // click handlers are being attached.
        initData()
        initListener()
    }

    /**
     * Receives the UpdateInfoEvent posted by PersonAuthActivity after a submit and closes this
     * screen.
     */
    @Subscribe
    fun event(event: UpdateInfoEvent) {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the `register` call in `initData`; without it the bus would keep delivering
        // to, and referencing, a destroyed activity.
        EventBus.getDefault().unregister(this)
    }


    override fun initData() {
        val tvTitle = findViewById<TextView>(R.id.tvTitle)
        tvTitle.text = "认证详情"

        EventBus.getDefault().register(this)
        // The map comes from `MapUtils.createMap()` and nothing is added here, so the request
        // carries whatever that helper puts in.
        val map = MapUtils.createMap()
        val observable = Api.getDefault().authInfo(map)
        HttpUtil.getInstance().toSubscribe(observable, object : ProgressSubscriber<List<AuthDetailBean>>(this) {
            override fun _onNext(ls: List<AuthDetailBean>) {
                // Only the first record of the list is shown; any further records are ignored.
                model = ls[0]
                // Value "1" selects the person layout with front and back ID images; any other
                // value takes the company branch.
                if (model.client_type.equals("1")) {
                    val llPersonCon = findViewById<LinearLayout>(R.id.acaLlPersonCon)
                    llPersonCon.visibility = View.VISIBLE
                    val llCompanyCon = findViewById<LinearLayout>(R.id.acaLlCompanyCon)
                    llCompanyCon.visibility = View.GONE
                    Glide.with(this@AuthDetailActivity).load(model.image_front).into(findViewById<ImageView>(R.id.acaIvIdFront))
                    Glide.with(this@AuthDetailActivity).load(model.image_back).into(findViewById<ImageView>(R.id.acaIvIdBack))
                    val type = findViewById<TextView>(R.id.acaTvType)
                    type.text = "个人"
                } else {
                    val llPersonCon = findViewById<LinearLayout>(R.id.acaLlPersonCon)
                    llPersonCon.visibility = View.GONE
                    val llCompanyCon = findViewById<LinearLayout>(R.id.acaLlCompanyCon)
                    llCompanyCon.visibility = View.VISIBLE
                    // The company license is read from `image_front`, the same key
                    // PersonAuthActivity uses when it submits the license URL.
                    Glide.with(this@AuthDetailActivity).load(model.image_front).into(findViewById<ImageView>(R.id.acaIvIdLicense))
                    val type = findViewById<TextView>(R.id.acaTvType)
                    type.text = "企业"
                }
                val name = findViewById<TextView>(R.id.acaTvName)
                name.text = model.realname
                val no = findViewById<TextView>(R.id.acaTvNo)
                no.text = model.id_number
                val status = findViewById<TextView>(R.id.acaTvStatus)
                status.text = model.verify_status_text
                val time = findViewById<TextView>(R.id.acaTvTime)
                time.text = model.create_time
                // The color arrives without a leading '#', so "FF0000" becomes "#FF0000" before
                // parsing; an empty value leaves the default text color.
                if (!isEmpty(model.verify_status_color)) {
                    findViewById<TextView>(R.id.acaTvStatus).setTextColor(Color.parseColor("#" + model.verify_status_color))
                }
            }
        }, "authInfo", ActivityLifeCycleEvent.DESTROY, lifecycleSubject, false, false, true)
    }

    override fun initListener() {
        val rlTitleBack = findViewById<RelativeLayout>(R.id.rlTitleBack)
        rlTitleBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                finish()
            }
        })
        val tvAgainSubmit = findViewById<TextView>(R.id.acaTvAgainSubmit)
        tvAgainSubmit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // This screen stays open under the form and is closed later by the UpdateInfoEvent
                // handler.
                openActivity(PersonAuthActivity::class.java)
            }
        })
        val ivIdFront = findViewById<ImageView>(R.id.acaIvIdFront)
        ivIdFront.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                images.clear()
                images.add(model.image_front)
                CommonUtils.imageBrower(this@AuthDetailActivity, images, findViewById<ImageView>(R.id.acaIvIdFront))
            }
        })
        val ivIdLicense = findViewById<ImageView>(R.id.acaIvIdLicense)
        ivIdLicense.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                images.clear()
                // The license view shows `image_front`, matching how `_onNext` loads it.
                images.add(model.image_front)
                CommonUtils.imageBrower(this@AuthDetailActivity, images, findViewById<ImageView>(R.id.acaIvIdLicense))
            }
        })
        val ivIdBack = findViewById<ImageView>(R.id.acaIvIdBack)
        ivIdBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                images.clear()
                images.add(model.image_back)
                CommonUtils.imageBrower(this@AuthDetailActivity, images, findViewById<ImageView>(R.id.acaIvIdBack))
            }
        })
    }
}
