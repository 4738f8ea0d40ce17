/*
 * Shows a paginated, pull-to-refresh list of law case entries from the lawcase_index API, asking
 * for status "1" when index is 0 and "5" otherwise. initFragmentData wires the recycler, adapter,
 * refresh and load-more listeners, then loads the first page through getData. modelList holds the
 * same beans as the adapter, in the same order, so a tapped position maps to its law_case_id for
 * CaseDetailActivity. page is shared state: a refresh resets it to 1, and a load-more increments
 * it before each request.
 */
package com.nordetro.client.view.main

import android.annotation.SuppressLint
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.view.ViewGroup
import com.jude.easyrecyclerview.adapter.BaseViewHolder
import com.jude.easyrecyclerview.adapter.RecyclerArrayAdapter
import com.nordetro.client.R
import com.nordetro.client.base.BaseActivity
import com.nordetro.client.base.BaseFragment
import com.nordetro.client.base.MyApplication
import com.nordetro.client.models.LawcaseIndexBean
import com.nordetro.client.retrofit.http.Api
import com.nordetro.client.retrofit.http.HttpUtil
import com.nordetro.client.retrofit.http.ProgressSubscriber
import com.nordetro.client.retrofit.util.ActivityLifeCycleEvent
import com.nordetro.client.retrofit.util.MapUtils
import com.nordetro.client.utils.NetworkUtils
import com.nordetro.client.utils.ToastUtils
import com.nordetro.client.viewholder.CaseDelegateItemViewHolder
import kotlinx.android.synthetic.main.fragment_case_delegate.*

@SuppressLint("ValidFragment")
class CaseDelegateFragment(var index: Int) : BaseFragment() {
    // Does nothing; the first load is started from initFragmentData instead.
    override fun lazyLoad() {
    }


    override fun setLayout(): Int {
        return R.layout.fragment_case_delegate
    }

    private lateinit var adapter: RecyclerArrayAdapter<LawcaseIndexBean>
    // One-based number of the page most recently requested; getData sets it before every call.
    private var page = 1
    val pageSize = 10
    // Kept in step with the adapter by getData, so a click position indexes the same bean; both
    // are cleared together on refresh.
    private var modelList = mutableListOf<LawcaseIndexBean>()

    override fun initFragmentData() {
        initSwipToRefresh(fsdRv, context)
        fsdRv.layoutManager = LinearLayoutManager(context)
        adapter =
                object : RecyclerArrayAdapter<LawcaseIndexBean>(context) {
                    override fun OnCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<LawcaseIndexBean> {
                        return CaseDelegateItemViewHolder(parent)
                    }
                }
        fsdRv.adapter = adapter
        fsdRv.setRefreshListener {
            // Neither delayed load runs once the screen has been left in between.
            fsdRv.handler.postDelayed({
                if (view != null) getData(true)
            }, 800)
        }
        // Asks for the next page after a one-second delay; getData calls stopMore once a short or
        // failed page arrives.
        adapter.setMore(R.layout.view_more, object : RecyclerArrayAdapter.OnLoadMoreListener {
            override fun onLoadMore() {
                fsdRv.postDelayed({
                    if (view != null) getData(false)
                }, 1000)
            }
        })
        adapter.clear()
        adapter.setOnItemClickListener { i ->
            val intent = Intent(context, CaseDetailActivity::class.java)
            // Depends on modelList matching the adapter's order.
            intent.putExtra("law_case_id", modelList[i].law_case_id)
            startActivity(intent)
        }
        getData(true)
    }

    // b true means refresh: page goes back to 1 and the list is replaced; false means load more:
    // page is incremented and results are appended, so after two load-mores page is 3.
    fun getData(b: Boolean) {
        if (b) {
            page = 1
        } else {
            page++
        }
        val map = MapUtils.createMap()
        if (index == 0) {
            map.put("law_case_status", "1")
        } else {
            map.put("law_case_status", "5")
        }
        map.put("page_index", page.toString())
        map.put("page_size", pageSize.toString())

        var observable = Api.getDefault().lawcase_index(map)
        // The subscription is tied to the host activity's lifecycle and ends on DESTROY, so the
        // host must be a BaseActivity for the cast.
        HttpUtil.getInstance().toSubscribe(observable, object : ProgressSubscriber<List<LawcaseIndexBean>>(context) {


            override fun _onNext(ls: List<LawcaseIndexBean>) {

                if (b) {
                    modelList.clear()
                    adapter!!.clear()
                }
                modelList.addAll(ls);
                adapter!!.addAll(ls)
                // A page shorter than pageSize, such as 7 of 10 items, is treated as the last one,
                // so load-more stops.
                if (ls.size < pageSize)
                    adapter!!.stopMore();
            }

            // A failed refresh empties the list and shows a toast only when no network is
            // available; a failed load-more only stops further loading.
            override fun onError(e: Throwable) {
                dismissProgressDialog()
                if (b) {
                    modelList.clear()
                    adapter!!.clear()
                    e.printStackTrace()
                    if (!NetworkUtils.getInstance().isNetworkAvailable(MyApplication.getInstances()))
                        ToastUtils.getInstance().toastShow("请检查网络")


                } else {
                    adapter!!.stopMore()
                }
            }

        }, "lawcase_index", ActivityLifeCycleEvent.DESTROY, (context as BaseActivity).lifecycleSubject, false, false, false)

    }
}
