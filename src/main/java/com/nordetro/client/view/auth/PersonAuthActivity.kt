/*
 * Collects and submits a verification request. The user picks a client type from a two-entry list,
 * and that choice decides which fields `save` checks and sends. Tapping an image slot records
 * `uploadImgType` and asks CommonApi for permission. The captured photo comes back through
 * `onActivityResult`, goes to `CommonApi.setPath`, and returns through `resultImageUrl`, which
 * stores the url in the field chosen by `uploadImgType`. On a successful submit it posts
 * UpdateInfoEvent and shows the message stored in Hawk under "msg".
 */
package com.nordetro.client.view.auth

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import cn.finalteam.rxgalleryfinal.RxGalleryFinalApi
import cn.finalteam.rxgalleryfinal.utils.Logger

import com.bumptech.glide.Glide
import com.nordetro.client.R
import com.nordetro.client.base.BaseActivity
import com.nordetro.client.models.UpdateInfoEvent
import com.nordetro.client.retrofit.http.Api
import com.nordetro.client.retrofit.http.HttpUtil
import com.nordetro.client.retrofit.http.ProgressSubscriber
import com.nordetro.client.retrofit.util.ActivityLifeCycleEvent
import com.nordetro.client.retrofit.util.CommonApi
import com.nordetro.client.retrofit.util.MapUtils
import com.nordetro.client.utils.CommonUtils
import com.orhanobut.hawk.Hawk

import org.greenrobot.eventbus.EventBus

class PersonAuthActivity :  BaseActivity(), View.OnClickListener, CommonApi.UpLoadImageParam {
    private var localImagePath: String? = null
    /**
     * Filled in `initData`; the list order defines the type codes, since index 0 maps to "1" and
     * index 1 to "2".
     */
    private var clientTypeStringList :MutableList<String> = java.util.ArrayList()
    /**
     * Defaults to "1", so `save` demands both ID images unless the second option is chosen.
     */
    var paramClientType = "1"
    /**
     * These three hold urls delivered to `resultImageUrl`; an empty string means no upload yet,
     * which `save` rejects for the active type.
     */
    var paramIDFront = ""
    var paramIDBack = ""
    var paramLicense = ""
    /**
     * Stays -1 until a slot is tapped; 1 is the ID front, 2 the ID back, 3 the license, and
     * `resultImageUrl` ignores any other value.
     */
    var uploadImgType = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_person_auth)
        setStatusBarWhite()
        initData()
        initListener()
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.rlTitleBack -> finish()
            R.id.apaTvSubmit -> save()
            R.id.apaLlChooseType -> {
                CommonUtils.showSelectOptions(this@PersonAuthActivity, clientTypeStringList, object : CommonUtils.OnOptionSelect {
                    override fun selectData(first: Int, selectData: String?) {
                        val type = findViewById<TextView>(R.id.apaTvType)
                        type.text = clientTypeStringList[first]
                        // Converts the picked index to the type code, e.g. index 1 gives "" + 2 =
                        // "2".
                        paramClientType = "" + (first + 1)
                        if (first == 0) {
                            val llPersonCon = findViewById<LinearLayout>(R.id.apaLlPersonCon)
                            llPersonCon.visibility = View.VISIBLE
                            val llCompanyCon = findViewById<LinearLayout>(R.id.apaLlCompanyCon)
                            llCompanyCon.visibility = View.GONE

                        } else {
                            val llPersonCon = findViewById<LinearLayout>(R.id.apaLlPersonCon)
                            llPersonCon.visibility = View.GONE
                            val llCompanyCon = findViewById<LinearLayout>(R.id.apaLlCompanyCon)
                            llCompanyCon.visibility = View.VISIBLE
                        }
                    }
                })
            }
            R.id.apaLlIdFront -> {
                uploadImgType = 1
                // Passes this activity as the UpLoadImageParam callback, so the upload result
                // lands in `resultImageUrl`.
                CommonApi.getInstance().checkPermission(this@PersonAuthActivity, "client", this);
            }
            R.id.apaLlIdBack ->{
                uploadImgType = 2
                CommonApi.getInstance().checkPermission(this@PersonAuthActivity, "client", this);
            }
            R.id.apaLlLicense ->{
                uploadImgType = 3
                CommonApi.getInstance().checkPermission(this@PersonAuthActivity, "client", this);
            }
        }
    }

    private fun save() {
        val name = findViewById<EditText>(R.id.apaEtName)
        // Emptiness is checked on the raw text, while the values are trimmed only when put into
        // the map.
        if (isEmpty(name.text.toString())) {
            showToast("请输入名称")
            return
        }
        val no = findViewById<EditText>(R.id.apaEtNo)
        if (isEmpty(no.text.toString())) {
            showToast("请输入证件号")
            return
        }

        // Switching type does not clear earlier uploads; only the urls for the current type are
        // validated and sent.
        if (paramClientType.equals("1")) {
            if (isEmpty(paramIDFront)) {
                showToast("请上传身份证正面")
                return
            }
            if (isEmpty(paramIDBack)) {
                showToast("请上传身份反面")
                return
            }
        }

        if (paramClientType.equals("2")) {
            if (isEmpty(paramLicense)) {
                showToast("请上传营业执照")
                return
            }
        }
        val map = MapUtils.createMap()
        map["realname"] = name.text.toString().trim()
        map["id_number"] = no.text.toString().trim()
        map["client_type"] = paramClientType
        if (paramClientType.equals("1")) {
            map["image_front"] = paramIDFront
            map["image_back"] = paramIDBack
        } else {
            // The license url travels under `image_front`, the key AuthDetailActivity reads for
            // its license view.
            map["image_front"] = paramLicense
        }
        val observable = Api.getDefault().authSubmit(map)
        HttpUtil.getInstance().toSubscribe(observable, object : ProgressSubscriber<List<Any>>(this) {
            override fun _onNext(ls: List<Any>) {
                // Reads whatever string is stored under "msg" to show as the success message.
                val msg = Hawk.get<String>("msg")
                // Finishes AuthDetailActivity if it is still open beneath this screen.
                EventBus.getDefault().post(UpdateInfoEvent())
                CommonUtils.showSuccess(this@PersonAuthActivity, msg)
            }
        }, "send_code", ActivityLifeCycleEvent.DESTROY, lifecycleSubject, false, false, true)
    }

    override fun initData() {
        clientTypeStringList.clear()
        clientTypeStringList.add("个人")
        clientTypeStringList.add("企业")
    }

    override fun initListener() {
        val tvTitle = findViewById<TextView>(R.id.tvTitle)
        tvTitle.text = "资料认证"
        val rlTitleBack = findViewById<RelativeLayout>(R.id.rlTitleBack)
        rlTitleBack.setOnClickListener(this)
        val llChooseType = findViewById<LinearLayout>(R.id.apaLlChooseType)
        llChooseType.setOnClickListener(this)
        val llIdFront = findViewById<LinearLayout>(R.id.apaLlIdFront)
        llIdFront.setOnClickListener(this)
        val llIdBack = findViewById<LinearLayout>(R.id.apaLlIdBack)
        llIdBack.setOnClickListener(this)
        val llLicense = findViewById<LinearLayout>(R.id.apaLlLicense)
        llLicense.setOnClickListener(this)
        val tvSubmit = findViewById<TextView>(R.id.apaTvSubmit)
        tvSubmit.setOnClickListener(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful take-image result is handled; a cancel or any other request code is
        // just logged.
        if (requestCode == RxGalleryFinalApi.TAKE_IMAGE_REQUEST_CODE && resultCode == RESULT_OK) {
            val imagePath = RxGalleryFinalApi.fileImagePath
            localImagePath = imagePath.path
            // Hands the captured file path to CommonApi, which reports back through
            // `resultImageUrl`.
            CommonApi.getInstance().setPath(this@PersonAuthActivity, "client", localImagePath, this)
        }else{
            Logger.i("失败")
        }
    }

    /**
     * The slot is chosen by `uploadImgType` at the moment the callback fires, so tapping another
     * slot before it returns sends the url there. The preview loads the local file, while the
     * remote url is what `save` submits.
     */
    override fun resultImageUrl(localPath: String, url: String) {
        when(uploadImgType){
            1 -> {
                paramIDFront = url
                Glide.with(this).load(localPath).into(findViewById<ImageView>(R.id.apaIvIdFront))
            }
            2 -> {
                paramIDBack = url
                Glide.with(this).load(localPath).into(findViewById<ImageView>(R.id.apaIvIdBack))
            }
            3 -> {
                paramLicense = url
                Glide.with(this).load(localPath).into(findViewById<ImageView>(R.id.apaIvIdLicense))
            }
        }
    }
}
