/*
 * Checks the back button shown on hoyolink_show_back_button: tapping it starts an ACTION_VIEW
 * intent for back_uri and removes the button from the screen.
 */
package com.landaRen.sdk

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.landaren.combo.MHYCombo
import com.unity3d.player.UnityPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackButtonTest {
    /**
     * Returns the ViewGroup that directly holds a TextView with the given text, depth first, so a
     * button built as a group around a label is found as the group; null if no label matches.
     */
    private fun find(root: View, text: String): View? = when {
        root is ViewGroup && (0 until root.childCount).any { (root.getChildAt(it) as? TextView)?.text == text } -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun tapJumpsBackToTheOpeningAppAndRemovesTheButton() {
        val activity = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()
        // The button is added through the main looper, so it is idled before the view tree is
        // searched.
        MHYCombo.invoke("hoyolink_show_back_button", """{"button_text":"Back","back_uri":"video://home?from=game"}""", 1)
        shadowOf(Looper.getMainLooper()).idle()
        val button = find(activity.window.decorView, "Back")!!

        val time = SystemClock.uptimeMillis()
        // A down and an up at the same point, 50 ms apart, make a click on the view that gets
        // them.
        button.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        button.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 10f, 10f, 0))

        // The jump is read from the activity starts Robolectric recorded.
        val jump = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, jump.action)
        assertEquals("video://home?from=game", jump.dataString)
        // After the tap no view holds a "Back" label any more.
        assertNull(find(activity.window.decorView, "Back"))
    }
}
