/*
 * Runs login, account switching, receipt verification and the real-name form against a local
 * GameServer, with a fresh UnityPlayerActivity as the engine in each test. The BouncyCastle
 * provider is added and the server started once for the whole class. Calls go through MHYCombo,
 * and the screens they start are taken from the engine's started-activity queue with next(), built
 * with Robolectric, then filled and clicked. answer() waits up to 15 s, idling the main looper,
 * for the message with a given index.
 */
package com.torvinor.module.platform

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.landaRen.sdk.platform.SdkActivity
import com.landaRen.sdk.platform.module.login.SelectUiActivity
import com.landaren.combo.MHYCombo
import com.landaren.platform.account.sdk.R
import com.landaren.platform.account.sdk.bean.Account
import com.landaren.platform.account.sdk.callback.ILoginCallback
import com.landaren.platform.account.sdk.login.LoginManager
import com.landaRen.sdk.platform.module.passport.MDKAccountManager
import com.landaren.platform.account.sdk.ui.PorteLoginActivity
import com.torvinor.module.platform.data.SDKData
import com.torvinor.module.platform.pluginUtils.PluginUtils
import com.unity3d.player.UnityPlayer
import com.unity3d.player.UnityPlayerActivity
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import server.AccountFlowRoutes
import server.GameServer
import server.PlatformRoutes
import java.security.Security

@RunWith(RobolectricTestRunner::class)
class PlatformLoginTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            // Security providers are JVM-wide, so adding the provider once per class is enough for
            // every test.
            Security.addProvider(BouncyCastleProvider())
            GameServer.start()
        }
    }

    private lateinit var engine: Activity

    @Before
    fun setUp() {
        // next() reads this activity's started activities, so each test's screens are taken from
        // its own engine.
        engine = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()
        UnityPlayer.messages.clear()
    }

    private fun waitFor(condition: () -> Boolean) {
        // Uses a 15 s wall-clock deadline; the condition is checked once more after the loop, so a
        // success at the last moment still passes.
        val end = System.currentTimeMillis() + 15000
        while (!condition() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue("timed out", condition())
    }

    /** The engine's answer at index: {"ret","msg","data"}. */
    private fun answer(index: Int): JSONObject {
        var found: JSONObject? = null
        waitFor {
            // Messages are scanned, not removed, so the same index can be read again later.
            found = UnityPlayer.messages.map { JSONObject(it[2]) }.firstOrNull { it.optInt("index") == index }
            found != null
        }
        return JSONObject(found!!.getString("data"))
    }

    /**
     * Assigning the platform-typed result to a non-null Intent throws when nothing was started.
     */
    private fun next(): Intent = shadowOf(engine).nextStartedActivity

    private fun loginOnScreen(name: String, index: Int): JSONObject {
        MHYCombo.invoke("login_login", "{}", index)
        val intent = next()
        assertEquals(PorteLoginActivity::class.java.name, intent.component?.className)
        val screen = Robolectric.buildActivity(PorteLoginActivity::class.java, intent).setup().get()
        screen.findViewById<EditText>(R.id.porte_login_account)!!.setText(name)
        screen.findViewById<EditText>(R.id.porte_login_password)!!.setText("secret")
        screen.findViewById<android.view.View>(R.id.porte_login_submit)!!.performClick()
        return answer(index)
    }

    /** The account list the next login or switch opens. */
    private fun accountList(): SelectUiActivity {
        val intent = next()
        assertEquals(SdkActivity::class.java.name, intent.component?.className)
        // SdkActivity hosts the list as its page; the cast fails if a different page opened.
        return Robolectric.buildActivity(SdkActivity::class.java, intent).setup().get().page as SelectUiActivity
    }

    @Test
    fun loginLogoutAndTheAccountListAfterIt() {
        val login = loginOnScreen("alice", 1)
        assertEquals(0, login.getInt("ret"))
        val openId = login.getJSONObject("data").getString("open_id")
        assertEquals(openId, SDKData.getInstance().userData?.openId)
        val name = MHYCombo.invokeReturn("login_get_account_name", "{}")
        assertEquals(login.getJSONObject("data").getString("account_name"), name)
        // The name must contain ****; it is also passed as the assertion message so a failure
        // shows the actual value.
        assertTrue(name, name.contains("****"))
        assertEquals("true", MHYCombo.invokeReturn("login_has_user_center", "{}"))
        // An unknown call name returns ret -10 instead of throwing.
        assertEquals(-10, JSONObject(MHYCombo.invokeReturn("login_no_such_call", "{}")).getInt("ret"))

        MHYCombo.invoke("login_logout", "{}", 2)
        assertEquals(0, answer(2).getInt("ret"))
        assertNull(SDKData.getInstance().userData)

        // After logout, login opens the account list rather than the login screen, and the
        // logged-out account is still the current one.
        MHYCombo.invoke("login_login", "{}", 3)
        val list = accountList()
        assertEquals(openId, list.currentAccount?.uid)
        // Calling the presenter directly logs in the selected account without clicking.
        list.presenter().login()
        val again = answer(3)
        assertEquals(0, again.getInt("ret"))
        assertEquals(openId, again.getJSONObject("data").getString("open_id"))
    }

    @Test
    fun switchAccountThroughTheAccountList() {
        val first = loginOnScreen("first", 1).getJSONObject("data").getString("open_id")
        var second: String? = null
        // This second login goes straight through LoginManager; waitFor holds until the callback
        // gives its aid.
        LoginManager.login(engine, "second", "secret", object : ILoginCallback {
            override fun onSuccess(account: Account?) { second = account?.aid }
            override fun onFailed(code: Int, msg: String) {}
            override fun onCancel(code: Int) {}
        })
        waitFor { second != null }

        MHYCombo.invoke("login_switch_account", "{}", 2)
        val list = accountList()
        // getAllByLoginTime(false) lists the account that logged in last first.
        assertEquals(listOf(second, first), MDKAccountManager.getAllByLoginTime(false)!!.map { it.uid })
        assertEquals(second, list.currentAccount?.uid)
        // Selecting the first account on the list before login() switches both the answer and
        // SDKData back to it.
        list.currentAccount = MDKAccountManager.getAllByLoginTime(false)!!.first { it.uid == first }
        list.presenter().login()
        assertEquals(first, answer(2).getJSONObject("data").getString("open_id"))
        assertEquals(first, SDKData.getInstance().userData?.openId)
    }

    @Test
    fun receiptVerifyAnswersUnpaidUntilTheServerHasItPaid() {
        var result = ""
        val callback = object : PluginUtils.IapVerifyCallback {
            override fun onFailed(code: Int, message: String) { result = "failed $code" }
            override fun onSuccess(receipt: String) { result = "paid $receipt" }
        }
        PluginUtils.iapVerify("r1", "s1", callback)
        waitFor { result.isNotEmpty() }
        // An unknown receipt fails with -103; once the route records r1 as paid, the same call
        // succeeds with the receipt.
        assertEquals("failed -103", result)

        PlatformRoutes.paidReceipts["r1"] = "t1"
        result = ""
        PluginUtils.iapVerify("r1", "s1", callback)
        waitFor { result.isNotEmpty() }
        assertEquals("paid r1", result)
    }

    @Test
    fun realNameFormSendsTheTypedNameAndNumberAndShowsARefusal() {
        assertEquals(0, loginOnScreen("unnamed", 1).getInt("ret"))
        fun form(index: Int, number: String): SdkActivity {
            MHYCombo.invoke("passport_check_realname", "{}", index)
            val host = Robolectric.buildActivity(SdkActivity::class.java, next()).setup().get()
            // This is the same depth-first walk used elsewhere; fields[0] and fields[1] assume the
            // name field comes before the number in view order.
            fun views(v: View): List<View> = if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)
            val fields = views(host.window.decorView).filterIsInstance<EditText>()
            fields[0].setText("Zhang San")
            fields[1].setText(number)
            views(host.window.decorView).filterIsInstance<Button>().first { it.text == "Verify" }.performClick()
            return host
        }
        // An empty number is refused with ret -1 and a toast, and the form stays open.
        val refused = form(2, "")
        assertEquals(-1, answer(2).getInt("ret"))
        assertEquals("name and ID number needed", ShadowToast.getTextOfLatestToast())
        assertFalse(refused.isFinishing)

        // With expiringTickets at 1, the request log is cleared so that exactly two
        // /porte/realname/ticket requests can be counted after the submit.
        AccountFlowRoutes.expiringTickets = 1
        GameServer.requests.clear()
        assertTrue(form(3, "110101199001011234").also { assertEquals(0, answer(3).getInt("ret")) }.isFinishing)
        assertEquals(2, GameServer.requests.count { it.endsWith("/porte/realname/ticket {}") })
        MHYCombo.invoke("passport_realname_info", "{}", 4)
        val info = answer(4).getJSONObject("data")
        // Each value keeps its first character, and the number also keeps its last: 9 characters
        // become Z plus 8 stars, and 18 digits become 1, 16 stars and 4.
        assertEquals("Z********", info.getString("realname"))
        assertEquals("1****************4", info.getString("identity_code"))
        // the account carries the number at once, and the check opens no form again
        assertEquals("110101199001011234", JSONObject(MHYCombo.invokeReturn("passport_current", "{}")).getString("identity"))
        MHYCombo.invoke("passport_check_realname", "{}", 5)
        assertEquals(0, answer(5).getInt("ret"))
        assertNull(shadowOf(engine).nextStartedActivity)
    }
}
