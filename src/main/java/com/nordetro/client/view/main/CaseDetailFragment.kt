/*
 * Shows one law case's details and its chat thread, identified by lawCaseId, and lets the user
 * send messages and start payment. initFragmentData sets up two lists and calls getDetailData,
 * which fills the header and then calls getAnswersData to load the chat. requestSend appends a
 * sent message locally once the server accepts it. A PaySuccessEvent received through EventBus
 * reruns the detail-then-chat load. The adapters and modelList are built in initFragmentData, so
 * every other method must run after it.
 */
package com.nordetro.client.view.main

import android.annotation.SuppressLint
import android.content.Intent
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import com.bumptech.glide.Glide
import com.jude.easyrecyclerview.adapter.BaseViewHolder
import com.jude.easyrecyclerview.adapter.RecyclerArrayAdapter
import com.nordetro.client.R
import com.nordetro.client.base.BaseActivity
import com.nordetro.client.base.BaseFragment
import com.nordetro.client.models.LawcaseInfo
import com.nordetro.client.models.PaySuccessEvent
import com.nordetro.client.models.QuestionsAnswers
import com.nordetro.client.retrofit.http.Api
import com.nordetro.client.retrofit.http.HttpUtil
import com.nordetro.client.retrofit.http.ProgressSubscriber
import com.nordetro.client.retrofit.util.ActivityLifeCycleEvent
import com.nordetro.client.retrofit.util.MapUtils
import com.nordetro.client.utils.CommonUtils
import com.nordetro.client.utils.UserInfoUtils
import com.nordetro.client.utils.glide.GlideCircleTransform
import com.nordetro.client.view.pay.OrderPayActivity
import com.nordetro.client.viewholder.RatingItemViewHolder
import com.nordetro.client.viewholder.ServiceChatRecordViewHolder

import kotlinx.android.synthetic.main.fragment_case_detail.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * The lint check is suppressed because the case id comes in through the constructor rather than
 * through fragment arguments.
 */
@SuppressLint("ValidFragment")
public class CaseDetailFragment(var lawCaseId: String) : BaseFragment() {
    lateinit var questionAdapter: RecyclerArrayAdapter<QuestionsAnswers>
    /**
     * Holds the same items as questionAdapter. Its size gives the position of the last message
     * when scrolling.
     */
    var modelList: MutableList<QuestionsAnswers> = ArrayList();
    /**
     * Drives the star row. Each item is an empty string, so only the item count matters.
     */
    private lateinit var adapter: RecyclerArrayAdapter<Any>

    override fun initFragmentData() {
        // Paired with the unregister in onDestroy, so the payment event reaches this fragment only
        // while it exists.
        EventBus.getDefault().register(this)
        initListener()
        // The row is laid out horizontally, but scrolling is turned off, so it shows as a fixed
        // row of stars.
        fsdRatingRv.layoutManager = object : LinearLayoutManager(context,
                HORIZONTAL, false) {
            override fun canScrollHorizontally(): Boolean {
                return false
            }
        }
        fsdRatingRv.isHorizontalScrollBarEnabled = false
        adapter = object : RecyclerArrayAdapter<Any>(context) {
            override fun OnCreateViewHolder(parent: ViewGroup,
                                            viewType: Int): BaseViewHolder<*> {
                return RatingItemViewHolder(parent)
            }
        }
        fsdRatingRv.adapter = adapter
        // Five placeholder stars (0..4) show until the detail response replaces them with the
        // lawyer's count.
        adapter.clear()
        for (i in 0..4) {
            adapter.add("")
        }
        initSwipToRefresh(fcdRv, context)
        fcdRv.layoutManager = LinearLayoutManager(context)
        questionAdapter = object :
                RecyclerArrayAdapter<QuestionsAnswers>(context) {
            override fun OnCreateViewHolder(parent: ViewGroup,
                                            viewType: Int): BaseViewHolder<QuestionsAnswers> {
                return ServiceChatRecordViewHolder(parent)
            }
        }
        fcdRv.adapter = questionAdapter
        fcdRv.setRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // Pull-to-refresh reloads only the chat, 800 ms later on the list's handler. The
                // case detail is not refetched.
                fcdRv.handler.postDelayed(
                        { getAnswersData() }, 800
                )
            }

        })
        // Starts the load chain; the chat is fetched only after the detail request succeeds.
        getDetailData()
    }

    private fun initListener() {
        fcdEtContent.setOnEditorActionListener(object :TextView.OnEditorActionListener{
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                // Returning true on empty input consumes the key, and after a send, false lets the
                // editor's default handling run.
                if(actionId == EditorInfo.IME_ACTION_SEND){
                    if(isEmpty(fcdEtContent.text.toString())){
                        showToast("请输入内容")
                        return true
                    }
                    // Control falls through to return false after sending, as the comment above
                    // describes.
                    requestSend()
                }
                return false
            }

        })
        fcdRlSend.setOnClickListener {
            if(isEmpty(fcdEtContent.text.toString())){
                showToast("请输入内容")
                return@setOnClickListener
            }
            // Only the button path hides the keyboard; the IME send action leaves it to the
            // editor.
            CommonUtils.hideSoft(context,fcdEtContent)
            requestSend()
        }
        fcdIvPay.setOnClickListener {
            val intent = Intent(context,OrderPayActivity::class.java)
            intent.putExtra("law_case_id",lawCaseId)
            // The fee sent to the payment screen is the price text currently shown, taken from the
            // last detail response.
            intent.putExtra("fee",fcdTvPrice.text.toString())
            startActivity(intent)
        }
    }

    private fun getDetailData() {
        val map = MapUtils.createMap()
        map["law_case_id"] = lawCaseId
        val observable = Api.getDefault().lawcase_info(map)
        HttpUtil.getInstance().toSubscribe(observable, object : ProgressSubscriber<List<LawcaseInfo>>(context) {
            override fun _onNext(ls: List<LawcaseInfo>) {
                // Only the first case in the response is used.
                val data = ls[0]
                    Glide.with(context)
                            .load(data.lawyer_profile)
                            .placeholder(R.mipmap.icon_def_head)
                            .transform(GlideCircleTransform(context))
                            .into(fcdIvHead)

                    fcdTvLawerName.text = data.lawyer_realname
                    fcdTvCaseType.text = data.law_case_type_title
                    fcdTvDes.text = data.content
                    fcdTvTime.text = data.create_time
                    fcdTvTags.text = data.lawyer_tag
                    fcdTvPrice.text = data.total_fee
                fcdTvPayStatus.text = data.pay_status_text

                try {
                    // A risk that parses to a value above zero shows the risk row. For example,
                    // "0.5" shows it, while "0", a negative number or unparsable text reaches the
                    // GONE branches.
                    if (data.risk.toFloat() <= 0) {
                        fcdLlRisk.visibility = View.GONE
                    } else {
                        fcdLlRisk.visibility = View.VISIBLE
                        fcdTvRisk.text = data.risk_text
                    }
                } catch (e: Exception) {
                    fcdLlRisk.visibility = View.GONE
                }
                    // The pay button is shown only when pay_status is exactly "0"; any other value
                    // hides it.
                    if(data.pay_status == "0"){
                        fcdIvPay.visibility = View.VISIBLE
                    }else{
                        fcdIvPay.visibility = View.GONE
                    }
                // An empty star field leaves the current items in place, such as the initial five
                // placeholders. For "3", the range 0..2 adds three stars; for "0", the range 0..-1
                // adds none.
                if (!isEmpty(data.lawyer_star)) {
                    val star = data.lawyer_star.toInt()
                    adapter.clear()
                    for (i in 0..(star - 1)) {
                        adapter.add("")
                    }
                }
                // Loading the chat here keeps it after the header, including after a payment
                // refresh.
                getAnswersData()
            }
        }, "create_case", ActivityLifeCycleEvent.DESTROY, (context as BaseActivity).lifecycleSubject, false, false, true)
    }

    fun getAnswersData() {
        val map = MapUtils.createMap()
        map["law_case_id"] = lawCaseId
        val observable = Api.getDefault().lawcase_chat(map)
        HttpUtil.getInstance()
                .toSubscribe(observable, object : ProgressSubscriber<List<QuestionsAnswers>>(context) {

                    // A failed chat load empties the visible list and closes the progress dialog.
                    // modelList keeps its old contents.
                    override fun onError(e: Throwable?) {
                        questionAdapter.clear()
                        dismissProgressDialog()
                    }

                    override fun _onNext(ls: List<QuestionsAnswers>) {
                        // Each successful load replaces the whole thread, then scrolls to the
                        // newest message.
                        modelList.clear()
                        modelList.addAll(ls)
                        questionAdapter.clear()
                        questionAdapter.addAll(modelList)
                        fcdRv.scrollToPosition(modelList.size - 1)
                    }
                }, "lawcase_chat", ActivityLifeCycleEvent.DESTROY, (context as BaseActivity).lifecycleSubject, false, false, false)
    }

    fun requestSend() {
        // The trimmed text is both sent and shown locally, so what is displayed matches what the
        // server received.
        val s = fcdEtContent.text.toString().trim()

        val map = MapUtils.createMap()
        map["law_case_id"] = lawCaseId
        map["content"] = s
        val observable = Api.getDefault().lawcase_send(map)
        HttpUtil.getInstance().toSubscribe(observable, object : ProgressSubscriber<List<Any>>(context) {
            override fun _onNext(ls: List<Any>) {
                logD("content="+s)
                val info = UserInfoUtils.getProfile()
                // On success, the message is built locally from the stored profile instead of
                // being refetched. modelList and the adapter are updated together so that they
                // stay the same length.
                val questionsAnswers = QuestionsAnswers(info,s,"1")
                logD("content="+questionsAnswers.content)
                modelList.add(questionsAnswers)
                questionAdapter.add(questionsAnswers)
                questionAdapter.notifyDataSetChanged()
                fcdRv.scrollToPosition(modelList.size - 1)
                // The input is cleared only after a successful send, so the text survives a failed
                // request.
                fcdEtContent.setText("")
            }
        }, "lawcase_send", ActivityLifeCycleEvent.DESTROY, (context as BaseActivity).lifecycleSubject, false, false, false)
    }

    @Subscribe
    public fun event(event: PaySuccessEvent) {
        getDetailData()
    }

    /**
     * Left empty because all loading starts from initFragmentData.
     */
    override fun lazyLoad() {

    }

    override fun setLayout(): Int {
        return R.layout.fragment_case_detail

    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
}
