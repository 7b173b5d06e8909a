package com.landaren.combo.views

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window

/** Shows TwoButtonCustomDialogLayout; either button closes it before its listener runs. */
class TwoButtonCustomDialog(
    context: Context,
    title: String,
    tip: CharSequence,
    leftText: String,
    rightText: String,
    private val listener: TwoButtonCustomDialogLayout.OnClickListener?
) : Dialog(context) {
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(false)
        setContentView(TwoButtonCustomDialogLayout(context, title, tip, leftText, rightText).apply {
            setOnClickListener(object : TwoButtonCustomDialogLayout.OnClickListener {
                override fun onLeftButtonClick() {
                    dismiss()
                    listener?.onLeftButtonClick()
                }

                override fun onRightButtonClick() {
                    dismiss()
                    listener?.onRightButtonClick()
                }
            })
        })
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
}
