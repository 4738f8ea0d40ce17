/*
 * Builds the home screen, shows the lawyer-question entry only when the stored "showChat" flag is
 * "1", and sends taps on each entry to its activity. It also starts a three-image auto-turning
 * banner and fetches the user profile. initFragmentData does all the setup and registers with
 * EventBus, and onDestroy unregisters. Each profile response stores the first record in mModel,
 * which the auth entry's click handler reads. Each UpdateInfoEvent triggers a fresh fetch.
 */
package com.nordetro.client.view.main

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView

import com.bigkoo.convenientbanner.holder.CBViewHolderCreator
import com.bigkoo.convenientbanner.holder.Holder
import com.bigkoo.convenientbanner.listener.OnPageChangeListener
import com.bumptech.glide.Glide
import com.nordetro.client.R
import com.nordetro.client.base.BaseActivity
import com.nordetro.client.base.BaseFragment
import com.nordetro.client.models.UpdateInfoEvent
import com.nordetro.client.models.UserModel
import com.nordetro.client.retrofit.http.Api
import com.nordetro.client.retrofit.http.HttpUtil
import com.nordetro.client.retrofit.http.ProgressSubscriber
import com.nordetro.client.retrofit.util.ActivityLifeCycleEvent
import com.nordetro.client.retrofit.util.MapUtils
import com.nordetro.client.utils.UserInfoUtils
import com.nordetro.client.view.auth.AuthDetailActivity
import com.nordetro.client.view.auth.PersonAuthActivity
import com.nordetro.client.weight.OvalIndicator
import com.orhanobut.hawk.Hawk

import kotlinx.android.synthetic.main.fragment_home.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class HomeFragment : BaseFragment() {

    lateinit var mModel: UserModel

    override fun setLayout(): Int {
        return R.layout.fragment_home
    }

    override fun initFragmentData() {
        amlLlLsdyCon.setOnClickListener {
            openActivity(context, LsdyActivity::class.java)
        }
        // Only the exact string "1" shows the entry. A missing key or any other value hides it.
        // INVISIBLE keeps its layout space, and turning clickable off stops taps on the hidden
        // view.
        val showChat = Hawk.get<String>("showChat")
        logD("showChat=$showChat")
        if (showChat == "1") {
            amlLlLsdyCon.visibility = View.VISIBLE
            amlLlLsdyCon.isClickable = true
        } else {
            amlLlLsdyCon.visibility = View.INVISIBLE
            amlLlLsdyCon.isClickable = false
        }
        EventBus.getDefault().register(this)

        // The banner list must be filled before ininTopBanner hands it to setPages. Its three
        // entries match the count of 3 passed to the indicator.
        ls_banner.add(R.mipmap.icon_banner1)
        ls_banner.add(R.mipmap.icon_banner2)
        ls_banner.add(R.mipmap.icon_banner3)

        amlLlAjwtCon.setOnClickListener {
            openActivity(context, CaseDelegateActivity::class.java)
        }

        // mModel is set only by a non-empty user_info response, so a tap before that arrives
        // opens nothing. Status "0" opens PersonAuthActivity; any other value opens
        // AuthDetailActivity.
        amlLlAuth.setOnClickListener {
            if (!::mModel.isInitialized) return@setOnClickListener
            if (mModel.verify_status == "0") {
                openActivity(context, PersonAuthActivity::class.java)
            } else {
                openActivity(context, AuthDetailActivity::class.java)
            }
        }

        ininTopBanner()

        getData()
    }

    private fun getData() {

        val map = MapUtils.createMap()

        // MapUtils builds the request parameters with no extra fields added.
        val observable = Api.getDefault().user_info(map)
        // The subscription is tied to the host activity's lifecycleSubject with the DESTROY event.
        // Because context is cast to BaseActivity, the fragment must be attached to a BaseActivity
        // or the cast throws.
        HttpUtil.getInstance().toSubscribe(observable, object : ProgressSubscriber<List<UserModel>>(context) {
            override fun _onNext(ls: List<UserModel>) {
                // The list is saved even when empty. The name label only changes when realname is
                // non-empty, so otherwise the previous text stays.
                UserInfoUtils.saveInfo(context, ls)
                if (ls.isNotEmpty()) {
                    mModel = ls.get(0)
                    if (!isEmpty(ls[0].realname)) {
                        amlTvRealName.text = ls[0].realname
                    }
                }
            }

        }, "user_info", ActivityLifeCycleEvent.DESTROY, (context as BaseActivity).lifecycleSubject, false, false, false)


    }

    /**
     * Any UpdateInfoEvent re-runs the profile request, which refreshes mModel and the name label.
     */
    @Subscribe
    fun event(event: UpdateInfoEvent) {
        getData()
    }

    /**
     * This is a property initializer, so it already exists when initFragmentData fills it.
     */
    private var ls_banner = ArrayList<Int>()

    /**
     * The banner's own page dots are hidden, and amlOvalIndicator is redrawn with a fixed count of
     * 3 on every page selection. For example, selecting page 2 highlights the third dot.
     */
    private fun ininTopBanner() {
        amlBanner
                .setPages(object : CBViewHolderCreator {
                    override fun getLayoutId(): Int {
                        return R.layout.item_image
                    }

                    override fun createHolder(itemView: View): Holder<Int> {
                        // context!! requires the fragment to be attached when the banner creates
                        // its holders.
                        return LocalImageHolderView(itemView, context!!)
                    }
                }, ls_banner).setPointViewVisible(false)
                .startTurning(4000)

        amlBanner.setOnItemClickListener { }
        amlBanner.setOnPageChangeListener(object : OnPageChangeListener {
            override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {

            }

            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {

            }

            override fun onPageSelected(position: Int) {
                amlOvalIndicator.setupWithViewPager(3, position)
            }
        })

        amlBanner.startTurning()

        // Highlights the first dot before any page-change callback arrives.
        amlOvalIndicator.setupWithViewPager(3, 0)
    }

    /**
     * initView assigns img before updateUI uses it with img!!. updateUI loads the drawable
     * resource id through Glide as a bitmap, showing the first banner image as a placeholder.
     */
    inner class LocalImageHolderView(itemView: View, val context: Context) : Holder<Int>(itemView) {

        private var img: ImageView? = null

        override fun initView(itemView: View) {
            img = itemView.findViewById(R.id.item_image)
        }

        override fun updateUI(data: Int) {
            Glide.with(context).load(data)
                    .asBitmap()
                    .placeholder(R.mipmap.icon_banner1)
                    .into(img!!)

        }
    }

    /**
     * All loading happens in initFragmentData, so this hook does nothing.
     */
    override fun lazyLoad() {

    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
}
