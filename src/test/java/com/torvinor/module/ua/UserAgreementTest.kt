/*
 * Tests the user-agreement module against a local GameServer, calling it through MHYCombo as the
 * engine does and reading its answers from UnityPlayer.messages by call index. Dialogs are found
 * through ShadowDialog and clicked by resource id name. Results are checked in three places: the
 * (ret, msg) answers, the cached agreement state in UALocalDataSourceImpl and the requests the
 * server recorded. UaRoutes lets a test set server versions and a response delay. reset restores
 * those, the module's env, language and enable switches, and ConfigCenter after each test, because
 * the server is started once for the whole class.
 */
package com.torvinor.module.ua

import android.app.Dialog
import android.os.Looper
import android.view.View
import com.landaren.combo.MHYCombo
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.info.SDKInfo
import com.torvinor.module.ua.data.UserAgreementCacheEntity
import com.torvinor.module.ua.data.source.local.UALocalDataSourceImpl
import com.torvinor.openapi.ComboApplication
import com.unity3d.player.UnityPlayer
import com.unity3d.player.UnityPlayerActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import server.GameServer
import server.UaRoutes
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UserAgreementTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            GameServer.start()
        }
    }

    private val context get() = ComboApplication.getContext()

    @Before
    fun openGame() {
        UnityPlayer.messages.clear()
        Robolectric.buildActivity(UnityPlayerActivity::class.java).setup()
    }

    @After
    fun reset() {
        UaRoutes.delayMs = 0
        UaRoutes.versions.clear()
        MHYCombo.invokeReturn("ua_set_env", "0")
        // The language goes back to the caller's own rather than a fixed value, since several
        // tests switch it to en-us.
        MHYCombo.invokeReturn("ua_set_language", SDKInfo.getCallerInfo().language)
        MHYCombo.invokeReturn("ua_set_enable", "false")
        ConfigCenter.setEnv(0, "planet_cn")
    }

    /** The engine's answers so far at index, as (ret, msg). */
    private fun answers(index: Int): List<Pair<Int, String>> = UnityPlayer.messages.toList()
        .map { JSONObject(it[2]) }.filter { it.getInt("index") == index }
        .map { JSONObject(it.getString("data")).let { d -> d.getInt("ret") to d.getString("msg") } }

    /**
     * Returns quietly when time runs out; the assertions after each call are what fail.
     */
    private fun waitFor(ms: Long = 6000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            // the main looper's clock follows the real one, so the V2 timeout comes when it would
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
        // A final idle runs main-thread work already due, so dialogs and answers posted at the
        // last moment are visible to the caller.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Counts by substring, so it also matches a JSON fragment inside a request body, as the log
     * check does.
     */
    private fun requests(path: String) = GameServer.requests.count { it.contains(path) }

    private fun click(dialog: Dialog, id: String) {
        // Views are looked up by resource name, and !! fails the test at once if the dialog has no
        // such view.
        dialog.findViewById<View>(context.resources.getIdentifier(id, "id", context.packageName))!!.performClick()
    }

    private fun launchCache() = UALocalDataSourceImpl.getExternalUserAgreementInfo()

    private fun showLaunch(index: Int): Dialog? {
        // Counting compare requests before the call makes the wait below require a new one, not
        // one left over from an earlier show.
        val asked = requests("/combo/ua/compare")
        MHYCombo.invoke("ua_show_user_agreement_with_params", """{"env":"0","language":"en-us"}""", index)
        waitFor { answers(index).isNotEmpty() && requests("/combo/ua/compare") > asked && launchCache() != null }
        // A dismissed dialog gives null, so a skipped agreement returns null even when an older
        // dialog exists.
        return ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
    }

    @Test
    fun launchAgreementShownThenAcceptedIsSkippedNextTime() {
        val page = showLaunch(1)!!
        assertEquals(listOf(1 to "shown"), answers(1))
        click(page, "ua_accept")
        waitFor { answers(1).size == 2 }
        assertEquals(0 to "accept", answers(1)[1])
        // needShow -1 with major 1 is the accepted state that makes the next show skip the page
        // and answer ret 2.
        assertEquals(-1, launchCache()!!.needShow)
        assertEquals(1, launchCache()!!.major)

        assertNull(showLaunch(2))
        assertEquals(2, answers(2).single().first)
    }

    @Test
    fun acceptBeforeASlowCompareStaysAccepted() {
        // The compare answer is held back one second. The accept below lands before it arrives,
        // and the late answer must not undo it.
        UaRoutes.delayMs = 1000
        MHYCombo.invoke("ua_show_user_agreement", "", 1)
        waitFor { answers(1).isNotEmpty() }
        click(ShadowDialog.getLatestDialog(), "ua_accept")
        waitFor { launchCache()?.major == 1 }
        assertEquals(-1, launchCache()!!.needShow)
        MHYCombo.invoke("ua_show_user_agreement", "", 2)
        waitFor { answers(2).isNotEmpty() }
        assertEquals(2, answers(2).single().first)
    }

    @Test
    fun firstStartLinksFollowTheServerSetting() {
        MHYCombo.invoke("ua_show_user_agreement", "", 1)
        waitFor { answers(1).isNotEmpty() }
        val links = ShadowDialog.getLatestDialog().findViewById<android.view.ViewGroup>(
            context.resources.getIdentifier("ua_links", "id", context.packageName))
        links!!.getChildAt(0).performClick()
        // The link opens an activity whose data is the agreement URL, which must sit under the
        // combo.server setting.
        val url = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.data.toString()
        assertTrue(url, url.startsWith(System.getProperty("combo.server") + "/agreement/"))
    }

    @Test
    fun refusedLaunchAgreementShowsAgain() {
        click(showLaunch(1)!!, "ua_refuse")
        waitFor { answers(1).size == 2 }
        assertEquals(-1 to "refuse", answers(1)[1])
        // A refusal leaves needShow at 1, so the next launch shows the page again.
        assertEquals(1, launchCache()!!.needShow)
        showLaunch(2)!!
        assertEquals(listOf(1 to "shown"), answers(2))
    }

    private fun acceptedV1() = UALocalDataSourceImpl.saveExternalUserAgreementInfo(
        UserAgreementCacheEntity().apply { needShow = -1; major = 1 })

    @Test
    fun v2OpensOnANewerServerVersionBeforeTheTimeout() {
        MHYCombo.invokeReturn("ua_set_language", "en-us")
        acceptedV1()
        // A server version of 2.0 is newer than the cached major 1, so the page must open again.
        UaRoutes.versions["1_en-us"] = "2.0"
        val start = System.currentTimeMillis()
        MHYCombo.invoke("ua_show_user_agreement_with_params_v2", """{"env":"0","language":"en-us"}""", 3)
        waitFor { answers(3).isNotEmpty() }
        // The newer version must open within two seconds. The slow case below waits at least that
        // long, so 2000 ms separates the two outcomes.
        assertTrue(System.currentTimeMillis() - start < 2000)
        assertEquals(listOf(1 to "shown"), answers(3))
        assertEquals(2, launchCache()!!.major)
    }

    @Test
    fun v2SkipsOnTheCacheWhenTheServerIsTooSlow() {
        MHYCombo.invokeReturn("ua_set_language", "en-us")
        acceptedV1()
        UaRoutes.versions["1_en-us"] = "2.0"
        UaRoutes.delayMs = 3000
        val start = System.currentTimeMillis()
        MHYCombo.invoke("ua_show_user_agreement_with_params_v2", """{"env":"0","language":"en-us"}""", 4)
        waitFor { answers(4).isNotEmpty() }
        // With a 3000 ms delay, the answer comes at the two-second bound as ret 2 with a timeout
        // message.
        assertTrue(System.currentTimeMillis() - start >= 2000)
        assertEquals(2, answers(4).single().first)
        assertTrue(answers(4).single().second.contains("timeout"))
        // the late answer still marks the newer version to be shown next time
        waitFor { launchCache()!!.major == 2 }
        // needShow 1 with major 2 means version 2 is shown on the next launch.
        assertEquals(1, launchCache()!!.needShow)
    }

    @Test
    fun perUserAgreementAcceptedThenKoreaNoticeBeforeTheAnswer() {
        MHYCombo.invokeReturn("ua_set_env", "2")
        MHYCombo.invokeReturn("ua_set_enable", "true")
        // Invalid parameters are answered at once, without a wait, with ret 2.
        MHYCombo.invoke("ua_show_with_token", "not json", 5)
        assertEquals(2, answers(5).single().first)

        MHYCombo.invoke("ua_show_with_token", """{"uid":"100","token":"t","country_code":"KR"}""", 6)
        waitFor { answers(6).isNotEmpty() && UALocalDataSourceImpl.getInternalUserAgreementInfo("100") != null }
        assertEquals(listOf(1 to "shown"), answers(6))
        click(ShadowDialog.getLatestDialog(), "ua_accept")
        // After the accept, the Korea permissions are fetched and a second dialog shows. The
        // answer stays "shown" until that notice is confirmed.
        waitFor { requests("/combo/ua/kr/permissions") > 0 && ShadowDialog.getLatestDialog().isShowing }
        val notice = ShadowDialog.getLatestDialog()
        assertEquals(listOf(1 to "shown"), answers(6))
        click(notice, "korea_permissions_confirm")
        waitFor { answers(6).size == 2 }
        assertEquals(0 to "accept", answers(6)[1])
        assertEquals(-1, UALocalDataSourceImpl.getInternalUserAgreementInfo("100")!!.needShow)
        assertTrue(context.getSharedPreferences("korea_permissions", 0).getBoolean("agreed", false))
        // oversea, the accept goes to the log service
        waitFor { requests("\"event_name\":\"user_agreement\"") > 0 }
        assertTrue(GameServer.requests.any { it.contains("/combo/log/report") && it.contains("\"accepted\":true") })
    }

    @Test
    fun cacheKeyIsEnvLanguageAndUser() {
        UAContext.setEnv(1)
        UAContext.setLanguage("ko-kr")
        UALocalDataSourceImpl.saveInternalUserAgreementInfo("7", UserAgreementCacheEntity().apply { needShow = -1 })
        // The key is protocol_<env>_<language>_<uid>, here protocol_1_ko-kr_7.
        val stored = context.getSharedPreferences("user_agreement", 0).getString("protocol_1_ko-kr_7", null)
        assertEquals(-1, JSONObject(stored!!).getInt("needShow"))
        assertNull(UALocalDataSourceImpl.getInternalUserAgreementInfo("8"))
        assertNull(UALocalDataSourceImpl.getExternalUserAgreementInfo())
        UAContext.setLanguage("en-us")
        // Changing only the language changes the key, so the same user's entry is no longer found.
        assertNull(UALocalDataSourceImpl.getInternalUserAgreementInfo("7"))
    }
}
