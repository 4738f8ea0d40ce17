/*
 * Shows a swipeable gallery of the image addresses passed in the intent, with a one-based
 * "position/total" counter. initData builds a PagerAdapter that creates one ImageView per page on
 * demand, loads it with Glide and removes it again in destroyItem. initListener keeps the counter
 * in step with the selected page. The adapter reads the images field, so that field is filled
 * before the adapter is set.
 */
package com.nordetro.client.view.main

import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.nordetro.client.R
import com.nordetro.client.base.BaseActivity
import kotlinx.android.synthetic.main.activity_image_browse.*

/**
 * The image browser: one page per image address in EXTRA_IMAGES, "n/total" above; a tap closes it.
 */
class ImageBrowseActivity : BaseActivity() {
    private var images: ArrayList<String> = ArrayList()

    override fun initData() {
        // A missing extra leaves an empty list, so getCount is zero and no page is ever built.
        images = intent.getStringArrayListExtra(EXTRA_IMAGES) ?: ArrayList()
        aibViewPager.adapter = object : PagerAdapter() {
            override fun getCount(): Int = images.size

            // instantiateItem returns the ImageView itself as the page key, so an identity check
            // is enough to match a view to its page.
            override fun isViewFromObject(view: View, any: Any): Boolean = view === any

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val image = ImageView(this@ImageBrowseActivity)
                image.setOnClickListener { finish() }
                Glide.with(this@ImageBrowseActivity).load(images[position]).placeholder(R.mipmap.default_z).into(image)
                container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                return image
            }

            override fun destroyItem(container: ViewGroup, position: Int, any: Any) {
                container.removeView(any as View)
            }
        }
        showIndex(0)
    }

    override fun initListener() {
        aibViewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                showIndex(position)
            }
        })
    }

    private fun showIndex(position: Int) {
        // Pager positions start at zero and the counter starts at one, so position 2 of 5 images
        // reads "3/5".
        aibTvIndex.text = "${position + 1}/${images.size}"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_browse)
        setStatusBarTrans()
        initData()
        initListener()
    }

    companion object {
        const val EXTRA_IMAGES = "images"
    }
}
