/*
 * Shows a RecyclerView list of accounts followed by one footer row for logging in with another
 * account. The footer always takes the position just past the last account, so the count is the
 * account count plus one. Tapping an account row calls listener, its right-side control calls
 * deleteListener with the row position and account, and tapping the footer calls
 * otherLoginListener. Account rows use SelectView; the footer is a centered TextView built in
 * code.
 */
package com.landaRen.sdk.platform.common.adapter

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torvinor.support.base.Text
import com.torvinor.support.base.UIConfigCenter
import com.landaRen.sdk.platform.common.utils.MDKTools
import com.landaRen.sdk.platform.common.view.SelectView
import com.landaRen.sdk.platform.config.MDKConfig
import com.landaRen.sdk.platform.entity.Account
import com.landaRen.support.utils.LogUtils
import com.landaRen.support.utils.ScreenUtils
import com.landaren.combo.font.ComboFontManager

class SelectAdapter(val context: Context,
                    val data: List<Account>?,
                    val listener: (Account) -> Unit,
                    val deleteListener: (Int, Account) -> Unit,
                    val otherLoginListener: () -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    companion object {
        const val NORMAL = 1

        const val FOOT = 2
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any view type other than NORMAL gets the footer view.
        return if (viewType == NORMAL) SelectViewHolder(SelectView(context)) else
            OtherSelectViewHolder(createOtherLogin())
    }

    private fun createOtherLogin(): TextView {
        val view = TextView(context)
        // -1 is MATCH_PARENT, so the footer spans the full width at 88 design pixels tall.
        view.layoutParams = FrameLayout.LayoutParams(-1, ScreenUtils.getDesignPx(context, 88f))
        view.gravity = Gravity.CENTER
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.getDesignPx(context, Text.SIZE_28).toFloat())
        view.setTextColor(UIConfigCenter.Colors.TEXT_INTERACT_PRESS)
        // If the custom font fails, the error is only logged and the text keeps the default
        // typeface.
        try {
            val typeFace = ComboFontManager.createTypeface(context)
            ComboFontManager.applyFont(view, MDKConfig.getInstance().fontsPath, typeFace)
        } catch (e: Exception) {
            LogUtils.d(e.message)
        }
        return view
    }


    override fun getItemViewType(position: Int): Int {
        // With 3 accounts, positions 0 to 2 are NORMAL and 3 is FOOT; with null or empty data,
        // position 0 is the footer and it is the only row.
        if (position == (data?.size ?: 0)) return FOOT
        return NORMAL
    }

    override fun getItemCount(): Int {
        return (data?.size ?: 0) + 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is SelectViewHolder) {
            // A SelectViewHolder is bound only at positions below the data size, which exist only
            // when data is non-null.
            val account = data!![position]
            with(holder.view) {
                setOnClickListener {
                    // Reads the list again at click time using the position captured at bind.
                    listener(data!![position])
                }
                setRightClickListener {
                    // Passes the bind-time position together with the account bound then.
                    deleteListener(position, account)
                }
                setContent(account.showName, account.loginNotice, account.icon)
            }
        } else if (holder is OtherSelectViewHolder) {
            with(holder.view) {
                text = MDKTools.getString("another_account")
                setOnClickListener {
                    otherLoginListener()
                }
            }
        }
    }

    class SelectViewHolder(val view: SelectView) : RecyclerView.ViewHolder(view)
    class OtherSelectViewHolder(val view: TextView) : RecyclerView.ViewHolder(view)
}
