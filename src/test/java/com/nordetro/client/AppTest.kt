/*
 * Shared Robolectric base for the app's tests. Each test gets a fresh ApiServer whose base URL
 * goes into Api.BASE_URL. RxJava's IO scheduler and the Android main-thread scheduler are both
 * replaced by the immediate one, so an API call finishes inside the call that triggers it. Screens
 * are opened through start, which keeps their controllers so that stopServer can tear them down.
 * The other helpers read what screens show, press dialog buttons and run the main looper. login
 * repeats the SMS sign-in using the code read from the server's log.
 */
package com.nordetro.client

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.nordetro.client.retrofit.http.Api
import com.nordetro.client.retrofit.util.MapUtils
import com.nordetro.client.utils.UserInfoUtils
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import rx.Scheduler
import rx.android.plugins.RxAndroidPlugins
import rx.android.plugins.RxAndroidSchedulersHook
import rx.plugins.RxJavaHooks
import rx.schedulers.Schedulers
import server.ApiServer

/**
 * Runs each test against the server stand-in on a free port, with requests answered on the
 * calling thread, and destroys the screens it opened afterwards.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: ApiServer
    private val controllers = ArrayList<ActivityController<*>>()

    @Before
    fun startServer() {
        server = ApiServer(0)
        server.start()
        // Every request made through Api during the test goes to this server, because the base URL
        // is switched before any screen is started.
        Api.BASE_URL = server.baseUrl()
        // FileProvider keeps the roots it found first; Robolectric makes new directories for each test.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // The immediate scheduler runs subscribeOn(io) work on the calling thread, so results are
        // ready as soon as the looper is idled.
        RxJavaHooks.setOnIOScheduler { Schedulers.immediate() }
        // RxAndroidPlugins accepts only one schedulers hook and refuses a second registration, so
        // reset clears the hook left by the previous test first.
        RxAndroidPlugins.getInstance().reset()
        RxAndroidPlugins.getInstance().registerSchedulersHook(object : RxAndroidSchedulersHook() {
            override fun getMainThreadScheduler(): Scheduler = Schedulers.immediate()
        })
    }

    @After
    fun stopServer() {
        // Screens are torn down newest first. Each teardown is wrapped so that a screen the test
        // already finished or destroyed cannot stop the remaining ones or the server shutdown.
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        server.stop()
        // Resetting the hooks gives later code the real IO scheduler back.
        RxJavaHooks.reset()
    }

    val app get() = RuntimeEnvironment.getApplication()

    /** Signs in through the API the way LoginActivity does, with the code from the server's log. */
    fun login(phone: String = "13800138000") {
        // send_code makes the server record a code for the phone. smsCode then reads that code
        // back to build the sms_login request, whose returned data is stored as the signed-in
        // user.
        Api.getDefault().send_code(MapUtils.createMap().apply { put("phone", phone); put("code_type", "403") }).toBlocking().first()
        val map = MapUtils.createMap().apply { put("mobile", phone); put("verify_code", smsCode(phone)) }
        UserInfoUtils.saveInfo(app, Api.getDefault().sms_login(map).toBlocking().first().data)
    }

    /**
     * The code is the last six characters of the newest log line that mentions the phone. last
     * throws when no line matches.
     */
    fun smsCode(phone: String): String = server.log().last { it.contains(phone) }.takeLast(6)

    fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T {
        // setup drives the activity through create, start, resume and visible. The controller is
        // kept so the test can pause or destroy the screen later and stopServer can clean it up.
        val controller = Robolectric.buildActivity(cls, intent ?: Intent(app, cls)).setup()
        controllers.add(controller)
        // Idling runs whatever the screen posted to the main looper during setup before the test
        // looks at it.
        idle()
        return controller.get()
    }

    /** Opens the screen that the given one started last. */
    fun startNext(from: Activity): Activity {
        // nextStartedActivity takes the intent off the shadow's queue, so each started screen can
        // be opened this way only once.
        val intent = shadowOf(from).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        return start(Class.forName(intent.component!!.className) as Class<Activity>, intent)
    }

    /** The controller that drives the given screen, to pause, resume or destroy it. */
    fun controller(of: Activity) = controllers.first { it.get() === of }

    /**
     * Like startNext, this consumes the intent, and it gives null when the screen started nothing.
     */
    fun nextClass(from: Activity): String? = shadowOf(from).nextStartedActivity?.component?.className

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Waits (running the main looper) until the condition holds, up to 5 s. */
    fun waitFor(condition: () -> Boolean) {
        // The deadline is fixed once, five seconds from the first check.
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            // check throws IllegalStateException with "timed out" once the deadline has passed
            // without the condition holding.
            check(System.currentTimeMillis() < end) { "timed out" }
            idle()
            // The short sleep lets work on other threads, such as image loads, progress between
            // looper runs.
            Thread.sleep(10)
        }
    }

    /** Taps a button of the alert dialog shown last. */
    fun clickDialog(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        // The tap's effects, such as requests and screen starts, have been run by the time this
        // returns.
        idle()
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** The texts of the visible text views under the view. */
    fun texts(view: View): List<String> = when {
        // A view that is not VISIBLE drops its whole subtree. Texts come depth-first in child
        // order, EditText and Button count as TextView, and any other leaf gives nothing.
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Starting at the decor view includes the title bar and any other window content.
     */
    fun texts(activity: Activity) = texts(activity.window.decorView)
}
