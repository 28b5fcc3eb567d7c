/*
 * Drives the popup helpers on a Robolectric AppCompatActivity: the two ConfirmPopView variants,
 * the per-activity loading view, the XPopup default options, and the data-binding popup base
 * classes. A popup counts as shown when it is a direct child of the activity's content frame, and
 * the main looper is idled or advanced by hand so that attach steps and 200 ms delayed actions
 * run. For the data-binding popups, TestMapper is registered into DataBindingUtil's static mapper
 * and BindingContext stamps every inflated root with the tag that mapper recognises, so inflating
 * pop_confirm yields a TestBinding. Every binding and clicked id is appended to the shared bound
 * list, which each check clears first.
 */
package com.fennoza.app.base.view.popupwin

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Looper
import android.view.*
import android.widget.TextView
import androidx.databinding.*
import androidx.appcompat.app.AppCompatActivity
import com.fennoza.app.base.ext.createLoading
import com.fennoza.app.base.ext.dismissLoading
import com.fennoza.app.base.ext.showLoading
import com.fennoza.app.base.ext.get
import com.fennoza.app.base.ext.showNow
import com.fennoza.library.xpopup.R
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.CenterPopupView
import com.lxj.xpopup.impl.LoadingPopupView
import com.lxj.xpopup.util.XPopupUtils
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import com.fennoza.library.upgrade.view.ConfirmPopView as UpgradeConfirmPopView

/** The smallest binding the runtime takes: a generated binding without variables. */
private class TestBinding(root: View) : ViewDataBinding(null as Any?, root, 0) {
    /**
     * Registers this binding as the root's binding, the way generated bindings do, so binding
     * lookups on the root find it.
     */
    init { setRootTag(root) }
    /**
     * The binding has no variables or observed fields, so every change request reports that
     * nothing was handled.
     */
    override fun onFieldChange(id: Int, o: Any?, field: Int) = false; override fun setVariable(id: Int, value: Any?) = false
    override fun executeBindings() {}; override fun invalidateAll() {}; override fun hasPendingBindings() = false
}

/**
 * The root tag in the layout/<name>_0 form that getLayoutId maps back to pop_confirm.
 */
private const val TAG = "layout/pop_confirm_0"

/** A caller's mapper for its binding layout `pop_confirm`, root tag [TAG] as the binding compiler writes it. */
private class TestMapper : DataBinderMapper() {
    /**
     * Returns a binding only for the pop_confirm layout id and null for any other layout, so other
     * layouts are left to the other mappers.
     */
    override fun getDataBinder(c: DataBindingComponent?, view: View, id: Int) = if (id == R.layout.pop_confirm) TestBinding(view) else null
    override fun getDataBinder(c: DataBindingComponent?, views: Array<out View>, id: Int): ViewDataBinding? = null
    /**
     * An unknown tag maps to 0.
     */
    override fun getLayoutId(tag: String?) = if (tag == TAG) R.layout.pop_confirm else 0
    override fun convertBrIdToString(id: Int): String? = null
}

/** The activity as a data-binding build inflates: layout roots carry [TAG]. */
private class BindingContext(private val a: Activity) : ContextWrapper(a) {
    /**
     * Inflates through the activity's own inflater without attaching, tags the root, and only then
     * attaches it; when attach is true it returns root, matching LayoutInflater's contract.
     * cloneInContext returns the same instance, so clones keep tagging roots.
     */
    private val inflater = object : LayoutInflater(a) {
        override fun cloneInContext(c: Context?) = this
        override fun inflate(res: Int, root: ViewGroup?, attach: Boolean): View =
            a.layoutInflater.inflate(res, root, false).also { it.tag = TAG; if (attach) root!!.addView(it) }.let { if (attach) root!! else it }
    }
    /**
     * Only the layout inflater service is replaced; every other service comes from the activity.
     */
    override fun getSystemService(name: String): Any? = if (name == LAYOUT_INFLATER_SERVICE) inflater else super.getSystemService(name)
}

/**
 * Shared by all test popups: bindings from initView and ids from click callbacks, in the order
 * they happened.
 */
private val bound = mutableListOf<Any>()
private const val L = R.layout.pop_confirm

private class CenterPop(c: Context) : CenterDataBindingPopupView<TestBinding>(c) {
    override fun getLayoutId() = L
    override fun initView(b: TestBinding) { bound += b }
    override fun initListener(b: TestBinding) {
        // Both click helpers hand the callback the clicked view's id, which is what the recorded
        // list is compared against.
        addClickIds(R.id.tv_confirm, R.id.tv_title) { bound += it }
        addClickViews(b.root.findViewById(R.id.tv_cancel)) { bound += it }
    }
}
private class BottomPop(c: Context) : BottomDataBindingPopupView<TestBinding>(c) {
    /**
     * The Bottom, Attach, FullScreen and Common variants only record their binding, so the test
     * can find where each one places the binding root.
     */
    override fun getLayoutId() = L; override fun initView(b: TestBinding) { bound += b }; override fun initListener(b: TestBinding) {} }
private class AttachPop(c: Context) : AttachDataBindingPopupView<TestBinding>(c) {
    override fun getPopLayoutId() = L; override fun initView(b: TestBinding) { bound += b }; override fun initListener(b: TestBinding) {} }
private class FullPop(c: Context) : FullScreenDataBindingPopupView<TestBinding>(c) {
    override fun getPopLayoutId() = L; override fun initView(b: TestBinding) { bound += b }; override fun initListener(b: TestBinding) {} }
private class CommonPop(c: Context) : CommonDataBindingPopupView<TestBinding>(c) {
    override fun getLayoutId() = L; override fun initView(b: TestBinding) { bound += b }; override fun initListener(b: TestBinding) {} }

@RunWith(RobolectricTestRunner::class)
class PopupsTest {

    /**
     * JUnit builds a new test instance for each test, so every test gets a fresh activity.
     */
    private val a = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    /**
     * idleFor advances the main looper's clock by ms and runs every task that becomes due; with 0
     * it runs only what is already queued.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Popups are found as direct children of the activity's content frame.
     */
    private fun popups() = a.findViewById<ViewGroup>(android.R.id.content).let { c ->
        (0 until c.childCount).map { c.getChildAt(it) }.filterIsInstance<BasePopupView>() }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun View.click(id: Int) = findViewById<View>(id).performClick()
    private fun View.showsText(t: String) = ArrayList<View>().also { findViewsWithText(it, t, View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty()
    /**
     * A down and an up at (1, 1), the top-left corner of the popup's root, away from its centred
     * content.
     */
    private fun tapOutside(p: View) = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
        .forEach { p.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 1f, 1f, 0)) }

    @Test
    fun confirmPopupShowsOverTheActivityAndConfirms() {
        val confirmed = mutableListOf<View>()
        // show returns a BasePopupView, so the cast is needed to reach onDismiss.
        val p = ConfirmPopView.show(a, content = "删除这条记录？", onConfirm = { confirmed += it }) as ConfirmPopView
        var dismissed = 0
        p.onDismiss = { dismissed++ }
        idle()
        assertEquals(listOf(p), popups())
        assertEquals("温馨提示", p.text(R.id.tv_title))
        assertEquals("删除这条记录？", p.text(R.id.tv_content))
        assertTrue(p.shown(R.id.tv_cancel) && p.shown(R.id.v_line_vertical))
        // The content is sized to 72% of the screen width, truncated to an int.
        assertEquals((0.72 * XPopupUtils.getScreenWidth(a)).toInt(), p.popupContentView.width)

        // With the defaults a confirm click calls onConfirm with the clicked view, dismisses the
        // popup, removes it from the content frame and runs onDismiss once.
        p.click(R.id.tv_confirm)
        assertEquals(R.id.tv_confirm, confirmed.single().id)
        assertFalse(p.isShow)
        assertEquals(emptyList<View>(), popups())
        assertEquals(1, dismissed)
    }

    @Test
    fun bothConfirmPopupsCancelHideAndKeepOpenAsAsked() {
        val calls = mutableListOf<String>()
        // The two ConfirmPopView classes share the showPopup signature, so the loop runs the same
        // checks on each; the lambda parameters are the cancel text, clickAutoDismiss and
        // hideNavBar.
        val shows = listOf<(String, Boolean, Boolean) -> BasePopupView>(
            { cancel, auto, hide -> ConfirmPopView.showPopup(a, content = "c", cancel = cancel, clickAutoDismiss = auto,
                hideNavBar = hide, onCancel = { calls += "cancel" }, onConfirm = { calls += "confirm" }) },
            { cancel, auto, hide -> UpgradeConfirmPopView.showPopup(a, content = "c", cancel = cancel, clickAutoDismiss = auto,
                hideNavBar = hide, onCancel = { calls += "cancel" }, onConfirm = { calls += "confirm" }) })
        for (show in shows) {
            calls.clear()
            // No cancel text: no cancel button nor divider; confirm without clickAutoDismiss keeps it open.
            val kept = show("", false, false)
            // hideNavBar false leaves hasNavigationBar true.
            assertTrue(kept.popupInfo.hasNavigationBar)
            assertFalse(kept.shown(R.id.tv_cancel) || kept.shown(R.id.v_line_vertical))
            kept.click(R.id.tv_confirm)
            assertEquals(listOf("confirm"), calls)
            assertTrue(kept.isShow)
            // Without the Context.XPopup defaults, showPopup lets an outside tap dismiss the
            // popup.
            tapOutside(kept)
            assertFalse(kept.isShow)

            // hideCancelView and setContent act 200 ms later; cancel calls back, dismisses, onDismiss runs.
            val p = show("算了", true, true)
            assertFalse(p.popupInfo.hasNavigationBar)
            // The two classes are unrelated types beyond BasePopupView, so each branch needs its
            // own smart cast to reach hideCancelView and setContent.
            when (p) {
                is ConfirmPopView -> { p.onDismiss = { calls += "dismiss" }; p.hideCancelView().setContent("新内容") }
                is UpgradeConfirmPopView -> { p.onDismiss = { calls += "dismiss" }; p.hideCancelView().setContent("新内容") }
            }
            // Right after the calls nothing has changed yet, since both take effect only after the
            // 200 ms delay.
            assertTrue(p.shown(R.id.tv_cancel))
            assertEquals("算了", p.text(R.id.tv_cancel))
            idle(200)
            assertFalse(p.shown(R.id.tv_cancel) || p.shown(R.id.v_line_vertical))
            assertEquals("新内容", p.text(R.id.tv_content))
            // performClick runs the listener even though the cancel view is now hidden.
            p.click(R.id.tv_cancel)
            assertEquals(listOf("confirm", "cancel", "dismiss"), calls)
            assertFalse(p.isShow)
            assertEquals(emptyList<View>(), popups())
        }
    }

    @Test
    fun loadingIsOneViewPerActivityAndXPopupDefaultsHold() {
        a.showLoading("加载中")
        // The loading view is kept in a tag on the decor view, which is what makes it one per
        // activity.
        val loading = a.window.decorView.getTag(R.id.id_loading) as LoadingPopupView
        // A second showLoading reuses the tagged view instead of adding another popup.
        a.showLoading()
        assertEquals(listOf(loading), popups())
        assertTrue(loading.showsText("加载中"))
        a.dismissLoading()
        assertEquals(emptyList<View>(), popups())
        // After a dismiss, showing again reuses the same view and replaces its text.
        a.showLoading("保存中")
        assertEquals(listOf(loading), popups())
        assertTrue(loading.showsText("保存中"))
        // createLoading builds a new view and overwrites the tag, so later showLoading calls use
        // the new one.
        val fresh = a.createLoading()
        assertNotSame(loading, fresh)
        assertSame(fresh, a.window.decorView.getTag(R.id.id_loading))
        loading.dismiss()

        // Context.XPopup(): an outside tap does not dismiss, back does; a get {} block overrides the defaults.
        val p = ConfirmPopView(a, "t", "c").showNow()
        idle()
        tapOutside(p)
        assertTrue(p.isShow)
        // Both a down and an up event are sent so the back key completes; the popup consumes it
        // and the activity does not finish.
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) a.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_BACK))
        assertFalse(p.isShow || a.isFinishing)
        // The get block's options override the Context.XPopup defaults, here making an outside tap
        // dismiss the popup.
        val q = ConfirmPopView(a, "t", "c").get { dismissOnTouchOutside(true) }
        q.show()
        idle()
        tapOutside(q)
        assertFalse(q.isShow)
    }

    @Test
    fun dataBindingPopupsBindTheCallersLayoutAndDeliverClicks() {
        (DataBindingUtil::class.java.getDeclaredField("sMapper").apply { isAccessible = true }
            .get(null) as MergedDataBinderMapper).addMapper(TestMapper())
        // Popups built on this context inflate roots carrying TAG, which TestMapper turns into a
        // TestBinding.
        val c = BindingContext(a)
        bound.clear()
        val center = CenterPop(c).showNow()
        val binding = bound.single() as TestBinding
        assertSame(center.binding, binding)
        assertSame(center.contentView, binding.root)
        for (id in listOf(R.id.tv_confirm, R.id.tv_title, R.id.tv_cancel)) center.click(id)
        // initView runs before any click, and each click reports its id in click order.
        assertEquals(listOf(binding, R.id.tv_confirm, R.id.tv_title, R.id.tv_cancel), bound)

        for (p in listOf(BottomPop(c), AttachPop(c), FullPop(c), CommonPop(c))) {
            bound.clear()
            p.showNow()
            // For these popup types the binding root is placed as the first child of
            // popupContentView.
            assertSame((p.popupContentView as ViewGroup).getChildAt(0), (bound.single() as TestBinding).root)
            p.dismiss()
        }

        // The delegate refuses a popup that is not an IDataBindingPopupView, and ignores a null binding.
        val plain = object : CenterPopupView(a) {}
        val refused = runCatching { PopupViewDelegate<TestBinding>(plain).onCreate(binding) }.exceptionOrNull()
        assertEquals("PopupView需要实现IDataBindingPopupView接口", (refused as IllegalArgumentException).message)
        PopupViewDelegate<TestBinding?>(plain).onCreate(null)
    }
}
