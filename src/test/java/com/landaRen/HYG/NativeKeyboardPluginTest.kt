/*
 * Drives NativeKeyboardPlugin through its static calls with a field id, as the engine would, over
 * a UnityPlayerActivity, and records each listener callback as a string so every test compares the
 * exact sequence. The plugin holds its state statically, so release runs after each test to keep
 * one test's fields from reaching the next.
 */
package com.landaRen.HYG

import android.os.Looper
import android.text.InputType
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.unity3d.player.UnityPlayerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class NativeKeyboardPluginTest {
    /**
     * Each entry names the callback and its arguments, e.g. "text 1 hi 2" is field 1, text "hi",
     * caret 2.
     */
    private val calls = mutableListOf<String>()
    private val activity = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()

    private val listener = object : NativeKeyboardPlugin.Listener {
        override fun onTextChange(editId: Int, text: String, isInputting: Boolean, caretPosition: Int) {
            calls.add("text $editId $text $caretPosition")
        }
        override fun onDidEnd(editId: Int, text: String) {
            calls.add("end $editId $text")
        }
        override fun onReturn(editId: Int) {
            calls.add("return $editId")
        }
        // Keyboard height and caret changes are left out of calls, so the sequences hold only
        // text, return and end.
        override fun onKeyboardHeight(heightNorm: Float) {}
        override fun onCaretChange(editId: Int, caretPosition: Int) {}
    }

    private fun field(): EditText {
        // The plugin's overlay is taken to be the last child of the content view, with the
        // EditText as its first child.
        val overlay = activity.findViewById<ViewGroup>(android.R.id.content)!!.let { it.getChildAt(it.childCount - 1) as ViewGroup }
        return overlay.getChildAt(0) as EditText
    }

    @After
    fun tearDown() {
        NativeKeyboardPlugin.release()
    }

    @Test
    fun fieldOverTheEngineReportsTypedTextReturnAndEnd() {
        NativeKeyboardPlugin.initialize(activity, listener)
        NativeKeyboardPlugin.create(1, false)
        // With this configuration, setText("abcdefgh") leaves the five characters "abcde" and the
        // IME action is Send.
        NativeKeyboardPlugin.configure(1, 7, 3, 5)
        NativeKeyboardPlugin.setText(1, "abcdefgh")
        val edit = field()
        assertEquals("abcde", edit.text.toString())
        // imeOptions can carry flags besides the action, so it is masked with IME_MASK_ACTION
        // before comparing.
        assertEquals(EditorInfo.IME_ACTION_SEND, edit.imeOptions and EditorInfo.IME_MASK_ACTION)

        NativeKeyboardPlugin.setFocus(1, true)
        assertTrue(edit.hasFocus())
        // Replacing the whole text acts as user typing, leaving the caret after "hi", hence caret
        // 2 in the report.
        edit.text.replace(0, edit.text.length, "hi")
        edit.onEditorAction(EditorInfo.IME_ACTION_SEND)
        NativeKeyboardPlugin.setFocus(1, false)
        // Runs anything the plugin posted to the main looper before the calls are checked.
        shadowOf(Looper.getMainLooper()).idle()

        // The engine's own setText is not reported; what the user types is.
        assertEquals(listOf("text 1 hi 2", "return 1", "end 1 hi"), calls)
    }

    @Test
    fun removingAFocusedFieldSendsNoEnd() {
        NativeKeyboardPlugin.initialize(activity, listener)
        NativeKeyboardPlugin.create(2, true)
        NativeKeyboardPlugin.setFocus(2, true)
        assertTrue(field().hasFocus())
        // The field is removed while it has focus; no end may be reported, so calls stays empty.
        NativeKeyboardPlugin.remove(2)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(emptyList<String>(), calls)
    }

    @Test
    fun callsFromTheEngineThreadRightAfterInitializeReachTheField() {
        // initialize and the first calls come from another thread, as from the engine; the text
        // must still reach the field once the main looper runs what was queued.
        thread {
            NativeKeyboardPlugin.initialize(activity, listener)
            NativeKeyboardPlugin.create(3, false)
            NativeKeyboardPlugin.setText(3, "abc")
        }.join()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("abc", field().text.toString())
    }

    @Test
    fun aMultilineFieldStaysMultilineWhenConfigured() {
        NativeKeyboardPlugin.initialize(activity, listener)
        NativeKeyboardPlugin.create(4, true)
        // create(4, true) made a multiline field; configure with 7, the value that gave the first
        // field Send, must not take the multi-line flag away.
        NativeKeyboardPlugin.configure(4, 7, 0, 0)

        // Infix and binds tighter than !=, so this tests the single flag bit.
        assertTrue(field().inputType and InputType.TYPE_TEXT_FLAG_MULTI_LINE != 0)
    }
}
