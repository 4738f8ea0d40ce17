/*
 * Tests the lawyer question screens: the question list with refresh, asking a question with a type
 * and pictures, the answer chat, the tag dialog, and removeLastPre. The data comes from the test
 * server, and requests are also made directly through Api. Lists are not attached to a real
 * window, so rows() measures and lays out a RecyclerView by hand to make it bind rows. refresh()
 * fires SwipeRefreshLayout's private listener and then waits out the list's reload delay. sent()
 * counts server log lines, so a test can prove that a request was not made.
 */
package com.nordetro.client

import android.app.Activity
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import android.view.inputmethod.EditorInfo.IME_ACTION_SEND
import android.widget.*
import com.jude.easyrecyclerview.EasyRecyclerView
import com.jude.easyrecyclerview.adapter.RecyclerArrayAdapter
import com.nordetro.client.models.*
import com.nordetro.client.retrofit.http.Api
import com.nordetro.client.retrofit.util.MapUtils
import com.nordetro.client.utils.CommonUtils
import com.nordetro.client.view.main.*
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog.getLatestDialog
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit.MILLISECONDS

class QaTest : AppTest() {
    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick().also { idle() }
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.shown(id: Int) = findViewById<View>(id).isShown
    private fun Activity.list(id: Int) = findViewById<EasyRecyclerView>(id)
    /**
     * Counts the requests to the questions/<what> endpoint found in the server log.
     */
    private fun sent(what: String) = server.log().count { it.contains("questions/$what") }

    /** Lays the list out this high and gives its rows. */
    private fun rows(list: EasyRecyclerView, height: Int = 4000) = list.recyclerView.run {
        // A RecyclerView binds only the rows that fit, so the height chosen here decides how many
        // rows come back; the chat test uses 60 px.
        measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(height, EXACTLY))
        layout(0, 0, 1080, height)
        (0 until childCount).map { getChildAt(it) }
    }

    /**
     * The cast is unchecked; the caller picks T to match the adapter's items.
     */
    private fun <T> items(list: EasyRecyclerView) = (list.adapter as RecyclerArrayAdapter<T>).run { (0 until count).map { getItem(it) } }

    /** Pulls to refresh: the list's listener, then its 800 ms delay. */
    private fun refresh(list: EasyRecyclerView) {
        // SwipeRefreshLayout keeps its listener in a private field, so reflection is the only way
        // to fire a pull without touch events.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(list.swipeToRefresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        idleMainLooper(800, MILLISECONDS)
    }

    private fun ask(type: String, content: String) = Api.getDefault().create_questions(MapUtils.createMap()
            .apply { put("questions_type_id", type); put("content", content) }).toBlocking().first()

    @Test
    fun questionListShowsRefreshesAndOpensChatAndAsk() {
        login()
        // Asking first puts the user's own question in the list, with no lawyer shown; the
        // answered question below it shows the lawyer's head.
        ask("4", "q1")
        val main = start(MainActivity::class.java)
        main.tap(R.id.amlLlLsdyCon)
        val lsdy = startNext(main) as LsdyActivity
        val list = lsdy.list(R.id.alRv)
        assertEquals("律师答疑", lsdy.text(R.id.tvTitle))
        val rows = rows(list)
        assertEquals(listOf("合同纠纷", "q1"), texts(rows[0]).take(2))
        assertFalse(rows[0].shown(R.id.tvLawerName) || rows[0].shown(R.id.ivHead))
        assertEquals(listOf("民间借贷", "朋友借钱不还怎么办？", "李明律师", "咨询时间：2024-05-20 09:30"), texts(rows[1]))
        assertTrue(rows[1].shown(R.id.ivHead))
        ask("1", "q2")
        refresh(list)
        // Newest comes first: after a second question the ids read 3, 2, 1, so row 2 opens
        // question 1.
        assertEquals(listOf("3", "2", "1"), items<QuestionsIndex>(list).map { it.questions_id })
        rows(list)[2].performClick()
        assertEquals("1", (startNext(lsdy) as AutoChatActivity).model.questions_id)
        lsdy.tap(R.id.alAskRightNow)
        assertEquals(AskRightNowActivity::class.java.name, nextClass(lsdy))
    }

    @Test
    fun askChecksChoosesTypeHandlesPicturesAndSubmits() {
        login()
        val lsdy = start(LsdyActivity::class.java)
        lsdy.tap(R.id.alAskRightNow)
        val ask = startNext(lsdy) as AskRightNowActivity
        assertEquals("立即咨询", ask.text(R.id.tvTitle))
        ask.tap(R.id.asrnTvSubmit)
        // Empty content is rejected before the type check, so a missing type is reported only once
        // there is text.
        assertEquals("请输入问题内容", toast())
        ask.findViewById<EditText>(R.id.aarnEtContent).setText("公司拖欠工资")
        // The counter shows the character count of the content out of 500; the sample text has 6
        // characters.
        assertEquals("6/500字", ask.text(R.id.asrnTvNum))
        ask.tap(R.id.asrnTvSubmit)
        assertEquals("请选择类型", toast())

        ask.tap(R.id.asrnLlChooseType)
        val request = shadowOf(ask).peekNextStartedActivityForResult()
        val chooser = startNext(ask) as ChooseCaseTypeActivity
        assertEquals("选择类型", chooser.text(R.id.tvTitle))
        val types = rows(chooser.list(R.id.acctRv))
        assertEquals(5 to "劳动争议", types.size to texts(types[1]).single())
        types[1].performClick()
        assertTrue(chooser.isFinishing)
        // The chooser's result is forwarded by hand, and row 1 maps to type id "2".
        shadowOf(ask).receiveResult(request.intent, shadowOf(chooser).resultCode, shadowOf(chooser).resultIntent)
        assertEquals("劳动争议" to "2", ask.text(R.id.asrnTvType) to ask.paramTypeId)

        val picture = ask.findViewById<View>(R.id.asrnLlPictureCon)
        // The add-picture area shows while one to three images are present and hides at the
        // fourth.
        for (i in 0..3) ask.resultImageUrl("l$i", "u$i").also { assertEquals(i < 3, picture.isShown) }
        // Removing the second image, l1, shows the area again and keeps the order of the rest.
        rows(ask.list(R.id.asrnRv))[1].findViewById<View>(R.id.suggest_item_close).performClick()
        assertTrue(picture.isShown)
        assertEquals(listOf("l0", "l2", "l3"), items<String>(ask.list(R.id.asrnRv)))
        ask.tap(R.id.asrnTvSubmit)
        val stored = Api.getDefault().questions_index(MapUtils.createMap()).toBlocking().first().data[0]
        // The upload URLs are sent joined by commas in list order.
        assertEquals(listOf("劳动争议", "公司拖欠工资", "u0,u2,u3"), stored.run { listOf(questions_type_title, content, image_path) })
        assertTrue(texts(getLatestDialog().window!!.decorView).contains("提交成功"))
        // Two seconds after the success dialog the screen finishes, and the list behind it has
        // reloaded to two questions.
        idleMainLooper(2000, MILLISECONDS)
        assertTrue(ask.isFinishing)
        assertEquals(2, items<QuestionsIndex>(lsdy.list(R.id.alRv)).size)
    }

    @Test
    fun chatShowsAnswersToTheLastAndSendsButNotEmpty() {
        login()
        val lsdy = start(LsdyActivity::class.java)
        rows(lsdy.list(R.id.alRv))[0].performClick()
        val chat = startNext(lsdy) as AutoChatActivity
        assertEquals(listOf("答疑详情", "民间借贷", "朋友借钱不还怎么办？", "咨询时间：2024-05-20 09:30"),
                listOf(R.id.tvTitle, R.id.aacTvType, R.id.aacTvContent, R.id.aacTvTime).map { chat.text(it) })
        val list = chat.list(R.id.aacRv)
        val rows = rows(list)
        assertEquals(listOf("借条在我手上，可以起诉吗？", "有借条可以起诉，建议先发律师函催告。"), rows.map { texts(it).single() })
        assertTrue(rows[0].shown(R.id.rlUserCon) && rows[1].shown(R.id.llLawerCon))

        val box = chat.findViewById<EditText>(R.id.aacEtContent)
        // An empty send from the keyboard and from the button both show a toast, so there are two
        // toasts and no send request.
        box.onEditorAction(IME_ACTION_SEND)
        assertEquals("请输入内容", toast())
        chat.tap(R.id.aacRlSend)
        assertEquals(2 to 0, ShadowToast.shownToastCount() to sent("send"))
        box.setText("a")
        chat.tap(R.id.aacRlSend)
        // The padded " b " is sent, the box is cleared, and the entry is added as "b" with type 1.
        box.setText(" b ")
        box.onEditorAction(IME_ACTION_SEND)
        assertEquals(2 to "", sent("send") to box.text.toString())
        assertEquals(listOf("a1", "b1"), items<QuestionsAnswers>(list).drop(2).map { it.content + it.type })

        // At 60 px high the list can show only part of its rows.
        list.layoutParams = LinearLayout.LayoutParams(-1, 60)
        refresh(list)
        // The refresh requests the answers a second time, and the list reloads to four items.
        assertEquals(2 to 4, sent("answers") to items<QuestionsAnswers>(list).size)
        // After layout the last row is visible and the first is not, so the list has scrolled to
        // its end.
        rows(list, 60)
        (list.layoutManager as LinearLayoutManager).run { assertTrue(findFirstVisibleItemPosition() > 0 && findLastVisibleItemPosition() == 3) }
    }

    @Test
    fun tagDialogShows17TagsAndClosesOutside() {
        val ask = start(AskRightNowActivity::class.java)
        ask.showChooseCateDialog()
        idle()
        val window = ask.dialog.window!!
        // The tag dialog must bind 17 rows.
        assertEquals(17, rows(window.findViewById(R.id.dialogTagRv)).size)
        val backdrop = window.findViewById<View>(R.id.dialogRlConPlace)
        val panel = window.findViewById<View>(R.id.dialogTagRv).parent as View
        assertTrue(backdrop.height > 0)
        // The backdrop fills the space above the panel, and the panel reaches the bottom of the
        // window.
        assertEquals(backdrop.bottom, panel.top)
        assertEquals(window.decorView.height, IntArray(2).also { panel.getLocationInWindow(it) }[1] + panel.height)
        // Tapping the backdrop dismisses the dialog.
        backdrop.performClick()
        assertFalse(ask.dialog.isShowing)
    }

    @Test
    fun removeLastPreDropsTheLastCharacter() {
        // Drops one trailing character: "a,b," becomes "a,b" and "a" becomes "". An empty string
        // stays empty, and null stays null.
        assertEquals(listOf("a,b", "", "", null), listOf("a,b,", "a", "", null).map { CommonUtils.removeLastPre(it) })
    }
}
