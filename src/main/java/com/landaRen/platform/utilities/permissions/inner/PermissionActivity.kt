/*
 * Runs one pending XPermissionV2Utils request, found by the code in its intent, and answers it at
 * most once. onCreate shows the description unless the request is silent, then asks through
 * PermissionManager, which calls back here with granted, denied or rejected. A rejection that
 * isn't silent goes through the go-to-settings dialog, and coming back from settings checks the
 * permissions again. Every answer goes through answer, which takes the callback out of
 * XPermissionV2Utils. If no answer was given, onDestroy reports denied.
 */
package com.landaren.platform.utilities.permissions.inner

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.Gravity
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.landaren.platform.utilities.permissions.IRequestPermissionV2ResultCallback
import com.landaren.platform.utilities.permissions.XPermissionUtils
import com.landaren.platform.utilities.permissions.XPermissionV2Utils

/**
 * The transparent activity (R.style.PermissionActivityTheme) of one XPermissionV2Utils request: it
 * shows the description, asks the system through PermissionManager and answers the request once.
 */
class PermissionActivity : FragmentActivity(), IPermissionResultCallback {
    /**
     * The request key from the intent. It is -1 when absent, and no pending request has that key,
     * since codes start at 3000.
     */
    private var code = -1
    private var restoring = false
    private lateinit var manager: PermissionManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        code = intent.getIntExtra(EXTRA_CODE, -1)
        // If the request is already answered or unknown, the activity closes without asking.
        val request = XPermissionV2Utils.pending(code) ?: return finish()
        val info = request.showInfo
        if (!info.silence && info.requestDesc.isNotEmpty()) {
            setContentView(info.tipsLayoutFactory?.invoke(this, info.requestDesc) ?: TextView(this).apply {
                text = info.requestDesc
                gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            })
        }
        manager = PermissionManager(this)
        // Recreated (e.g. rotated) while the system prompt is open: asking again only tells the
        // manager the request; the system answers that repeat at once with empty arrays, which
        // is not the user's answer.
        restoring = savedInstanceState != null
        manager.requestPermissions(request.permissions, this, code)
        restoring = false
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (restoring) return
        manager.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onPermissionGranted() = answer { it.onPermissionGranted() }

    override fun onPermissionDenied() = answer { it.onPermissionDenied() }

    override fun onPermissionRejectRequest() {
        val request = XPermissionV2Utils.pending(code) ?: return finish()
        // Silent requests skip the settings dialog and report the rejection at once.
        if (request.showInfo.silence) {
            return answer { it.onPermissionRejectRequest() }
        }
        // The first action opens this app's details settings for a result keyed by the request
        // code; the second reports the rejection.
        XPermissionUtils.gotoSettingForPermissionV2(this, request, {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
            startActivityForResult(intent, code)
        }, {
            answer { it.onPermissionRejectRequest() }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The request may already be answered when settings returns; then nothing happens.
        val request = XPermissionV2Utils.pending(code) ?: return
        // Granted only if every permission of the request is held now. Anything less counts as a
        // rejection, not a denial.
        if (XPermissionUtils.checkMultiPermission(this, request.permissions.toList())) {
            answer { it.onPermissionGranted() }
        } else {
            answer { it.onPermissionRejectRequest() }
        }
    }

    override fun onDestroy() {
        // Left without an answer (e.g. closed by back): the request counts as denied.
        if (!isChangingConfigurations) {
            XPermissionV2Utils.finish(code)?.onPermissionDenied()
        }
        super.onDestroy()
    }

    private fun answer(action: (IRequestPermissionV2ResultCallback) -> Unit) {
        // Removing the request means each later answer path, onDestroy included, gets null and
        // stays silent.
        XPermissionV2Utils.finish(code)?.let(action)
        finish()
    }

    companion object {
        const val EXTRA_CODE = "permission_request_code"
    }
}
