/*
 * A floating container that holds one child (a 40dp black square by default) and moves with the
 * finger by changing its own translation. On release it animates horizontally to the left or right
 * screen edge, whichever is nearer. ACTION_DOWN records the raw start point and whether it landed
 * outside the child. That flag lets dispatchTouchEvent drop the matching UP, and a move under 10px
 * on both axes counts as a tap that calls the jump listener. The starting vertical position is
 * stored in translateY and applied when the view is attached.
 */
package com.fennoza.library.views

import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import kotlin.math.abs

class DragView : FrameLayout {
    private var lastX = -1
    private var lastY = -1
    private var startX = 0
    private var startY = 0

    /**
     * 是否停靠在左侧
     */
    private var isLeft = true

    /**
     * 是否未点击到元素内部
     */
    private var isClickEmpty = false

    /**
     * y轴偏移
     */
    private var translateY = dp2px(300f).toFloat()

    /**
     * Computed once, on first access during a drag, as the parent's height minus this view's
     * height. For example, 2000 − 120 gives 1880. It falls back to 650dp when there is no View
     * parent or the difference is not positive, and later size changes are not picked up.
     */
    private val yLimit by lazy {
        (parent as? View)?.measuredHeight?.minus(measuredHeight)?.toFloat().let {
            if (it == null || it <= 0f) {
                dp2px(650f).toFloat()
            } else {
                it
            }
        }
    }

    /**
     * Cached on first use when a drag ends, so the snap target uses the width read at that moment.
     */
    private val screenWidth by lazy {
        screenWidth()
    }

    private val floatAnimDuration: Long = 500

    /**
     * Kept so that starting a new snap can cancel one that is still running.
     */
    private var mFloatAnimator: ObjectAnimator? = null
    private var floatMoveX = 0f
    private var mJumpListener: (() -> Unit)? = null

    private val location = IntArray(2)
    private var customView: View? = null

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attributeSet: AttributeSet?) : this(context, attributeSet, 0)
    constructor(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attributeSet,
        defStyleAttr
    ) {
        // Gives the view a touchable child before setCustomView is called.
        customView = FrameLayout(context).apply {
            layoutParams = LayoutParams(dp2px(40f), dp2px(40f))
            setBackgroundColor(context.getColor(android.R.color.black))
        }
        addView(customView)
        layoutParams = LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        initListener()
        clipChildren = false
        clipToPadding = false
    }

    /**
     * 设置悬浮内容
     */
    fun setCustomView(view: View) {
        // Only one child is kept: the default or earlier custom view is removed before the new one
        // is added.
        customView?.let {
            removeView(it)
        }
        customView = view
        addView(view)
        invalidate()
    }

    /**
     * 设置y轴偏移
     */
    fun setOffsetY(offset: Float) {
        // The value is stored and reaches translationY only in onAttachedToWindow.
        translateY = offset
        invalidate()
    }


    /**
     * 设置悬浮球点击回调
     */
    fun setJumpListener(listener: () -> Unit) {
        this.mJumpListener = listener
    }

    /**
     * 监听点击事件
     */
    private fun initListener() {
        setOnClickListener {
            jump()
        }
    }

    /**
     * 执行点击回调
     */
    private fun jump() {
        mJumpListener?.invoke()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        //动态刷新y轴
        translationY = translateY
    }

    /**
     * Cancelling first stops two snaps from animating translationX at the same time. The new
     * animation runs from start to end over floatAnimDuration.
     */
    private fun playTranslateAnimation(target: View, start: Float, end: Float) {
        mFloatAnimator?.cancel()
        val animator = ObjectAnimator.ofFloat(target, "translationX", start, end)
        animator.duration = floatAnimDuration
        animator.addUpdateListener { animation ->
            floatMoveX = animation.animatedValue as? Float ?: 0f
        }
        animator.start()
        mFloatAnimator = animator
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // When the DOWN landed outside the child, the UP is not dispatched at all and the event is
        // reported unhandled.
        if (ev?.action == MotionEvent.ACTION_UP && isClickEmpty) {
            return false
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        //1、当前的动作
        when (event?.action) {
            // Raw screen coordinates are used because the view itself moves under the finger, so
            // view-relative coordinates would drift.
            MotionEvent.ACTION_DOWN -> {
                lastX = event.rawX.toInt()
                lastY = event.rawY.toInt()
                startX = lastX
                startY = lastY
                isClickEmpty = isEmptyView()
                // Returning true claims the gesture so MOVE and UP arrive here. A touch outside
                // the child gets default handling instead.
                return if (isClickEmpty) {
                    //未点击到元素内部
                    super.onTouchEvent(event)
                } else {
                    //消耗点击事件
                    true
                }
            }
            // Each delta is added to the current translation. For example, translationX 100 plus a
            // 15px move gives 115. The result is clamped to at least 0 on both axes and to yLimit
            // at the bottom, and the right side is not clamped.
            MotionEvent.ACTION_MOVE -> {
                //2、计算移动的距离
                val nowX = event.rawX.toInt()
                val nowY = event.rawY.toInt()
                val movedX = nowX - lastX
                val movedY = nowY - lastY
                //3、重新记录点击区域
                lastX = nowX
                lastY = nowY
                //4、根据移动距离，调整自身位置
                var toX = translationX + movedX
                var toY = translationY + movedY
                if (toX < 0) {
                    toX = 0f
                }
                if (toY < 0) {
                    toY = 0f
                }
                if (toY > yLimit) {
                    toY = yLimit
                }
                translationX = toX
                translationY = toY
                //5、通过返回true的方式消耗该事件，移动无误
                return true
            }
            // The snap target is 0 when translationX is under half the screen width, otherwise the
            // screen width minus the child's width. For example, with a 1080px screen and a 105px
            // child, translationX 600 snaps to 975.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (translationX < (screenWidth / 2)) {
                    isLeft = true
                    playTranslateAnimation(this, translationX, 0f)
                } else {
                    isLeft = false
                    playTranslateAnimation(
                        this,
                        translationX,
                        screenWidth.toFloat() - customView!!.measuredWidth
                    )
                }
                //判断是点击还是移动了元素
                if (abs(startX - lastX) >= 10 && abs(startY - lastY) >= 10) {
                    //消耗本次移动事件
                    return true
                }
                // A drag is recognised above only when both axes moved at least 10px. A move that
                // is large on just one axis falls through to these checks.
                if (isClickEmpty) {
                    return false
                }
                // A tap needs both axes under 10px. It calls jump here and then continues to the
                // default handling below.
                if (abs(startX - lastX) < 10 && abs(startY - lastY) < 10) {
                    //自定义的点击事件
                    jump()
                }
            }
        }
        return super.onTouchEvent(event)
    }

    /**
     * Uses the point recorded at ACTION_DOWN.
     */
    private fun isEmptyView(): Boolean {
        // lastX and lastY are raw screen coordinates, matching getLocationOnScreen.
        return !isTouchPointInView(customView!!, lastX, lastY)
    }

    /**
     * Bounds include the right and bottom edges. A null or non-visible view never matches. The
     * shared location array is overwritten by each call.
     */
    private fun isTouchPointInView(
        view: View?,
        x: Int,
        y: Int,
        exceptView: View? = null,
    ): Boolean {
        if (view == null || view.visibility != VISIBLE) {
            return false
        }
        view.getLocationOnScreen(location)
        val left = location[0]
        val top = location[1]
        val right = left + view.measuredWidth
        val bottom = top + view.measuredHeight
        val inView = y in top..bottom && x in left..right
        return if (exceptView != null) {
            //计算排除区域范围
            exceptView.getLocationOnScreen(location)
            val popLeft = location[0]
            val popTop = location[1]
            val popRight = popLeft + exceptView.measuredWidth
            val popBottom = popTop + exceptView.measuredHeight
            val inPop = y in popTop..popBottom && x in popLeft..popRight
            inView && !inPop
        } else {
            inView
        }
    }

    /**
     * 获取屏幕宽度
     */
    private fun screenWidth(): Int {
        // Width in pixels of the window manager's default display.
        val metrics = DisplayMetrics()
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getMetrics(metrics)
        return metrics.widthPixels
    }

    /**
     * dp转px
     */
    fun dp2px(dpValue: Float): Int {
        // Adding 0.5 rounds to the nearest pixel. For example, 40dp at density 2.625 gives 105.5,
        // which becomes 105.
        val scale = context.resources.displayMetrics.density
        return (dpValue * scale + 0.5f).toInt()
    }
}
