/*
 * Lets the user pick a case type from a list loaded by the questions_type request and hands the
 * choice back to the activity that started this one. onCreate sets the layout before initData,
 * since initData looks up the title view and the list, and then initListener wires the back
 * button. The list rows and modelList are filled from the same response, so a clicked position
 * points at the matching entry in modelList.
 */
package com.nordetro.client.view.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import com.jude.easyrecyclerview.adapter.BaseViewHolder
import com.jude.easyrecyclerview.adapter.RecyclerArrayAdapter
import com.nordetro.client.R
import com.nordetro.client.base.BaseActivity
import com.nordetro.client.models.CaseTypeBean
import com.nordetro.client.retrofit.http.Api
import com.nordetro.client.retrofit.http.HttpUtil
import com.nordetro.client.retrofit.http.ProgressSubscriber
import com.nordetro.client.retrofit.util.ActivityLifeCycleEvent
import com.nordetro.client.retrofit.util.MapUtils
import com.nordetro.client.viewholder.ChooseTypeViewHolder

import kotlinx.android.synthetic.main.activity_choose_case_type.*

class ChooseCaseTypeActivity : BaseActivity() {
    private lateinit var adapter: RecyclerArrayAdapter<CaseTypeBean>
    // Holds the same items in the same order as the adapter, so click positions can be looked up
    // here.
    private var modelList: MutableList<CaseTypeBean> = mutableListOf()

    override fun initData() {
        findViewById<TextView>(R.id.tvTitle).text = "选择类型"
        acctRv.layoutManager = LinearLayoutManager(this)
        adapter = object : RecyclerArrayAdapter<CaseTypeBean>(this) {
            override fun OnCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<CaseTypeBean> {
                return ChooseTypeViewHolder(parent)
            }
        }
        acctRv.adapter = adapter
        // Returns the chosen type's id and title as extras with RESULT_OK and closes, and the
        // caller reads them in onActivityResult.
        adapter.setOnItemClickListener { position ->
            var i = Intent()
            i.putExtra("typeId",modelList[position].questions_type_id)
            i.putExtra("typeTitle",modelList[position].questions_type_title)

            setResult(Activity.RESULT_OK,i)
            finish()
        }
        getData()
    }

    private fun getData() {
        var map = MapUtils.createMap()
        var observable = Api.getDefault().questions_type(map)
        HttpUtil.getInstance().toSubscribe(observable, object : ProgressSubscriber<List<CaseTypeBean>>(this) {
            override fun _onNext(ls: List<CaseTypeBean>) {
                // Clears before adding so a repeated load replaces the rows instead of appending
                // to them.
                modelList.clear()
                modelList.addAll(ls)
                adapter.clear()
                adapter.addAll(modelList)
            }
        }, "questions_type", ActivityLifeCycleEvent.DESTROY, lifecycleSubject, false, false, false)
    }

    override fun initListener() {
        // Closes without calling setResult, so the caller gets Android's default RESULT_CANCELED
        // and no extras.
        findViewById<RelativeLayout>(R.id.rlTitleBack).setOnClickListener {
            this.finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_case_type)
        setStatusBarWhite()
        initData()
        initListener()
    }
}
