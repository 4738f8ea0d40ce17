/*
 * Shows one law case, identified by the law_case_id extra, as four tabbed pages, each a fragment
 * built with that id. onCreate sets the layout, then initData creates the fragments in the same
 * order as tabTitleArray and connects the ViewPager to the sliding tab layout. MyPagerAdapter
 * serves both lists by position.
 */
package com.nordetro.client.view.main

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import com.nordetro.client.R
import com.nordetro.client.base.BaseActivity
import kotlinx.android.synthetic.main.activity_case_detail.*

/**
 * 案件详情
 */
class CaseDetailActivity : BaseActivity() {

    private lateinit var mAdapter: MyPagerAdapter
    // Titles pair with mFagments by index, so this order must follow the add order in initData.
    val tabTitleArray: Array<String> = arrayOf("案件描述", "诉讼参与人", "案件进程", "案件资料")
    private val mFagments = ArrayList<Fragment>()
    var law_case_id: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_case_detail)
        setStatusBarWhite()
        initData()
        initListener()

    }

    override fun initData() {

        // Filled in by CaseDelegateFragment's click listener.
        law_case_id = intent.getStringExtra("law_case_id")
        tvTitle.text = "案件详情"
        mFagments.add(CaseDetailFragment(law_case_id))
        mFagments.add(CaseLitigantFragment(law_case_id))
        mFagments.add(CaseProcessFragment(law_case_id))
        mFagments.add(CaseFileFragment(law_case_id))
        mAdapter = MyPagerAdapter(supportFragmentManager)
        acdViewPager.adapter = mAdapter
        acdSlidingTabLayout.setViewPager(acdViewPager)
        // The limit equals the page count, so switching tabs never destroys a page.
        acdViewPager.offscreenPageLimit = tabTitleArray.size;

    }

    override fun initListener() {
        rlTitleBack.setOnClickListener { finish() }
    }


    // getItem hands back the prebuilt instances; the fragment manager asks for one only when it
    // holds no fragment for that position.
    inner class MyPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            return mFagments[position]
        }

        override fun getCount(): Int {
            return mFagments.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return tabTitleArray[position]
        }
    }
}
