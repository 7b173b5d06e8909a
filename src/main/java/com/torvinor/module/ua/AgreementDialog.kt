/*
 * show() runs on the main thread through a posted message. It then either answers refuse at once,
 * when no usable Activity exists, or opens the dialog. The dialog builds its views from resources
 * looked up by name and adds one link per agreement type. Accept, refuse, dismissal and the hide
 * broadcast all go through answer(), which acts only once: it unregisters the receiver, closes the
 * dialog and reports to UserAgreementHandler with the request's userId and generation.
 */
package com.torvinor.module.ua

import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.language.MultiLangManager
import com.torvinor.module.ua.constants.UADomain
import com.torvinor.openapi.ComboApplication

/**
 * The agreement page: a dialog over the game's Activity with a link to each agreement (its URL from UADomain), refuse
 * and accept. It answers UserAgreementHandler once for its request (generation): onAccept / onRefuse, then
 * onActivityFinish. Closed any other way (the broadcast UserAgreementHandler.hide() sends) it answers refuse.
 */
internal class AgreementDialog(
    activity: Activity,
    private val userId: String?,
    private val generation: Long,
    private val showUpdate: Boolean,
    private val agreementTypes: List<Int>
) : Dialog(activity) {
    /**
     * Guards answer(): the dismiss() inside it fires the dismiss listener, which calls
     * answer(false) again. Without this flag an accept would also report a refuse.
     */
    private var answered = false

    private val hideReceiver = object : BroadcastReceiver() {
        // The broadcast only dismisses; the dismiss listener then turns that into a refuse answer.
        override fun onReceive(context: Context?, intent: Intent?) = dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setCancelable(false)
        // Layouts and ids are looked up by name at runtime. A name missing from the app's
        // resources resolves to 0, and the lookups that follow then fail.
        setContentView(resource("combo_ua_agreement", "layout"))
        text("ua_title", if (showUpdate) "combo_ua_update_title" else "combo_ua_title")
        text("ua_message", "combo_ua_message")
        val links = findViewById<ViewGroup>(resource("ua_links", "id"))!!
        agreementTypes.forEach { type ->
            val url = UADomain.getAgreementUrl(
                type, UAContext.getAppId(), UAContext.getLanguage(), SDKInfo.getChannelId().toString(), SDKInfo.gameBiz()
            )
            links.addView(TextView(context).apply {
                text = MultiLangManager.getString("combo_ua_agreement_$type")
                // 0xFF1E6FD9 is too large for an Int literal, so it is a Long that toInt() turns
                // into the opaque ARGB colour.
                setTextColor(0xFF1E6FD9.toInt())
                setPadding(0, 16, 0, 0)
                setOnClickListener { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            })
        }
        button("ua_refuse", "combo_ua_refuse") { answer(false) }
        button("ua_accept", "combo_ua_accept") { answer(true) }
        setOnDismissListener { answer(false) }
        val filter = IntentFilter(HIDE_ACTION)
        // The export flag exists from API 33 on. RECEIVER_NOT_EXPORTED keeps broadcasts from other
        // apps out.
        if (Build.VERSION.SDK_INT >= 33) ComboApplication.getContext().registerReceiver(hideReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else ComboApplication.getContext().registerReceiver(hideReceiver, filter)
    }

    private fun answer(accepted: Boolean) {
        if (answered) return
        answered = true
        // unregisterReceiver throws for a receiver that isn't registered, and runCatching keeps
        // that from stopping the answer.
        runCatching { ComboApplication.getContext().unregisterReceiver(hideReceiver) }
        if (isShowing) dismiss()
        if (accepted) UserAgreementHandler.instance.onAccept(userId, generation)
        else UserAgreementHandler.instance.onRefuse(userId, generation)
        // onActivityFinish follows onAccept or onRefuse on every path, including the no-Activity
        // path in show().
        UserAgreementHandler.instance.onActivityFinish(accepted)
    }

    private fun resource(name: String, type: String) = context.resources.getIdentifier(name, type, context.packageName)

    private fun text(id: String, key: String) {
        findViewById<TextView>(resource(id, "id"))!!.text = MultiLangManager.getString(key)
    }

    private fun button(id: String, key: String, onClick: () -> Unit) {
        findViewById<TextView>(resource(id, "id"))!!.apply {
            text = MultiLangManager.getString(key)
            setOnClickListener { onClick() }
        }
    }

    companion object {
        /** The action UserAgreementHandler.hide() broadcasts to close the page. */
        private const val HIDE_ACTION = "mihoyo_user_agreement_finish"

        /** Shows the page over the game's Activity; without one the request is answered refuse. */
        fun show(userId: String?, generation: Long, showUpdate: Boolean, agreementTypes: List<Int>) = onMain {
            val activity = ComboApplication.getCurrentActivity()
            // A finishing Activity cannot host a dialog, so it is treated like a missing one.
            if (activity == null || activity.isFinishing) {
                UserAgreementHandler.instance.onRefuse(userId, generation)
                UserAgreementHandler.instance.onActivityFinish(false)
            } else {
                AgreementDialog(activity, userId, generation, showUpdate, agreementTypes).show()
            }
        }

        /** Runs block on the main thread, after the current call returns (so the request's onShown comes first). */
        fun onMain(block: () -> Unit) {
            Handler(Looper.getMainLooper()).post(block)
        }
    }
}
