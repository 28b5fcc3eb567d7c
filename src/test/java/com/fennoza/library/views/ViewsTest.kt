/*
 * Checks three custom views in a real activity, with native graphics so bitmaps and pixels are
 * genuine. BaseNavigationBarView is built from XML attributes, and RoundTextView must draw a
 * rounded background. DragView is driven by touch events sent through the activity and read back
 * from its translation: it follows a drag, clamps, settles to an edge and jumps on a tap. Images
 * are checked by decoding the same resource and comparing bitmaps.
 */
package com.fennoza.library.views

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup.MarginLayoutParams
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.fennoza.library.views.navigationbar.BaseNavigationBarView
import com.fennoza.library.views.roundview.RoundTextView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ViewsTest {

    /**
     * JUnit makes a new instance for each test, so each test gets a fresh activity.
     */
    private val a = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    /**
     * Advances the paused main looper's clock by ms and runs what falls due; 0 runs only tasks
     * already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * An image counts as shown when it is visible and its bitmap matches the decoded resource in
     * size, config and pixels.
     */
    private fun shows(v: ImageView, res: Int) = v.visibility == View.VISIBLE &&
        (v.drawable as BitmapDrawable).bitmap.sameAs(BitmapFactory.decodeResource(a.resources, res))

    @Test
    fun navigationBarFromXmlShowsItsAttributes() {
        // Attributes go in as strings, as from inflated XML; the search image is left unset and
        // must stay hidden.
        val attrs = Robolectric.buildAttributeSet().apply {
            mapOf(R.attr.title_textStr to "订单", R.attr.left_textStr to "返回", R.attr.right_textStr to "保存",
                R.attr.right_text_color to "#FF0000FF", R.attr.left_img to "@mipmap/upgrade_ic_close",
                R.attr.isShow_left_img to "true", R.attr.right_img1 to "@mipmap/upgrade_ic_bg",
                R.attr.isShow_right_img1 to "true", R.attr.show_status_bar_height to "true"
            ).forEach { (attr, value) -> addAttribute(attr, value) }
        }.build()
        val bar = BaseNavigationBarView(a, attrs)
        a.setContentView(bar)
        idle()
        // A hidden text view reads as null, so both the text and the visibility are checked.
        assertEquals(listOf("订单", "返回", "保存"), listOf(bar.tvTitleNavigationBar, bar.tvLeftTitleNavigationBar,
            bar.tvRightTitleNavigationBar).map { if (it.visibility == View.VISIBLE) it.text.toString() else null })
        assertEquals(0xFF0000FF.toInt(), bar.tvRightTitleNavigationBar.currentTextColor)
        assertTrue(shows(bar.ivBackNavigationBar, R.mipmap.upgrade_ic_close))
        assertTrue(shows(bar.ivRightNavigationBarOne, R.mipmap.upgrade_ic_bg))
        assertEquals(View.GONE, bar.ivRightNavigationBarSearch.visibility)

        // The status-bar spacer sits above the bar, as tall as the status bar.
        val spacer = bar.getChildAt(0) as StatusBarHeightView
        val statusBar = a.resources.getDimensionPixelSize(
            a.resources.getIdentifier("status_bar_height", "dimen", "android"))
        assertTrue(statusBar > 0)
        // The spacer's height and the container's top both equal the status bar height, so the bar
        // is shifted once.
        assertEquals(statusBar, spacer.height)
        assertEquals(statusBar, bar.cl_container.top)
        // showStatusBarHeight moves the toolbar down once: a top margin, no extra top padding.
        val shown = BaseNavigationBarView(a).apply { showStatusBarHeight(true) }.cl_container
        assertEquals(statusBar to 0, (shown.layoutParams as MarginLayoutParams).topMargin to shown.paddingTop)

        bar.ivBackNavigationBar.performClick()
        // The back icon finishes its activity.
        assertTrue(a.isFinishing)
    }

    @Test
    fun roundTextViewDrawsItsColourWithRoundCorners() {
        val v = RoundTextView(a)
        // Radius 10 on a 100 by 40 view: the centre and the left edge's midpoint lie inside, while
        // the corner pixels fall outside the arc and stay transparent.
        v.delegate.setCornerRadius(10)
        v.delegate.setBackgroundColor(Color.RED)
        v.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(40, MeasureSpec.EXACTLY))
        v.layout(0, 0, 100, 40)
        val bmp = Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        assertEquals(Color.RED, bmp.getPixel(50, 20))
        assertEquals(Color.RED, bmp.getPixel(0, 20))
        assertEquals(0, Color.alpha(bmp.getPixel(0, 0)))
        assertEquals(0, Color.alpha(bmp.getPixel(99, 39)))
    }

    @Test
    fun dragViewFollowsTheFingerSettlesToAnEdgeAndJumpsOnATap() {
        val drag = DragView(a)
        val parent = FrameLayout(a).apply { addView(drag) }
        var jumps = 0
        drag.setJumpListener { jumps++ }
        a.setContentView(parent)
        idle()
        val size = drag.dp2px(40f)
        // A new DragView starts 300 dp down.
        assertEquals(drag.dp2px(300f).toFloat(), drag.translationY)
        val screenWidth = a.resources.displayMetrics.widthPixels

        // Presses at the view's centre, moves in two steps, runs check while the finger is still
        // down, then releases and advances 600 ms for the settle animation.
        fun gesture(dx: Int, dy: Int, check: () -> Unit = {}) {
            val loc = IntArray(2).also { drag.getLocationOnScreen(it) }
            val x = loc[0] + size / 2f
            val y = loc[1] + size / 2f
            fun send(action: Int, px: Float, py: Float) = a.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, px, py, 0))
            send(MotionEvent.ACTION_DOWN, x, y)
            send(MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2)
            send(MotionEvent.ACTION_MOVE, x + dx, y + dy)
            check()
            send(MotionEvent.ACTION_UP, x + dx, y + dy)
            idle(600)
        }

        // Right past the middle and far down: clamped at the bottom, then settles at the right edge.
        gesture(screenWidth / 2 + 20, 5000) {
            // Starting from x 0, the view follows the finger exactly, while y is clamped to the
            // parent's height minus the view's size.
            assertEquals(screenWidth / 2f + 20, drag.translationX)
            assertEquals((parent.height - size).toFloat(), drag.translationY)
        }
        assertEquals((screenWidth - size).toFloat(), drag.translationX)
        // Left of the middle and far up: clamped at the top, then settles at the left edge.
        gesture(-(screenWidth / 2), -5000) {
            // It starts at screenWidth - size and moves left by screenWidth / 2: with a width of
            // 320 and size 40 that is 280 - 160 = 120.
            assertEquals(screenWidth / 2f - size, drag.translationX)
            assertEquals(0f, drag.translationY)
        }
        assertEquals(0f, drag.translationX)
        assertEquals(0, jumps)

        // A 3 px move counts as a tap, so the listener fires and the view stays at the left edge.
        gesture(3, 3)
        assertEquals(1, jumps)
        assertEquals(0f, drag.translationX)
    }
}
