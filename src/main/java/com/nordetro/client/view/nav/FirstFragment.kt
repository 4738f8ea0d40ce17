/*
 * Shows the fragment_first layout as a static page, with no lazy loading or data setup.
 */
package com.nordetro.client.view.nav

import com.nordetro.client.R
import com.nordetro.client.base.BaseFragment

class FirstFragment : BaseFragment() {

  override fun setLayout(): Int {
    return R.layout.fragment_first
  }

  override fun lazyLoad() {
  }

  override fun initFragmentData() {

  }
}
