/*
 * Shows the signed-in user's profile tab and handles avatar changes, the verification entry,
 * navigation and logout. initFragmentData subscribes to EventBus, loads the profile with getData
 * and wires the click handlers. An avatar change runs from the permission check through
 * onActivityResult and CommonApi.setPath, then back into resultImageUrl, which calls updateInfo.
 * mModel is set only by a successful non-empty profile response, and an UpdateInfoEvent reloads
 * the profile until onDestroy unregisters the fragment.
 */
package com.nordetro.client.view.main

import android.app.Activity
import android.content.Intent
import android.view.View
import cn.finalteam.rxgalleryfinal.RxGalleryFinalApi
import cn.finalteam.rxgalleryfinal.utils.Logger
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.nordetro.client.R
import com.nordetro.client.base.BaseActivity
import com.nordetro.client.base.BaseFragment
import com.nordetro.client.models.UpdateInfoEvent
import com.nordetro.client.models.UserModel
import com.nordetro.client.retrofit.http.Api
import com.nordetro.client.retrofit.http.HttpUtil
import com.nordetro.client.retrofit.http.ProgressSubscriber
import com.nordetro.client.retrofit.util.ActivityLifeCycleEvent
import com.nordetro.client.retrofit.util.CommonApi
import com.nordetro.client.retrofit.util.MapUtils
import com.nordetro.client.utils.DialogUtils
import com.nordetro.client.utils.PxDp
import com.nordetro.client.utils.SPUtils
import com.nordetro.client.utils.UserInfoUtils
import com.nordetro.client.utils.glide.GlideRoundTransform
import com.nordetro.client.view.LoginActivity
import com.nordetro.client.view.auth.AuthDetailActivity
import com.nordetro.client.view.auth.PersonAuthActivity
import com.orhanobut.hawk.Hawk
import kotlinx.android.synthetic.main.fragment_mine.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class MineFragment : BaseFragment(), CommonApi.UpLoadImageParam {

    /**
     * Callback from CommonApi after the picked image is handled; both arguments must be non-null
     * or the !! operators throw before updateInfo runs.
     */
    override fun resultImageUrl(localPath: String?, url: String?) {
        paramHeadUrl = url!!
        localImagePath = localPath!!
        updateInfo()
    }

    /**
     * Holds the first profile returned by getData; it stays uninitialized when the response is
     * empty.
     */
    lateinit var mModel: UserModel
    /**
     * Remote URL of the new avatar, which updateInfo sends as the "profile" field.
     */
    var paramHeadUrl = ""
    /**
     * Local file path of the chosen image, used to redraw the avatar without downloading it again.
     */
    private var localImagePath: String? = null

    override fun lazyLoad() {

    }

    override fun setLayout(): Int = R.layout.fragment_mine


    override fun initFragmentData() {
        // Must be paired with the unregister in onDestroy, or the bus keeps a reference to a
        // destroyed fragment.
        EventBus.getDefault().register(this)

        getData()

        fmLlInfo.setOnClickListener {
            // A verify_status of "0" opens PersonAuthActivity; any other value opens
            // AuthDetailActivity. Before a profile has arrived the tap opens nothing.
            if (!::mModel.isInitialized) return@setOnClickListener
            if (mModel.verify_status == "0") {
                openActivity(context, PersonAuthActivity::class.java)
            } else {
                openActivity(context, AuthDetailActivity::class.java)
            }
        }

        fmIvHead.setOnClickListener {
            // Starts the avatar flow; this fragment is passed as the UpLoadImageParam callback, so
            // the result comes back through resultImageUrl.
            CommonApi.getInstance().checkPermission(activity!!, "client", this@MineFragment)
        }

        fmLlMyInfo.setOnClickListener {
            openActivity(context, MyInfoActivity::class.java)
        }

        fmLlAboutUs.setOnClickListener {
            openActivity(context, AboutUsActivity::class.java)
        }

        fmTvExit.setOnClickListener {
            DialogUtils.getInstance().showTipDialog(context!!,
                "是否确认退出账号？", object : DialogUtils.CancelClick {
                    override fun cancel() {
                    }
                }, object : DialogUtils.ConfirmClick {
                    override fun confirm() {
                        //清空存储的账号信息
                        SPUtils.put(context, "token", "")
                        // SPUtils.clear wipes every stored preference, which includes the token
                        // reset just above.
                        SPUtils.clear(context)
                        Hawk.deleteAll()
                        // Written after Hawk.deleteAll so this flag survives the wipe; in the
                        // reverse order it would be deleted too.
                        Hawk.put("isfirst", "1")
                        startActivity(Intent(context, LoginActivity::class.java))
                        // Finishing the host activity keeps the logged-out screens off the back
                        // stack under LoginActivity.
                        activity!!.finish()
                    }
                })
        }
    }

    /**
     * Fetches the profile, stores it through UserInfoUtils and fills the header; also runs again
     * on each UpdateInfoEvent.
     */
    private fun getData() {
        val map = MapUtils.createMap()
        val observable = Api.getDefault().user_info(map)

        HttpUtil.getInstance().toSubscribe(observable, object : ProgressSubscriber<List<UserModel>>(context) {
            override fun _onNext(ls: List<UserModel>) {
                // The whole list is saved even when it is empty, before the emptiness check.
                UserInfoUtils.saveInfo(context, ls)
                if (ls.isNotEmpty()) {
                    mModel = ls[0]
                    // With an empty realname, neither the name nor the avatar is updated, so the
                    // layout defaults stay visible.
                    if (!isEmpty(ls[0].realname)) {
                        fmTvName.text = ls[0].realname
                        Glide.with(context)
                            .load(ls[0].profile)
                            .placeholder(R.mipmap.icon_mine_def_head)
                            .transform(CenterCrop(context), GlideRoundTransform(context, PxDp.dip2px(context, 2f)))
                            .into(fmIvHead)
                    }
                    // The hint view is shown only for a verify_status of "0" and hidden for any
                    // other value, including null.
                    if (mModel.verify_status == "0") {//未认证
                        fmTvAuthName.visibility = View.VISIBLE
                    } else {
                        fmTvAuthName.visibility = View.GONE
                    }
                }
            }
        }, "user_info", ActivityLifeCycleEvent.DESTROY, (context as BaseActivity).lifecycleSubject, false, false, false)
    }

    /**
     * Saves the uploaded avatar URL to the server; only after a successful response is the local
     * image drawn, so a failed save leaves the old avatar.
     */
    private fun updateInfo() {
        val map = MapUtils.createMap()
        map["profile"] = paramHeadUrl

        val observable = Api.getDefault().clientUpdateUserInfo(map)

        HttpUtil.getInstance().toSubscribe(observable, object : ProgressSubscriber<List<Any>>(context) {
            override fun _onNext(ls: List<Any>) {
                Glide.with(context)
                    .load(localImagePath)
                    .placeholder(R.mipmap.icon_mine_def_head)
                    .transform(CenterCrop(context), GlideRoundTransform(context, PxDp.dip2px(context, 2f)))
                    .into(fmIvHead)
            }
        }, "user_info", ActivityLifeCycleEvent.DESTROY, (context as BaseActivity).lifecycleSubject, false, false, true)
    }

    @Subscribe
    fun event(event: UpdateInfoEvent) {
        getData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for the camera request proceeds. The image path is read from
        // RxGalleryFinalApi.fileImagePath, not from data.
        if (requestCode == RxGalleryFinalApi.TAKE_IMAGE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            val fileImagePath = RxGalleryFinalApi.fileImagePath
            localImagePath = fileImagePath.path

            CommonApi.getInstance().setPath(activity, "client", localImagePath, this)
        } else
            Logger.i("失败")
    }

    /**
     * Unregisters after super.onDestroy, so events stop reaching the fragment once it is torn
     * down.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
}
