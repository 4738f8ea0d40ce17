/*
 * Shows one question as a header above a pull-to-refresh list of its answers, and lets the user
 * post a reply. onCreate sets the layout, then calls initData and then initListener. initData
 * reads the QuestionsIndex passed under "model", so it must run before getAnswersData or
 * requestSend, which both send that questions_id. getAnswersData replaces the whole list with the
 * server's answers. requestSend appends the sent text locally once the server accepts it.
 * modelList and adapter hold the same items, so size - 1 is always the newest row.
 */
package com.nordetro.client.view.main

import android.os.Bundle
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.support.v7.widget.LinearLayoutManager
import com.jude.easyrecyclerview.adapter.BaseViewHolder
import com.jude.easyrecyclerview.adapter.RecyclerArrayAdapter
import com.nordetro.client.R
import com.nordetro.client.base.BaseActivity
import com.nordetro.client.models.QuestionsAnswers
import com.nordetro.client.models.QuestionsIndex
import com.nordetro.client.retrofit.http.Api
import com.nordetro.client.retrofit.http.HttpUtil
import com.nordetro.client.retrofit.http.ProgressSubscriber
import com.nordetro.client.retrofit.util.ActivityLifeCycleEvent
import com.nordetro.client.retrofit.util.MapUtils
import com.nordetro.client.utils.CommonUtils
import com.nordetro.client.utils.UserInfoUtils
import com.nordetro.client.viewholder.ServiceChatRecordViewHolder
import kotlinx.android.synthetic.main.activity_auto_chat.*

class AutoChatActivity : BaseActivity() {
    // Set only in initData; being lateinit, any read before that throws.
    lateinit var model: QuestionsIndex
    lateinit var adapter: RecyclerArrayAdapter<QuestionsAnswers>
    lateinit var hclTvType: TextView
    lateinit var hclTvContent: TextView
    lateinit var hclTvTime: TextView

    override fun initData() {
        tvTitle.text = "答疑详情"
        // The launching screen must put a QuestionsIndex under "model"; a missing or different
        // extra makes this cast throw and the screen fails to open.
        model = intent.getSerializableExtra("model") as QuestionsIndex

        /**
         * 设置头布局
         */
        run {
            aacTvType.text = model.questions_type_title
            aacTvContent.text = model.content
            aacTvTime.text = "咨询时间：${model.create_time}"
        }

        /**
         * 设置聊天列表
         */
        initSwipToRefresh(aacRv, this)
        aacRv.layoutManager = LinearLayoutManager(this)
        adapter = object : RecyclerArrayAdapter<QuestionsAnswers>(this) {
            override fun OnCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<QuestionsAnswers> {
                return ServiceChatRecordViewHolder(parent)
            }
        }
        aacRv.adapter = adapter
        // Each pull waits 800 ms on the list view's handler before reloading.
        aacRv.setRefreshListener {
            aacRv.handler.postDelayed({
                getAnswersData()
            }, 800)
        }

        //文本框输入监听
        aacEtContent.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                if (isEmpty(aacEtContent.text.toString())) {
                    showToast("请输入内容")
                    return@setOnEditorActionListener true
                }
                requestSend()
                return@setOnEditorActionListener false
            }
            return@setOnEditorActionListener false
        }

        getAnswersData()
    }

    // Kept in step with the adapter: getAnswersData replaces its contents and requestSend appends
    // to it. Scrolling by its size therefore lands on the last row.
    var modelList: MutableList<QuestionsAnswers> = mutableListOf()
    fun getAnswersData() {
        val map = MapUtils.createMap()
        map["questions_id"] = model.questions_id
        val observable = Api.getDefault().questions_answers(map)
        HttpUtil.getInstance().toSubscribe(observable, object : ProgressSubscriber<List<QuestionsAnswers>>(this) {
            // A failed load shows the error and stops a pull's spinner; the list keeps whatever it
            // showed before.
            override fun onError(e: Throwable?) {
                dismissProgressDialog()
                super.onError(e)
                aacRv.swipeToRefresh.isRefreshing = false
            }

            override fun _onNext(ls: List<QuestionsAnswers>) {
                // Clearing both lists first means a refresh never duplicates rows. With 5 answers
                // the list scrolls to index 4; with none it is given -1.
                modelList.clear()
                modelList.addAll(ls)
                adapter.clear()
                adapter.addAll(modelList)
                aacRv.scrollToPosition(modelList.size - 1)
            }

        }, "questions_answers", ActivityLifeCycleEvent.DESTROY, lifecycleSubject, false, false, false)
    }

    override fun initListener() {
        rlTitleBack.setOnClickListener { finish() }

        // Unlike the keyboard send action, the button also hides the soft keyboard before sending.
        aacRlSend.setOnClickListener {
            if (isEmpty(aacEtContent.text.toString())) {
                showToast("请输入内容")
            } else {
                CommonUtils.hideSoft(this, aacEtContent)
                requestSend()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auto_chat)
        setStatusBarWhite()
        initData()
        initListener()
    }

    fun requestSend() {
        // Captured once, so the locally added row shows exactly the text that was sent, even if
        // the field changes before the reply.
        val content = aacEtContent.text.toString().trim()

        val map = MapUtils.createMap()
        map["questions_id"] = model.questions_id
        map["content"] = content
        val observable = Api.getDefault().questions_send(map)
        HttpUtil.getInstance().toSubscribe(observable, object : ProgressSubscriber<List<Any>>(this) {
            override fun _onNext(ls: List<Any>) {
                logD("content=" + content)
                // The new row is built locally from the stored profile rather than reloaded from
                // the server.
                var item = QuestionsAnswers(UserInfoUtils.getProfile(), content, "1")
                logD("content=" + item.content)
                modelList.add(item)
                adapter.add(item)
                adapter.notifyDataSetChanged()
                aacRv.scrollToPosition(modelList.size - 1)
                // The field is cleared only on success, so the text stays for another try if the
                // send fails.
                aacEtContent.setText("")
            }

        }, "questions_send", ActivityLifeCycleEvent.DESTROY, lifecycleSubject, false, false, false)
    }
}
