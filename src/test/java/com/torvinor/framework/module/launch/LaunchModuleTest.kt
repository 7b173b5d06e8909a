/*
 * Exercises the launch module through the combo bridge. Each call goes in by name and the main
 * looper is drained. The result is then read from one of four places: the engine stub's message
 * queue, a started intent, a dialog or a shadowed system service. Permission prompts are answered
 * by hand on the shadow of whichever activity asked, choosing grant, deny, or deny with rationale.
 * Auto-test mode and the config environment are shared static state, so tearDown switches the
 * first off and restores the second after every test.
 */
package com.torvinor.framework.module.launch

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Insets
import android.os.Looper
import android.os.Vibrator
import android.view.DisplayCutout
import android.view.WindowInsets
import com.landaRen.support.http.OkhttpHelper
import com.landaren.combo.MHYCombo
import com.landaren.combo.config.ConfigCenter
import com.landaren.platform.utilities.permissions.inner.PermissionActivity
import com.unity3d.player.UnityPlayer
import com.unity3d.player.UnityPlayerActivity
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import server.GameServer

@RunWith(RobolectricTestRunner::class)
class LaunchModuleTest {
    /**
     * A getter, so each use reads the current test application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var activity: UnityPlayerActivity

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()
        // Cleared after setup so messages sent while the activity started aren't taken as a test's
        // answer.
        UnityPlayer.messages.clear()
    }

    @After
    fun tearDown() {
        // Undoes the two settings tests change, so mocks and the global env don't leak into the
        // next test.
        MHYCombo.invoke("launch_enable_all_auto_test", "false", 0)
        ConfigCenter.setEnv(0, "planet_cn")
    }

    private fun invoke(name: String, params: String, index: Int = 1) {
        MHYCombo.invoke(name, params, index)
        // Drains main-thread work so answers, dialogs and started activities exist before the test
        // checks them.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The data of the next answer to the engine. */
    private fun answer(): String = JSONObject(UnityPlayer.messages.poll()!![2]).getString("data")

    /**
     * Consumes the next intent started on the application, so successive calls read successive
     * intents.
     */
    private fun started(): Intent = shadowOf(app).nextStartedActivity

    /**
     * Grant marks each requested permission as held. Deny instead sets its rationale flag, which
     * decides between the 1 and 2 answers in the permission test.
     */
    private fun answerSystemPrompt(target: Activity, grant: Boolean, rationale: Boolean = false) {
        val request = shadowOf(target).lastRequestedPermission
        request.requestedPermissions.forEach {
            if (grant) shadowOf(app).grantPermissions(it) else shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, rationale)
        }
        // Delivers the result to the same activity with one grant or deny code per requested
        // permission, as the platform would.
        target.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED })
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Clicks a button on the newest dialog, which must be an AlertDialog, then drains the looper
     * so the click is handled.
     */
    private fun clickDialog(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun autoTestMocksFollowTheSwitchTheIgnoredModulesAndTheMockList() {
        // Plain true mocks every call: apm_start gets a ret 0 envelope and the vibration query an
        // empty string.
        invoke("launch_enable_all_auto_test", "true")
        invoke("apm_start", "{}", 4)
        assertEquals("{\"index\":4,\"data\":\"{\\\"ret\\\":0,\\\"msg\\\":\\\"\\\"}\"}", UnityPlayer.messages.poll()!![2])
        assertEquals("", MHYCombo.invokeReturn("launch_get_vibration_supported_type", ""))

        // Mocks match by full name (apm_start) or without the module prefix (init answers
        // login_init), and an entry without a response answers empty. The ignored launch module
        // runs for real, giving vibration type 2.
        invoke("launch_enable_all_auto_test", """{"ignoreModule":["launch","all"],"mockFunctions":[{"method":"apm_start","response":"mocked"},{"method":"init","response":"ready"},{"method":"pay_x"}]}""")
        invoke("apm_start", "{}", 5)
        assertEquals("{\"index\":5,\"data\":\"mocked\"}", UnityPlayer.messages.poll()!![2])
        assertEquals("ready", MHYCombo.invokeReturn("login_init", ""))
        assertEquals("", MHYCombo.invokeReturn("pay_x", ""))
        assertEquals("2", MHYCombo.invokeReturn("launch_get_vibration_supported_type", ""))
        // A name without an underscore answers ret -10 even with auto test on.
        assertEquals("-10", JSONObject(MHYCombo.invokeReturn("nounderscore", "")).getString("ret"))

        // With launch ignored and no mock list, login_init falls back to an empty answer.
        invoke("launch_enable_all_auto_test", """{"ignoreModule":["launch"]}""")
        assertEquals("", MHYCombo.invokeReturn("login_init", ""))

        // An empty object, and switching off after true, both leave pay_x answering ret -10, like
        // the name without an underscore.
        invoke("launch_enable_all_auto_test", "{}")
        assertEquals("-10", JSONObject(MHYCombo.invokeReturn("pay_x", "")).getString("ret"))
        invoke("launch_enable_all_auto_test", "true")
        invoke("launch_enable_all_auto_test", "false")
        assertEquals("-10", JSONObject(MHYCombo.invokeReturn("pay_x", "")).getString("ret"))
    }

    @Test
    fun notificationShowsAndIsDeleted() {
        val manager = app.getSystemService(NotificationManager::class.java)!!
        invoke("launch_show_notification", """{"id":7,"title":"Hi","content":"Body"}""")
        assertEquals("Hi", shadowOf(manager).getNotification(7).extras.getString("android.title"))

        // A non-numeric id deletes nothing, while the numeric 7 removes the notification shown
        // above.
        invoke("launch_del_notification", "x7")
        assertEquals(1, manager.activeNotifications.size)
        invoke("launch_del_notification", "7")
        assertEquals(0, manager.activeNotifications.size)
    }

    @Test
    fun notificationSettingsOpenOnceGrantedAndAskWithTipsOversea() {
        // With the notification permission held, the settings page opens directly.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        invoke("launch_open_notification_setting", "")
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", started().action)

        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // When the permission is denied in the global env, a dialog comes first. Its positive
        // button asks for the permission on the activity with request code 1200.
        ConfigCenter.setEnv(2, "planet_global")
        invoke("launch_open_notification_setting", "")
        clickDialog(AlertDialog.BUTTON_POSITIVE)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1200, request.requestCode)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0])
    }

    @Test
    fun openUrlRoutesToTheCommunityAppsOrTheBrowser() {
        // Each open consumes the intent it started.
        fun open(url: String): Intent {
            invoke("launch_open_url", url)
            return started()
        }
        // A community link with open_bbs=1 goes to that app's package, with the whole link
        // percent-encoded into its openURL scheme.
        open("https://www.hoyolab.com/article/1?open_bbs=1").let {
            assertEquals("com.landaren.hoyolab", it.`package`)
            assertEquals("hoyolab://openURL?url=https%3A%2F%2Fwww.hoyolab.com%2Farticle%2F1%3Fopen_bbs%3D1", it.dataString)
        }
        // A forum topic link becomes a topic link carrying only the id after topicDetail; the
        // query is dropped.
        open("https://bbs.landaren.com/ys/topicDetail/42?x=1").let {
            assertEquals("com.landaren.hyperion", it.`package`)
            assertEquals("mihoyobbs://topic/42", it.dataString)
        }
        // A post-list link maps its id query to a user link, and a bare forum link is wrapped
        // whole in openURL.
        assertEquals("mihoyobbs://user/9", open("https://www.landaren.com/accountCenter/postList?id=9").dataString)
        assertEquals("mihoyobbs://openURL?url=https%3A%2F%2Fbbs.landaren.com%2Fys", open("https://bbs.landaren.com/ys").dataString)
        // open_bbs=0 keeps the link as it is with no package set, and an unrelated host also gets
        // a plain view intent.
        open("https://bbs.landaren.com/ys?open_bbs=0").let {
            assertNull(it.`package`)
            assertEquals("https://bbs.landaren.com/ys?open_bbs=0", it.dataString)
        }
        assertEquals(Intent.ACTION_VIEW, open("https://example.org/a").action)
    }

    @Test
    fun tapTapIsFoundOnceInstalledAndItsLinkOpensInIt() {
        // Reports false until a package with the checked name is installed in the shadow package
        // manager.
        assertEquals("false", MHYCombo.invokeReturn("launch_is_taptap_installed", ""))
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.taptap" })
        assertEquals("true", MHYCombo.invokeReturn("launch_is_taptap_installed", ""))

        // The link call answers ret 0 and targets that package, while an empty link answers -1.
        invoke("launch_open_taptap_link", "taptap://game?id=1", 3)
        assertEquals(0, JSONObject(answer()).getInt("ret"))
        assertEquals("com.taptap", started().`package`)
        invoke("launch_open_taptap_link", "", 4)
        assertEquals(-1, JSONObject(answer()).getInt("ret"))
    }

    @Test
    fun permissionRequestAnswersAsTheUserGrantsOrDenies() {
        assertEquals("false", MHYCombo.invokeReturn("launch_is_permission_open", Manifest.permission.CAMERA))
        // A denial with rationale answers 1, a denial without it answers 2, and a grant answers 0.
        invoke("launch_request_permission", Manifest.permission.CAMERA, 1)
        answerSystemPrompt(activity, grant = false, rationale = true)
        assertEquals("1", answer())
        invoke("launch_request_permission", Manifest.permission.CAMERA, 2)
        answerSystemPrompt(activity, grant = false)
        assertEquals("2", answer())
        invoke("launch_request_permission", Manifest.permission.CAMERA, 3)
        answerSystemPrompt(activity, grant = true)
        assertEquals("0", answer())
        assertEquals("true", MHYCombo.invokeReturn("launch_is_permission_open", Manifest.permission.CAMERA))
        // Once the permission is held, a request answers 0 at once with no prompt to answer.
        invoke("launch_request_permission", Manifest.permission.CAMERA, 4)
        assertEquals("0", answer())

        invoke("launch_request_multi_permission", """["android.permission.CAMERA","android.permission.RECORD_AUDIO"]""", 5)
        // CAMERA is already held, so only RECORD_AUDIO is asked for.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        answerSystemPrompt(activity, grant = true)
        assertEquals("0", answer())
        assertEquals("true", MHYCombo.invokeReturn("launch_is_multi_permission_open", """["android.permission.CAMERA","android.permission.RECORD_AUDIO"]"""))
    }

    @Test
    fun refusedMicrophoneLeadsToSettingsAndAnswersWhatTheUserSetThere() {
        // A refusal without rationale shows a dialog, and its negative button answers 2.
        invoke("launch_request_permission", Manifest.permission.RECORD_AUDIO, 1)
        answerSystemPrompt(activity, grant = false)
        clickDialog(AlertDialog.BUTTON_NEGATIVE)
        assertEquals("2", answer())

        invoke("launch_request_permission", Manifest.permission.RECORD_AUDIO, 2)
        answerSystemPrompt(activity, grant = false)
        clickDialog(AlertDialog.BUTTON_POSITIVE)
        // The positive button opens the app's details settings for a result. The answer follows
        // the permission state afterwards, so a cancelled result still answers 0 once the user
        // granted it there.
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.intent.action)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        assertEquals("0", answer())
    }

    @Test
    fun permissionV2ShowsTheDescriptionAsksInItsActivityAndAnswers() {
        // This request answers -1 at once.
        invoke("launch_request_permission_v2", """{"permission":"android.permission.ACCESS_FINE_LOCATION"}""", 1)
        assertEquals("-1", answer())

        invoke("launch_request_permission_v2", """{"permission":"android.permission.CAMERA","request_description":"For photos"}""", 2)
        // The request runs in a PermissionActivity built from the started intent, which asks for
        // the permission itself. Refusing and then pressing the negative button answers 2 and
        // finishes that activity.
        val permissionActivity = Robolectric.buildActivity(PermissionActivity::class.java, started()).setup().get()
        assertEquals(Manifest.permission.CAMERA, shadowOf(permissionActivity).lastRequestedPermission.requestedPermissions[0])
        answerSystemPrompt(permissionActivity, grant = false)
        clickDialog(AlertDialog.BUTTON_NEGATIVE)
        assertEquals("2", answer())
        assertTrue(permissionActivity.isFinishing)

        // With silence_request, a new activity asks and a grant answers 0. Once the permission is
        // held, a plain request answers 0 with no prompt answered.
        invoke("launch_request_permission_v2", """{"permission":"android.permission.CAMERA","silence_request":true}""", 3)
        val second = Robolectric.buildActivity(PermissionActivity::class.java, started()).setup().get()
        answerSystemPrompt(second, grant = true)
        assertEquals("0", answer())
        invoke("launch_request_permission_v2", """{"permission":"android.permission.CAMERA"}""", 4)
        assertEquals("0", answer())
    }

    @Test
    fun permissionV2AnsweredAfterTheScreenTurnsReachesTheEngine() {
        invoke("launch_request_permission_v2", """{"permission":"android.permission.CAMERA","request_description":"For photos"}""", 1)
        // The activity is recreated, as on rotation, before the user answers. Nothing may reach
        // the engine during recreation, and the grant given to the new instance must still answer
        // 0.
        val controller = Robolectric.buildActivity(PermissionActivity::class.java, started()).setup()
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(UnityPlayer.messages.isEmpty())
        answerSystemPrompt(controller.get(), grant = true)
        assertEquals("0", answer())
    }

    @Test
    fun safeAreaAnswersTheWindowAndNotifiesChanges() {
        // The answer reports the decor view's width as fullWidth, along with its height.
        invoke("launch_get_safe_area", "", 2)
        val area = JSONObject(answer()).getJSONObject("data")
        val decor = activity.window.decorView
        assertEquals(decor.width, area.getInt("fullWidth"))
        assertEquals(decor.height, area.getInt("height"))

        invoke("launch_set_safe_area_changed_notify_switch", "true")
        // An 80-pixel left cutout narrows the reported width by 80. With notifications on, the
        // change arrives as a safe_area_changed notice whose data is a JSON string.
        val insets = WindowInsets.Builder().setDisplayCutout(DisplayCutout(Insets.of(80, 0, 0, 0), null, null, null, null)).build()
        decor.dispatchApplyWindowInsets(insets)
        shadowOf(Looper.getMainLooper()).idle()
        val notice = JSONObject(answer())
        assertEquals("safe_area_changed", notice.getString("name"))
        assertEquals(decor.width - 80, JSONObject(notice.getString("data")).getInt("width"))
        // The same insets again bring no notice, so only changes are reported.
        decor.dispatchApplyWindowInsets(insets)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(UnityPlayer.messages.isEmpty())
    }

    @Test
    fun uiTestHeaderIsAddedThenStripped() {
        val base = GameServer.start()
        // Echoes the x-rpc-auto_test header the server received, or none.
        GameServer.route("/launch-header") { GameServer.Response(200, (it.headers["x-rpc-auto_test"] ?: "none").toByteArray()) }
        // extra is an optional header name and value that the caller sets on the request itself.
        fun received(vararg extra: String): String = OkhttpHelper.client().newCall(Request.Builder().url("$base/launch-header")
            .apply { if (extra.isNotEmpty()) header(extra[0], extra[1]) }.build()).execute().use { it.body!!.string() }

        invoke("launch_add_header_for_ui_test", "true")
        assertEquals("true", received())
        invoke("launch_add_header_for_ui_test", "false")
        // Switched off, the shared client removes the header even when the caller set it.
        assertEquals("none", received("x-rpc-auto_test", "true"))
    }

    @Test
    fun vibrationAnswersItsSupportAndRunsCapped() {
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        // The type is 2 with a vibrator but no amplitude control, 1 with amplitude control, and 3
        // with no vibrator.
        assertEquals("2", MHYCombo.invokeReturn("launch_get_vibration_supported_type", ""))
        vibrator.setHasAmplitudeControl(true)
        assertEquals("1", MHYCombo.invokeReturn("launch_get_vibration_supported_type", ""))
        vibrator.setHasVibrator(false)
        assertEquals("3", MHYCombo.invokeReturn("launch_get_vibration_supported_type", ""))

        // Without VIBRATE nothing runs. Once it is granted, a 9000 ms request is capped at 5000
        // ms.
        invoke("launch_trigger_vibration", """{"ms_time":9000,"amplitude":0.5}""")
        assertFalse(vibrator.isVibrating)
        shadowOf(app).grantPermissions(Manifest.permission.VIBRATE)
        invoke("launch_trigger_vibration", """{"ms_time":9000,"amplitude":0.5}""")
        assertEquals(5000, vibrator.milliseconds)
    }

    @Test
    fun clipboardAnswersItsTextAndIsCleared() {
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        clipboard.setPrimaryClip(ClipData.newPlainText("l", "copied"))
        // A plain-text clip passes the type check with ret 0 and reads back its text.
        invoke("launch_check_paste_board_type", "", 1)
        assertEquals(0, JSONObject(answer()).getInt("ret"))
        invoke("launch_get_paste_board_text", "", 2)
        assertEquals("copied", JSONObject(answer()).getString("data"))

        // After clearing, reading answers -1, and a URI clip fails the type check with -1.
        invoke("launch_clear_paste_board_text", "", 3)
        invoke("launch_get_paste_board_text", "", 4)
        assertEquals(-1, JSONObject(answer()).getInt("ret"))
        clipboard.setPrimaryClip(ClipData.newUri(app.contentResolver, "u", android.net.Uri.parse("content://x/1")))
        invoke("launch_check_paste_board_type", "", 5)
        assertEquals(-1, JSONObject(answer()).getInt("ret"))
    }
}
