/*
 * Shows the fragment_four layout, whose start button stores the isfirst flag as 1 in Hawk, opens
 * LoginActivity and finishes the host activity.
 */
package com.nordetro.client.view.nav

import com.nordetro.client.R
import com.nordetro.client.base.BaseFragment
import com.nordetro.client.view.LoginActivity
import com.orhanobut.hawk.Hawk
import kotlinx.android.synthetic.main.fragment_four.*

class FourFragment : BaseFragment() {

  override fun setLayout(): Int {
    return R.layout.fragment_four
  }

  override fun lazyLoad() {
  }

  override fun initFragmentData() {


    tvStartNow.setOnClickListener {
      Hawk.put("isfirst", "1")
      openActivity(context, LoginActivity::class.java)
      // Finishing the host activity means pressing back in LoginActivity does not return to this
      // page.
      activity!!.finish()
    }
  }
}
