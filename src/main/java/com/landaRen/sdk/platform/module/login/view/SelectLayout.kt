/*
 * A vertical card on a nine-patch background: a last-login caption, a row with the account name
 * and a right icon, and a login button. The row and the button share selectWidth.
 */
package com.landaRen.sdk.platform.module.login.view

import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.landaRen.sdk.platform.SdkActivity
import com.landaRen.sdk.platform.common.utils.MDKTools
import com.landaRen.sdk.platform.entity.Account
import com.landaRen.sdk.platform.module.login.SelectUiActivity
import com.landaRen.support.utils.DrawableUtils
import com.landaRen.support.utils.ScreenUtils
import com.torvinor.support.base.Text
import com.torvinor.support.base.UIConfigCenter

/**
 * The last-login screen: the chosen account's row (its right icon opens the list or deletes the
 * account) and the button that logs in with it.
 */
class SelectLayout(
    private val sdkActivity: SdkActivity,
    showName: String?,
    icon: String?,
    rightIcon: Drawable,
    bgPath: String
) : LinearLayout(sdkActivity) {
    /**
     * 560 by 88 design px; the same width is given to the row and to the login button so their
     * edges line up.
     */
    val selectWidth = ScreenUtils.getDesignPx(sdkActivity, 560f)
    val selectHeight = ScreenUtils.getDesignPx(sdkActivity, 88f)
    private val name = TextView(sdkActivity)
    private val rightView = ImageView(sdkActivity)
    /**
     * Exposed as a plain View; init casts it back to LinearLayout to fill it.
     */
    val selectView: View = LinearLayout(sdkActivity)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        val pad = ScreenUtils.getDesignPx(sdkActivity, 32f)
        setPadding(pad, pad, pad, pad)
        background = DrawableUtils.createNinePatch(sdkActivity, bgPath)
        addView(TextView(sdkActivity).apply {
            text = MDKTools.getString("last_login")
            setTextColor(UIConfigCenter.Colors.SUBTITLE_TEXT)
        })
        name.text = showName
        name.setTextColor(UIConfigCenter.Colors.TITLE_TEXT)
        name.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.getDesignPx(sdkActivity, Text.SIZE_32).toFloat())
        rightView.setImageDrawable(rightIcon)
        (selectView as LinearLayout).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(name, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(rightView)
        }
        addView(selectView, LayoutParams(selectWidth, selectHeight))
        addView(Button(sdkActivity).apply {
            text = MDKTools.getString("login")
            // The button reaches SelectUiPresenter.login only while the SdkActivity's page is a
            // SelectUiActivity; on any other page the tap does nothing.
            setOnClickListener { (sdkActivity.page as? SelectUiActivity)?.presenter()?.login() }
        }, LayoutParams(selectWidth, LayoutParams.WRAP_CONTENT))
    }

    /**
     * Only the right icon takes the listener, not the whole row.
     */
    fun setRightClickListener(listener: () -> Unit) {
        rightView.setOnClickListener { listener() }
    }

    /**
     * A null account clears the name.
     */
    fun update(account: Account?) {
        name.text = account?.showName
    }

    /**
     * Replaces only the drawable; the click listener stays, so the caller must switch what it does
     * to match.
     */
    fun changeRightIcon(drawable: Drawable) {
        rightView.setImageDrawable(drawable)
    }
}
