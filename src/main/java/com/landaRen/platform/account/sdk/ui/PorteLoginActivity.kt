/*
 * Shows the SDK's own login form and relays the result to the callback given to start. The
 * callback travels through the static pending field because the system, not start, creates the
 * Activity; onCreate takes it and clears the field. The submit buttons call LoginManager with the
 * form's trimmed text. A single answer object closes the screen on success, and onDestroy reports
 * a cancel if no success came first.
 */
package com.landaren.platform.account.sdk.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.landaren.platform.account.sdk.R
import com.landaren.platform.account.sdk.bean.Account
import com.landaren.platform.account.sdk.callback.ILoginCallback
import com.landaren.platform.account.sdk.callback.ISendCaptchaCallback
import com.landaren.platform.account.sdk.login.LoginManager

/**
 * The SDK's login screen: account + password, or phone + SMS code. It closes on a login and hands
 * the answer to the caller's callback; closing it by hand cancels the login.
 */
class PorteLoginActivity : Activity() {
    companion object {
        const val CANCELLED = -20013
        /**
         * Holds only the latest start call's callback until onCreate takes it; a second start
         * before that replaces the first callback, which then hears nothing.
         */
        private var pending: ILoginCallback? = null

        fun start(activity: Activity, callback: ILoginCallback?) {
            pending = callback
            activity.startActivity(Intent(activity, PorteLoginActivity::class.java))
        }
    }

    private var callback: ILoginCallback? = null

    private fun <T : View> view(id: Int): T = findViewById<T>(id)!!

    private fun text(id: Int) = view<EditText>(id).text.toString().trim()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.porte_login)
        callback = pending
        // Clearing the field keeps a later screen from picking up this login's callback.
        pending = null
        val answer = object : ILoginCallback {
            override fun onSuccess(account: Account?) {
                callback?.onSuccess(account)
                // Nulling the callback before finish stops onDestroy from also reporting a cancel
                // for this login.
                callback = null
                finish()
            }

            override fun onFailed(code: Int, msg: String) {
                // A failure leaves the screen open so the user can retry; a failure with code 500
                // and an empty message shows "500".
                toast(msg.ifEmpty { code.toString() })
            }

            // A cancel from LoginManager is ignored here; the caller hears a cancel only when the
            // screen is destroyed.
            override fun onCancel(code: Int) {}
        }
        view<View>(R.id.porte_login_submit).setOnClickListener {
            val account = text(R.id.porte_login_account)
            val password = text(R.id.porte_login_password)
            if (account.isEmpty() || password.isEmpty()) toast(getString(R.string.porte_login_empty))
            else LoginManager.login(this, account, password, answer)
        }
        view<View>(R.id.porte_login_send_captcha).setOnClickListener {
            val phone = text(R.id.porte_login_phone)
            if (phone.isEmpty()) toast(getString(R.string.porte_login_empty))
            else LoginManager.loginSendPhoneCaptcha(this, text(R.id.porte_login_area), phone, object : ISendCaptchaCallback {
                override fun onSuccess(isNew: Boolean, count: Int) {
                    toast(getString(R.string.porte_login_captcha_sent, count))
                }

                override fun onFailed(errCode: Int, errMsg: String) {
                    toast(errMsg.ifEmpty { errCode.toString() })
                }
            })
        }
        view<View>(R.id.porte_login_sms_submit).setOnClickListener {
            val phone = text(R.id.porte_login_phone)
            val captcha = text(R.id.porte_login_captcha)
            if (phone.isEmpty() || captcha.isEmpty()) toast(getString(R.string.porte_login_empty))
            else LoginManager.login(this, text(R.id.porte_login_area), phone, captcha, answer)
        }
        view<View>(R.id.porte_login_mode).setOnClickListener {
            val pwd = view<View>(R.id.porte_login_pwd_panel)
            // The password panel's visibility decides the mode: if it is showing, the tap switches
            // to SMS and the button then offers the password mode.
            val sms = pwd.visibility == View.VISIBLE
            pwd.visibility = if (sms) View.GONE else View.VISIBLE
            view<View>(R.id.porte_login_sms_panel).visibility = if (sms) View.VISIBLE else View.GONE
            (it as android.widget.Button).setText(if (sms) R.string.porte_login_use_password else R.string.porte_login_use_sms)
        }
    }

    private fun toast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The callback is still set here only if no login succeeded, so the caller gets CANCELLED
        // (-20013) just when the screen closes without a login.
        callback?.onCancel(CANCELLED)
        callback = null
    }
}
