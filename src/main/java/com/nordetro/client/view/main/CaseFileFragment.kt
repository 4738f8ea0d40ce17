/*
 * Lists the files of one law case, lawCaseId, in a pull-to-refresh list that pages ten items at a
 * time and can be filtered by a keyword typed into the search field. Every load goes through
 * getData. A refresh or a new search passes true and rebuilds the list from page 1, while
 * scrolling to the end passes false and appends the next page. modelList holds the same items in
 * the same order as the adapter, so a tapped position indexes into it to decide whether the file
 * opens in a web view or in the image browser.
 */
package com.nordetro.client.view.main

import android.annotation.SuppressLint
import android.content.Intent
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import com.jude.easyrecyclerview.adapter.BaseViewHolder
import com.jude.easyrecyclerview.adapter.RecyclerArrayAdapter
import com.nordetro.client.R
import com.nordetro.client.base.BaseActivity
import com.nordetro.client.base.BaseFragment
import com.nordetro.client.base.MyApplication
import com.nordetro.client.models.ProcessFile
import com.nordetro.client.retrofit.http.Api
import com.nordetro.client.retrofit.http.HttpUtil
import com.nordetro.client.retrofit.http.ProgressSubscriber
import com.nordetro.client.retrofit.util.ActivityLifeCycleEvent
import com.nordetro.client.retrofit.util.MapUtils
import com.nordetro.client.utils.CommonUtils
import com.nordetro.client.utils.NetworkUtils
import com.nordetro.client.utils.ToastUtils
import com.nordetro.client.viewholder.CaseFileItemViewHolder
import kotlinx.android.synthetic.main.fragment_case_file.*

@SuppressLint("ValidFragment")
class CaseFileFragment(var lawCaseId:String) : BaseFragment() {

    // Built in initFragmentData. It must exist before getData runs, since every response writes
    // into it.
    private lateinit var adapter:RecyclerArrayAdapter<ProcessFile>

    // Reused for every image tap and cleared first, so the browser gets exactly the one tapped
    // path.
    var images:ArrayList<String> = ArrayList()
    override fun setLayout(): Int {
        return R.layout.fragment_case_file
    }

    // The 1-based page number sent as page_index. A refresh resets it and each load-more advances
    // it.
    private var page = 1

    // Also the end-of-data test: a page shorter than this stops further load-more requests.
    private val pageSize = 10

    // Left empty, since the first load is started at the end of initFragmentData.
    override fun lazyLoad() {

    }

    // Cleared and filled at the same points as the adapter, so item click positions map onto it.
    private var modelList = mutableListOf<ProcessFile>()

    override fun initFragmentData() {
        initSwipToRefresh(fcfRv,context)
        fcfRv.setLayoutManager(LinearLayoutManager(context))
        adapter = object :RecyclerArrayAdapter<ProcessFile>(context){
            override fun OnCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<ProcessFile> {
                return CaseFileItemViewHolder(parent)
            }
        }
        fcfRv.setAdapter(adapter)
        fcfRv.setRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // Neither delayed load runs once the screen has been left in between.
                fcfRv.handler.postDelayed({ if (view != null) getData(true) }, 800)
            }
        })
        // Shows view_more at the end of the list and fetches the next page after a one-second
        // delay.
        adapter.setMore(R.layout.view_more, object : RecyclerArrayAdapter.OnLoadMoreListener {
            override fun onLoadMore() {
                fcfRv.postDelayed({ if (view != null) getData(false) }, 1000)
            }
        })
        adapter.setOnItemClickListener(object : RecyclerArrayAdapter.OnItemClickListener {
            override fun onItemClick(i: Int) {
                // A file_type of "2" opens file_path as a URL in WebviewActivity, and any other
                // type is treated as an image path.
                if (modelList[i].file_type == "2"){
                    val intent = Intent(context, WebviewActivity::class.java)
                    intent.putExtra("title", "资料详情")
                    intent.putExtra("type", "file")
                    intent.putExtra("url", modelList[i].file_path)
                    startActivity(intent)
                }else{
                    images.clear()
                    images.add(modelList[i].file_path)
                    CommonUtils.imageBrower(context, images, fcfRv)
                }
            }
        })
        adapter.clear()
        // The search key hides the keyboard and reloads from page 1 with the current text as
        // keyword. Returning true consumes that action, and every other action falls through with
        // false.
        etSearchContent.setOnEditorActionListener { v, actionId, event ->
            if(actionId  == EditorInfo.IME_ACTION_SEARCH){
                CommonUtils.hideSoft(context, etSearchContent)
                getData(true )
                return@setOnEditorActionListener true
            }
            false
        }
        etSearchContent.addTextChangedListener(object :TextWatcher{
            override fun afterTextChanged(s: Editable) {
                // Clearing the field reloads page 1 without a keyword, so the unfiltered list
                // returns without pressing search.
                if (s.toString().isEmpty()){
                    getData(true)
                    CommonUtils.hideSoft(context, etSearchContent)
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

        })
        getData(true)
    }

    // The page counter changes before the request is built. For example, after two load-mores page
    // is 3 and page_index is sent as "3".
    fun getData(b: Boolean) {
        if (b){
            page = 1
        }else{
            page++
        }
        val map = MapUtils.createMap()
        val observable = Api.getDefault().lawcase_file(map)
        // The keyword is sent only when the field holds text, so an empty field lists every file
        // of the case.
        if (!isEmpty(etSearchContent.text.toString())) {
            map.put("keyword", etSearchContent.text.toString())
        }
        map.put("law_case_id", lawCaseId)
        map.put("page_index", page.toString())
        map.put("page_size", pageSize.toString())
        // The subscription is tied to the host activity's lifecycleSubject and ends on DESTROY, so
        // the host must be a BaseActivity or the cast fails.
        HttpUtil.getInstance().toSubscribe(observable, object : ProgressSubscriber<List<ProcessFile>>(context){
            override fun _onNext(ls: List<ProcessFile>) {
                // A full reload drops the old rows only when the response arrives, so the old list
                // stays visible while waiting.
                if (b) {
                    modelList.clear()
                    adapter.clear()
                }
                modelList.addAll(ls)
                adapter.addAll(ls)

                // For example, a page of 4 items with pageSize 10 ends paging, while a full page
                // of 10 leaves load-more active.
                if (ls.size < pageSize) {
                    adapter.stopMore()
                }
            }

            // A failed full reload empties the list and shows a toast only when no network is
            // available. A failed load-more just stops paging and keeps the rows already shown.
            override fun onError(e: Throwable) {
                this.dismissProgressDialog()
                if (b)  {
                    modelList.clear()
                    adapter.clear()
                    e.printStackTrace()
                    if (!NetworkUtils.getInstance().isNetworkAvailable(MyApplication.getInstances())) {
                        ToastUtils.getInstance().toastShow("请检查网络")
                    }

                }else{
                    adapter.stopMore()
                }
            }
        },"lawcase_file", ActivityLifeCycleEvent.DESTROY,(context as BaseActivity).lifecycleSubject
            ,false,false,false)
    }
}
