/*
 * Shows a pull-to-refresh list of question entries loaded from questions_index, and opens
 * AutoChatActivity with the tapped entry. onCreate sets the layout, then runs initData for the
 * EventBus registration and buttons, then initListener, which builds the adapter and starts the
 * first load. getData needs the adapter, so initListener must assign it before calling getData.
 * modelList holds the same entries in the same order as the adapter, so a click position indexes
 * it directly. AddCaseSuccessEvent triggers a reload, and onDestroy unregisters from EventBus.
 */
package com.nordetro.client.view.main

import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.view.ViewGroup

import com.jude.easyrecyclerview.adapter.BaseViewHolder
import com.jude.easyrecyclerview.adapter.RecyclerArrayAdapter
import com.nordetro.client.R
import com.nordetro.client.base.BaseActivity
import com.nordetro.client.event.AddCaseSuccessEvent
import com.nordetro.client.models.QuestionsIndex
import com.nordetro.client.retrofit.http.Api
import com.nordetro.client.retrofit.http.HttpUtil
import com.nordetro.client.retrofit.http.ProgressSubscriber
import com.nordetro.client.retrofit.util.ActivityLifeCycleEvent
import com.nordetro.client.retrofit.util.MapUtils
import com.nordetro.client.viewholder.LsdyItemViewHolder

import kotlinx.android.synthetic.main.activity_lsdy.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class LsdyActivity : BaseActivity() {

    private lateinit var adapter: RecyclerArrayAdapter<QuestionsIndex>

    private var modelList: MutableList<QuestionsIndex> = ArrayList()

    override fun initData() {
        EventBus.getDefault().register(this)
        rlTitleBack.setOnClickListener {
            finish()
        }

        alAskRightNow.setOnClickListener {
            val intent = Intent(this@LsdyActivity, AskRightNowActivity::class.java)
            startActivityForResult(intent, REQUEST_CODE)
        }
    }

    /**
     * Passed as the final toSubscribe flag. It starts true and is set false after the first
     * response or error, so only the first request passes true.
     */
    var isShowProgress: Boolean = true

    override fun initListener() {
        tvTitle.text = "律师答疑"
        initSwipToRefresh(alRv, this@LsdyActivity)

        alRv.setLayoutManager(LinearLayoutManager(this@LsdyActivity))
        adapter = object : RecyclerArrayAdapter<QuestionsIndex>(this@LsdyActivity) {
            override fun OnCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<QuestionsIndex> {
                return LsdyItemViewHolder(parent)

            }

        }
        alRv.setAdapter(adapter)

        alRv.setRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // A pull waits 800 ms before re-requesting. The delay is posted on the recycler
                // view's handler.
                alRv.handler.postDelayed({ getData() }, 800)
            }
        })

        // it is the adapter position. This works because _onNext fills modelList and the adapter
        // from the same list.
        adapter.setOnItemClickListener {
            startActivity(Intent(this@LsdyActivity, AutoChatActivity::class.java).apply {
                putExtra("model", modelList[it])
            })
        }
        adapter.clear()
        getData()
    }

    fun getData() {
        val map = MapUtils.createMap()

        val observable = Api.getDefault().questions_index(map)
        HttpUtil.getInstance().toSubscribe(observable, object : ProgressSubscriber<List<QuestionsIndex>>(this@LsdyActivity) {
            override fun _onNext(list: List<QuestionsIndex>) {
                // The lists are replaced rather than appended to, so repeated refreshes or events
                // don't duplicate entries.
                modelList.clear()
                modelList.addAll(list)
                adapter.clear()
                adapter.addAll(modelList)
                isShowProgress = false
            }

            // The dialog is dismissed explicitly here, and the list keeps its previous entries.
            override fun onError(e: Throwable?) {
                dismissProgressDialog()
                isShowProgress = false
            }

        }, "questions_type", ActivityLifeCycleEvent.DESTROY, lifecycleSubject, false, false, isShowProgress)
    }


    @Subscribe
    fun event(event: AddCaseSuccessEvent) {
        getData()
    }

    /**
     * The layout must be set before initData and initListener touch the synthetic views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lsdy)
        setStatusBarWhite()
        initData()
        initListener()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Request code used when starting AskRightNowActivity for a result.
     */
    companion object {
        val REQUEST_CODE = 1000
    }


}
