/*
 * Drives the share module end to end under Robolectric. Each test installs fake target apps whose
 * one activity accepts send intents, then calls the module through MHYCombo the way the engine
 * does. It then checks the answer the module posts to UnityPlayer.messages and the intents it
 * handed to other apps. The share helper is the hub: it pumps the main looper, runs the module's
 * own activities as they are started, collects intents bound for other packages in handedOver, and
 * returns the decoded data of the single answer. setUp clears earlier messages and FileProvider's
 * cached roots before opening the player activity.
 */
package com.torvinor.module.share.sora

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.core.content.FileProvider
import com.landaren.combo.MHYCombo
import com.unity3d.player.UnityPlayer
import com.unity3d.player.UnityPlayerActivity
import device.TargetApp
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShareModuleTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Intents the SDK started for other apps. */
    private val handedOver = mutableListOf<Intent>()

    @Before
    fun setUp() {
        UnityPlayer.messages.clear()
        // FileProvider keeps each authority's folders for the process, and each test has its own app folders
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.set(null, HashMap<String, Any>())
        Robolectric.buildActivity(UnityPlayerActivity::class.java).setup()
    }

    /** Installs another app with one activity that takes shared text and images. */
    private fun install(pkg: String) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            versionName = "1.0"
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
        })
        val component = ComponentName(pkg, "$pkg.ShareActivity")
        pm.addActivityIfNotPresent(component)
        // The filter matches ACTION_SEND and ACTION_SEND_MULTIPLE with any MIME type in the
        // default category. Single text or image intents and multi-image intents both resolve to
        // this activity.
        pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_SEND).apply {
            addAction(Intent.ACTION_SEND_MULTIPLE)
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataType("*/*")
        })
    }

    /**
     * Writes an 8×8 PNG under one fixed name in the cache folder. Each call overwrites the last
     * and returns the same path, which appears as picture.png in the Douyin content URI.
     */
    private fun picture(): String {
        val file = File(app.cacheDir, "picture.png")
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.absolutePath
    }

    /** Shares as the engine does and runs the main thread, the SDK's own activities and background work until the answer. */
    private fun share(params: String): JSONObject {
        // The index 5 is only echoed in the answer; the loop below takes the first message
        // whatever its index.
        MHYCombo.invoke("share_share", params, 5)
        // Up to 150 rounds of about 20 ms each, roughly three seconds of real time, before it
        // fails with "no answer".
        repeat(150) {
            shadowOf(Looper.getMainLooper()).idle()
            while (true) {
                // Drains every activity started since the last round. The module's own activities
                // are created with the intent they were given so their work runs. Intents for any
                // other package are recorded instead.
                val intent = shadowOf(app).nextStartedActivity ?: break
                val component = intent.component
                if (component?.packageName == app.packageName) {
                    Robolectric.buildActivity(Class.forName(component.className).asSubclass(Activity::class.java), intent).setup()
                } else {
                    handedOver.add(intent)
                }
            }
            // An answer is only taken from round 21 on, since it counts from 0, so at least about
            // 420 ms pass first. That leaves time for a duplicate answer to arrive and fail the
            // check below.
            if (UnityPlayer.messages.isNotEmpty() && it > 20) {
                val message = UnityPlayer.messages.poll()!!
                assertTrue("one answer a share", UnityPlayer.messages.isEmpty())
                // The message's third element is JSON whose data field is itself a JSON string, so
                // it is parsed twice to reach ret and msg.
                return JSONObject(JSONObject(message[2]).getString("data"))
            }
            Thread.sleep(20)
        }
        throw AssertionError("no answer")
    }

    @Test
    fun usableChannelsAreThePlatformsOfShareConfig() {
        // The channels come back as one JSON array string, so a change of order fails this test as
        // well as a change of members.
        assertEquals("[1,2,3,7,21,22,24,27,26]", MHYCombo.invokeReturn("share_usable_share_channels", "{}"))
    }

    @Test
    fun weiboTextGoesThroughItsSdkToTheWeiboAppAndSucceeds() {
        install("com.sina.weibo")

        val answer = share("""{"platform":1,"type":1,"content":"hello"}""")

        assertEquals(0, answer.getInt("ret"))
        assertEquals("com.sina.weibo", handedOver.single().`package`)
        assertEquals("hello", handedOver.single().getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun qqBypassImageIsHandedToQqAndSucceeds() {
        install("com.tencent.mobileqq")
        val path = picture()

        val answer = share("""{"platform":2,"type":2,"content":"look","images":["$path"]}""")

        assertEquals(0, answer.getInt("ret"))
        // The answer's data echoes only the request's platform and type, not its content or
        // images.
        assertEquals(JSONObject().put("platform", 2).put("type", 2).toString(), answer.getJSONObject("data").toString())
        val intent = handedOver.single()
        assertEquals("com.tencent.mobileqq.activity.JumpActivity", intent.component!!.className)
        // Unlike Douyin below, the QQ intent carries the plain file path as its stream Uri rather
        // than a content URI.
        assertEquals(path, intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
    }

    @Test
    fun douyinImageReachesTheAppAsAContentUriThroughItsSdk() {
        install("com.ss.android.ugc.aweme")

        val answer = share("""{"platform":21,"type":2,"topics":["a","b"],"images":["${picture()}"]}""")

        assertEquals(0, answer.getInt("ret"))
        val intent = handedOver.single()
        assertEquals("com.ss.android.ugc.aweme", intent.`package`)
        assertEquals(arrayListOf("a", "b"), intent.getStringArrayListExtra("hashtags"))
        val uri = intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.single()
        // The URI uses the authority <package>.fileProvider and the share root, which must map to
        // the cache folder picture() writes to.
        assertEquals("content://${app.packageName}.fileProvider/share/picture.png", uri.toString())
    }

    @Test
    fun whatTheUserDoesInTheAppIsAnswered() {
        install("com.sina.weibo")
        install("com.ss.android.ugc.aweme")
        TargetApp.setNextAnswer("cancel")
        assertEquals(ShareResult.SHARE_CANCEL, share("""{"platform":1,"type":1,"content":"hello"}""").getInt("ret"))
        TargetApp.setNextAnswer("fail")
        assertEquals(ShareResult.SHARE_SHARE_FAILED, share("""{"platform":21,"type":2,"images":["${picture()}"]}""").getInt("ret"))
    }

    @Test
    fun aCancelInXiaohongshuIsAnsweredAsCancelled() {
        install("com.xingin.xhs")
        TargetApp.setNextAnswer("cancel")
        assertEquals(ShareResult.SHARE_CANCEL, share("""{"platform":24,"type":2,"images":["${picture()}"]}""").getInt("ret"))
    }

    @Test
    fun imagesNoneOfWhichCanBeReadAreNotHandedOver() {
        listOf("com.smile.gifmaker", "com.ss.android.ugc.aweme", "com.xingin.xhs").forEach { install(it) }
        // Kuaishou, Douyin, Xiaohongshu
        for (platform in listOf(26, 21, 24)) {
            // Both paths are missing, so no image is readable. Each of the three platforms must
            // fail rather than share an empty set.
            val answer = share("""{"platform":$platform,"type":2,"images":["/no/a.png","/no/b.png"]}""")
            assertEquals("platform $platform", ShareResult.SHARE_SHARE_FAILED, answer.getInt("ret"))
        }
        assertTrue(handedOver.isEmpty())
    }

    @Test
    fun aShareToAnAppThatIsNotInstalledAnswersItsError() {
        assertEquals(ShareResult.SHARE_APP_NOT_INSTALLED, share("""{"platform":3,"type":1,"content":"hi"}""").getInt("ret"))
        // The Kuaishou SDK tells it through the listener the share manager registered
        assertEquals(ShareResult.SHARE_APP_NOT_INSTALLED, share("""{"platform":26,"type":2,"images":["${picture()}"]}""").getInt("ret"))
        assertTrue(handedOver.isEmpty())
    }

    @Test
    fun badInputAnswersAFailure() {
        val notJson = share("oops")
        assertEquals(ShareResult.SHARE_SHARE_FAILED, notJson.getInt("ret"))
        assertEquals("share failed | parameters are not the type of json", notJson.getString("msg"))
        assertEquals("share failed | image empty", share("""{"platform":2,"type":2}""").getString("msg"))
        install("com.tencent.mm")
        // WeChat is installed here so that the unreadable image, not a missing app, decides the
        // outcome.
        val missing = share("""{"platform":3,"type":2,"images":["/no/such.png"]}""")
        // WeChat falls back to the text alone when the image can't be read
        assertEquals(0, missing.getInt("ret"))
        // single() works here because the earlier failing shares in this test handed nothing over.
        assertEquals("text/plain", handedOver.single().type)
    }
}
