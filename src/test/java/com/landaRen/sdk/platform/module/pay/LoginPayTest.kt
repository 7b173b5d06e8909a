/*
 * Drives the login_pay flow end to end under Robolectric against the in-process GameServer. Before
 * each test, setUp starts the engine activity, clears the recorded bridge messages and server
 * requests, logs in through login_login with index 1 and requires ret 0. The helpers poll by
 * sleeping and idling the main looper. next() takes the activity the engine started, answer()
 * reads the bridge reply for one call index, notice() reads replies sent with index -1, and
 * button() searches the view tree. One test pays through the cashier screen, and the other calls
 * PayManager directly and watches the order checks until they stop.
 */
package com.landaRen.sdk.platform.module.pay

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.landaRen.sdk.platform.SdkActivity
import com.landaren.combo.MHYCombo
import com.landaren.platform.account.sdk.R
import com.landaren.platform.account.sdk.ui.PorteLoginActivity
import com.landaren.sdk.payplatform.cashier.CashierConfig
import com.landaren.sdk.payplatform.cashier.view.CashierActivity
import com.unity3d.player.UnityPlayer
import com.unity3d.player.UnityPlayerActivity
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.GameServer
import server.PayRoutes
import java.security.Security
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoginPayTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            // Security.addProvider ignores a provider already installed under the same name, so
            // test classes that each add one in the same JVM do not stack copies.
            Security.addProvider(BouncyCastleProvider())
            GameServer.start()
        }
    }

    private lateinit var engine: Activity

    @Before
    fun setUp() {
        engine = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()
        UnityPlayer.messages.clear()
        GameServer.requests.clear()
        CashierConfig.blockH5Cashier = true
        MHYCombo.invoke("login_login", "{}", 1)
        // The login screen is built from the intent the engine started for login_login, so it runs
        // with the arguments of that call.
        val screen = Robolectric.buildActivity(PorteLoginActivity::class.java, next()).setup().get()
        screen.findViewById<EditText>(R.id.porte_login_account)!!.setText("payer")
        screen.findViewById<EditText>(R.id.porte_login_password)!!.setText("secret")
        screen.findViewById<View>(R.id.porte_login_submit)!!.performClick()
        // Index 1 is the login call made above, so this waits for the answer to the login.
        assertEquals(0, answer(1).getInt("ret"))
    }

    private fun waitFor(condition: () -> Boolean) {
        // Allows 15 s of wall time. Each round sleeps 10 ms and then drains the main looper, so
        // queued callbacks and server replies posted to it get to run.
        val end = System.currentTimeMillis() + 15000
        while (!condition() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The condition is checked once more after the loop, so a timeout fails with "timed out"
        // instead of returning quietly.
        assertTrue("timed out", condition())
    }

    private fun next(): Intent {
        var intent: Intent? = null
        // nextStartedActivity pops from the shadow's queue, and waitFor evaluates the lambda again
        // after the loop. The elvis keeps the intent already popped, so that second evaluation
        // does not replace it with null.
        waitFor { intent = intent ?: shadowOf(engine).nextStartedActivity; intent != null }
        return intent!!
    }

    /**
     * Element 2 of each recorded UnityPlayer message is the JSON envelope that holds index and
     * data.
     */
    private fun messages() = UnityPlayer.messages.map { JSONObject(it[2]) }

    /** The engine's answer at index, as {"ret","msg","data"}. */
    private fun answer(index: Int): JSONObject {
        waitFor { messages().any { it.optInt("index") == index } }
        // If two replies carry the same index, the first one recorded wins.
        return JSONObject(messages().first { it.optInt("index") == index }.getString("data"))
    }

    /** The answer of name sent without an index (a notice), as {"ret","msg","data"}. */
    private fun notice(name: String): JSONObject? = messages().filter { it.optInt("index") == -1 }
        .map { JSONObject(it.getString("data")) }.firstOrNull { it.optString("name") == name }?.getJSONObject("data")

    private fun button(root: View, text: String): Button {
        // Flattens depth-first with each parent before its children, so the first matching button
        // in layout order is chosen.
        fun views(v: View): List<View> = if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)
        var found: Button? = null
        waitFor { found = found ?: views(root).filterIsInstance<Button>().firstOrNull { it.text == text }; found != null }
        return found!!
    }

    @Test
    fun loginPayOpensTheCashierForTheSignedInAccountAndEndsUnpaid() {
        // Pays with index 5, which the answer is looked up by below.
        MHYCombo.invoke("login_pay", """{"product_id":"g_60","product_name":"60 Gems","amount":600,"currency":"CNY"}""", 5)
        val intent = next()
        assertEquals(CashierActivity::class.java.name, intent.component!!.className)
        val cashier = Robolectric.buildActivity(CashierActivity::class.java, intent).setup().get()
        button(cashier.window.decorView, "Alipay").performClick()
        val result = answer(5)
        // The test expects ret 6000, and the order named in the reply's data must still be UNPAID
        // on the server.
        assertEquals(6000, result.getInt("ret"))
        val order = PayRoutes.orders[result.getJSONObject("data").getString("order_id")]!!
        assertEquals("UNPAID", order.status)
        assertTrue(cashier.isFinishing)
    }

    @Test
    fun weChatH5PayIsCheckedUntilItsLimitThenAnsweredWithoutResult() {
        // Called directly instead of through the bridge, so no index is tied to it and the outcome
        // arrives as a notice named login_pay.
        PayManager.getInstance().pay(engine, JSONObject("""{"order_id":"game_1","product_id":"g_60","product_name":"60 Gems","amount":600,"currency":"CNY"}"""))
        val host = Robolectric.buildActivity(SdkActivity::class.java, next()).setup().get()
        val page = host.page as PayActivity
        button(host.window.decorView, "WeChat").performClick()
        var webView: android.webkit.WebView? = null
        // Waits until the presenter has created its web view and the view has loaded a page. Both
        // are read from the same lambda, so webView is set when the loop ends.
        waitFor { webView = page.presenter().webview; webView != null && shadowOf(webView).lastLoadedUrl != null }
        val payPage = shadowOf(webView).lastLoadedUrl
        // The server's order number is whatever follows order_no= in the loaded page URL.
        val orderNo = payPage.substringAfter("order_no=")
        assertEquals("weixin", PayRoutes.orders[orderNo]!!.payPlat)
        // The page's redirect, as the web view hands it to its client.
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView!!, "weixin://wap/pay?prepayid=$orderNo")
        // The redirect must start an activity whose data is exactly the scheme URL that was handed
        // to the client.
        assertEquals("weixin://wap/pay?prepayid=$orderNo", shadowOf(host).nextStartedActivity.dataString)
        // Runs up to 32 rounds. Each round advances the main looper's clock by 1 s and sleeps 60
        // ms, and rounds after the notice arrives do nothing.
        repeat(32) {
            if (notice("login_pay") == null) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                Thread.sleep(60)
            }
        }
        val result = notice("login_pay")!!
        assertEquals(PayManager.NO_RESULT, result.getInt("ret"))
        val checks = GameServer.requests.count { it.contains("/mdk/pay/order/check") }
        // This only bounds how many order-check requests the server saw. It does not pin the exact
        // limit.
        assertTrue("checks: $checks", checks in 5..31)
        assertTrue(host.isFinishing)
    }
}
