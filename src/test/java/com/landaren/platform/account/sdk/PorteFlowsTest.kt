/*
 * Drives the account flows the way the engine does. Each flow is started by name through
 * MHYCombo.invoke with an index, and its answer is read from the messages that UnityPlayer records
 * under that index. Some steps stand in for the user or for other parties: clicks on the SDK's
 * dialogs, direct HTTP posts that play the other device or the web page, and reflective calls into
 * the page's JavaScript bridge. AccountFlowRoutes and AccountRoutes flags steer the server into
 * risk checks, cooling-off and token failures, and are reset after each test.
 */
package com.landaren.platform.account.sdk

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.WebView
import com.landaren.combo.MHYCombo
import com.landaren.platform.account.sdk.bean.Account
import com.landaren.platform.account.sdk.callback.ILoginCallback
import com.landaren.platform.account.sdk.login.LoginManager
import com.landaren.platform.account.sdk.webview.PorteWebActivity
import com.unity3d.player.UnityPlayer
import com.unity3d.player.UnityPlayerActivity
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import server.AccountFlowRoutes
import server.AccountRoutes
import server.GameServer
import vendor.onekey.CarrierAuthSdk
import java.net.HttpURLConnection
import java.net.URL
import java.security.Security

/** The account flows as the engine starts them (passport_* names) against the stand-in account server. */
@RunWith(RobolectricTestRunner::class)
class PorteFlowsTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun security() {
            Security.addProvider(BouncyCastleProvider())
        }
    }

    private lateinit var server: String
    private lateinit var activity: UnityPlayerActivity
    /**
     * Each invoke takes the next index, so answers from different calls in one test can never be
     * confused.
     */
    private var index = 100

    @Before
    fun setUp() {
        // start() returns the server's base URL, which the direct posts and the URL checks below
        // build on.
        server = GameServer.start()
        activity = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()
        // Clears messages left by earlier tests, so answerOf only sees this test's answers.
        UnityPlayer.messages.clear()
    }

    @After
    fun reset() {
        // Resets every steering flag after each test, so a failed test cannot leave a risk check,
        // a cooling-off state, a SIM number or a blacklist behind.
        AccountFlowRoutes.nextCheck = null
        AccountFlowRoutes.coolingOff = false
        CarrierAuthSdk.phone = null
        CarrierAuthSdk.lookupMillis = 0
        AccountRoutes.phoneBlackList.clear()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun data(answer: JSONObject) = JSONObject(answer.getString("data"))

    private fun waitFor(what: String, block: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!block() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            // idleFor also moves the main looper's clock forward by 10 ms, so work posted with a
            // delay runs, not only work that is already due.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))
        }
        assertTrue("no $what", block())
    }

    /**
     * Each recorded message's third element is JSON holding the index and a data string. The
     * answer returned is that data string parsed again, as {ret, msg, data}.
     */
    private fun answerOf(index: Int): JSONObject? = UnityPlayer.messages.map { JSONObject(it[2]) }
        .firstOrNull { it.getInt("index") == index }?.let { JSONObject(it.getString("data")) }

    /** Starts name as the engine does; act (clicks) runs once the flow is under way. The answer {ret, msg, data}. */
    private fun invoke(name: String, params: String = "{}", act: () -> Unit = {}): JSONObject {
        val at = index++
        MHYCombo.invoke(name, params, at)
        // Idling before act lets the flow show its dialog, so that act finds something to click.
        idle()
        act()
        waitFor("answer to $name") { answerOf(at) != null }
        return answerOf(at)!!
    }

    private fun click(button: Int, text: String) {
        // Waits until the newest dialog is showing and the given button has the expected text, so
        // a click never lands on a dialog from an earlier step.
        waitFor("dialog $text") { (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)?.let { it.isShowing && it.getButton(button).text == text } == true }
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        idle()
    }

    /**
     * Posts straight to the server's /porte routes. Tests use this to act as the scanning device
     * or the bind page.
     */
    private fun post(path: String, body: String): JSONObject {
        val connection = URL("$server/porte/$path").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toByteArray()) }
        return JSONObject(connection.inputStream.use { String(it.readBytes()) })
    }

    private fun login(name: String = "alice"): Account {
        val before = PorteAccountManager.getLoggedAccount()?.mid
        LoginManager.login(activity, name, "secret", null)
        // Waits for the logged mid to change from what it was before. Because of that, logging in
        // again as the account that is already logged in would wait until the timeout.
        waitFor("login") { PorteAccountManager.getLoggedAccount()?.mid.let { it != null && it != before } }
        return PorteAccountManager.getLoggedAccount()!!
    }

    /** The account page the SDK opened, as Android starts it. */
    private fun openedPage(): Pair<PorteWebActivity, WebView> {
        val intent: Intent = shadowOf(activity).nextStartedActivity
        val page = Robolectric.buildActivity(PorteWebActivity::class.java, intent).setup().get()
        // Takes the first child of the content view as the page's WebView.
        return page to (page.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView)
    }

    private fun pageSays(webView: WebView, message: String) {
        // Calls postMessage on the page's JavaScript interface by reflection, the way the page's
        // script would call it.
        val bridge = shadowOf(webView).getJavascriptInterface("ComboJSInterface")
        bridge.javaClass.getMethod("postMessage", String::class.java).invoke(bridge, message)
        idle()
    }

    @Test
    fun qrCodeScannedThenConfirmedOrCancelled() {
        val account = login()
        // Fetching a code through the server plays the device that shows the QR code. The device
        // name given here is what the scan answer reports back.
        val code = post("qr/fetch", """{"device":"TV"}""").getJSONObject("data")
        val url = code.getString("url")

        val scanned = invoke("passport_scan_qr", JSONObject().put("url", url).toString())
        assertEquals(0, scanned.getInt("ret"))
        assertEquals("TV", scanned.getJSONObject("data").getString("device_name"))
        assertEquals(0, invoke("passport_confirm_qr", JSONObject().put("url", url).toString()).getInt("ret"))
        // After confirmation, the server's status for the ticket is Confirmed and carries the aid
        // of the account that confirmed it.
        val status = post("qr/query", JSONObject().put("ticket", code.getString("ticket")).toString()).getJSONObject("data")
        assertEquals("Confirmed", status.getString("stat"))
        assertEquals(account.aid, status.getJSONObject("payload").getString("aid"))
        // a code is confirmed once
        assertEquals(-3501, invoke("passport_confirm_qr", JSONObject().put("url", url).toString()).getInt("ret"))

        // an in-game (V1) code goes through the panda hop first; the user then cancels it
        val v1 = post("qr/fetch", """{"device":"PC","v1":true}""").getJSONObject("data")
        assertEquals(0, invoke("passport_scan_qr", JSONObject().put("url", v1.getString("url")).toString()).getInt("ret"))
        assertTrue(GameServer.requests.any { it.contains("/combo/panda/qrcode/scan") })
        val passportUrl = "https://user.landaren.com/qr/mobile.html?tk=${v1.getString("ticket")}&token_types=4"
        invoke("passport_cancel_qr", JSONObject().put("url", passportUrl).toString())
        // Polls the server rather than the answer, because the cancel is only checked by the
        // status that the server reports.
        waitFor("cancel") { post("qr/query", JSONObject().put("ticket", v1.getString("ticket")).toString()).getJSONObject("data").getString("stat") == "Cancelled" }

        // A URL that is not a recognised QR code answers -20003 without contacting anything.
        assertEquals(-20003, invoke("passport_scan_qr", """{"url":"https://example.org/qr"}""").getInt("ret"))
    }

    @Test
    fun tapTapLoginBindsAPhoneFirstThenLogsInDirectly() {
        // Invoked by hand rather than through invoke, so the test can check that no answer exists
        // yet while the bind page is open.
        val at = index++
        MHYCombo.invoke("passport_tap_login", "{}", at)
        click(AlertDialog.BUTTON_POSITIVE, "Authorise")
        waitFor("bind page") { shadowOf(activity).peekNextStartedActivity() != null }
        val (_, webView) = openedPage()
        // The bind page is opened with an action_ticket in its URL, and the bind submit below must
        // send that same ticket.
        val ticket = android.net.Uri.parse(shadowOf(webView).lastLoadedUrl).getQueryParameter("action_ticket")!!
        assertNull(answerOf(at))
        // what the bind page does: binds the phone, then tells the SDK
        assertEquals(0, post("web/tap/bind-mobile/submit?action_ticket=$ticket", "value=13800001111").getInt("retcode"))
        pageSays(webView, """{"type":"resultCallback","data":{"type":"bindMobile","code":0}}""")
        waitFor("tap login") { answerOf(at) != null }
        val first = JSONObject(answerOf(at)!!.getString("data"))
        // The answer shows the bound number masked to its first three and last four digits:
        // 13800001111 becomes 138****1111.
        assertEquals("138****1111", first.getString("mobile"))
        assertEquals("tapper", first.getString("nickName"))

        // Once the phone is bound, a second login needs only the authorise click and answers for
        // the same aid.
        val again = invoke("passport_tap_login") { click(AlertDialog.BUTTON_POSITIVE, "Authorise") }
        assertEquals(0, again.getInt("ret"))
        assertEquals(first.getString("aid"), JSONObject(again.getString("data")).getString("aid"))
    }

    @Test
    fun loginSentToRiskVerificationCompletesAfterTheCaptcha() {
        // Makes the server's risk check ask for verification before the login can finish.
        AccountFlowRoutes.nextCheck = "verify"
        var done: Account? = null
        var failed: Int? = null
        LoginManager.login(activity, "bob", "secret", object : ILoginCallback {
            override fun onSuccess(account: Account?) {
                done = account
            }

            override fun onFailed(code: Int, msg: String) {
                failed = code
            }

            override fun onCancel(code: Int) {
                failed = code
            }
        })
        // The verification takes two dialogs: first the negative "Verify" button, then the
        // positive "Verify" button on the next dialog.
        click(AlertDialog.BUTTON_NEGATIVE, "Verify")
        click(AlertDialog.BUTTON_POSITIVE, "Verify")
        waitFor("login") { done != null || failed != null }
        assertNull(failed)
        assertEquals(done!!.mid, PorteAccountManager.getLoggedAccount()?.mid)
        assertTrue(GameServer.requests.any { it.contains("/porte/risk/check") })

        // closing the captcha cancels the login
        AccountFlowRoutes.nextCheck = "verify"
        done = null
        LoginManager.login(activity, "carol", "secret", object : ILoginCallback {
            override fun onSuccess(account: Account?) {
                done = account
            }

            override fun onFailed(code: Int, msg: String) {
                failed = code
            }

            override fun onCancel(code: Int) {
                failed = code
            }
        })
        click(AlertDialog.BUTTON_NEGATIVE, "Verify")
        // Choosing Cancel on the second dialog ends the login with -20013, and onSuccess is never
        // called.
        click(AlertDialog.BUTTON_NEGATIVE, "Cancel")
        waitFor("cancel") { failed != null }
        assertEquals(-20013, failed)
        assertNull(done)
    }

    @Test
    fun accountInItsCoolingOffPeriodIsReactivated() {
        // Makes the server answer this login as an account in its cooling-off period, which brings
        // up a dialog before any account is returned.
        AccountFlowRoutes.coolingOff = true
        var done: Account? = null
        LoginManager.login(activity, "dave", "secret", object : ILoginCallback {
            override fun onSuccess(account: Account?) {
                done = account
            }

            override fun onFailed(code: Int, msg: String) {}

            override fun onCancel(code: Int) {}
        })
        waitFor("reactivate dialog") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertNull(done)
        click(AlertDialog.BUTTON_POSITIVE, "重新激活")
        waitFor("login") { done != null }
        // Clicking the positive button reactivates the account, which clears the server's
        // reactivation ticket and then completes the login.
        assertNull(AccountRoutes.accounts[done!!.aid]!!.reactivateTicket)
        assertEquals(done!!.mid, PorteAccountManager.getLoggedAccount()?.mid)
    }

    @Test
    fun realNameInfoOfTheLoggedAccount() {
        val account = login()
        AccountRoutes.accounts[account.aid]!!.realname = "Zhang"
        val info = invoke("passport_realname_info")
        assertEquals(0, info.getInt("ret"))
        val data = JSONObject(info.getString("data"))
        assertTrue(data.getBoolean("is_realname"))
        // The real-name info masks the name to its first letter followed by asterisks, so "Zhang"
        // becomes "Z****".
        assertEquals("Z****", data.getString("realname"))
        // the user info names them too
        AccountRoutes.accounts[account.aid]!!.identityCode = "1101**********1234"
        // Unlike the real-name info, the refreshed user info carries the full name and the
        // identity code as the server holds them.
        val refreshed = data(invoke("passport_refresh"))
        assertEquals("Zhang", refreshed.getString("realName"))
        assertEquals("1101**********1234", refreshed.getString("identity"))

        AccountRoutes.accounts[account.aid]!!.stoken = "revoked"
        // A revoked stoken answers -100 and logs the account out. That is why the next call
        // answers -20002, since no account is logged in.
        assertEquals(-100, invoke("passport_realname_info").getInt("ret"))
        assertNull(PorteAccountManager.getLoggedAccount())
        assertEquals(-20002, invoke("passport_realname_info").getInt("ret"))
    }

    @Test
    fun communityAppBelowTheMinimumVersionIsNotAskedToAuthorise() {
        // Installs the app at 2.9.0 while the minimum is 2.10.0. Comparing part by part, 9 < 10,
        // so the app counts as too old even though the string "2.9.0" sorts after "2.10.0".
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.community"
            versionName = "2.9.0"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.community" }
        })
        val params = JSONObject().put("auth_key", "community-key").put("app_sign", "sign")
            .put("bbs_package", "com.example.community").put("bbs_min_version", "2.10.0")
        assertEquals(-20071, invoke("passport_auth_login", params.toString()).getInt("ret"))
    }

    @Test
    fun realNameInfoAnswersWhenTheServerSettingIsNoUrl() {
        login()
        // A server setting with no scheme gives no usable URL, and the flow answers -20018 instead
        // of failing.
        System.setProperty("combo.server", "127.0.0.1:1")
        try {
            assertEquals(-20018, invoke("passport_realname_info").getInt("ret"))
        } finally {
            // Runs even when the assertion fails, before any later test makes requests.
            GameServer.start()
        }
    }

    @Test
    fun userCentreGetsACookieTokenAndSyncsIt() {
        val account = login()
        val at = index++
        MHYCombo.invoke("passport_user_center", "{}", at)
        waitFor("user centre") { shadowOf(activity).peekNextStartedActivity() != null }
        val (_, webView) = openedPage()
        val url = shadowOf(webView).lastLoadedUrl
        // The page URL must start under the server's user-centre path and end with the
        // #/user-center fragment.
        assertTrue(url, url.startsWith("$server/porte/web/user-center?") && url.endsWith("#/user-center"))
        // The SDK puts the cookie token into the WebView's cookie store as cookie_token_v2, and
        // that token must be one the server issued for this account.
        val token = CookieManager.getInstance().getCookie(url).split("; ").first { it.startsWith("cookie_token_v2=") }.substringAfter("=")
        assertTrue(token in AccountRoutes.accounts[account.aid]!!.webTokens)

        // the page's "switch account" result logs the game out and closes it
        pageSays(webView, """{"type":"resultCallback","data":{"type":"uc","code":0,"scene":"switch_account"}}""")
        waitFor("answer") { answerOf(at) != null }
        // The page's switch-account result is passed to the engine as a SWITCH_ACCOUNT answer, and
        // the game's account is logged out.
        assertEquals("SWITCH_ACCOUNT", JSONObject(answerOf(at)!!.getString("data")).getString("type"))
        assertNull(PorteAccountManager.getLoggedAccount())
    }

    @Test
    fun oneKeyLoginWithTheSimsNumber() {
        // While no SIM number is set, the phone lookup answers with CarrierAuthSdk's no-SIM error
        // code.
        assertEquals(CarrierAuthSdk.ERR_NO_SIM, invoke("passport_one_key_get_phone").getInt("ret"))
        CarrierAuthSdk.phone = "13912345678"
        // The number is returned masked to its first three and last four digits: 13912345678
        // becomes 139****5678.
        assertEquals("139****5678", JSONObject(invoke("passport_one_key_get_phone").getString("data")).getString("phone"))

        val answer = invoke("passport_one_key_login") { click(AlertDialog.BUTTON_POSITIVE, "Log in") }
        assertEquals(0, answer.getInt("ret"))
        val account = JSONObject(answer.getString("data"))
        assertEquals("139****5678", account.getString("mobile"))
        assertEquals(account.getString("mid"), PorteAccountManager.getLoggedAccount()?.mid)
        // A one-key login for a number that is new to the server creates an account there, and
        // that account becomes the logged account.
        assertNotNull(AccountRoutes.accounts[account.getString("aid")])
    }

    @Test
    fun listedMakersPhoneLookupGetsTheTimeoutItsConfigGives() {
        CarrierAuthSdk.phone = "13912345678"
        // A lookup that takes 300 ms succeeds under the normal timeout.
        CarrierAuthSdk.lookupMillis = 300
        assertEquals("139****5678", data(invoke("passport_one_key_get_phone")).getString("phone"))
        // Once this device's manufacturer is on the blacklist with 100 ms, the same 300 ms lookup
        // runs past its limit and answers with the timeout error code.
        AccountRoutes.setPhoneBlackList(android.os.Build.MANUFACTURER, 100)
        assertEquals(CarrierAuthSdk.ERR_TIMEOUT, invoke("passport_one_key_get_phone").getInt("ret"))
    }

    @Test
    fun stokenTheGameHoldsLogsIn() {
        val account = login()
        val again = invoke("passport_login_by_stoken", JSONObject().put("stuid", account.aid).put("stoken", account.tokenStr).toString())
        assertEquals(account.aid, data(again).getString("aid"))
        assertEquals(account.aid, PorteAccountManager.getLoggedAccount()?.aid)
        // An stoken the server did not issue answers -100.
        assertEquals(-100, invoke("passport_login_by_stoken", JSONObject().put("stuid", account.aid).put("stoken", "made-up").toString()).getInt("ret"))
    }

    @Test
    fun exchangedWebTokenPassesTheAccountCheck() {
        val account = login()
        // The test treats type 2 as a cookie token: its result must appear in the account's web
        // tokens.
        val params = JSONObject().put("dst_token_type", 2).put("mid", account.mid).put("token", account.tokenStr)
        val cookieToken = data(invoke("passport_exchange_token", params.toString())).getString("tokenStr")
        assertTrue(cookieToken in AccountRoutes.accounts[account.aid]!!.webTokens)
        val check = JSONObject().put("cookie_token", cookieToken).put("aid", account.aid).put("mid", account.mid)
        assertEquals(0, invoke("passport_user_account_info_by_cookie_token", check.toString()).getInt("ret"))
        val made = JSONObject().put("ltoken", "made-up").put("aid", account.aid).put("v1", true)
        assertEquals(-100, invoke("passport_user_account_info_by_ltoken", made.toString()).getInt("ret"))
        // The test treats the type 3 result as an ltoken. It is then exchanged back for a cookie
        // token by sending it with token_type 3.
        val ltoken = data(invoke("passport_exchange_token", params.put("dst_token_type", 3).toString())).getString("tokenStr")
        val fromLtoken = params.put("dst_token_type", 2).put("token", ltoken).put("token_type", 3)
        assertTrue(data(invoke("passport_exchange_token", fromLtoken.toString())).getString("tokenStr") in AccountRoutes.accounts[account.aid]!!.webTokens)
        assertEquals(-100, invoke("passport_exchange_token", params.put("token", "made-up").toString()).getInt("ret"))
        // an ltoken passes as one, not as a cookie token, and only for the account it was issued to
        val byLtoken = JSONObject().put("ltoken", ltoken).put("aid", account.aid).put("v1", true)
        assertEquals(0, invoke("passport_user_account_info_by_ltoken", byLtoken.toString()).getInt("ret"))
        assertEquals(-100, invoke("passport_user_account_info_by_cookie_token", check.put("cookie_token", ltoken).toString()).getInt("ret"))
        // Checks the ltoken against the aid of a second account that is now logged in. The answer
        // is -100, so the ltoken is only accepted for the account it was issued to.
        assertEquals(-100, invoke("passport_user_account_info_by_ltoken", byLtoken.put("aid", login("bob").aid).toString()).getInt("ret"))
    }

    @Test
    fun crossTokensByStokenAndByGameToken() {
        val account = login()
        val dest = JSONObject().put("dest", "https://example.org/page").toString()
        // The cross token is appended to the destination URL as a cross_token query parameter.
        assertTrue(data(invoke("passport_create_cross_token", dest)).getString("url").startsWith("https://example.org/page?cross_token="))
        // the logged account holds an stoken, which the server takes as the game token too
        assertTrue(data(invoke("passport_create_cross_token_by_game_token", dest)).getString("url").contains("cross_token="))
        // Replaces the logged account's token with the server's game token, so the game-token
        // route is tested with a real game token as well.
        PorteAccountManager.updateToken(account.aid!!, AccountRoutes.accounts[account.aid]!!.gameToken)
        assertTrue(data(invoke("passport_create_cross_token_by_game_token", dest)).getString("url").contains("cross_token="))
    }

    @Test
    fun loginSwitchConfigIsFetchedAndKept() {
        assertTrue(data(invoke("passport_fetch_login_config")).getBoolean("sms_login"))
        // After the fetch, invokeReturn answers at once from the kept config, with no request
        // needed.
        assertTrue(JSONObject(MHYCombo.invokeReturn("passport_login_config", "{}")).getBoolean("pwd_login"))
    }

    @Test
    fun loginFlowErrorsReachTheListener() {
        // Registers a listener under index 999, so that flow errors are reported there, apart from
        // the answer of the call that failed.
        MHYCombo.invoke("passport_register_login_flow_error_listener", "{}", 999)
        // Nothing answers on this loopback port, so the exchange request fails and answers -20000.
        System.setProperty("combo.server", "http://127.0.0.1:1")
        try {
            assertEquals(-20000, invoke("passport_exchange_token", """{"dst_token_type":2,"mid":"m1","token":"t"}""").getInt("ret"))
        } finally {
            GameServer.start()
        }
        // The error reported to the listener names the URL of the request that failed.
        assertTrue(data(answerOf(999)!!).getString("url").endsWith("/porte/token/exchange"))
    }
}
