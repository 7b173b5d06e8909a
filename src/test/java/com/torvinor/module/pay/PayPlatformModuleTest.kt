/*
 * Drives pay calls from the engine side against a local GameServer with PayRoutes registered, then
 * checks the engine's answers, the recorded server requests and the cashier screens. setUp signs
 * in an account, sets role data, blocks the H5 cashier and opens a UnityPlayerActivity;
 * closeActivities destroys whatever was opened. Work finishes off the main thread, so waitFor
 * alternates short sleeps with main-looper idling until a condition holds. openCashier sends
 * pay_pay, waits for the started activity and builds it, and button searches the cashier's view
 * tree for a button by its text.
 */
package com.torvinor.module.pay

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.landaren.combo.MHYCombo
import com.landaren.combo.account.AccountModule
import com.landaren.sdk.payplatform.cashier.CashierConfig
import com.landaren.sdk.payplatform.cashier.entry.PayPlat
import com.landaren.sdk.payplatform.cashier.entry.TokenResponse
import com.landaren.sdk.payplatform.cashier.repository.RemoteCallback
import com.landaren.sdk.payplatform.cashier.repository.RemoteRepository
import com.landaren.sdk.payplatform.cashier.view.CashierActivity
import com.landaren.sdk.payplatform.cashier.view.CashierJsBridge
import com.landaren.sdk.payplatform.cashier.view.H5CashierFragment
import com.torvinor.module.platform.data.SDKData
import com.torvinor.module.platform.data.UserData
import com.unity3d.player.UnityPlayer
import com.unity3d.player.UnityPlayerActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import server.GameServer
import server.PayRoutes

@RunWith(RobolectricTestRunner::class)
class PayPlatformModuleTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Server state is reset before each test: the outage flag, the engine messages and the
        // request log would otherwise carry over from the previous test.
        GameServer.start()
        PayRoutes.register()
        PayRoutes.goodsServerDown = false
        UnityPlayer.messages.clear()
        GameServer.requests.clear()
        AccountModule.accountId = "10001"
        SDKData.getInstance().userData = UserData("10001", "combo-token", 1, false)
        SDKData.getInstance().gameData.roleLevel = "12"
        // Tests get the native cashier by default; only the H5 bridge test sets this to false
        // before opening.
        CashierConfig.blockH5Cashier = true
        engine = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup()
    }

    /**
     * Stays null until openCashier runs, so the safe call in closeActivities skips tests that
     * never opened a cashier.
     */
    private var controller: ActivityController<CashierActivity>? = null
    private var engine: ActivityController<UnityPlayerActivity>? = null

    @After
    fun closeActivities() {
        controller?.destroy()
        engine?.destroy()
    }

    private fun waitFor(done: () -> Boolean) {
        var rounds = 0
        // Runs at most 800 rounds of a 10 ms sleep plus idling, about 8 s of sleep, before the
        // final assertion fails with "timed out".
        while (!done() && rounds++ < 800) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue("timed out", done())
    }

    /** The engine's answer at index, as {"ret","msg","data"}. */
    private fun answer(index: Int): JSONObject? = UnityPlayer.messages.map { JSONObject(it[2]) }
        .firstOrNull { it.optInt("index") == index }?.let { JSONObject(it.getString("data")) }

    /**
     * Returns a view and all its descendants depth-first, with each ViewGroup listed before its
     * children.
     */
    private fun views(root: View): List<View> =
        if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOf(root)

    /** The engine pays; the cashier the SDK opens, shown. */
    private fun openCashier(index: Int): CashierActivity {
        MHYCombo.invoke("pay_pay", """{"product_id":"g_60","product_name":"60 Gems","amount":600,"currency":"CNY"}""", index)
        var intent: Intent? = null
        // The elvis keeps the first intent found, because each nextStartedActivity call removes
        // the one it returns.
        waitFor { intent = intent ?: shadowOf(app).nextStartedActivity; intent != null }
        assertEquals(CashierActivity::class.java.name, intent!!.component!!.className)
        controller = Robolectric.buildActivity(CashierActivity::class.java, intent).setup()
        return controller!!.get()
    }

    private fun button(activity: CashierActivity, text: String): Button {
        var found: Button? = null
        // Retried through waitFor, so a button added after setup is still found.
        waitFor { found = views(activity.window.decorView).filterIsInstance<Button>().firstOrNull { it.text == text }; found != null }
        return found!!
    }

    @Test
    fun alipayInTheNativeCashierEndsUnpaidForTheEngine() {
        val cashier = openCashier(3)
        button(cashier, "Alipay").performClick()
        waitFor { answer(3) != null }
        val result = answer(3)!!
        assertEquals(6000, result.getInt("ret"))
        // The order id in the answer is the key used to look the order up in PayRoutes and in the
        // logged check request.
        val orderId = result.getJSONObject("data").getString("order_id")
        assertEquals("ALIPAY", PayRoutes.orders[orderId]!!.payPlat)
        assertTrue(GameServer.requests.any { it.contains("/combo/cashier/order/check?order_id=$orderId") })
        assertTrue(cashier.isFinishing)
    }

    @Test
    fun anOrderATestSetsPaidEndsInSuccess() {
        val cashier = openCashier(4)
        // The order pay_pay just created is taken as the last entry; marking it paid before the
        // click is what makes the answer's ret 0.
        val orderId = PayRoutes.orders.values.last().id
        PayRoutes.setPaid(orderId)
        button(cashier, "WeChat").performClick()
        waitFor { answer(4) != null }
        assertEquals(0, answer(4)!!.getInt("ret"))
    }

    @Test
    fun theLoggedCashierUrlCarriesNoSessionToken() {
        openCashier(11)
        var logged: JSONObject? = null
        waitFor {
            // Only POSTs to /combo/log/report are parsed. The text after the path is the JSON
            // body, and its stage_param is itself a JSON string.
            logged = GameServer.requests.filter { it.startsWith("server POST /combo/log/report ") }
                .map { JSONObject(it.substringAfter("/combo/log/report ")) }
                .firstOrNull { it.optString("pay_platform_stage") == "receive_pay" }
            logged != null
        }
        val url = JSONObject(logged!!.getString("stage_param")).getString("pay_platform_h5_cashier_url")
        // endsWith requires the URL to stop at the page path, so an appended query such as the jwt
        // seen in the H5 test would fail it.
        assertTrue(url.endsWith("/combo/cashier/h5/index.html"))
    }

    @Test
    fun payWithoutASignedInAccountIsRefused() {
        AccountModule.accountId = ""
        // Only the account id is emptied; the userData from setUp is still set, yet the call is
        // refused.
        MHYCombo.invoke("pay_pay", """{"product_id":"g_60","amount":600}""", 5)
        waitFor { answer(5) != null }
        assertEquals(-100, answer(5)!!.getInt("ret"))
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun theH5CashierBridgeAnswersThePageAndItsResultReachesTheEngine() {
        CashierConfig.blockH5Cashier = false
        val cashier = openCashier(6)
        val fragment = cashier.supportFragmentManager.fragments.single() as H5CashierFragment
        assertTrue(CashierConfig.currentH5CashierURL.contains("/combo/cashier/h5/index.html?jwt="))
        val js = mutableListOf<String>()
        // observeForever needs no lifecycle owner, so every JS string the view model emits is
        // collected.
        fragment.vm.loadJsFunction.observeForever { js.add(it) }
        val bridge = CashierJsBridge(fragment.vm)
        bridge.dispatch("startSDKPay", """{"pay_plat":"ALIPAY","pay_type":"ALIPAY","params":"out_trade_no=1"}""", "cb0")
        waitFor { js.any { it.startsWith("cb0(") } }
        // The callback arrives as cb0(json); stripping the prefix and the closing parenthesis
        // leaves the JSON whose retcode is checked.
        assertEquals(-2, JSONObject(js.first { it.startsWith("cb0(") }.removePrefix("cb0(").removeSuffix(")")).getInt("retcode"))
        // No callback name is given; the test only waits for the engine's answer at index 6.
        bridge.dispatch("receivePayResult", """{"code":6000,"message":"not paid"}""", null)
        waitFor { answer(6) != null }
        assertEquals(6000, answer(6)!!.getInt("ret"))
    }

    @Test
    fun qrTokenIsIssuedForTheOrderAndAnHttpFailureStillAnswers() {
        val cashier = openCashier(7)
        button(cashier, "QR").performClick()
        waitFor { views(cashier.window.decorView).filterIsInstance<TextView>().any { it.text.contains("/combo/cashier/qr/qr_") } }
        // commitNow removes the QR fragment synchronously, before the token route is replaced.
        cashier.supportFragmentManager.fragments.single().let { cashier.supportFragmentManager.beginTransaction().remove(it).commitNow() }

        // Swaps the token route for a 502; the repository's failure code is expected to be that
        // HTTP status.
        GameServer.route("/combo/cashier/qr/token") { GameServer.Response(502, "bad gateway", "text/plain") }
        var failed: Int? = null
        RemoteRepository.getQROrderToken(listOf(PayPlat("ALIPAY", "ALIPAY")), object : RemoteCallback<TokenResponse> {
            override fun onSuccess(data: TokenResponse?) {}
            override fun onFailed(code: Int, msg: String?) { failed = code }
        })
        waitFor { failed != null }
        assertEquals(502, failed)
        // Restores the normal routes after the override, in addition to the registration in setUp.
        PayRoutes.register()
    }

    @Test
    fun goodsComeFromTheServerFilteredThere() {
        MHYCombo.invoke("pay_get_product_list", """{"currency":"CNY","goods_type_list":"[\"normal\"]"}""", 8)
        waitFor { answer(8) != null }
        val list = answer(8)!!.getJSONObject("data").getJSONArray("goods_list")
        // Only the goods type normal is requested, and the server's list must hold exactly g_60
        // then g_300.
        assertEquals(listOf("g_60", "g_300"), (0 until list.length()).map { list.getJSONObject(it).getString("goods_id") })
    }

    @Test
    fun goodsAreRetriedThenFallBackToTheCdnFilteredAndFlaggedByLevel() {
        // With the goods server down, the list endpoint is expected to be hit twice before the CDN
        // is used, as the final assertions count.
        PayRoutes.goodsServerDown = true
        MHYCombo.invoke("pay_get_product_list", """{"currency":"CNY","goods_id_list":"[\"g_card\",\"g_bp\",\"g_60\"]","goods_type_list":"[\"vip\",\"bp\"]"}""", 9)
        waitFor { answer(9) != null }
        val result = answer(9)!!
        assertEquals(0, result.getInt("ret"))
        val list = result.getJSONObject("data").getJSONArray("goods_list")
        // Three ids and two types go in and two goods come out, so the CDN list is filtered too.
        // optBoolean with a default of true accepts a first item that lacks the flag.
        assertEquals(2, list.length())
        assertTrue(list.getJSONObject(0).optBoolean("purchase_eligible", true))
        assertEquals(false, list.getJSONObject(1).getBoolean("purchase_eligible"))
        assertEquals(1, list.getJSONObject(1).getInt("purchase_ineligible_code"))
        assertTrue(GameServer.requests.any { it.contains("/combo/pay/goods/cdn") })
        assertEquals(2, GameServer.requests.count { it.contains("/combo/pay/goods/list") })
    }

    @Test
    fun goodsServerRefusalIsNotReplacedByTheCdn() {
        // An empty currency gets ret -1, and no CDN request follows, so a refusal is not handled
        // like an outage.
        MHYCombo.invoke("pay_get_product_list", """{"currency":""}""", 10)
        waitFor { answer(10) != null }
        assertEquals(-1, answer(10)!!.getInt("ret"))
        assertTrue(GameServer.requests.none { it.contains("/combo/pay/goods/cdn") })
    }
}
