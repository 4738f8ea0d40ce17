/*
 * Profile screen that shows the user's name and circular avatar and lets the user replace the
 * avatar. onCreate sets the layout before initData and initListener, because both use the
 * synthetic view references. The avatar flow matches the profile tab's: permission check, camera
 * result, CommonApi.setPath, then resultImageUrl and updateInfo. Unlike that tab, it does not
 * subscribe to any events and ignores the verification status.
 */
package com.nordetro.client.view.main

import android.content.Intent
import android.os.Bundle
import cn.finalteam.rxgalleryfinal.RxGalleryFinalApi
import cn.finalteam.rxgalleryfinal.utils.Logger
import com.bumptech.glide.Glide
import com.nordetro.client.R
import com.nordetro.client.base.BaseActivity
import com.nordetro.client.models.UserModel
import com.nordetro.client.retrofit.http.Api
import com.nordetro.client.retrofit.http.HttpUtil
import com.nordetro.client.retrofit.http.ProgressSubscriber
import com.nordetro.client.retrofit.util.ActivityLifeCycleEvent
import com.nordetro.client.retrofit.util.CommonApi
import com.nordetro.client.retrofit.util.MapUtils
import com.nordetro.client.utils.UserInfoUtils
import com.nordetro.client.utils.glide.GlideCircleTransform
import kotlinx.android.synthetic.main.activity_my_info.*

class MyInfoActivity : BaseActivity(), CommonApi.UpLoadImageParam {
    // Invoked by CommonApi with the local path and the uploaded URL; a null for either throws at
    // the !! before anything is saved.
    override fun resultImageUrl(localPath: String?, url: String?) {
        paramHeadUrl = url!!
        localImagePath = localPath!!
        updateInfo()
    }

    // Set only when the profile request returns at least one entry; nothing else on this screen
    // reads it.
    lateinit var mModel: UserModel
    var paramHeadUrl = ""
    private var localImagePath: String? = null

    override fun initData() {
        tvTitle.text = "个人资料"

        getData()
    }

    override fun initListener() {
        rlTitleBack.setOnClickListener {
            finish()
        }

        mifaLlHead.setOnClickListener {
            // This activity is both the host and the UpLoadImageParam callback for the avatar
            // flow.
            CommonApi.getInstance().checkPermission(this, "client", this@MyInfoActivity)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Has to come before initData, since tvTitle and the other synthetic views resolve against
        // this layout.
        setContentView(R.layout.activity_my_info)
        setStatusBarWhite()

        initData()
        initListener()
    }


    // Loads the profile, stores it through UserInfoUtils and shows the name and circular avatar,
    // but only when realname is not empty.
    private fun getData() {
        val map = MapUtils.createMap()
        val observable = Api.getDefault().user_info(map)

        HttpUtil.getInstance().toSubscribe(observable, object : ProgressSubscriber<List<UserModel>>(this@MyInfoActivity) {
            override fun _onNext(ls: List<UserModel>) {
                UserInfoUtils.saveInfo(this@MyInfoActivity, ls)
                if (ls.isNotEmpty()) {
                    mModel = ls[0]
                    if (!isEmpty(ls[0].realname)) {
                        mifaTvName.text = ls[0].realname
                        Glide.with(this@MyInfoActivity)
                            .load(ls[0].profile)
                            .placeholder(R.mipmap.icon_def_head)
                            .transform(GlideCircleTransform(this@MyInfoActivity))
                            .into(mifaIvHead)
                    }
                }
            }
        }, "user_info", ActivityLifeCycleEvent.DESTROY, lifecycleSubject, false, false, false)
    }

    // Sends paramHeadUrl as the new "profile" value; the avatar is redrawn from localImagePath
    // only after the server call succeeds.
    private fun updateInfo() {
        val map = MapUtils.createMap()
        map["profile"] = paramHeadUrl

        val observable = Api.getDefault().clientUpdateUserInfo(map)

        HttpUtil.getInstance().toSubscribe(observable, object : ProgressSubscriber<List<Any>>(this@MyInfoActivity) {
            override fun _onNext(ls: List<Any>) {
                Glide.with(this@MyInfoActivity)
                    .load(localImagePath)
                    .placeholder(R.mipmap.icon_def_head)
                    .transform(GlideCircleTransform(this@MyInfoActivity))
                    .into(mifaIvHead)
            }
        }, "user_info", ActivityLifeCycleEvent.DESTROY, lifecycleSubject, false, false, true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The camera request must return RESULT_OK. The picked image is read from
        // RxGalleryFinalApi.fileImagePath, not from data.
        if (requestCode == RxGalleryFinalApi.TAKE_IMAGE_REQUEST_CODE && resultCode == RESULT_OK) {
            val fileImagePath = RxGalleryFinalApi.fileImagePath
            localImagePath = fileImagePath.path

            CommonApi.getInstance().setPath(this, "client", localImagePath, this@MyInfoActivity)
        } else
            Logger.i("失败")
    }
}
