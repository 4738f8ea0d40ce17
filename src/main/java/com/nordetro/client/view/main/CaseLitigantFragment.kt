/*
 * Shows the litigants of one law case, lawCaseId, as a single unpaged list that getData fetches in
 * full. Each successful response replaces modelList and the adapter contents together, both on
 * first display and on pull-to-refresh. A failed request only closes the progress dialog and
 * leaves the current rows in place.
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
import com.nordetro.client.models.LitigantBean
import com.nordetro.client.retrofit.http.Api
import com.nordetro.client.retrofit.http.HttpUtil
import com.nordetro.client.retrofit.http.ProgressSubscriber
import com.nordetro.client.retrofit.util.ActivityLifeCycleEvent
import com.nordetro.client.retrofit.util.MapUtils
import com.nordetro.client.viewholder.LitigantItemViewHolder
import kotlinx.android.synthetic.main.fragment_case_litigant.*

@SuppressLint("ValidFragment")
class CaseLitigantFragment(var lawCaseId:String) : BaseFragment() {

    // Built in initFragmentData before the first getData call, which fills it.
    private lateinit var adapter:RecyclerArrayAdapter<LitigantBean>
    override fun setLayout(): Int {
        return R.layout.fragment_case_litigant
    }

    // Left empty, since loading starts from initFragmentData.
    override fun lazyLoad() {

    }

    // Rebuilt from each response before being copied into the adapter.
    private var modelList = mutableListOf<LitigantBean>()

    override fun initFragmentData() {
        initSwipToRefresh(fclRv,context)
        fclRv.setLayoutManager(LinearLayoutManager(context))
        adapter = object :RecyclerArrayAdapter<LitigantBean>(context){
            override fun OnCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<LitigantBean> {
                return LitigantItemViewHolder(parent)
            }
        }
        fclRv.setAdapter(adapter)
        fclRv.setRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // A pull-to-refresh re-fetches the whole litigant list after an 800 ms delay.
                // There is no paging here. Nothing loads once the screen has been left in between.
                fclRv.handler.postDelayed({ if (view != null) getData() }, 800)
            }
        })
        adapter.clear()
        getData()
    }

    // Sends only law_case_id, with no page or keyword, so the response is the complete list.
    fun getData() {

        val map = MapUtils.createMap()
        val observable = Api.getDefault().lawcase_litigant(map)
        map.put("law_case_id", lawCaseId)
        // Bound to the host's lifecycleSubject and ended on DESTROY. A host that is not a
        // BaseActivity fails the cast.
        HttpUtil.getInstance().toSubscribe(observable, object : ProgressSubscriber<List<LitigantBean>>(context){
            override fun _onNext(ls: List<LitigantBean>) {
                // Clearing before adding keeps repeated refreshes from duplicating rows, and an
                // empty response empties the list.
                modelList.clear()
                modelList.addAll(ls)

                adapter.clear()
                adapter.addAll(modelList)
            }

            // Errors are not reported, and the list keeps whatever it showed before.
            override fun onError(e: Throwable?) {
                this.dismissProgressDialog()
            }
        },"lawcase_litigant", ActivityLifeCycleEvent.DESTROY,(context as BaseActivity).lifecycleSubject
            ,false,false,false)

    }

}
