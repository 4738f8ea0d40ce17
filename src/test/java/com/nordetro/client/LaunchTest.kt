/*
 * Checks what the launcher activity does on the first start and on later ones, going through the
 * manifest's launch intent so the real entry point is used. The first test pages to the last guide
 * page and taps tvStartNow, then checks the flags stored in Hawk and that login comes next. The
 * second sets isfirst itself and shows that a stored token decides between login and the main
 * screen.
 */
package com.nordetro.client

import android.app.Activity
import android.support.v4.view.ViewPager
import android.view.View
import com.nordetro.client.retrofit.http.Api
import com.nordetro.client.view.LoginActivity
import com.nordetro.client.view.main.MainActivity
import com.orhanobut.hawk.Hawk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LaunchTest : AppTest() {

    /** The app's start: the manifest's launcher activity. */
    private fun launch(): Activity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        return start(Class.forName(intent.component!!.className) as Class<Activity>, intent)
    }

    @Test
    fun firstStartShowsTheGuideWhoseLastPageLeadsToLogin() {
        val splash = launch()
        val pager = splash.findViewById<ViewPager>(R.id.asViewPager)
        // Four guide pages; tvStartNow is on the last one, at index 3.
        assertEquals(4, pager.adapter!!.count)
        pager.currentItem = 3
        idle()
        splash.findViewById<View>(R.id.tvStartNow).performClick()
        assertEquals("1", Hawk.get<String>("isfirst"))
        assertEquals(LoginActivity::class.java.name, nextClass(splash))
        assertTrue(splash.isFinishing)
        // Finishing the guide also stores the privacy address and the chat flag in Hawk.
        assertEquals(Api.privacyUrl(), Hawk.get<String>("privacy_url"))
        assertEquals("1", Hawk.get<String>("showChat"))
    }

    @Test
    fun laterStartsGoToLoginOrWithATokenToTheMainScreen() {
        Hawk.put("isfirst", "1")
        assertEquals(LoginActivity::class.java.name, nextClass(launch()))
        login()
        val splash = launch()
        assertEquals(MainActivity::class.java.name, nextClass(splash))
        assertTrue(splash.isFinishing)
    }
}
