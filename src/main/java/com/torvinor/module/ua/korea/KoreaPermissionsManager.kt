package com.torvinor.module.ua.korea

import android.app.Dialog
import android.view.ViewGroup
import android.widget.TextView
import com.landaren.combo.common.ComboResponseCallback
import com.torvinor.framework.utils.ComboLog
import com.torvinor.module.ua.AgreementDialog
import com.torvinor.openapi.ComboApplication

/**
 * The Korea access-permissions notice. Logging in with country code KR marks it due for that user until it has
 * been shown and confirmed once on the device (a failed fetch marks it for a retry); it then shows after the
 * user's agreement, or in place of an agreement that needs no showing. show always ends in onClosed.
 */
object KoreaPermissionsManager {
    private const val KOREA = "KR"
    private var pendingUid: String? = null

    @Synchronized
    fun markPendingTrigger(uid: String, countryCode: String?, isGuest: Boolean) {
        val korea = KOREA.equals(countryCode, true)
        ComboLog.i("${KoreaPermissionsRepository.TAG} mark uid=$uid korea=$korea guest=$isGuest")
        pendingUid = if (korea && !KoreaPermissionsRepository.isAgreed()) uid else null
    }

    @Synchronized
    fun clearPendingTrigger(uid: String?) {
        if (uid == null || uid == pendingUid) pendingUid = null
    }

    /** Whether the notice is due for uid; it is due once. */
    @Synchronized
    fun consumePendingTrigger(uid: String?): Boolean {
        if (uid.isNullOrEmpty() || uid != pendingUid) return false
        pendingUid = null
        return true
    }

    fun show(onClosed: () -> Unit) {
        val url = KoreaPermissionsRepository.permissionsUrl()
        if (url == null) {
            onClosed()
            return
        }
        KoreaPermissionsRepository.fetchPermissions(url, object : ComboResponseCallback<List<KoreaPermissionGroup>>() {
            override fun onSuccess(result: List<KoreaPermissionGroup>?) = AgreementDialog.onMain {
                val activity = ComboApplication.getCurrentActivity()
                if (activity == null || activity.isFinishing) {
                    KoreaPermissionsRepository.savePendingRetry()
                    onClosed()
                } else {
                    screen(activity, result.orEmpty(), onClosed).show()
                    KoreaPermissionsRepository.saveShown()
                }
            }

            override fun onFailure(errCode: Int, t: Throwable) {
                KoreaPermissionsRepository.savePendingRetry()
                onClosed()
            }
        })
    }

    /** The notice: title, description, the required then the optional permissions, and confirm. */
    private fun screen(activity: android.app.Activity, groups: List<KoreaPermissionGroup>, onClosed: () -> Unit): Dialog {
        val dialog = Dialog(activity)
        val res = activity.resources
        fun id(name: String) = res.getIdentifier(name, "id", activity.packageName)
        dialog.setCancelable(false)
        dialog.setContentView(res.getIdentifier("combo_ua_korea_permissions", "layout", activity.packageName))
        dialog.findViewById<TextView>(id("korea_permissions_title"))!!.text = KoreaPermissionsI18n.title()
        dialog.findViewById<TextView>(id("korea_permissions_desc"))!!.text = KoreaPermissionsI18n.description()
        val list = dialog.findViewById<ViewGroup>(id("korea_permissions_list"))!!
        listOf(
            KoreaPermissionsEntityHelper.TYPE_REQUIRED to KoreaPermissionsI18n.requiredTitle(),
            KoreaPermissionsEntityHelper.TYPE_OPTIONAL to KoreaPermissionsI18n.optionalTitle()
        ).forEach { (type, title) ->
            val permissions = groups.filter { it.type == type }.flatMap { it.permissions.orEmpty() }
            if (permissions.isEmpty()) return@forEach
            list.addView(TextView(activity).apply { text = title; setPadding(0, 16, 0, 0) })
            permissions.forEach { list.addView(TextView(activity).apply { text = "${it.title.orEmpty()}: ${it.desc.orEmpty()}" }) }
        }
        dialog.findViewById<TextView>(id("korea_permissions_confirm"))!!.apply {
            text = KoreaPermissionsI18n.confirm()
            setOnClickListener {
                KoreaPermissionsRepository.saveAgreed()
                dialog.dismiss()
                onClosed()
            }
        }
        return dialog
    }
}
