/*
 * Robolectric tests for the main screen after login: tab paging and double-back exit, the
 * version-update offer and its storage-permission path, the home banner and entries, routing by
 * verification status, avatar changes through camera and gallery, upload failures, and two small
 * utilities. Every test sets server state first and then calls main(). main() grants the chosen
 * permissions, logs in and starts MainActivity, so the update check and permission prompts run
 * during that start. answer() walks AndPermission's two request activities. shown() runs the clock
 * until Glide's fade holds a bitmap, and pick() taps the upload action sheet.
 */
package com.nordetro.client

import android.Manifest.permission.*
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.graphics.*
import android.graphics.drawable.TransitionDrawable
import android.net.Uri
import android.provider.Settings
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.view.*
import android.widget.*
import cn.finalteam.rxgalleryfinal.RxGalleryFinalApi
import com.bigkoo.convenientbanner.ConvenientBanner
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable
import com.nordetro.client.models.UpdateInfoEvent
import com.nordetro.client.retrofit.http.Api
import com.nordetro.client.retrofit.util.*
import com.nordetro.client.utils.*
import com.nordetro.client.view.auth.*
import com.nordetro.client.view.main.*
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.*
import org.junit.*
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

/**
 * Native graphics make Bitmap and Canvas drawing produce real pixels, which the banner-dot and
 * avatar-alpha checks read back.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainScreenTest : AppTest() {
    /**
     * Granting these before start skips the storage prompt the update check raises, so the update
     * dialog appears at once.
     */
    private val storage = arrayOf(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)

    /**
     * Grants come before the activity starts because it checks permissions while starting; any
     * permission left out stays ungranted and gets requested.
     */
    private fun main(vararg granted: String): MainActivity {
        shadowOf(app).grantPermissions(*granted)
        login()
        return start(MainActivity::class.java)
    }

    /**
     * Idling after the click lets posted work, such as started activities and toasts, finish
     * before the caller asserts.
     */
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick().also { idle() }
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Gives an empty list when no dialog has been shown, so callers can test for text without a
     * null check.
     */
    private fun dialogTexts() = ShadowDialog.getLatestDialog()?.let { texts(it.window!!.decorView) } ?: emptyList()

    /** Answers AndPermission, which checks for a rationale in one PermissionActivity and asks in a second. */
    private fun answer(from: Activity, grant: Boolean, rationale: () -> Unit = {}) {
        // The first activity only checks for a rationale; the hook runs before the second one, so
        // a rationale dialog can be answered in between.
        startNext(from)
        rationale()
        val ask = startNext(from)
        // The permissions are read from what the second activity actually requested, so the grant
        // or denial matches the request exactly.
        val p = shadowOf(ask).lastRequestedPermission.requestedPermissions
        // The shadow's grant state is updated before the result arrives, so a later permission
        // check by the app agrees with the answer.
        shadowOf(app).run { if (grant) grantPermissions(*p) else denyPermissions(*p) }
        // The results use 0 for PERMISSION_GRANTED and -1 for PERMISSION_DENIED, one for each
        // requested permission.
        ask.onRequestPermissionsResult(1, p, IntArray(p.size) { if (grant) 0 else -1 })
        idle()
    }

    /** Waits for the bitmap Glide fades into the view (frames need the clock to move). */
    private fun shown(view: ImageView): Bitmap {
        // Layer 1 of Glide's crossfade TransitionDrawable is the incoming image; the lookup gives
        // null until that layer resolves to a GlideBitmapDrawable.
        fun bitmap() = ((view.drawable as? TransitionDrawable)?.getDrawable(1)?.current as? GlideBitmapDrawable)?.bitmap
        // Each poll moves the main looper 20 ms, so Glide's callbacks and the fade frames get to
        // run.
        waitFor { ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); bitmap() != null }
        return bitmap()!!
    }

    /**
     * Writes a 60×40 solid blue JPEG at quality 90, creating missing parent folders first, and
     * returns the same file.
     */
    private fun photo(file: File) = file.apply {
        parentFile!!.mkdirs()
        outputStream().use { Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    /** Taps an item of the upload's action sheet, after checking its items. */
    private fun pick(item: Int) {
        // The newest dialog must be the action sheet, and its three items must be take photo,
        // choose from album and cancel, in that order.
        val sheet = ShadowDialog.getLatestDialog()
        assertEquals(listOf("拍照", "从相册选择", "取消"), texts(sheet.window!!.decorView))
        // Depth-first search of the view tree for the first ListView, or null if there is none.
        fun list(v: View): ListView? = v as? ListView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { list(g.getChildAt(it)) } }
        // Item 0 is the camera and item 1 the album, following the order asserted above.
        list(sheet.window!!.decorView)!!.performItemClick(null, item, 0)
        idle()
    }

    @Test
    fun tabsSwitchPagesAndASecondBackWithin2sClosesEveryScreen() {
        val main = main()
        // The about screen is started above main, so the double back can be shown to close screens
        // other than main too.
        val about = start(AboutUsActivity::class.java)
        val tabs = main.findViewById<TabLayout>(R.id.homeTabLayout)
        fun tab(i: Int) = tabs.getTabAt(i)!!.customView!!.findViewById<TextView>(R.id.home_action_item_tv)
        assertEquals(listOf("首页", "我的"), (0..1).map { tab(it).text.toString() })
        // Going to page 1 and then back to 0 makes each click change the page, and only the
        // clicked tab reads as selected.
        for (i in listOf(1, 0)) {
            (tab(i).parent.parent as View).performClick()
            assertEquals(i, main.findViewById<ViewPager>(R.id.homeViewPager).currentItem)
            assertEquals(listOf(i == 0, i == 1), (0..1).map { tab(it).isSelected })
        }
        // The first back only shows a toast and keeps main open.
        main.onBackPressed()
        assertEquals("再按一次退出程序", toast())
        assertFalse(main.isFinishing)
        // No clock time passes between the two presses, so the second press falls inside the 2 s
        // window and finishes main and the about screen.
        main.onBackPressed()
        assertTrue(main.isFinishing && about.isFinishing)
    }

    @Test
    fun aNewerVersionAsksForStorageThenOffersTheDownload() {
        // Version 1.0.1 is above the app's V1.0.0, which the about screen shows later. Flag "0" is
        // the non-forced case: with "1" the dialog has no later button.
        server.setVersion("1.0.1", "0")
        val main = main()
        // Storage is not pre-granted, so the start asks for it, and granting it leads on to the
        // update dialog.
        answer(main, true)
        // A non-forced offer shows both the later and the update-now buttons.
        assertEquals(listOf("发现新版本 V1.0.1", "首个版本", "以后再说", "立即更新"), dialogTexts())
        clickDialog(AlertDialog.BUTTON_POSITIVE)
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        val apk = shadowOf(downloads.getRequest(0)).uri.toString()
        // The queued download must use the exact apk_path that the server's version call returns.
        assertEquals(Api.getDefault().newVersionInfo(MapUtils.createMap()).toBlocking().first().data[0].apk_path, apk)
        // The server must actually serve that URL.
        assertEquals(200, (URL(apk).openConnection() as HttpURLConnection).responseCode)
        assertEquals("正在下载新版本", toast())
    }

    @Test
    fun storageRefusedForGoodLeadsToSettingsAndBackToTheUpdate() {
        server.setVersion("1.0.1", "0")
        val main = main()
        // After a denial the app shows a dialog that sends the user to the settings screen.
        answer(main, false)
        assertEquals(main.getString(R.string.permissionSetStorageContent), dialogTexts()[1])
        clickDialog(AlertDialog.BUTTON_POSITIVE)
        // The positive button opens the app-details settings for a result, with request code 8888.
        val settings = shadowOf(main).nextStartedActivityForResult
        assertEquals(8888 to Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.requestCode to settings.intent.action)
        // The grant is made before the result comes back, and the result code is CANCELED, because
        // the app rechecks the permission itself whatever the code is.
        shadowOf(app).grantPermissions(*storage)
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertEquals("发现新版本 V1.0.1", dialogTexts()[0])
    }

    @Test
    fun onlyAHigherVersionIsOfferedAndAForcedOneLeavesOnBack() {
        // An equal version and a lower version both give no dialog and start no activity, even
        // with the forced flag set.
        for (version in listOf("1.0.0", "0.10.1")) {
            server.setVersion(version, "1")
            assertNull(nextClass(main(*storage)))
            assertNull(ShadowDialog.getLatestDialog())
        }
        // Flag "1" forces the update: the later button is gone, and back finishes the activity
        // instead of dismissing the dialog.
        server.setVersion("1.1", "1")
        val main = main(*storage)
        assertEquals(listOf("发现新版本 V1.1", "首个版本", "立即更新"), dialogTexts())
        assertTrue(main.forceUpDate)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun homeShowsTheNameTurnsTheBannerAndOpensItsEntries() {
        val main = main()
        assertEquals("张三", main.text(R.id.amlTvRealName))
        val qa = main.findViewById<View>(R.id.amlLlLsdyCon)
        // The quick-answer entry must be visible and clickable before its click is tested.
        assertEquals(true to View.VISIBLE, qa.isClickable to qa.visibility)
        for ((id, screen) in listOf(R.id.amlLlLsdyCon to LsdyActivity::class, R.id.amlLlAjwtCon to CaseDelegateActivity::class)) {
            main.click(id)
            assertEquals(screen.java.name, nextClass(main))
        }
        val banner = main.findViewById<ConvenientBanner>(R.id.amlBanner)
        val dots = main.findViewById<View>(R.id.amlOvalIndicator)
        for (page in listOf(0, 1, 2, 0)) {
            // The dot indicator is drawn into a bitmap so the alpha of each dot can be read.
            val bitmap = Bitmap.createBitmap(dots.width, dots.height, Bitmap.Config.ARGB_8888).also { dots.draw(Canvas(it)) }
            // Samples the centre pixel and the points 12 dp to each side, which are the centres of
            // the three dots.
            val alphas = (-1..1).map { Color.alpha(bitmap.getPixel(dots.width / 2 + it * PxDp.dip2px(main, 12f), dots.height / 2)) }
            // The current page's dot has alpha 255 and the others 128. The sequence 0, 1, 2, 0
            // shows the banner wrapping after its third page.
            assertEquals(page to listOf(0, 1, 2).map { if (it == page) 255 else 128 }, banner.currentItem to alphas)
            // Four seconds is enough for the banner to turn one page on its own.
            ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        }
    }

    @Test
    fun verifyStatusZeroRoutesToVerificationElseToItsDetail() {
        login()
        // After login the token is overwritten with "expired", so the user info fails to load and
        // neither entry starts a screen.
        SPUtils.put(app, "token", "expired")
        val unloaded = start(MainActivity::class.java)
        for (id in listOf(R.id.amlLlAuth, R.id.fmLlInfo)) {
            unloaded.click(id)
            assertNull(nextClass(unloaded))
        }
        // main() logs in again and replaces the expired token.
        val main = main()
        val label = main.findViewById<View>(R.id.fmTvAuthName)
        // Pass "0" is unverified: the label shows and both entries open PersonAuthActivity. The
        // submission and the UpdateInfoEvent then reload the user, so pass "1" expects the detail
        // screen.
        for (status in listOf("0", "1")) {
            assertEquals(status == "0", label.visibility == View.VISIBLE)
            for (id in listOf(R.id.amlLlAuth, R.id.fmLlInfo)) {
                main.click(id)
                assertEquals((if (status == "0") PersonAuthActivity::class else AuthDetailActivity::class).java.name, nextClass(main))
            }
            Api.getDefault().authSubmit(MapUtils.createMap().apply {
                putAll(mapOf("realname" to "李四", "client_type" to "1", "id_number" to "11010119900307001X", "image_front" to "f.png", "image_back" to "b.png"))
            }).toBlocking().first()
            EventBus.getDefault().post(UpdateInfoEvent())
        }
        // After the reload the home name comes from the submitted realname.
        assertEquals("李四", main.text(R.id.amlTvRealName))
    }

    @Test
    fun mineAsksForCameraThenChangesTheAvatarThroughItAndOpensAboutUs() {
        // A rationale is reported for CAMERA, so AndPermission shows its rationale dialog between
        // its two activities, and the hook accepts it.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(CAMERA, true)
        val main = main()
        assertEquals("张三", main.text(R.id.fmTvName))
        main.click(R.id.fmIvHead)
        answer(main, true) {
            assertEquals("请授予应用访问权限,便于系统功能正常使用", dialogTexts()[1])
            (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
        }
        // With the camera granted, the next tap opens the action sheet instead of the permission
        // request.
        main.click(R.id.fmIvHead)
        pick(0)
        val camera = shadowOf(main).nextStartedActivityForResult
        assertEquals(19001, camera.requestCode)
        // The capture is written to RxGalleryFinalApi.fileImagePath before RESULT_OK is delivered,
        // since the result carries no data and the image is read from that path.
        photo(RxGalleryFinalApi.fileImagePath)
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null)
        val avatar = shown(main.findViewById(R.id.fmIvHead))
        // The stored profile URL is the server root without "api/", followed by "files/client_".
        assertTrue(Api.getDefault().user_info(MapUtils.createMap()).toBlocking().first().data[0].profile.startsWith(server.baseUrl().removeSuffix("api/") + "files/client_"))
        // A transparent corner and an opaque centre show that the avatar is drawn round.
        assertTrue(Color.alpha(avatar.getPixel(0, 0)) < 255 && Color.alpha(avatar.getPixel(avatar.width / 2, avatar.height / 2)) == 255)

        main.click(R.id.fmLlAboutUs)
        val about = startNext(main)
        assertEquals("V1.0.0", about.text(R.id.aauTvVersion))
        assertEquals(View.VISIBLE, about.findViewById<View>(R.id.fmLlPrivacy).visibility)
    }

    @Test
    fun myInfoChangesTheAvatarFromTheGalleryAndShowsItRound() {
        val main = main(*storage, CAMERA)
        // Page 1 holds the mine entries, including my info.
        main.findViewById<ViewPager>(R.id.homeViewPager).currentItem = 1
        idle()
        main.click(R.id.fmLlMyInfo)
        val info = startNext(main) as MyInfoActivity
        assertEquals("个人资料", info.text(R.id.tvTitle))
        info.click(R.id.mifaLlHead)
        pick(1)
        // The album choice starts a gallery activity, which starts a picker for a result; that
        // result is answered with a file URI.
        val gallery = startNext(info)
        val picked = shadowOf(gallery).nextStartedActivityForResult
        shadowOf(gallery).receiveResult(picked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo(File(app.cacheDir, "p.jpg")))))
        shown(info.findViewById(R.id.mifaIvHead))

        // A fresh screen loads the avatar back from the server. Its corner alpha must be exactly 0
        // and its centre 255.
        val again = start(MyInfoActivity::class.java)
        assertEquals("张三", again.text(R.id.mifaTvName))
        val avatar = shown(again.findViewById(R.id.mifaIvHead))
        assertEquals(listOf(0, 255), listOf(avatar.getPixel(0, 0), avatar.getPixel(avatar.width / 2, avatar.height / 2)).map { Color.alpha(it) })
    }

    @Test
    fun uploadFailuresShowTheServerMessageOrAToast() {
        login()
        val info = start(MyInfoActivity::class.java)
        val path = photo(File(app.cacheDir, "p.jpg")).path
        // The invalid token makes the server answer with its login-required message, which is
        // shown in a dialog.
        SPUtils.put(app, "token", "x")
        CommonApi.getInstance().setPath(info, "client", path, info)
        waitFor { "请先登录" in dialogTexts() }
        // With the server stopped, the upload fails at the network level and only a toast is
        // shown.
        server.stop()
        CommonApi.getInstance().setPath(info, "client", path, info)
        waitFor { toast() == "上传图片失败，请重试..." }
    }

    @Test
    fun fastDoubleClickAndDpToPx() {
        val clicks = GetTime()
        // The first call has no earlier click, so it is false. The immediate second call falls
        // within 300 ms, so it is true. After sleeping 300 ms the third call is false again.
        assertEquals(listOf(false, true, false), listOf(0L, 0L, 300L).map { Thread.sleep(it); clicks.isFastDoubleClick(300) })
        // At hdpi the density is 1.5: 48 dp gives 72, 1 dp gives 1.5 and rounds to 2, and 0.3 dp
        // gives 0.45 and rounds to 0.
        RuntimeEnvironment.setQualifiers("hdpi")
        assertEquals(listOf(72, 2, 0), listOf(48f, 1f, 0.3f).map { PxDp.dip2px(app, it) })
    }
}
