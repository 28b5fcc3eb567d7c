/*
 * A vertical LinearLayout that builds a navigation bar from an inflated layout. The init block
 * reads the XML attributes once into the private fields, and initView then applies them to the
 * child views it finds. The child views are lateinit, so they exist only after init has run
 * initView, and every public setter depends on that. The setters either return the child they
 * changed, so callers can style it further, or return this, so calls can be chained. Space for the
 * status bar comes in two ways: a StatusBarHeightView inserted above the toolbar, or a top margin
 * on cl_container.
 */
package com.fennoza.library.views.navigationbar

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import com.fennoza.library.views.R
import com.fennoza.library.views.StatusBarHeightView
import com.fennoza.library.views.roundview.RoundTextView

class BaseNavigationBarView (context: Context, attrs: AttributeSet?, defStyleAttr: Int) : LinearLayout(context,attrs, defStyleAttr) {

    private var mLeftTextStr:String? = null
    private var mLeftTextId:Int = 0

    private var mRightTextStr:String? = null
    private var mRightTextId:Int = 0

    private var mLeftImg:Int = 0
    private var mShowLeftImg:Boolean = false

    private var mRightImg1:Int = 0
    private var mRightImg2:Int = 0
    private var mRightImg3:Int = 0

    private var mShowRightImg1:Boolean = false
    private var mShowRightImg2:Boolean = false
    private var mShowRightImg3:Boolean = false

    private var mTitleTextId:Int = 0
    private var mTitleTextStr:String? = null

    private var mTitleLeftImgId:Int = 0

    private var mShowStatusBarHeight:Boolean = false

    private var mTextColor:Int = 0

    private var mDrawableTintList:ColorStateList? = null

    private var mRightTextColor:Int = 0

    private var mShowTabLayout:Boolean = false

    private var mNavigationBarBg:Int = 0

    private var mIsHideNormalToolbar:Boolean = false

    lateinit var tvLeftTitleNavigationBar: TextView
    lateinit var tvRightTitleNavigationBar:RoundTextView
    lateinit var ivBackNavigationBar:ImageView
    lateinit var ivRightNavigationBarOne:ImageView
    lateinit var ivRightNavigationBarSearch:ImageView
    lateinit var tvTitleNavigationBar:TextView
    lateinit var cl_container: ConstraintLayout
    var statusBarHeightView: StatusBarHeightView? = null

    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null
    ):this(context,attrs,0){

    }

    /**
     * Kotlin runs property initializers and init blocks in the order they are declared. The fields
     * above must stay above this block: if statusBarHeightView's "= null" ran after init, it would
     * erase the view that addStatusBarHeightView stored.
     */
    init {
        // Only attrs is passed here, so defStyleAttr plays no part in resolving these values.
        val array = context.obtainStyledAttributes(
            attrs,
            R.styleable.BaseNavigationBarView
        )
        // A resource id of 0 means the attribute is absent. Both the id form and the string form
        // may be given, and initView decides which one wins.
        mLeftTextId = array.getResourceId(R.styleable.BaseNavigationBarView_left_textId, 0)
        mLeftTextStr = array.getString(R.styleable.BaseNavigationBarView_left_textStr)

        mRightTextId = array.getResourceId(R.styleable.BaseNavigationBarView_right_textId, 0)
        mRightTextStr = array.getString(R.styleable.BaseNavigationBarView_right_textStr)

        mLeftImg = array.getResourceId(R.styleable.BaseNavigationBarView_left_img, 0)
        mShowLeftImg = array.getBoolean(R.styleable.BaseNavigationBarView_isShow_left_img, false)

        mRightImg1 = array.getResourceId(R.styleable.BaseNavigationBarView_right_img1, 0)
        mRightImg2 = array.getResourceId(R.styleable.BaseNavigationBarView_right_img2, 0)
        mRightImg3 = array.getResourceId(R.styleable.BaseNavigationBarView_right_img3, 0)
        mShowRightImg1 = array.getBoolean(R.styleable.BaseNavigationBarView_isShow_right_img1, false)
        mShowRightImg2 = array.getBoolean(R.styleable.BaseNavigationBarView_isShow_right_img2, false)

        mRightImg3 = array.getResourceId(R.styleable.BaseNavigationBarView_right_img3, 0)
        mShowRightImg3 = array.getBoolean(R.styleable.BaseNavigationBarView_isShow_right_img2, false)

        mTitleTextId = array.getResourceId(R.styleable.BaseNavigationBarView_title_textId, 0)
        mTitleTextStr = array.getString(R.styleable.BaseNavigationBarView_title_textStr)

        mTitleLeftImgId = array.getResourceId(R.styleable.BaseNavigationBarView_title_left_imgId, 0)

        mShowStatusBarHeight = array.getBoolean(R.styleable.BaseNavigationBarView_show_status_bar_height, false)

        mTextColor = array.getColor(R.styleable.BaseNavigationBarView_text_color, 0)

        mDrawableTintList = array.getColorStateList(R.styleable.BaseNavigationBarView_img_tint)

        mRightTextColor = array.getColor(R.styleable.BaseNavigationBarView_right_text_color, 0)

        mShowTabLayout = array.getBoolean(R.styleable.BaseNavigationBarView_isShow_tab_layout, false)

        mNavigationBarBg = array.getResourceId(R.styleable.BaseNavigationBarView_bg_color, 0)

        mIsHideNormalToolbar = array.getBoolean(R.styleable.BaseNavigationBarView_is_hide_base_toolbar, false)

        // initView reads only the fields and never the TypedArray, so it is fine for recycle to
        // come after it.
        initView()

        // Returns the TypedArray to the framework. It must come after every read above.
        array.recycle()

    }

    /**
     * attachToRoot = true adds the inflated children directly to this layout, which is why the
     * findViewById calls below can find them. Because the orientation is VERTICAL, a view added at
     * index 0 stacks above the toolbar.
     */
    private fun initView(){
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.views_layout_navigation_bar, this, true)

        tvLeftTitleNavigationBar = findViewById(R.id.tvLeftTitleNavigationBar)
        tvRightTitleNavigationBar = findViewById(R.id.tvRightTitleNavigationBar)
        ivBackNavigationBar = findViewById(R.id.ivBackNavigationBar)
        ivRightNavigationBarOne = findViewById(R.id.ivRightNavigationBarOne)
        ivRightNavigationBarSearch = findViewById(R.id.ivRightNavigationBarSearch)
        tvTitleNavigationBar = findViewById(R.id.tvTitleNavigationBar)
        cl_container = findViewById(R.id.cl_container)

        if (mLeftTextStr != null) {
            tvLeftTitleNavigationBar.text = mLeftTextStr
            tvLeftTitleNavigationBar.visibility = VISIBLE
        }

        // This runs after the string branch, so if both are set the resource text replaces the
        // string. For example, left_textStr "Back" with left_textId set shows the resource's text.
        if (mLeftTextId != 0) {
            tvLeftTitleNavigationBar.setText(mLeftTextId)
            tvLeftTitleNavigationBar.visibility = VISIBLE
        }

        // The right text color is applied only in this string branch, not in the resource-id
        // branch below.
        if (mRightTextStr != null) {
            tvRightTitleNavigationBar.text = mRightTextStr
            tvRightTitleNavigationBar.visibility = VISIBLE
            tvRightTitleNavigationBar.setTextColor(mRightTextColor)
        }

        if (mRightTextId != 0) {
            tvRightTitleNavigationBar.setText(mRightTextId)
            tvRightTitleNavigationBar.visibility = VISIBLE
        }

        // The image is replaced only when an id was given. Visibility depends only on the boolean,
        // so a left_img without isShow_left_img stays GONE.
        if (mLeftImg != 0){
            ivBackNavigationBar.setImageResource(mLeftImg)
        }
        ivBackNavigationBar.visibility = if (mShowLeftImg) VISIBLE else GONE

        if (mRightImg1 != 0) {
            ivRightNavigationBarOne.setImageResource(mRightImg1)
        }
        ivRightNavigationBarOne.visibility = if (mShowRightImg1) VISIBLE else GONE

        if (mRightImg2 != 0) {
            ivRightNavigationBarSearch.setImageResource(mRightImg2)
        }
        ivRightNavigationBarSearch.visibility = if (mShowRightImg2) VISIBLE else GONE

        if (mTitleTextStr != null) {
            tvTitleNavigationBar.text = mTitleTextStr
            tvTitleNavigationBar.visibility = VISIBLE
        }
        if (mTitleTextId != 0) {
            tvTitleNavigationBar.setText(mTitleTextId)
            tvTitleNavigationBar.visibility = VISIBLE
        }

        // An id of 0 means no drawable, so when the attribute is unset this clears any start
        // drawable the layout defined.
        tvTitleNavigationBar.setCompoundDrawablesWithIntrinsicBounds(mTitleLeftImgId,0,0,0)

        if (mShowStatusBarHeight) {
            addStatusBarHeightView()
        }

        // A color value of 0 is treated as unset, so a fully transparent title color cannot be set
        // through this attribute.
        if (mTextColor != 0) {
            tvTitleNavigationBar.setTextColor(mTextColor)
        }

        // The same ColorStateList instance is given to all three image views.
        if (mDrawableTintList != null) {
            ivBackNavigationBar.imageTintList = mDrawableTintList
            ivRightNavigationBarOne.imageTintList = mDrawableTintList
            ivRightNavigationBarSearch.imageTintList = mDrawableTintList
        }

        // bg_color is read as a resource id and passed to setBackgroundResource, so either a color
        // resource or a drawable resource works.
        if (mNavigationBarBg != 0) {
            setBackgroundResource(mNavigationBarBg)
        }

        // Hiding cl_container leaves any StatusBarHeightView that was added above it still
        // visible.
        cl_container.visibility = if(mIsHideNormalToolbar) GONE else VISIBLE
        // Installs a default listener that does nothing, so the back icon and the left text close
        // the Activity even if the caller never sets a listener.
        setBackNavigationBarClickListener {
            false
        }
    }

    /**
     * 返回按钮与左侧文字的点击事件
     * 先执行 listener，再关闭所在的 Activity
     */
    fun setBackNavigationBarClickListener(listener: () -> Boolean):BaseNavigationBarView{
        // Calling this again replaces the earlier listener on both views. If no Activity is found
        // along the context chain, a click only runs the listener.
        ivBackNavigationBar.setOnClickListener{
            listener.invoke()
            context.getActivity()?.finish()
        }

        tvLeftTitleNavigationBar.setOnClickListener{
            listener.invoke()
            context.getActivity()?.finish()
        }
        return this
    }

    // 沿 ContextWrapper 链向下查找所在的 Activity
    private fun Context.getActivity(): Activity? {
        // Example: a ContextThemeWrapper around an Activity gives the Activity on the second pass.
        // An Application's base context is not a ContextWrapper, so the loop ends and returns
        // null.
        var context = this
        while (context is ContextWrapper) {
            if (context is Activity) {
                return context
            }
            context = context.baseContext
        }
        return null
    }

    /**
     * Replaces any earlier listener. Unlike the back button, this click does not finish the
     * Activity.
     */
    fun setRightImg1ClickListener(listener:() -> Unit):BaseNavigationBarView{
        ivRightNavigationBarOne.setOnClickListener{
            listener.invoke()
        }
        return this
    }

    /**
     * colorRes must be a color resource id, not a color int. It is resolved through the View.color
     * extension, which uses ContextCompat.
     */
    fun setTitleNavigationBarColor(@ColorRes colorRes: Int){
        tvTitleNavigationBar.setTextColor(color(colorRes))
    }

    /**
     * Only the text changes; the view's visibility is left as it is.
     */
    fun setNavigationBarTitle(title:String){
        tvTitleNavigationBar.text = title
    }

    /**
     * Returns the same ImageView that setIvRightNavigationBarOne changes.
     */
    fun getRightIcon():ImageView{
        return ivRightNavigationBarOne
    }

    fun setTitleLeftDrawable(@DrawableRes drawableRes:Int){
        tvTitleNavigationBar.setCompoundDrawablesWithIntrinsicBounds(drawableRes,0,0, 0)
    }

    fun showStatusBarHeight(show: Boolean) {
        var statusBarHeight = 0
        if (show) {
            // getIdentifier returns 0 when the platform has no such dimen. In that case
            // statusBarHeight stays 0 and the margin is set to 0.
            val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
            if (resourceId > 0) {
                statusBarHeight = resources.getDimensionPixelSize(resourceId)
            }
            (cl_container.layoutParams as MarginLayoutParams).topMargin = statusBarHeight
            // Changing layoutParams in place does not trigger a layout pass on its own, so one is
            // requested here.
            cl_container.requestLayout()
        }
        // Copies this view's padding, replacing cl_container's own; the status bar height goes
        // only into the top margin above. With false, the margin is left as it was.
        cl_container.setPadding(
            paddingLeft,
            paddingTop,
            paddingRight,
            paddingBottom
        )
    }

    /**
     * Unlike the init path, this always makes the left text visible, whatever the XML said.
     */
    fun setLeftTitleNavigationBarText(@StringRes textRes:Int):TextView{
        tvLeftTitleNavigationBar.visibility = VISIBLE
        tvLeftTitleNavigationBar.text = text(textRes)
        return tvLeftTitleNavigationBar
    }

    fun setLeftTitleNavigationBarText(text:String):TextView{
        tvLeftTitleNavigationBar.visibility = VISIBLE
        tvLeftTitleNavigationBar.text = text
        return tvLeftTitleNavigationBar
    }

    fun setIvRightNavigationBarOne(@DrawableRes drawableRes:Int):ImageView{
        ivRightNavigationBarOne.visibility = VISIBLE
        ivRightNavigationBarOne.setImageResource(drawableRes)
        return ivRightNavigationBarOne
    }

    /**
     * Also sets mShowRightImg2, which setIvRightNavigationBarOne does not do for its own flag.
     */
    fun setIvRightNavigationBarSearch(@DrawableRes drawableRes:Int):ImageView{
        this.mShowRightImg2 = true
        ivRightNavigationBarSearch.visibility = VISIBLE
        ivRightNavigationBarSearch.setImageResource(drawableRes)
        return ivRightNavigationBarSearch
    }

    fun setRightTitleNavigationBarText(@StringRes textRes:Int):TextView{
        tvRightTitleNavigationBar.visibility = VISIBLE
        tvRightTitleNavigationBar.text = text(textRes)
        return tvRightTitleNavigationBar
    }

    fun setRightTitleNavigationBarText(text:String):TextView{
        tvRightTitleNavigationBar.visibility = VISIBLE
        tvRightTitleNavigationBar.text = text
        return tvRightTitleNavigationBar
    }

    /**
     * Removing the previous instance first means repeated calls keep at most one
     * StatusBarHeightView in the layout.
     */
    private fun addStatusBarHeightView() {
        if (this.statusBarHeightView != null) {
            removeView(this.statusBarHeightView)
        }
        // MATCH_PARENT width with WRAP_CONTENT height lets the new view set its own height.
        this.statusBarHeightView = StatusBarHeightView(context)
        // Index 0 places it above the toolbar.
        statusBarHeightView?.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        addView(this.statusBarHeightView, 0)
    }

}
