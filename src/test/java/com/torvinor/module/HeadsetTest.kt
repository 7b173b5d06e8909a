/*
 * Exercises the headset module through MHYCombo calls, intent broadcasts and permission results,
 * and reads what reaches the engine from UnityPlayer.messages. In each message, element 2 holds
 * JSON with an index and a data field. The first test checks that the output type follows plug
 * broadcasts and attached audio devices, and that repeating a state sends no event. The other two
 * tests follow a Bluetooth connect permission request to its answer: once straight from the
 * permission result, once after the settings screen is opened from a dialog.
 */
package com.torvinor.module

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import android.provider.Settings
import com.landaren.combo.MHYCombo
import com.landaren.combo.framework.LifecycleManager
import com.torvinor.module.headset.bluetooth.HeadsetStatusReceiver
import com.unity3d.player.UnityPlayer
import com.unity3d.player.UnityPlayerActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HeadsetTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Without clearing, event() and poll() could return messages left by an earlier test.
        UnityPlayer.messages.clear()
        // the receiver belongs to the Application of an earlier test
        HeadsetStatusReceiver.hasRegister = false
    }

    /** The event the engine got, as {name, data}, or null. */
    private fun event(): JSONObject? {
        val message = UnityPlayer.messages.poll() ?: return null
        // The outer message's data field is itself a JSON string, so it is parsed a second time to
        // reach the event.
        return JSONObject(JSONObject(message[2]).getString("data"))
    }

    private fun broadcast(intent: Intent, idle: Duration = Duration.ZERO) {
        app.sendBroadcast(intent)
        // With the default zero duration only tasks already due run, so callers that need a
        // delayed recheck pass a longer duration.
        shadowOf(Looper.getMainLooper()).idleFor(idle)
    }

    @Test
    fun outputTypeFollowsTheDevicesAndOnlyChangesAreNotified() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val audio = shadowOf(app.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
        // With no broadcast and no device yet, the reported type is SPEAKER.
        assertEquals("SPEAKER", MHYCombo.invokeReturn("headset_get_output_port_type", ""))

        val plug = Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1)
        broadcast(plug)
        val event = event()!!
        assertEquals("output_port_type_change", event.getString("name"))
        assertEquals("HEAD_PHONES", event.getString("data"))
        // The same plug state is sent a second time; the assertNull below shows that an unchanged
        // type queues no event.
        broadcast(plug)
        assertNull(event())

        // unplugged while a Bluetooth headset still plays: checked again after 3 s, no change
        val bluetooth = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build()
        audio.addOutputDevice(bluetooth, false)
        assertEquals("HEAD_PHONES", MHYCombo.invokeReturn("headset_get_output_port_type", ""))
        val unplug = Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0)
        broadcast(unplug, Duration.ofSeconds(3))
        assertNull(event())

        audio.removeOutputDevice(bluetooth, false)
        // With the Bluetooth device removed, the same unplug and 3 s wait now produce exactly one
        // event, SPEAKER.
        broadcast(unplug, Duration.ofSeconds(3))
        assertEquals("SPEAKER", event()!!.getString("data"))
    }

    @Test
    fun bluetoothPermissionAnswerReachesTheEngine() {
        // setup() creates, starts and resumes the activity, so the permission request has a live
        // activity to ask from.
        val activity = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()

        MHYCombo.invoke("headset_request_head_set_permission", "", 4)
        var request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, request.requestedPermissions.single())
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // The grant is set before the result is fed through LifecycleManager, and the answer for
        // index 4 carries data "0".
        LifecycleManager.onRequestPermissionsResult(activity, request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("{\"index\":4,\"data\":\"0\"}", UnityPlayer.messages.poll()!![2])

        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        MHYCombo.invoke("headset_request_head_set_permission", "", 5)
        request = shadowOf(activity).lastRequestedPermission
        // Rationale is set to true before the denied result; the next test sets it to false and
        // gets a dialog instead.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT, true)
        LifecycleManager.onRequestPermissionsResult(activity, request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("{\"index\":5,\"data\":\"-1\"}", UnityPlayer.messages.poll()!![2])
    }

    @Test
    fun bluetoothPermissionGrantedInTheSettingsReachesTheEngine() {
        val activity = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        MHYCombo.invoke("headset_request_head_set_permission", "", 6)
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT, false)
        LifecycleManager.onRequestPermissionsResult(activity, request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // Idling runs pending main-thread work so the dialog is showing before ShadowDialog is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.action)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // The result code is RESULT_CANCELED, yet the answer is "0", so it follows the permission
        // granted just before and not the result code.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        assertEquals("{\"index\":6,\"data\":\"0\"}", UnityPlayer.messages.poll()!![2])
    }
}
