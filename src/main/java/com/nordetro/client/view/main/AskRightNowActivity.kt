/*
 * Collects a question from the user and submits it: a type is picked in ChooseCaseTypeActivity,
 * the text is typed in, and images are attached through CommonApi's permission and upload flow,
 * then everything is sent with Api create_questions. localList and paramList are parallel lists,
 * with local paths shown as thumbnails and uploaded URLs sent to the server, and every add or
 * delete touches both at the same index so they stay aligned. EventBus registration in initData is
 * paired with unregistration in onDestroy, and this activity listens for DeleteImageEvent. A
 * successful submit posts AddCaseSuccessEvent for other screens.
 */
package com.nordetro.client.view.main

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import cn.finalteam.rxgalleryfinal.RxGalleryFinalApi
import cn.finalteam.rxgalleryfinal.utils.Logger

import com.jude.easyrecyclerview.EasyRecyclerView
import com.jude.easyrecyclerview.adapter.BaseViewHolder
import com.jude.easyrecyclerview.adapter.RecyclerArrayAdapter
import com.nordetro.client.R
import com.nordetro.client.base.BaseActivity
import com.nordetro.client.event.AddCaseSuccessEvent
import com.nordetro.client.event.DeleteImageEvent
import com.nordetro.client.models.CaseTypeBean
import com.nordetro.client.retrofit.http.Api
import com.nordetro.client.retrofit.http.HttpUtil
import com.nordetro.client.retrofit.http.ProgressSubscriber
import com.nordetro.client.retrofit.util.ActivityLifeCycleEvent
import com.nordetro.client.retrofit.util.CommonApi
import com.nordetro.client.retrofit.util.MapUtils
import com.nordetro.client.utils.CommonUtils
import com.nordetro.client.viewholder.AskRightNowCateTagViewHolder
import com.nordetro.client.viewholder.AskRightNowViewHolder
import com.yanzhenjie.alertdialog.AlertDialog

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class AskRightNowActivity : BaseActivity(), CommonApi.UpLoadImageParam {

    /**
     * Mirrors localList and is cleared and refilled as a whole after every add or delete, not
     * updated item by item.
     */
    private lateinit var adapter: RecyclerArrayAdapter<String>;
    private var localImagePath:String?=null
    /**
     * Uploaded image URLs, index-aligned with localList, which holds the matching local file
     * paths.
     */
    private val paramList=ArrayList<String>()
    private val localList=ArrayList<String>()
    private var params_img:String?=null

    /**
     * Stays empty until a type comes back in onActivityResult; the submit check looks at the
     * asrnTvType label, not at this field.
     */
    var paramTypeId=""
    var paramTypeTitle=""

    override fun initData() {
        paramList.clear()
        localList.clear()
        EventBus.getDefault().register(this)
        findViewById<TextView>(R.id.tvTitle).text="立即咨询"

        findViewById<EasyRecyclerView>(R.id.asrnRv).isHorizontalScrollBarEnabled = false
        // Horizontal scrolling is switched off, so the thumbnails are laid out in a fixed row.
        findViewById<EasyRecyclerView>(R.id.asrnRv).layoutManager=object :LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false){
            override fun canScrollHorizontally(): Boolean {
                return false
            }
        }
        adapter = object :RecyclerArrayAdapter<String>(this){
            override fun OnCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<*> {
                return AskRightNowViewHolder(parent)
            }
        }
        findViewById<EasyRecyclerView>(R.id.asrnRv).adapter=adapter

    }

    override fun initListener() {
        findViewById<RelativeLayout>(R.id.rlTitleBack).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })
        findViewById<LinearLayout>(R.id.asrnLlChooseType).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val intent = Intent(this@AskRightNowActivity, ChooseCaseTypeActivity::class.java)
                startActivityForResult(intent, REQUEST_TYPE_CODE)
            }
        })
        findViewById<LinearLayout>(R.id.asrnLlPictureCon).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // This activity is passed as the UpLoadImageParam callback, whose resultImageUrl
                // adds each uploaded image to both lists.
                CommonApi.getInstance().checkPermission(this@AskRightNowActivity,"client",this@AskRightNowActivity)
            }
        })
        findViewById<EditText>(R.id.aarnEtContent).addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                // Shows the current length against 500, e.g. 12 typed characters give "12/500字".
                findViewById<TextView>(R.id.asrnTvNum).text="${s.toString().length}/500字"
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int,after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        findViewById<TextView>(R.id.asrnTvSubmit).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Content is checked before type; the first empty field shows its toast and stops
                // the submit.
                if(isEmpty(findViewById<EditText>(R.id.aarnEtContent).text.toString())){
                    showToast("请输入问题内容")
                    return
                }
                if(isEmpty(findViewById<TextView>(R.id.asrnTvType).text.toString())){
                    showToast("请选择类型")
                    return
                }
                requestSubmit()
            }
        })
    }

    private fun requestSubmit() {
        val map = MapUtils.createMap()
        map["questions_type_id"]=paramTypeId
        map["content"]=findViewById<EditText>(R.id.aarnEtContent).text.toString()
        // image_path is sent only when at least one image is attached; two URLs a and b are first
        // joined as "a,b," and then passed through CommonUtils.removeLastPre.
        if(paramList.size>0){
            var temp=""
            for (a in paramList) {
                temp=temp+a+","
            }
            temp=CommonUtils.removeLastPre(temp)
            map["image_path"]=temp
        }
        val observable = Api.getDefault()
                .create_questions(map)
        // The request is tied to lifecycleSubject under the DESTROY event and tagged
        // "questions_type".
        HttpUtil.getInstance().toSubscribe(observable,
                object : ProgressSubscriber<List<CaseTypeBean>>(this) {
                    // The returned list is not read; success only notifies listeners and shows the
                    // success message.
                    override fun _onNext(ls: List<CaseTypeBean>) {
                        EventBus.getDefault().post(AddCaseSuccessEvent())
                        CommonUtils.showSuccess(this@AskRightNowActivity,"提交成功")
                    }
                }, "questions_type", ActivityLifeCycleEvent.DESTROY,
                lifecycleSubject, false, false, true)
    }

    @Subscribe
    fun event(event:DeleteImageEvent){
        val position=event.position
        localList.removeAt(position)
        paramList.removeAt(position)
        adapter.clear()
        adapter.addAll(localList)
        // Re-checks the add-picture button, since dropping below the limit must show it again.
        updatePic()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(resultCode==Activity.RESULT_OK && requestCode== REQUEST_TYPE_CODE){
            // data!! means a RESULT_OK for this request must carry an intent holding typeId and
            // typeTitle.
            paramTypeId= data!!.getStringExtra("typeId")
            paramTypeTitle= data!!.getStringExtra("typeTitle")
            findViewById<TextView>(R.id.asrnTvType).text=paramTypeTitle
        }

        // Handles the camera result separately from the type result; the else branch logs for
        // every other result, including the type choice handled above.
        if (requestCode == RxGalleryFinalApi.TAKE_IMAGE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            localImagePath = RxGalleryFinalApi.fileImagePath.path
            // The local path is handed to CommonApi.setPath with this activity as callback, so
            // resultImageUrl receives the upload outcome.
            CommonApi.getInstance().setPath(this, "client", localImagePath, this);
        } else {
            Logger.i("失败")
        }
    }

    override fun resultImageUrl(localPath: String, url: String) {
        // Both lists grow together, keeping the local path and its URL at the same index.
        localList.add(localPath)
        paramList.add(url)
        adapter.clear()
        adapter.addAll(localList)
        updatePic()
    }

    fun updatePic(){
        // The button hides only when there are more than 3 images, so at 3 it is still shown and
        // at 4 it disappears.
        if(localList.size>3){
            findViewById<LinearLayout>(R.id.asrnLlPictureCon).visibility=View.GONE
        }else{
            findViewById<LinearLayout>(R.id.asrnLlPictureCon).visibility=View.VISIBLE
        }
    }

    private lateinit var alertDialogBuilder: AlertDialog.Builder
    lateinit var dialog: AlertDialog
    private var view: View?=null
    private lateinit var dialogTagRv:EasyRecyclerView
    private lateinit var dialogAdapter: RecyclerArrayAdapter<String>
    private lateinit var dialogRlConPlace: RelativeLayout
    /**
     * Builds a full-screen dialog showing a three-column grid of placeholder tags; tapping
     * dialogRlConPlace closes it.
     */
    fun showChooseCateDialog() {
        alertDialogBuilder = AlertDialog.newBuilder(this)
        view = LayoutInflater.from(this).inflate(R.layout.dialog_select_ask_tag, null, false)
        dialogTagRv = view!!.findViewById(R.id.dialogTagRv)
        dialogRlConPlace = view!!.findViewById(R.id.dialogRlConPlace)
        dialogTagRv.layoutManager=GridLayoutManager(this,3)
        dialogTagRv.isVerticalScrollBarEnabled = false
        dialogAdapter=object : RecyclerArrayAdapter<String>(this){
            override fun OnCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<*> {
                return AskRightNowCateTagViewHolder(parent)
            }
        }
        dialogTagRv.setAdapter(dialogAdapter)
        dialogAdapter.clear()
        // The range 0..16 is inclusive, so 17 empty entries are added, one cell each.
        for(index in 0..16){
            dialogAdapter.add("")
        }
        alertDialogBuilder.setView(view)
        alertDialogBuilder.setCancelable(true)
        dialog = alertDialogBuilder.create()
        val window = dialog.getWindow()!!
        val lp = window.getAttributes()
        // Zero decor padding, MATCH_PARENT size and a transparent background together let the
        // inflated layout cover the whole screen.
        window.getDecorView().setPadding(0, 0, 0, 0)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.MATCH_PARENT
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.setAttributes(lp)
        dialog.show()
        dialogRlConPlace.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                dialog.dismiss()
            }
        })
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ask_right_now)
        setStatusBarWhite()
        // initData registers with EventBus, so it must run once per instance; EventBus throws if
        // the same subscriber registers twice.
        initData()
        initListener()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Balances the register in initData so EventBus stops delivering DeleteImageEvent to a
        // destroyed activity.
        EventBus.getDefault().unregister(this)
    }

    companion object{
        /**
         * Must stay different from RxGalleryFinalApi.TAKE_IMAGE_REQUEST_CODE, because
         * onActivityResult tells the two results apart by request code.
         */
        var REQUEST_TYPE_CODE=1111
    }
}
