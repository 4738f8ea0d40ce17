/*
 * Picks the first screen at launch. When Hawk's "isfirst" holds "1" it opens LoginActivity or
 * MainActivity, depending on whether a token is stored, and then finishes itself. Otherwise it
 * stays open and pages through four guide fragments. onCreate sets the layout before initData
 * because initData reaches asViewPager through the synthetic view binding.
 */
package com.nordetro.client.view

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import com.nordetro.client.R
import com.nordetro.client.base.BaseActivity
import com.nordetro.client.utils.UserInfoUtils
import com.nordetro.client.view.main.MainActivity
import com.nordetro.client.view.nav.FirstFragment
import com.nordetro.client.view.nav.FourFragment
import com.nordetro.client.view.nav.ThreeFragment
import com.nordetro.client.view.nav.TwoFragment
import com.orhanobut.hawk.Hawk
import kotlinx.android.synthetic.main.activity_splash.*

/**
 * The launcher. Until the guide has been seen (Hawk "isfirst" is "1") it shows the four guide
 * pages, whose last one leads to login; afterwards it opens the main screen when a token is
 * stored, else login.
 */
class SplashActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        setStatusBarTrans()
        initData()
        initListener()
    }

    override fun initData() {
        // Any other stored value, or no value at all, counts as a first start and falls through to
        // the guide.
        if (Hawk.get<String>("isfirst") == "1") {
            // finish follows the start so that the back key from the next screen does not return
            // to this one.
            openActivity(if (isEmpty(UserInfoUtils.getToken())) LoginActivity::class.java else MainActivity::class.java)
            finish()
            return
        }
        // The four fragments are built once and kept in this list, so getItem hands back the same
        // instance for a position each time it is asked.
        val pages = listOf<Fragment>(FirstFragment(), TwoFragment(), ThreeFragment(), FourFragment())
        asViewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment = pages[position]

            override fun getCount(): Int = pages.size
        }
    }

    override fun initListener() {
    }
}
