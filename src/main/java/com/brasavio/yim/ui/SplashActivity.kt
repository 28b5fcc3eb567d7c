/*
 * Full-screen launch activity that opens MainActivity half a second after its views are set up,
 * then closes itself.
 */
package com.brasavio.yim.ui

import android.content.Intent
import android.os.Bundle
import com.fennoza.library.net.mainHandler
import com.fennoza.library.utils.Immersion
import com.fennoza.merchant.base.BaseActivity

class SplashActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Immersion().with(this).fullScreen(true).statusBarDarkFont(true).init()
    }

    override fun initData() {

    }

    override fun initView() {
        // finish() after starting MainActivity takes the splash off the back stack, so Back does
        // not return to it.
        mainHandler.postDelayed({
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }, 500)
    }

    override fun initListener() {

    }

    override fun registerObserver() {

    }
}
