/*
 * Shows the app's main screen: a tab bar and a view pager holding a home page and a "mine" page,
 * with each tab index used as the page index. On creation it loads version info from the server
 * and compares it with the installed version name. If the server's is higher, it asks for storage
 * permission and then calls checkVersion; after a denial, the route through the settings screen
 * comes back through onActivityResult. Selecting a tab moves the pager, marks that tab's text as
 * selected and sets the status bar flags for that page.
 */
package com.nordetro.client.view.main

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.app.ActivityCompat
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import cn.finalteam.rxgalleryfinal.RxGalleryFinalApi

import com.nordetro.client.R
import com.nordetro.client.base.ActivityManager
import com.nordetro.client.base.BaseActivity
import com.nordetro.client.models.VersionModel
import com.nordetro.client.retrofit.http.Api
import com.nordetro.client.retrofit.http.HttpUtil
import com.nordetro.client.retrofit.http.ProgressSubscriber
import com.nordetro.client.retrofit.util.ActivityLifeCycleEvent
import com.nordetro.client.retrofit.util.MapUtils
import com.nordetro.client.utils.DialogUtils
import com.nordetro.client.utils.GetTime
import com.nordetro.client.utils.JumpPermissionManagement
import com.nordetro.client.utils.PermissionUtils
import com.nordetro.client.utils.PxDp
import com.nordetro.client.utils.StoragePermissionManager
import com.nordetro.client.utils.VersionUtils

import kotlinx.android.synthetic.main.activity_main_layout.*

class MainActivity : BaseActivity() {
    // Holds the custom tab view for each tab index (0 and 1), so onTabSelected can mark only the
    // chosen tab's text as selected.
    private var mapView = HashMap<Int,ViewHolder>()
    // The order here is the pager's page order, and it must match the tab order, since
    // tab.position is used directly as the pager item.
    var fragmentList =  ArrayList<Fragment>()
    inner class ViewHolder(var parent: View){
        var tv: TextView = parent.findViewById(R.id.home_action_item_tv)
    }
    // Reads fragmentList on every call, so pages come from the fragments added in initData.
    inner class MyFrageStatePagerAdapter(fm: FragmentManager?) : FragmentStatePagerAdapter(fm)  {
        override fun getItem(position: Int): Fragment {
            return fragmentList[position]
        }
        override fun getCount(): Int {
            return fragmentList.size
        }
    }
    // Kept apart from fragmentList so camera results can be handed to it; it is assigned in
    // initData, which runs in onCreate.
    lateinit var mineFragment: MineFragment
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_layout)
        // Runs before any tab exists, giving the status bar the layout for page 0 at startup.
        initStatusBar(0)
        initData()
        initListener()
    }
    private fun initStateBar(){
        setStatusBarTrans()
    }
    override fun initListener() {
    }
    @SuppressLint("RestrictedApi")
    override fun initData() {

        var paramss= MapUtils.createMap()
        var observable= Api.getDefault().newVersionInfo(paramss)
        HttpUtil.getInstance().toSubscribe(observable,object : ProgressSubscriber<List<VersionModel>>(this) {
            override fun _onNext(t: List<VersionModel>?) {
                // A null list makes t!! throw inside this callback.
                assert(t != null)
                if (t!!.isNotEmpty()) {
                    // The versions are compared part by part as numbers, a missing part counting
                    // as 0, so "1.1" is above "1.0.9"; a version with a non-digit part makes toInt throw.
                    val mVersion = t[0].version.split(".").map { it.toInt() }
                    val versionName = VersionUtils.getInstance().getVersionName(this@MainActivity).split(".").map { it.toInt() }
                    // For example, server "1.2.0" against installed "1.1.5" first differs at index
                    // 1, and 2 > 1 starts the update. Equal versions, or a server version that
                    // matches only a prefix of a longer installed one such as "1.1" against
                    // "1.1.3", give null and no update.
                    val differing = mVersion.indices.firstOrNull { mVersion[it] != versionName.getOrElse(it) { 0 } }
                    if (differing != null && mVersion[differing] > versionName.getOrElse(differing) { 0 }) {
                        //更新app
                        requestCheckVersionPermission()
                    }
                }
            }
        },"user_info", ActivityLifeCycleEvent.DESTROY,lifecycleSubject,false,false,false)
        mineFragment = MineFragment()
        fragmentList.add(HomeFragment())
        fragmentList.add(mineFragment)
        val view1 = LayoutInflater.from(this).inflate(R.layout.home_action_1, null)
        val view2 = LayoutInflater.from(this).inflate(R.layout.home_action_2, null)
        mapView.put(0,ViewHolder(view1))
        mapView.put(1,ViewHolder(view2))
        // The listener is attached only after both tabs are added, so this initial selection of
        // tab 0 does not run onTabSelected.
        homeTabLayout.addTab(homeTabLayout.newTab().setCustomView(view1),true)
        homeTabLayout.addTab(homeTabLayout.newTab().setCustomView(view2),false)
        homeTabLayout.setOnTabSelectedListener(object : TabLayout.OnTabSelectedListener{
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Passing false switches pages without the scroll animation.
                homeViewPager.setCurrentItem(tab.position,false)
                for(position in mapView.keys){
                    // Sets isSelected to true for the chosen tab's text and false for every other
                    // tab's.
                    mapView.get(position)!!.tv.isSelected = position==tab.position
                }
                initStatusBar(tab.position)
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

        })
        homeViewPager.adapter = MyFrageStatePagerAdapter(supportFragmentManager)
        homeViewPager.currentItem= 0
        // With only two pages, a limit of 2 keeps both fragments alive while either is shown.
        homeViewPager.setOffscreenPageLimit(2)//不销毁fragment以保存状态

    }
    // Both branches lay the pager out the same way, with a 48 dp bottom margin and a transparent
    // status bar. Only position 1 adds SYSTEM_UI_FLAG_LIGHT_STATUS_BAR. Below Lollipop nothing
    // changes.
    private fun initStatusBar(position: Int){
        if(position==1){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val mParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                mParams.setMargins(0,0,0, PxDp.dip2px(this,48f))
                homeViewPager.layoutParams= mParams
                val decorView = window.decorView
                val option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                decorView.systemUiVisibility = option
                window.statusBarColor = Color.TRANSPARENT
            }
        }else{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val mParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                mParams.setMargins(0,0,0, PxDp.dip2px(this,48f))
                homeViewPager.layoutParams= mParams
                val decorView = window.decorView
                val option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                decorView.systemUiVisibility = option
                window.statusBarColor = Color.TRANSPARENT
            }
        }
    }
    // When the permission is granted, the version check runs at once. On a denial, a dialog is
    // shown only if no rationale can be shown and the permission is still denied; it then offers
    // to open the storage settings. Any other denial does nothing.
    private fun requestCheckVersionPermission(){
        StoragePermissionManager.getInstance().checkStoragePermission(this, object : StoragePermissionManager.IStoragePermissionResult{
            override fun permissionSuccess() {
                checkVersion()
            }

            override fun permissionFail() {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this@MainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        && ActivityCompat.checkSelfPermission(this@MainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_DENIED ){
                    //被拒绝的权限
                    DialogUtils.getInstance().showTipDialog(this@MainActivity,this@MainActivity.getString(R.string.permissionSetStorageContent),object : DialogUtils.CancelClick{
                        override fun cancel() {
                        }

                    },object :DialogUtils.ConfirmClick{
                        override fun confirm() {
                            // The result of the settings screen comes back in onActivityResult
                            // with REQUEST_SET_STORAGE.
                            JumpPermissionManagement.goToSetStorage(this@MainActivity)
                        }
                    })
                }
            }
        })
    }
    // When forceUpDate is set, a single press closes every activity. Otherwise, when
    // isFastDoubleClick(2000) returns false, the press only shows a toast; only a press for which
    // it returns true closes all activities.
    override fun onBackPressed() {
        if(forceUpDate) {
            ActivityManager.getInstance().removeAllActivity()
        }else{
            if(!GetTime.getInstance().isFastDoubleClick(2000)){
                showToast("再按一次退出程序")
                return
            }
            ActivityManager.getInstance().removeAllActivity()
        }
    }

    // The superclass is called first, so it sees every result before the checks below.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Camera results go to mineFragment only when RESULT_OK.
        if(requestCode == RxGalleryFinalApi.TAKE_IMAGE_REQUEST_CODE && resultCode == Activity.RESULT_OK){
            mineFragment.onActivityResult(requestCode,resultCode,data)
        }
        // Back from the storage settings, the version check runs only if storage permission is
        // now held.
        if(requestCode == JumpPermissionManagement.REQUEST_SET_STORAGE && !PermissionUtils.getInstance().lacksPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            //已经同意权限了
            checkVersion()
        }
    }
}
