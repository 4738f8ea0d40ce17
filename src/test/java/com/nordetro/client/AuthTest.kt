/*
 * Drives the identity-verification screens end to end against the local server. It covers
 * PersonAuthActivity's type chooser, its field and upload checks and its submit, then
 * AuthDetailActivity's display, image browsing and resubmit. The private helpers tap a view and
 * idle the looper, read texts, visibility and whether an image has a drawable, and open the image
 * browser a screen started. stored and sent read back what the server saved through the authInfo
 * call, so the submitted values are checked on the server, not only on screen.
 */
package com.nordetro.client

import android.Manifest.permission.CAMERA
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.view.*
import android.widget.*
import cn.finalteam.rxgalleryfinal.RxGalleryFinalApi
import com.bumptech.glide.request.Request
import com.nordetro.client.models.UpdateInfoEvent
import com.nordetro.client.retrofit.http.Api
import com.nordetro.client.retrofit.util.MapUtils
import com.nordetro.client.view.auth.*
import com.nordetro.client.view.main.*
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog.getLatestDialog
import org.robolectric.shadows.ShadowLooper
import java.awt.image.BufferedImage
import java.util.concurrent.TimeUnit.SECONDS
import javax.imageio.ImageIO

class AuthTest : AppTest() {
    /**
     * Every tap idles the main looper, so posted work and the requests it triggers have finished
     * before the next assertion.
     */
    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick().also { idle() }
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.shown(id: Int) = findViewById<View>(id).isShown
    private fun Activity.drawn(id: Int) = findViewById<ImageView>(id).drawable != null
    /**
     * Depth-first search for the first ListView under a view. It reaches the item list of a dialog
     * that is not read as an AlertDialog.
     */
    private fun listIn(v: View?): ListView? = v as? ListView ?: (v as? ViewGroup)?.run { (0 until childCount).firstNotNullOfOrNull { listIn(getChildAt(it)) } }
    /**
     * Built from the API base by swapping its "api/" segment, so for a base ending in "api/" the
     * name "a.png" becomes the same host with "files/a.png".
     */
    private fun file(name: String) = server.baseUrl().replace("api/", "files/$name")
    /**
     * Reads the first record the server returns for the signed-in user; first throws if the stream
     * is empty.
     */
    private fun stored() = Api.getDefault().authInfo(MapUtils.createMap()).toBlocking().first().data[0]
    /**
     * Same order as the expected lists in the tests: name, number, client type, front image, back
     * image.
     */
    private fun sent() = stored().run { listOf(realname, id_number, client_type, image_front, image_back) }
    /** The browser the screen opened: shows its one image, loaded; gives the images it got. */
    private fun browsed(from: Activity): List<String> = startNext(from).run {
        // The pager's first child is the single image's page. Its tag holds the Glide request,
        // which waitFor polls until the load completes.
        val page = findViewById<ViewPager>(R.id.aibViewPager).getChildAt(0)
        waitFor { (page.tag as Request).isComplete }
        assertEquals("1/1", text(R.id.aibTvIndex))
        intent.getStringArrayListExtra(ImageBrowseActivity.EXTRA_IMAGES)
    }

    private fun PersonAuthActivity.choose(type: Int): List<Any> {
        // In the dialog, position 0 and position 1 are the two type options. The returned list
        // records the label shown, paramClientType, and whether the person and company blocks are
        // visible.
        tap(R.id.apaLlChooseType)
        (getLatestDialog() as AlertDialog).listView.run { performItemClick(this, type, 0) }
        return listOf(text(R.id.apaTvType), paramClientType, shown(R.id.apaLlPersonCon), shown(R.id.apaLlCompanyCon))
    }

    /**
     * Only the two text boxes are set; images are supplied separately through upload.
     */
    private fun PersonAuthActivity.fill(name: String, no: String) = listOf(R.id.apaEtName to name, R.id.apaEtNo to no)
            .forEach { (id, s) -> findViewById<EditText>(id).setText(s) }

    /** Taps an image row, then ends the upload chain as it ends: with the uploaded address. */
    private fun PersonAuthActivity.upload(row: Int, url: String) = tap(row).also { resultImageUrl("/sdcard/$url", url) }

    /**
     * Covers the full person path from the home screen: a camera capture for the front, an upload
     * for the back, submit, and the reload of the screens behind it.
     */
    @Test
    fun personSubmitFromHomeUploadsAndHomeAndMineReload() {
        login()
        val main = start(MainActivity::class.java)
        assertTrue(main.shown(R.id.fmTvAuthName))
        main.tap(R.id.amlLlAuth)
        val auth = startNext(main) as PersonAuthActivity
        assertEquals("资料认证", auth.text(R.id.tvTitle))
        assertEquals(listOf("企业", "2", false, true), auth.choose(1))
        assertEquals(listOf("个人", "1", true, false), auth.choose(0))
        // The spaces around both values show that the name and number reach the server trimmed.
        auth.fill(" 李四 ", " 11010119900307888X ")
        // Granting both permissions up front lets the camera item go straight on to start the
        // capture activity.
        shadowOf(app).grantPermissions(CAMERA, WRITE_EXTERNAL_STORAGE)
        auth.tap(R.id.apaLlIdFront)
        listIn(getLatestDialog().window!!.decorView)!!.run { performItemClick(this, 0, 0) } // camera
        // A small PNG is written where the camera result is expected, then the capture is answered
        // with RESULT_OK. The front image therefore goes through the real upload and ends up with
        // a server file address.
        ImageIO.write(BufferedImage(32, 32, 1), "png", RxGalleryFinalApi.fileImagePath)
        shadowOf(auth).receiveResult(shadowOf(auth).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        waitFor { auth.drawn(R.id.apaIvIdFront) }
        auth.upload(R.id.apaLlIdBack, "b")

        auth.tap(R.id.apaTvSubmit) // the screens reload at once: the message must be the submit's
        assertTrue(texts(getLatestDialog().window!!.decorView).contains("提交成功，请等待审核"))
        // Two seconds of looper time let the delayed close that follows the success dialog run.
        ShadowLooper.idleMainLooper(2, SECONDS)
        assertTrue(auth.isFinishing)
        assertEquals(listOf("李四", "11010119900307888X", "1", auth.paramIDFront, "b"), sent())
        assertTrue(auth.paramIDFront.startsWith(file("client_")))
        // The home screen reloaded after the submit: it now shows the name and hides fmTvAuthName.
        assertTrue(main.text(R.id.amlTvRealName) == "李四" && !main.shown(R.id.fmTvAuthName))
    }

    /**
     * Checks that nothing is submitted until every field the chosen type needs is present, then
     * what a company submit stores and how its detail shows it.
     */
    @Test
    fun saveChecksPerTypeAndCompanySendsItsLicenceAsFront() {
        login()
        val auth = start(PersonAuthActivity::class.java)
        // Each step supplies one more item. After each submit the toast names the next missing
        // one, in order: name, number, front, back and, once the company type is chosen, the
        // licence.
        val steps = listOf({ auth.fill("", "1") }, { auth.fill("X", "") }, { auth.fill("X", "91110000MA01") },
                { auth.upload(R.id.apaLlIdFront, "f") }, { auth.upload(R.id.apaLlIdBack, "b"); auth.choose(1) })
        assertEquals(listOf("请输入名称", "请输入证件号", "请上传身份证正面", "请上传身份反面", "请上传营业执照"),
                steps.map { it(); auth.tap(R.id.apaTvSubmit); toast() })
        // None of the rejected attempts may reach the submit endpoint.
        assertFalse(server.log().any { it.contains("auth/submit") })
        auth.upload(R.id.apaLlLicense, file("lawyer2.png"))
        auth.tap(R.id.apaTvSubmit)
        // For a company, the licence address is sent in the front image's place and the back is
        // sent empty, even though a back was uploaded before the type was switched.
        assertEquals(listOf("X", "91110000MA01", "2", file("lawyer2.png"), ""), sent())

        val detail = start(AuthDetailActivity::class.java)
        assertTrue(detail.text(R.id.acaTvType) == "企业" && detail.shown(R.id.acaLlCompanyCon) && !detail.shown(R.id.acaLlPersonCon))
        detail.tap(R.id.acaIvIdLicense)
        // Tapping the licence image passes exactly that one address to the browser.
        assertEquals(listOf(file("lawyer2.png")), browsed(detail))
    }

    /**
     * A person submit with two server files, then the detail screen's fields, status colour, image
     * loads, browsing and the resubmit path.
     */
    @Test
    fun detailShowsPersonColourBrowsesSubmitsAgainAndCloses() {
        login()
        start(PersonAuthActivity::class.java).run {
            fill("李四", "110101199003078888")
            upload(R.id.apaLlIdFront, file("lawyer1.png"))
            upload(R.id.apaLlIdBack, file("lawyer2.png"))
            tap(R.id.apaTvSubmit)
        }
        val detail = start(AuthDetailActivity::class.java)
        // The time shown must be the create_time that the server stored for the record.
        assertEquals(listOf("认证详情", "个人", "李四", "110101199003078888", "审核中", stored().create_time),
                listOf(R.id.tvTitle, R.id.acaTvType, R.id.acaTvName, R.id.acaTvNo, R.id.acaTvStatus, R.id.acaTvTime).map { detail.text(it) })
        assertTrue(detail.shown(R.id.acaLlPersonCon) && !detail.shown(R.id.acaLlCompanyCon))
        assertEquals(0xFFFF9800.toInt(), detail.findViewById<TextView>(R.id.acaTvStatus).currentTextColor)
        waitFor { detail.drawn(R.id.acaIvIdFront) && detail.drawn(R.id.acaIvIdBack) }
        detail.tap(R.id.acaIvIdBack)
        assertEquals(listOf(file("lawyer2.png")), browsed(detail))
        // Resubmit starts PersonAuthActivity, but the detail screen closes only when an
        // UpdateInfoEvent is posted on the default EventBus.
        detail.tap(R.id.acaTvAgainSubmit)
        assertEquals(PersonAuthActivity::class.java.name, nextClass(detail))
        EventBus.getDefault().post(UpdateInfoEvent())
        assertTrue(detail.isFinishing)
    }
}
