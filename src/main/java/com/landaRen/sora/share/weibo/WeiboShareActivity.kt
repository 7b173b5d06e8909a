/*
 * Restores a Weibo message passed in through an Intent and sends it through the shared gWbApi. It
 * then reports the outcome and closes itself. doShare writes the message into a Bundle extra, and
 * onCreate reads it back and loads any single image into memory. SDK results come back through
 * onActivityResult and reach the WbShareCallback methods, each of which dispatches and finishes.
 */
package com.landaren.sora.share.weibo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.os.Bundle

import com.landaren.sora.share.core.ShareManager.dispatchShareCancel
import com.landaren.sora.share.core.ShareManager.dispatchShareFailure
import com.landaren.sora.share.core.ShareManager.dispatchShareSuccess
import com.landaren.sora.share.weibo.WeiboApiHolder.gWbApi
import com.sina.weibo.sdk.api.WeiboMultiMessage
import com.sina.weibo.sdk.common.UiError
import com.sina.weibo.sdk.share.WbShareCallback

class WeiboShareActivity : Activity(), WbShareCallback {

    companion object {
        const val KEY_MESSAGE = "key_message"
        /**
         * The message goes into a new Bundle under KEY_MESSAGE, and onCreate reverses this with
         * readFromBundle.
         */
        fun doShare(context: Context, message: WeiboMultiMessage) {
            val intent = Intent(context, WeiboShareActivity::class.java)
            intent.putExtra(KEY_MESSAGE, message.writeToBundle(Bundle()))
            context.startActivity(intent)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val message = WeiboMultiMessage()

        val bundle = intent.getBundleExtra(KEY_MESSAGE)
        // A missing extra is reported and the activity closes at once.
        if (bundle == null) {
            dispatchShareFailure(-2, "分享数据错误")
            finish()
            return
        }
        message.readFromBundle(bundle)

        // gWbApi is set only after registration succeeds, so arriving here without it reports a
        // failure.
        if (gWbApi == null) {
            dispatchShareFailure(-3, "没有初始化")
            finish()
            return
        }
        // The image is passed as a file path and loaded into memory before sharing
        message.imageObject?.let {
            it.setImageData(BitmapFactory.decodeFile(it.imagePath))
            it.setImagePath("")
        }
        gWbApi?.shareMessage(this, message, false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results the API recognises as share results are passed to doResultIntent, with this
        // activity as the callback.
        if (gWbApi?.isShareResult(requestCode, resultCode, data) == true) {
            gWbApi?.doResultIntent(data, this)
        }
    }

    override fun onComplete() {
        dispatchShareSuccess()
        finish()
    }

    override fun onCancel() {
        dispatchShareCancel()
        finish()
    }

    override fun onError(error: UiError?) {
        // Missing error fields fall back to -1 and a generic message.
        dispatchShareFailure(error?.errorCode ?: -1, error?.errorDetail ?: "error unknown")
        finish()
    }
}
