/*
 * Tests LoginActivity against the local server: sending the SMS code and the countdown that
 * follows, wrong and right codes, and the order of the input checks. It also covers the privacy
 * page from the login and about screens, logout from the home screen, and the signing that every
 * API request carries. fill sets the phone, code and agreement box together, and click taps a view
 * and runs the looper, so each assertion sees the settled screen.
 */
package com.nordetro.client

import android.content.ComponentName
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.nordetro.client.retrofit.http.Api
import com.nordetro.client.retrofit.util.MapUtils
import com.nordetro.client.utils.CommonUtils
import com.nordetro.client.utils.MD5Utils
import com.nordetro.client.utils.UserInfoUtils
import com.nordetro.client.view.LoginActivity
import com.nordetro.client.view.main.AboutUsActivity
import com.nordetro.client.view.main.MainActivity
import com.nordetro.client.view.main.WebviewActivity
import com.orhanobut.hawk.Hawk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

class LoginTest : AppTest() {

    private fun LoginActivity.fill(phone: String, code: String, agreed: Boolean) {
        findViewById<EditText>(R.id.allEtPhone).setText(phone)
        findViewById<EditText>(R.id.allEtVerifyCode).setText(code)
        findViewById<CheckBox>(R.id.allCkProtocol).isChecked = agreed
    }

    private fun LoginActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    @Test
    fun loginWithTheSmsCodeOpensTheMainScreen() {
        // getActivityInfo throws NameNotFoundException for an activity the manifest does not
        // declare, so this proves LoginActivity is declared.
        assertNotNull(app.packageManager.getActivityInfo(ComponentName(app, LoginActivity::class.java), 0))
        val login = start(LoginActivity::class.java)
        login.fill("13800138000", "", true)
        login.click(R.id.tvSendVerifyCode)
        assertEquals("验证码已发送", toast())
        val send = login.findViewById<TextView>(R.id.tvSendVerifyCode)
        // While counting down, the button shows a number of seconds plus the retry suffix and is
        // disabled.
        assertTrue(send.text.matches(Regex("\\d+s后重试")))
        assertFalse(send.isEnabled)
        controller(login).pause()
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS)
        // After ten seconds spent paused, the countdown is still running on resume, so pausing
        // neither ends nor resets it.
        controller(login).resume()
        assertFalse(send.isEnabled)
        ShadowLooper.idleMainLooper(61, java.util.concurrent.TimeUnit.SECONDS)
        // 61 seconds later the countdown has ended, and the button shows get_verify_tip and is
        // enabled again.
        assertEquals(login.getString(R.string.get_verify_tip), send.text.toString())
        assertTrue(send.isEnabled)
        controller(login).pause()
        ShadowLooper.idleMainLooper(70, java.util.concurrent.TimeUnit.SECONDS)
        controller(login).resume()
        // A pause and resume after the end leaves the button enabled and does not restart the
        // countdown.
        assertTrue(send.isEnabled)
        login.click(R.id.tvSendVerifyCode)
        assertTrue(send.text.matches(Regex("\\d+s后重试")))
        assertFalse(send.isEnabled)
        ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.SECONDS)
        // A second send restarts the countdown, which is still running 30 seconds later.
        assertFalse(send.isEnabled)

        // Chooses a code sure to be wrong: "000000", or "111111" if "000000" happens to be the
        // real one.
        login.fill("13800138000", "000000".takeIf { it != smsCode("13800138000") } ?: "111111", true)
        login.click(R.id.allTvLogin)
        assertEquals("验证码错误", toast())
        assertFalse(login.isFinishing)

        login.fill("13800138000", smsCode("13800138000"), true)
        login.click(R.id.allTvLogin)
        // The right code opens MainActivity, finishes the login screen and stores the token and
        // name the server returned.
        assertEquals(MainActivity::class.java.name, nextClass(login))
        assertTrue(login.isFinishing)
        assertFalse(UserInfoUtils.getToken().isEmpty())
        assertEquals("张三", UserInfoUtils.getRealname())
    }

    @Test
    fun loginChecksPhoneThenCodeThenAgreement() {
        val login = start(LoginActivity::class.java)
        // Ten digits is one short of a valid number, so both send and login stop at the phone
        // check.
        login.fill("1380013800", "123456", true)
        login.click(R.id.tvSendVerifyCode)
        assertEquals("请输入正确的手机号码", toast())
        login.click(R.id.allTvLogin)
        assertEquals("请输入正确的手机号码", toast())
        login.fill("13800138000", "", false)
        login.click(R.id.allTvLogin)
        assertEquals("请输入验证码", toast())
        login.fill("13800138000", "123456", false)
        login.click(R.id.allTvLogin)
        // The checks run in the order phone, code, agreement. Each message appears only once the
        // earlier inputs pass, and no screen is started.
        assertEquals("请阅读并选中同意隐私政策", toast())
        assertNull(nextClass(login))
        // Tapping the allRlCkCon row toggles the checkbox, on and then off again.
        login.click(R.id.allRlCkCon)
        assertTrue(login.findViewById<CheckBox>(R.id.allCkProtocol).isChecked)
        login.click(R.id.allRlCkCon)
        assertFalse(login.findViewById<CheckBox>(R.id.allCkProtocol).isChecked)
    }

    @Test
    fun privacyPageOpensFromLoginAndAbout() {
        // Both entry points must open WebviewActivity with the privacy title and load
        // Api.privacyUrl().
        for ((screen, id) in listOf(start(LoginActivity::class.java) to R.id.allTvPrivacy,
                start(AboutUsActivity::class.java) to R.id.fmLlPrivacy)) {
            screen.findViewById<View>(id).performClick()
            val web = startNext(screen)
            assertEquals(WebviewActivity::class.java, web.javaClass)
            assertEquals("隐私政策", web.findViewById<TextView>(R.id.tvTitle).text.toString())
            // lastLoadedUrl is what the shadow WebView recorded from loadUrl, so the url extra
            // really reached the WebView.
            assertEquals(Api.privacyUrl(), shadowOf(web.findViewById<WebView>(R.id.awWebView)).lastLoadedUrl)
        }
    }

    @Test
    fun logoutAsksFirstThenClearsTheAccountAndOpensLogin() {
        Hawk.put("isfirst", "1")
        login()
        val main = start(MainActivity::class.java)
        main.findViewById<ViewPager>(R.id.homeViewPager).currentItem = 1
        idle()
        main.findViewById<View>(R.id.fmTvExit).performClick()
        // The negative button cancels: the token stays and the home screen is not finished.
        clickDialog(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(UserInfoUtils.getToken().isEmpty())
        assertFalse(main.isFinishing)

        main.findViewById<View>(R.id.fmTvExit).performClick()
        clickDialog(AlertDialog.BUTTON_POSITIVE)
        // The positive button clears the token and the name but keeps isfirst, so the next launch
        // skips the guide. It also opens login and finishes the home screen.
        assertTrue(UserInfoUtils.getToken().isEmpty())
        assertEquals("", UserInfoUtils.getRealname())
        assertEquals("1", Hawk.get<String>("isfirst"))
        val login = startNext(main) as LoginActivity
        assertTrue(main.isFinishing)

        login.click(R.id.allTvPrivacy)
        val privacy = shadowOf(login).nextStartedActivity
        assertEquals(WebviewActivity::class.java.name to Api.privacyUrl(), privacy.component!!.className to privacy.getStringExtra("url"))
        login.fill("13800138000", "", true)
        login.click(R.id.tvSendVerifyCode)
        login.fill("13800138000", smsCode("13800138000"), true)
        login.click(R.id.allTvLogin)
        // Signing in again in the same run must still give a home screen whose amlLlLsdyCon is
        // visible and clickable.
        val qa = startNext(login).findViewById<View>(R.id.amlLlLsdyCon)
        assertTrue(qa.visibility == View.VISIBLE && qa.isClickable)
    }

    @Test
    fun requestsAreSignedAndCarryTheTokenWhichTheServerRequires() {
        val map = MapUtils.createMap()
        // A new map is signed even without a login: sign is the MD5 of request_time followed by
        // MapUtils.SIGN. There is no token yet, so user_info answers 401.
        assertEquals(MD5Utils.getMD5(map["request_time"] + MapUtils.SIGN), map["sign"])
        assertNull(map["token"])
        assertEquals(401, Api.getDefault().user_info(map).toBlocking().first().code)
        login()
        val signed = MapUtils.createMap()
        // After login, createMap adds the stored token and the server answers 200. Replacing only
        // the sign turns the answer back to 401, so the server checks the signature.
        assertEquals(UserInfoUtils.getToken(), signed["token"])
        assertEquals(200, Api.getDefault().user_info(signed).toBlocking().first().code)
        assertEquals(401, Api.getDefault().user_info(signed.apply { put("sign", "x") }).toBlocking().first().code)
    }

    @Test
    fun phoneNumbersAndMd5() {
        // Accepted numbers have 11 digits and start with 1. The rejected ones are empty, one digit
        // short, one digit long, start with 2, have 2 as the second digit, or contain a letter.
        listOf("13800138000", "19912345678").forEach { assertTrue(it, CommonUtils.isPhoneNumber(it)) }
        listOf("", "1380013800", "138001380001", "23800138000", "12800138000", "1380013800a").forEach {
            assertFalse(it, CommonUtils.isPhoneNumber(it))
        }
        // MD5 of "abc" is the standard test value, so getMD5 must return lowercase hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Utils.getMD5("abc"))
    }
}
