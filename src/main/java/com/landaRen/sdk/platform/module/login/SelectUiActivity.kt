/*
 * Shows a list of previously logged-in accounts so the user can pick one, delete accounts, or
 * switch to a different login path. The init block reads the stored accounts and builds a
 * SelectLayout. Its right icon does one of two things: with more than one account it opens a
 * dropdown PopupWindow, and with a single account it asks to delete that account. The dropdown
 * wraps a height-capped RecyclerView fed by one SelectAdapter, whose callbacks change
 * currentAccount, remove entries from data, or call otherLogin. When deletions leave no account,
 * backLoginView opens the next login screen and finishes the host activity.
 */
package com.landaRen.sdk.platform.module.login

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.torvinor.support.base.UIConfigCenter
import com.landaRen.sdk.platform.R
import com.landaRen.sdk.platform.SdkActivity
import com.landaRen.sdk.platform.common.adapter.SelectAdapter
import com.landaRen.sdk.platform.common.mvp.BaseMvpActivity
import com.landaRen.sdk.platform.common.view.TwoBottomBtnDialog
import com.landaRen.sdk.platform.config.MDKConfig
import com.landaRen.sdk.platform.constants.Icon
import com.landaRen.sdk.platform.entity.Account
import com.landaRen.sdk.platform.module.login.auth.AuthLoginManager
import com.landaRen.sdk.platform.module.login.localphone.LocalPhoneLoginManager
import com.landaRen.sdk.platform.module.login.view.SelectLayout
import com.landaRen.sdk.platform.module.passport.MDKAccountManager
import com.landaRen.sdk.platform.module.trace.MDKInternalTracker
import com.landaRen.support.utils.DrawableUtils
import com.landaRen.support.utils.LogUtils
import com.landaRen.support.utils.ScreenUtils
import com.landaren.combo.trace.H5LogProxy

/**
 * 多账号列表的页面
 */
@Deprecated("使用plugin ui重构")
class SelectUiActivity(
    sdkActivity: SdkActivity,
    intent: Intent
) : BaseMvpActivity<SelectUiPresenter>(sdkActivity) {

    /**
     * Account shown in the main layout and popup header; replaced on an item click, or by
     * compareCurrent when the shown account is deleted.
     */
    var currentAccount: Account? = null
    /**
     * Stored accounts ordered by login time; it is null when init finds no first account, and the
     * delete callback removes from it by adapter position.
     */
    private var data: MutableList<Account>? = null

    /**
     * The popup and its list are built lazily on the first showPopupWindow call and reused on
     * later calls.
     */
    private var window: PopupWindow? = null
    private var list: RecyclerView? = null

    /**
     * Assigned at the end of init even when finish() runs, because a val must be set on every
     * construction path.
     */
    private val adapter: SelectAdapter

    var mLayout: SelectLayout? = null

    private var delShowDialog: TwoBottomBtnDialog? = null

    /**
     * finish() does not stop init, so with no account mLayout and data stay null and the adapter
     * is built with null data.
     */
    init {
        val account = MDKAccountManager.getFirstAccount(false)
        if (account == null) {
            finish()
        } else {
            data = MDKAccountManager.getAllByLoginTime(false)
            currentAccount = account
            LogUtils.d("account:$account")

            // The right icon depends on how many accounts there are; with 3 accounts it is the
            // dropdown arrow, with 1 it is the clear icon, whose tap leads to the single-delete
            // dialog.
            mLayout =
                SelectLayout(
                    sdkActivity,
                    account.showName,
                    account.icon,
                    (if ((data?.size ?: 0) > 1) {
                        //两个以上账号 替换icon
                        DrawableUtils.newClickedDrawable(
                            DrawableUtils.getDrawable(
                                sdkActivity,
                                Icon.getIconPath("sdk/img/lastlogin_down_default.png"),
                                ScreenUtils.getDesignPx(sdkActivity, 32f)
                            ),
                            DrawableUtils.getDrawable(
                                sdkActivity,
                                Icon.getIconPath("sdk/img/lastlogin_down_pressed.png"),
                                ScreenUtils.getDesignPx(sdkActivity, 32f)
                            )
                        )
                    } else {
                        DrawableUtils.newClickedDrawable(
                            DrawableUtils.getDrawable(
                                sdkActivity,
                                Icon.getIconPath("sdk/img/input_clean_default.png"),
                                ScreenUtils.getDesignPx(sdkActivity, 32f)
                            ),
                            DrawableUtils.getDrawable(
                                sdkActivity,
                                Icon.getIconPath("sdk/img/input_clean_pressed.png"),
                                ScreenUtils.getDesignPx(sdkActivity, 32f)
                            )
                        )
                    }),
                    Icon.getIconPath("sdk/img/m_lastlogin_bg_default.png")
                )
            sdkActivity.setContentView(mLayout)

            // The size is read at click time, so a deletion that leaves one account switches this
            // tap from the dropdown to the delete dialog.
            mLayout?.setRightClickListener {
                if ((data?.size ?: 0) > 1) {
                    showPopupWindow(account)
                } else {
                    //展示删除二次确认弹框
                    TwoBottomBtnDialog(sdkActivity) {
                        // Only dialog result 1 performs the deletion; any other result just closes
                        // the dialog.
                        if (it == 1) {
                            val accountList = data
                            if (accountList.isNullOrEmpty()) {
                                return@TwoBottomBtnDialog
                            }
                            // The single remaining account is the first entry, and its uid is
                            // traced even though the account is already deleted.
                            val firstAccount = accountList.firstOrNull()
                            if (firstAccount != null) {
                                MDKAccountManager.deleteAccount(firstAccount)
                            }
                            MDKInternalTracker.traceAccountListLogin(
                                MDKInternalTracker.ACCOUNT_LIST_DELETE,
                                firstAccount?.uid
                            )

                            // No accounts remain, so control passes to another login screen and
                            // this page finishes.
                            backLoginView()
                        }
                    }.show()
                }
            }

            val params = sdkActivity.window.attributes
            // Moves the host window down by 43 design pixels.
            params.y = ScreenUtils.getDesignPx(sdkActivity, 43f)
            sdkActivity.window.attributes = params
        }


        adapter =
            SelectAdapter(
                sdkActivity,
                data,
                {
                    //点击实现
                    currentAccount = it
                    // The main layout and the popup header are both updated so they show the same
                    // chosen account before the popup closes.
                    mLayout?.update(it)
                    (window?.contentView as? SelectWindowLayout)?.update(it)
                    window?.dismiss()

                    MDKInternalTracker.traceAccountListLogin(
                        MDKInternalTracker.ACCOUNT_LIST_CHOSE,
                        currentAccount?.uid
                    )
                },
                { position, account ->

                    //展示删除二次确认弹框
                    delShowDialog = TwoBottomBtnDialog(sdkActivity) {
                        // Deletion is traced before the account is removed, so the uid is still
                        // that of the chosen row.
                        if (it == 1) {
                            MDKInternalTracker.traceAccountListLogin(
                                MDKInternalTracker.ACCOUNT_LIST_DELETE, account.uid
                            )

                            MDKAccountManager.deleteAccount(account)
                            // A stale position makes removeAt throw; the exception is reported
                            // with position and size, and the rest of the deletion still runs.
                            try {
                                data?.removeAt(position)

                            } catch (e: Exception) {
                                H5LogProxy.recordEvent(
                                    mapOf(
                                        "error_type" to "account list delete error",
                                        "position" to position,
                                        "size" to (data?.size)
                                    )
                                )
                            }
                            list?.adapter?.notifyDataSetChanged()
                            // If the deleted account was the one on display, the view falls back
                            // to the first stored account.
                            compareCurrent(account)
                            // For example, deleting one of 2 accounts leaves size 1, so the popup
                            // closes and the icon becomes the clear icon.
                            if ((data?.size ?: 0) == 1) { //删到最后一个账号,window从多换号的展示变成下拉不选择的展示
                                window?.dismiss()
                                mLayout?.changeRightIcon(
                                    DrawableUtils.newClickedDrawable(
                                        DrawableUtils.getDrawable(
                                            sdkActivity,
                                            Icon.getIconPath("sdk/img/input_clean_default.png"),
                                            ScreenUtils.getDesignPx(sdkActivity, 32f)
                                        ),
                                        DrawableUtils.getDrawable(
                                            sdkActivity,
                                            Icon.getIconPath("sdk/img/input_clean_pressed.png"),
                                            ScreenUtils.getDesignPx(sdkActivity, 32f)
                                        )
                                    )
                                )
                            }

                            delShowDialog?.dismiss()
                        }
                    }
                    delShowDialog?.show()
                },
                {
                    otherLogin()
                }
            )
    }

    /**
     * The account argument is used only when the popup is first created; later calls reuse the
     * existing header, which is kept current through update.
     */
    private fun showPopupWindow(account: Account) {
        // A second tap while the popup is open does nothing, so the popup is never shown twice.
        if (window?.isShowing == true) return
        if (list == null) {
            // The list height is capped at 88 design pixels plus two select-row heights, and it
            // scrolls beyond that.
            list = MaxHeightRecyclerView(
                sdkActivity,
                ScreenUtils.getDesignPx(sdkActivity, 88f) + 2 * mLayout!!.selectHeight
            ).apply {
                layoutManager = LinearLayoutManager(sdkActivity)
                adapter = this@SelectUiActivity.adapter
                overScrollMode = View.OVER_SCROLL_NEVER
                // Dividers are 2 design pixels tall and inset 24 design pixels on each side.
                addItemDecoration(
                    DividerItemDecoration(sdkActivity, DividerItemDecoration.VERTICAL).apply {
                        setDrawable(
                            InsetDrawable(
                                GradientDrawable().apply {
                                    setSize(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ScreenUtils.getDesignPx(sdkActivity, 2f)
                                    )
                                    setColor(UIConfigCenter.Colors.LIST_STROKE)
                                },
                                ScreenUtils.getDesignPx(sdkActivity, 24f), 0,
                                ScreenUtils.getDesignPx(sdkActivity, 24f), 0
                            )
                        )
                    })
            }
        }
        if (window == null) {
            // The popup is 2 pixels wider than the select view, and it is focusable so outside
            // taps and back dismiss it.
            window = PopupWindow(
                SelectWindowLayout(sdkActivity, account, list!!).apply {
                    setClickListener {
                        window?.dismiss()
                    }
                },
                mLayout!!.selectWidth + 2,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true
            ).apply {
                animationStyle = R.style.PopWindow
            }

            window?.setBackgroundDrawable(ColorDrawable(0xFFFFFF))
        }
        // The negative y offset of one selectHeight places the popup over the select view instead
        // of below it.
        window?.showAsDropDown(
            mLayout!!.selectView,
            0,
            -mLayout!!.selectHeight
        )
    }

    override fun getPresenter(): SelectUiPresenter {
        return SelectUiPresenter(this)
    }

    /**
     * Accounts are matched by uid, so deleting any account other than the one on display leaves
     * the view unchanged.
     */
    private fun compareCurrent(account: Account) {
        if (currentAccount?.uid == account.uid) {
            // After the deletion, the first stored account becomes current; a null result means
            // none remain.
            currentAccount = MDKAccountManager.getFirstAccount(false)
            if (currentAccount == null) {
                backLoginView()
            } else {
                (window?.contentView as? SelectWindowLayout)?.update(currentAccount)
                mLayout?.update(currentAccount)
            }
        }
    }

    /**
     * Dismisses the delete dialog and the popup so neither stays attached to the finishing host,
     * then drops both references.
     */
    override fun onDestroy() {
        super.onDestroy()
        delShowDialog?.dismiss()
        delShowDialog = null
        window?.dismiss()
        window = null
    }

    /**
     * Picks the next screen in priority order: auth login view, then one-tap local phone login if
     * it is open and the number was fetched, then phone or account login according to isNormal.
     */
    private fun backLoginView() {
        if (AuthLoginManager.hasAuthLoginView()) {
            AuthLoginManager.openAuthLoginView()
        } else if (LocalPhoneLoginManager.hasOpen() && LocalPhoneLoginManager.isGetPhoneSucceed()) {
            LocalPhoneLoginManager.openOneKeyLogin()
        } else if (MDKConfig.getInstance().initConfig.isNormal) {
            LoginManager.getInstance().phoneLogin(null)
        } else {
            LoginManager.getInstance().accountLogin(null)
        }
        // The host activity is finished in every branch after the next screen is opened.
        mSdkActivity.finish()
    }

    /**
     * Traces the choice, then opens phone login when isNormal is set and account login otherwise,
     * finishing the host in both cases.
     */
    private fun otherLogin() {
        MDKInternalTracker.traceAccountListLogin(
            MDKInternalTracker.ACCOUNT_LIST_LOGIN_OTHER
        )
        if (MDKConfig.getInstance().initConfig.isNormal) {
            LoginManager.getInstance().phoneLogin(null)
            mSdkActivity.finish()
        } else {
            LoginManager.getInstance().accountLogin(null)
            mSdkActivity.finish()
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Any event with more than one pointer is consumed and not dispatched, so only
        // single-touch input reaches the views.
        return if (ev.pointerCount > 1) {
            true
        } else super.dispatchTouchEvent(ev)
    }
}
