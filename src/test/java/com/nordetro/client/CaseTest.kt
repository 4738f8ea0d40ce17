/*
 * CaseScreens opens the case screens the way a user reaches them. It marks the guide as seen,
 * signs in, opens the home screen and taps the cases entry; detail goes one step further and opens
 * a row of the first list. Its extension helpers read EasyRecyclerView lists, trigger
 * pull-to-refresh through the refresh layout's private listener, and page to the end by scrolling.
 * later advances the looper two seconds so that delayed loads and refresh ends run. CaseTest
 * builds every check on these helpers.
 */
package com.nordetro.client

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.*
import com.flyco.tablayout.SlidingTabLayout
import com.jude.easyrecyclerview.EasyRecyclerView
import com.nordetro.client.utils.SPUtils
import com.nordetro.client.view.main.*
import com.orhanobut.hawk.Hawk
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers.getField
import java.util.concurrent.TimeUnit

/** Opens the case screens as the app does, and reads their lists. */
@Config(qualifiers = "w400dp-h1000dp")
abstract class CaseScreens : AppTest() {
    /** Home → cases entry. */
    fun cases(): CaseDelegateActivity {
        // Sets the flag a returning user would have before the home screen is started.
        Hawk.put("isfirst", "1")
        login()
        val main = start(MainActivity::class.java)
        main.v(R.id.amlLlAjwtCon).performClick()
        return startNext(main) as CaseDelegateActivity
    }

    /** The detail of the case in the given row of 进行中. */
    fun detail(row: Int): Activity {
        val list = cases().list(R.id.fsdRv)
        list.row(row).performClick()
        // The list's context is the hosting activity, and that activity holds the intent the row
        // tap started.
        return startNext(list.context as Activity)
    }

    /**
     * Two seconds of looper time run anything posted with a delay, such as the end of a refresh.
     */
    fun later() = ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
    fun Activity.v(id: Int) = findViewById<View>(id)
    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    fun Activity.list(id: Int) = findViewById<EasyRecyclerView>(id)
    fun EasyRecyclerView.count() = adapter.itemCount
    fun EasyRecyclerView.row(i: Int) = recyclerView.findViewHolderForAdapterPosition(i)!!.itemView
    /**
     * SwipeRefreshLayout keeps its listener in the private mListener field, so onRefresh is called
     * on it directly, after scrolling to the top. later then lets the reload arrive.
     */
    fun EasyRecyclerView.pull() = scrollToPosition(0).also { getField<OnRefreshListener>(swipeToRefresh, "mListener").onRefresh(); later() }
    /**
     * Scrolling to the last row asks for the next page. The second round scrolls to the new last
     * row once the first load has added it.
     */
    fun EasyRecyclerView.end() = repeat(2) { scrollToPosition(count() - 1); later() }
    /**
     * createdFromResId gives the resource a drawable was made from, so icons are compared by
     * R.mipmap id.
     */
    fun icon(v: View) = shadowOf((v as ImageView).drawable).createdFromResId
    /**
     * One icon per row of the rating list, read from each row's ivStart.
     */
    fun stars(d: Activity) = d.list(R.id.fsdRatingRv).run { (0 until count()).map { icon(row(it).findViewById(R.id.ivStart)) } }
}

/**
 * Each test starts from a fresh sign-in and the same server data, so row positions and counts are
 * fixed.
 */
class CaseTest : CaseScreens() {
    @Test
    fun caseListTabsPagingRefreshAndOpen() {
        val cases = cases()
        assertEquals("案件委托", cases.text(R.id.tvTitle))
        val pager = cases.findViewById<ViewPager>(R.id.acdeViewPager)
        val tabs = cases.findViewById<SlidingTabLayout>(R.id.acdeSlidingTabLayout)
        assertEquals(listOf("进行中", "已完成"), texts(tabs))
        (tabs.getChildAt(0) as ViewGroup).getChildAt(1).performClick()
        // The tab tap switches the pager, and setting the pager back moves the tab, so the two
        // stay in sync both ways.
        assertEquals(1, pager.currentItem)
        pager.currentItem = 0
        assertEquals(0, tabs.currentTab)
        // Sorting by the fragments' index gives the first tab's list first, whatever order the
        // fragment manager keeps them in.
        val (doing, done) = cases.supportFragmentManager.fragments.sortedBy { (it as CaseDelegateFragment).index }
                .map { it.view!!.findViewById<EasyRecyclerView>(R.id.fsdRv) }
        assertEquals(listOf(2, "网购退款纠纷"), listOf(done.count(), texts(done.row(0))[1]))
        assertEquals(listOf("民间借贷", "借款五万元逾期未还", "李明", "2024-05-29 10:00"), texts(doing.row(0)))
        // The first page holds 11 rows; paging to the end below adds one more, making 12.
        assertEquals(11, doing.count())
        doing.end()
        assertEquals(listOf(12, "2024-05-18 10:00"), listOf(doing.count(), texts(doing.row(11))[3]))
        doing.pull()
        // A pull reloads from the first page, so the list drops back to 11 rows.
        assertEquals(11, doing.count())
        doing.row(1).performClick()
        // The case id travels as a string extra: row 1 opens case "2".
        assertEquals("2", shadowOf(cases).nextStartedActivity.getStringExtra("law_case_id"))
        SPUtils.put(app, "token", "expired")
        // When the server refuses the token, the refresh leaves the list empty instead of keeping
        // the old rows.
        doing.pull()
        assertEquals(0, doing.count())
    }

    @Test
    fun descriptionShowsTheCaseStarsRiskPayAndChat() {
        val d = detail(0)
        assertEquals("案件详情", d.text(R.id.tvTitle))
        assertEquals(listOf("案件描述", "诉讼参与人", "案件进程", "案件资料"), texts(d.v(R.id.acdSlidingTabLayout)))
        assertTrue(texts(d).containsAll(listOf("李明", "民间借贷 合同纠纷", "民间借贷", "借款五万元逾期未还",
                "2024-05-29 10:00", "风险代理：胜诉回款后按10%收费", "3000", "未支付", "去支付")))
        // The first case shows five selected stars and the second four, so the rating follows the
        // case.
        assertEquals(List(5) { R.mipmap.icon_rating_select }, stars(d))
        assertEquals(List(4) { R.mipmap.icon_rating_select }, stars(detail(1)))
        val chat = d.list(R.id.fcdRv)
        assertEquals(listOf("请问案件进展如何？", "材料已齐全，本周提交立案。"), texts(chat))
        d.v(R.id.fcdRlSend).performClick()
        // Sending from an empty box is refused with a toast, and nothing is added to the chat.
        assertEquals("请输入内容", toast())
        val box = d.findViewById<EditText>(R.id.fcdEtContent)
        box.setText("何时开庭？")
        d.v(R.id.fcdRlSend).performClick()
        box.setText("谢谢")
        box.onEditorAction(EditorInfo.IME_ACTION_SEND)
        idle()
        // The send button and the IME send action both post a message and clear the box
        // afterwards. The two new messages follow the two that were already there.
        assertEquals(listOf("何时开庭？", "谢谢", ""), texts(chat).drop(2) + box.text.toString())
        d.v(R.id.fcdIvPay).performClick()
        val pay = shadowOf(d).nextStartedActivity
        // Pay passes the case id and the fee shown on the detail as string extras.
        assertEquals(listOf("1", "3000"), listOf(pay.getStringExtra("law_case_id"), pay.getStringExtra("fee")))
    }

    @Test
    fun noRiskRowNorPayButtonForAPaidCaseWithoutRisk() {
        val d = detail(1)
        // For the second case, both the risk row and the pay button are GONE, so they take no
        // space.
        assertEquals(listOf(View.GONE, View.GONE), listOf(R.id.fcdLlRisk, R.id.fcdIvPay).map { d.v(it).visibility })
        assertEquals(4, d.list(R.id.fsdRatingRv).count())
    }

    @Test
    fun litigants() {
        val people = detail(0).list(R.id.fclRv)
        assertEquals(listOf("姓名：张三", "类型：原告", "姓名：李四", "类型：被告"), texts(people))
        people.pull()
        assertEquals(2, people.count())
        // Two litigant requests in the log, the first load and the pull, show that the refresh
        // asked the server again and the list stayed at two.
        assertEquals(2, server.log().count { it.contains("lawcase/litigant -> 200") })
    }

    @Test
    fun progressTimeline() {
        val d = detail(0)
        val steps = d.list(R.id.fcpRvProcess)
        fun at(row: Int, id: Int) = steps.row(row).findViewById<View>(id)
        assertEquals(listOf("2024-05-29 11:00", "案件受理", "律师已接受委托"), texts(steps.row(0)).filter { it.isNotEmpty() })
        // The first step gets icon_schedule_end and the second icon_schedule_procedure.
        assertEquals(listOf(R.mipmap.icon_schedule_end, R.mipmap.icon_schedule_procedure), (0..1).map { icon(at(it, R.id.ivIcon)) })
        // The first row's top line uses R.color.white and the second's R.color.gray_f1f1f1.
        assertEquals(listOf(R.color.white, R.color.gray_f1f1f1).map { app.getColor(it) },
                (0..1).map { (at(it, R.id.lineTop).background as ColorDrawable).color })
        // The third row's bottom line is INVISIBLE while the first two are VISIBLE, so the
        // timeline stops after that row.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.INVISIBLE), (0..2).map { at(it, R.id.lineBottom).visibility })
        // A refresh is started and the screen destroyed before its reply is handled. later then
        // runs the pending work, and any exception it throws would fail the test.
        getField<OnRefreshListener>(steps.swipeToRefresh, "mListener").onRefresh()
        controller(d).pause().stop().destroy()
        later()
    }

    @Test
    fun filesIconsSearchPagingAndOpening() {
        val d = detail(0)
        val files = d.list(R.id.fcfRv)
        assertEquals(listOf("借款合同", "2024-05-29 11:10"), texts(files.row(0)))
        assertEquals(listOf(R.mipmap.icon_pdf, R.mipmap.icon_type_img), (0..1).map { icon(files.row(it).findViewById(R.id.ivImg)) })
        files.end()
        // Paging adds one file, giving 12 rows.
        assertEquals(listOf(12, "开庭传票"), listOf(files.count(), texts(files.row(11))[0]))
        val box = d.findViewById<EditText>(R.id.etSearchContent)
        box.setText("转账")
        // The search runs on the IME search action and narrows the list to the three matching
        // files.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        idle()
        assertEquals(listOf("转账记录一", "转账记录二", "转账记录三"), (0 until files.count()).map { texts(files.row(it))[0] })
        box.setText("")
        idle()
        // Clearing the box alone, with no search action, brings back the first page of 11 files.
        assertEquals(11, files.count())
        files.row(0).performClick()
        val web = startNext(d)
        // A PDF row opens WebviewActivity with an address ending ".pdf".
        assertEquals(listOf(WebviewActivity::class.java, "资料详情", ".pdf"), listOf(web.javaClass, web.text(R.id.tvTitle), web.intent.getStringExtra("url")!!.takeLast(4)))
        files.row(1).performClick()
        // An image row opens ImageBrowseActivity with that single image address.
        val image = shadowOf(d).nextStartedActivity
        assertEquals(listOf(ImageBrowseActivity::class.java.name, ".png"),
                listOf(image.component!!.className, image.getStringArrayListExtra(ImageBrowseActivity.EXTRA_IMAGES)!!.single().takeLast(4)))
    }
}
