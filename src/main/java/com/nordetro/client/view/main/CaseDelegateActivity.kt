/*
 * Shows two CaseDelegateFragment pages, built with 0 and 1, in a ViewPager tied to a sliding tab
 * strip. initData fills mFagments before it creates the adapter. The adapter reads that list and
 * tabTitleArray by position, so the two must stay the same length and order.
 */
package com.nordetro.client.view.main

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import com.nordetro.client.R
import com.nordetro.client.base.BaseActivity
import kotlinx.android.synthetic.main.activity_case_delegate.*

class CaseDelegateActivity : BaseActivity() {
    // Index i titles the page at mFagments[i]. Adding a fragment without a matching title makes
    // getPageTitle go out of bounds.
    private val tabTitleArray = arrayOf("进行中", "已完成")
    private val mFagments = ArrayList<Fragment>()
    private lateinit var mAdapter: MyPagerAdapter

    fun getTabTitleArray(): Array<String> {
        return tabTitleArray
    }

    override fun initData() {
        tvTitle.text = "案件委托"
        // Page 0 gets argument 0 and page 1 gets argument 1, matching the two titles in order.
        mFagments.add(CaseDelegateFragment(0))
        mFagments.add(CaseDelegateFragment(1))
        mAdapter = MyPagerAdapter(supportFragmentManager)
        acdeViewPager.adapter = mAdapter
        acdeSlidingTabLayout.setViewPager(acdeViewPager)
    }

    override fun initListener() {
        rlTitleBack.setOnClickListener { finish() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_case_delegate)
        setStatusBarWhite()
        initData()
        initListener()
    }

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
