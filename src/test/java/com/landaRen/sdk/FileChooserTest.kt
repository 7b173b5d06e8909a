/*
 * Runs a page's file request end to end: WebViewChromeClient starts WebViewFileChooserActivity,
 * the test taps its Photos button, answers the photo picker and destroys the chooser, then checks
 * the page's callback ran exactly once with the picked photo. Params is a minimal
 * FileChooserParams asking for several images.
 */
package com.landaRen.sdk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.torvinor.support.basewebview.WebViewChromeClient
import com.torvinor.support.basewebview.WebViewFileChooserActivity
import com.unity3d.player.UnityPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FileChooserTest {
    private class Params(private val types: Array<String>) : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN_MULTIPLE
        override fun getAcceptTypes() = types
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    @Test
    fun pickedPhotoReachesThePageOnce() {
        val game = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()
        val webView = WebView(game)
        val answers = mutableListOf<Array<Uri>?>()
        // answers collects every call of the page's callback, so a second answer, e.g. from
        // destroy, would show as size 2.
        WebViewChromeClient().onShowFileChooser(webView, ValueCallback { answers.add(it) }, Params(arrayOf("image/*")))

        // onShowFileChooser starts the chooser from the web view's context with
        // FLAG_ACTIVITY_NEW_TASK, and that start is read back here.
        val start = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(WebViewFileChooserActivity::class.java.name, start.component?.className)
        // The chooser is built from the recorded intent, so it gets the chromeClient binder extra.
        val controller = Robolectric.buildActivity(WebViewFileChooserActivity::class.java, start).setup()
        val chooser = controller.get()
        // The sheet is the content view's first child and every child of it is taken as a Button;
        // the one labelled Photos is clicked.
        chooser.findViewById<android.view.View>(android.R.id.content).let { content ->
            val sheet = (content as android.view.ViewGroup).getChildAt(0) as android.view.ViewGroup
            (0 until sheet.childCount).map { sheet.getChildAt(it) as android.widget.Button }.first { it.text == "Photos" }.performClick()
        }
        val pick = shadowOf(chooser).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_PICK_IMAGES, pick.intent.action)

        val photo = Uri.parse("content://media/picked/1")
        // A result with data set and no clipData gives receivedFileValue a single URI from
        // intent.data.
        shadowOf(chooser).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(photo))
        // receivedFileValue clears filePathCallback on its first answer, so anything the chooser
        // reports while being destroyed returns at once.
        controller.pause().stop().destroy()

        assertEquals(1, answers.size)
        assertEquals(listOf(photo), answers[0]?.toList())
    }
}
