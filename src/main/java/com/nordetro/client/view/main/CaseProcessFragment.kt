/*
 * Shows the progress log of one law case in a pull-to-refresh list, loaded through the lawcase_log
 * request with the case id. initFragmentData sets up the list, its adapter and the pull listener,
 * then starts the first load, and each later pull calls getData again. Results pass through the
 * companion dataList, which every instance of this fragment shares, before they replace the
 * adapter's rows. The request is tied to the host activity's lifecycle, so the host must be a
 * BaseActivity.
 */
package com.nordetro.client.view.main

import android.annotation.SuppressLint
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.view.ViewGroup

import com.jude.easyrecyclerview.adapter.BaseViewHolder
import com.jude.easyrecyclerview.adapter.RecyclerArrayAdapter
import com.nordetro.client.R
import com.nordetro.client.base.BaseActivity
import com.nordetro.client.base.BaseFragment
import com.nordetro.client.models.ProcessBean
import com.nordetro.client.retrofit.http.Api
import com.nordetro.client.retrofit.http.HttpUtil
import com.nordetro.client.retrofit.http.ProgressSubscriber
import com.nordetro.client.retrofit.util.ActivityLifeCycleEvent
import com.nordetro.client.retrofit.util.MapUtils
import com.nordetro.client.viewholder.CaseProcessItemViewHolder

import kotlinx.android.synthetic.main.fragment_case_process.*

@SuppressLint("ValidFragment")
class CaseProcessFragment(var lawCaseId:String) : BaseFragment() {
    override fun setLayout(): Int = R.layout.fragment_case_process

    override fun lazyLoad() {

    }

    companion object {
        /**
         * Because it lives in the companion object, one list is shared by all instances of the
         * fragment, and each load clears it and refills it from the latest response.
         */
        var dataList: MutableList<ProcessBean> = mutableListOf()

    }

    override fun initFragmentData() {
        // Empties any rows left in the shared list by an earlier instance before this screen's
        // first load.
        dataList.clear()
        initSwipToRefresh(fcpRvProcess, context)
        fcpRvProcess.layoutManager = LinearLayoutManager(context)
        adapter = object : RecyclerArrayAdapter<ProcessBean>(context) {
            override fun OnCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<ProcessBean> {
                return CaseProcessItemViewHolder(parent)
            }
        }
        fcpRvProcess.adapter = adapter
        fcpRvProcess.setRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // The reload runs 800 ms after the pull gesture rather than at once, and not at all
                // once the screen has been left in between.
                fcpRvProcess.handler.postDelayed(object : Runnable {
                    override fun run() {
                        if (view != null) getData()
                    }
                }, 800)
            }
        })
        adapter.clear()
        getData()
    }

    private lateinit var adapter: RecyclerArrayAdapter<ProcessBean>

    fun getData() {
        var map = MapUtils.createMap()
        var observable = Api.getDefault().lawcase_log(map)
        map.put("law_case_id", lawCaseId)
        // Binds the request to the host activity's DESTROY event through its lifecycleSubject, and
        // the cast throws if the host is not a BaseActivity.
        HttpUtil.getInstance().toSubscribe(observable, object : ProgressSubscriber<List<ProcessBean>>(context) {
            override fun _onNext(ls: List<ProcessBean>) {
                // Replaces rather than appends: clearing both the shared list and the adapter
                // before adding means a refresh never shows duplicate rows.
                dataList.clear()
                dataList.addAll(ls)
                adapter.clear()
                adapter.addAll(dataList)
            }

            // On failure the error is shown and a pull's spinner stops; the list keeps whatever it
            // showed before.
            override fun onError(e: Throwable?) {
                dismissProgressDialog()
                super.onError(e)
                fcpRvProcess.swipeToRefresh.isRefreshing = false
            }
        }, "lawcase_log", ActivityLifeCycleEvent.DESTROY, (context as BaseActivity).lifecycleSubject, false, false, false)
    }
}
