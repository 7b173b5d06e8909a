package com.landaren.combo.support

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.widget.Toast
import com.torvinor.openapi.ComboApplication

/** The SDK's toast: a short toast on the main thread; empty text shows nothing. */
object ToastUtils {
    private val main = Handler(Looper.getMainLooper())

    @JvmStatic
    fun show(text: String?) {
        if (TextUtils.isEmpty(text)) return
        main.post { Toast.makeText(ComboApplication.getContext(), text, Toast.LENGTH_SHORT).show() }
    }
}
