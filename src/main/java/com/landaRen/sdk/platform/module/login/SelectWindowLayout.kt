/*
 * A vertical white panel: a padded text with the chosen account's showName, and the given
 * RecyclerView below it. Calling update changes only that top text.
 */
package com.landaRen.sdk.platform.module.login

import android.graphics.Color
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.landaRen.sdk.platform.SdkActivity
import com.landaRen.sdk.platform.entity.Account
import com.landaRen.support.utils.ScreenUtils
import com.torvinor.support.base.UIConfigCenter

/** The account list's popup: the chosen account on top (a tap closes it), the accounts below. */
class SelectWindowLayout(sdkActivity: SdkActivity, account: Account, list: RecyclerView) : LinearLayout(sdkActivity) {
    private val current = TextView(sdkActivity)

    init {
        orientation = VERTICAL
        setBackgroundColor(Color.WHITE)
        current.setTextColor(UIConfigCenter.Colors.TITLE_TEXT)
        val pad = ScreenUtils.getDesignPx(sdkActivity, 24f)
        current.setPadding(pad, pad, pad, pad)
        // Fills the text before it is added; a null account would leave it empty.
        update(account)
        addView(current)
        addView(list)
    }

    /**
     * Only the top text gets the listener; rows of the list handle their own clicks.
     */
    fun setClickListener(listener: () -> Unit) {
        current.setOnClickListener { listener() }
    }

    /**
     * Called again when another account is chosen, so the top text follows the choice.
     */
    fun update(account: Account?) {
        current.text = account?.showName
    }
}
