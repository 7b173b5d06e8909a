package com.landaRen.sdk.platform

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import com.landaRen.sdk.platform.common.mvp.BaseMvpActivity

/**
 * The Activity that hosts the MDK screens: each screen is a class built with (SdkActivity, Intent)
 * that sets this Activity's content, named by the start intent.
 */
class SdkActivity : Activity() {
    var page: BaseMvpActivity<*>? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val name = intent.getStringExtra(EXTRA_PAGE)
        page = try {
            Class.forName(name!!).getConstructor(SdkActivity::class.java, Intent::class.java)
                .newInstance(this, intent) as BaseMvpActivity<*>
        } catch (e: Exception) {
            finish()
            null
        }
    }

    /** Back asked for by the screen's own code: closes the screen when close is true. */
    fun onCodeBackPressed(close: Boolean) {
        if (close) finish()
    }

    fun superDispatchTouchEvent(ev: MotionEvent): Boolean = super.dispatchTouchEvent(ev)

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean = page?.dispatchTouchEvent(ev) ?: super.dispatchTouchEvent(ev)

    override fun onDestroy() {
        super.onDestroy()
        page?.onDestroy()
    }

    companion object {
        const val EXTRA_PAGE = "sdk_page"

        /** Opens the screen page over context, with extras. */
        @JvmStatic
        fun open(context: Context, page: Class<out BaseMvpActivity<*>>, extras: Bundle? = null) {
            val intent = Intent(context, SdkActivity::class.java).putExtra(EXTRA_PAGE, page.name)
            extras?.let { intent.putExtras(it) }
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
