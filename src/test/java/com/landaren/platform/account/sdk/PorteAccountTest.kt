/*
 * Exercises the account SDK's login, logout, refresh and token storage against the account routes
 * on GameServer. Each call is given a shared Answer callback and then awaited by polling. The
 * checks look at three places: the SDK's logged-in account, the rows in its account table, and the
 * server's own account records. Several tests also write to preferences or to the database file
 * directly to set up stored tokens or an old table layout.
 */
package com.landaren.platform.account.sdk

import android.app.Activity
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import com.google.gson.Gson
import com.landaren.platform.account.sdk.bean.Account
import com.landaren.platform.account.sdk.callback.ILoginCallback
import com.landaren.platform.account.sdk.callback.ILogoutCallback
import com.landaren.platform.account.sdk.callback.IRefreshTokenCallback
import com.landaren.platform.account.sdk.callback.ISendCaptchaCallback
import com.landaren.platform.account.sdk.constant.AccountType
import com.landaren.platform.account.sdk.constant.LogoutType
import com.landaren.platform.account.sdk.db.AccountDao
import com.landaren.platform.account.sdk.entity.GetTokenByOldTokenEntity
import com.landaren.platform.account.sdk.login.LoginManager
import com.landaren.platform.account.sdk.utils.CryptoUtils
import com.landaren.platform.utilities.PreferenceUtils
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.AccountRoutes
import server.GameServer
import java.security.Security

@RunWith(RobolectricTestRunner::class)
class PorteAccountTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            // the RSA transform the SDK uses is Android's; on the JVM BouncyCastle provides it
            Security.addProvider(BouncyCastleProvider())
            GameServer.start()
        }
    }

    /**
     * A single callback object serves every SDK call in the file. Each success or failure sets
     * done, and failures record their code, so await can wait on any kind of call the same way.
     */
    class Answer : ILoginCallback, ILogoutCallback, ISendCaptchaCallback, IRefreshTokenCallback {
        var done = false
        var account: Account? = null
        /**
         * Stays 0 unless a failure or cancel arrives, so a check of code == 0 after a send call
         * means it succeeded.
         */
        var code = 0
        var token: String? = null

        override fun onSuccess(account: Account?) {
            this.account = account
            done = true
        }

        override fun onSuccess() {
            done = true
        }

        override fun onSuccess(isNew: Boolean, count: Int) {
            done = true
        }

        override fun onSuccess(token: String) {
            this.token = token
            done = true
        }

        override fun onFailed(code: Int, msg: String) {
            this.code = code
            done = true
        }

        /**
         * A cancel is recorded like a failure with an empty message, so tests read the cancel code
         * from code.
         */
        override fun onCancel(code: Int) = onFailed(code, "")
    }

    /**
     * Built lazily, so only tests that log in through the UI create the activity.
     */
    private val activity: Activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    @After
    fun reset() {
        // Resets the refusal flag after each test, so a login refusal set in one test cannot fail
        // logins in the next.
        AccountRoutes.refuseLogin = null
    }

    /**
     * Runs the call with a fresh Answer and then polls for up to 15 s, idling the main looper so
     * that callbacks posted to it can run. It fails if no answer arrives.
     */
    private fun await(block: (Answer) -> Unit): Answer {
        val answer = Answer()
        block(answer)
        val end = System.currentTimeMillis() + 15000
        while (!answer.done && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue("no answer", answer.done)
        return answer
    }

    private fun login(name: String = "alice"): Account =
        await { LoginManager.login(activity, name, "secret", it) }.account!!

    /**
     * Lists the mids of the rows in the account table, in query order.
     */
    private fun stored() = AccountDao.queryAll().map { it.mid }

    @Test
    fun passwordLoginStoresTheAccountAndARefusalAnswersTheServersCode() {
        val account = login()
        // The token the SDK holds for the account must be the stoken the server issued.
        assertEquals(AccountRoutes.accounts[account.aid]!!.stoken, account.tokenStr)
        assertEquals(account, PorteAccountManager.getLoggedAccount())
        assertEquals(listOf(account.mid), stored())

        AccountRoutes.refuseLogin = -3208
        // When the server refuses with a given code, the callback gets that same code, and the
        // account already logged in stays logged in.
        assertEquals(-3208, await { LoginManager.login(activity, "alice", "wrong", it) }.code)
        assertEquals(account, PorteAccountManager.getLoggedAccount())
    }

    @Test
    fun smsLoginChecksTheCodeTheServerSent() {
        assertTrue(await { LoginManager.loginSendPhoneCaptcha(activity, "+86", "13800000000", it) }.code == 0)
        // Takes the code from the last "sms " entry that the server recorded, so the correct
        // captcha is used below.
        val code = GameServer.requests.last { it.startsWith("sms ") }.removePrefix("sms ")

        // A wrong captcha fails with -3205 and leaves no one logged in.
        assertEquals(-3205, await { LoginManager.login(activity, "+86", "13800000000", "000000x", it) }.code)
        assertNull(PorteAccountManager.getLoggedAccount())

        val account = await { LoginManager.login(activity, "+86", "13800000000", code, it) }.account!!
        assertEquals(AccountType.PHONE_ACCOUNT.type, account.accountType)
        assertEquals(listOf(account.mid), stored())
    }

    @Test
    fun accountListLoginCheckAndSwitch() {
        val first = login("first")
        val second = login("second")
        assertEquals(second.mid, PorteAccountManager.getLoggedAccount()?.mid)

        assertEquals(first.mid, await { LoginManager.login(activity, first.aid!!, it) }.account?.mid)
        assertEquals(first.mid, PorteAccountManager.getLoggedAccount()?.mid)
        // loginCheck with no argument checks the account that is currently logged in.
        assertEquals(first.mid, await { LoginManager.loginCheck(null, it) }.account?.mid)
        assertEquals(second.mid, await { LoginManager.loginSwitch(activity, second.aid!!, it) }.account?.mid)
        assertEquals(second.mid, PorteAccountManager.getLoggedAccount()?.mid)

        // a token the server no longer takes logs the account out and forgets it
        AccountRoutes.accounts[second.aid]!!.stoken = ""
        // Once the server's stoken is blanked, the check answers -100, clears the logged account
        // and removes only that account's row from the table.
        assertEquals(-100, await { LoginManager.loginCheck(null, it) }.code)
        assertNull(PorteAccountManager.getLoggedAccount())
        assertEquals(listOf(first.mid), stored())
        // An aid that is not in the stored list answers -20002.
        assertEquals(-20002, await { LoginManager.login(activity, "no-such-aid", it) }.code)
    }

    @Test
    fun gameTokenLoginThatNeedsARealNameAnswersItsCode() {
        // The entity is parsed from JSON so that the real-name section asks for add_realname. That
        // request should stop the login before any account is stored.
        val entity = Gson().fromJson(
            """{"token":{"token":"t","token_type":4},"user_info":{"aid":"7","mid":"m7"},""" +
                """"realname_info":{"required":true,"action_type":"add_realname","action_ticket":"ticket"}}""",
            GetTokenByOldTokenEntity::class.java
        )
        val answer = await { LoginManager.afterGameTokenLogin(activity, "7", null, null, null, entity, it) }
        assertEquals(-20023, answer.code)
        assertNull(PorteAccountManager.getLoggedAccount())
    }

    /**
     * Per-account cookie tokens are stored under the account's mid followed by this suffix.
     */
    private fun cookieTokenKey(mid: String?) = "${mid}_porte_cookie_token_key"

    private fun webToken(mid: String?) =
        PreferenceUtils.getString(RuntimeEnvironment.getApplication(), "porte_sdk_token_PRODUCT", cookieTokenKey(mid))

    @Test
    fun logoutInEachMode() {
        val account = login()
        // Fetches a web token first, so the checks below can tell whether a logout removed it.
        await { LoginManager.getCookieTokenBySToken(it) }
        assertNotNull(webToken(account.mid))

        await { LoginManager.logout(LogoutType.GAME_LOGOUT, account, it) }
        assertNull(PorteAccountManager.getLoggedAccount())
        assertEquals(listOf(account.mid), stored())

        await { LoginManager.logout(LogoutType.TOKEN, account, it) }
        assertEquals(emptyList<String>(), stored())
        assertNotNull(webToken(account.mid))

        val deleted = login()
        await { LoginManager.getCookieTokenBySToken(it) }
        await { LoginManager.logout(LogoutType.DELETE, deleted, it) }
        assertEquals(emptyList<String>(), stored())
        assertNull(webToken(deleted.mid))

        val server = login()
        assertEquals(0, await { LoginManager.logout(LogoutType.SERVER, server, it) }.code)
        assertEquals("", AccountRoutes.accounts[server.aid]!!.stoken)
        assertEquals(emptyList<String>(), stored())
        assertNull(PorteAccountManager.getLoggedAccount())
        // A DELETE logout with no account answers -20002.
        assertEquals(-20002, await { LoginManager.logout(LogoutType.DELETE, null, it) }.code)
    }

    @Test
    fun refreshTakesTheServersUserInfo() {
        val account = login()
        AccountRoutes.accounts[account.aid]!!.name = "renamed"
        // The name changed on the server comes back in the refreshed account and is also written
        // into its stored row.
        assertEquals("renamed", await { LoginManager.refreshAccount(it) }.account?.accountName)
        assertEquals("renamed", AccountDao.queryAll().single().accountName)

        // Passes a null callback, which is allowed, so the logout is not awaited.
        LoginManager.logout(LogoutType.GAME_LOGOUT, account, null)
        assertEquals(-20002, await { LoginManager.refreshAccount(it) }.code)
    }

    /**
     * Matches the JSON shape that the SDK stores for a cookie token: the token, its max age, and
     * the time it was saved, in epoch seconds.
     */
    private class StoredToken(val token: String, val maxAge: Long, val timeStamp: Long)

    /**
     * Stores an encrypted token dated age seconds in the past, so a test can set how far through
     * its lifetime the token already is.
     */
    private fun storeCookieToken(key: String, token: String, age: Long, maxAge: Long = 172800) {
        val json = Gson().toJson(StoredToken(token, maxAge, System.currentTimeMillis() / 1000 - age))
        PreferenceUtils.saveString(RuntimeEnvironment.getApplication(), "porte_sdk_token_PRODUCT", key, CryptoUtils.encrypt(json)!!)
    }

    @Test
    fun webTokensCountAsExpiredAfter80PercentOfMaxAge() {
        val account = login()
        // V1: the lifetime comes from the set-cookie header ("Max-Age=86400; Path=/")
        val v1 = await { LoginManager.getCookieTokenBySTokenV1(it) }.token!!
        // V1 stores its token under the bare key "porte_cookie_token_key", not under a per-mid
        // key.
        val saved = Gson().fromJson(
            CryptoUtils.decrypt(PreferenceUtils.getString(RuntimeEnvironment.getApplication(), "porte_sdk_token_PRODUCT", "porte_cookie_token_key")!!),
            StoredToken::class.java
        )
        assertEquals(86400L, saved.maxAge)
        assertEquals(v1, PorteTokenManager.obtainCookieToken(true))

        // With the default max age of 172800 s, the cut-off is 0.8 × 172800 = 138240 s. Here the
        // token is 0.79 × 172800 = 136512 s old, which is under the cut-off, so the token is still
        // returned.
        storeCookieToken(cookieTokenKey(account.mid), "young", (0.79 * 172800).toLong())
        assertEquals("young", PorteTokenManager.obtainCookieToken())
        // This token is 0.81 × 172800 = 139968 s old, which is past 138240 s, so obtainCookieToken
        // returns null.
        storeCookieToken(cookieTokenKey(account.mid), "old", (0.81 * 172800).toLong())
        assertNull(PorteTokenManager.obtainCookieToken())

        // upkeep fetches a new token for the expired one and stores it
        PorteTokenManager.maintainToken()
        val end = System.currentTimeMillis() + 15000
        // Waits until maintenance has stored a replacement token, and then checks that the server
        // issued it for this account.
        while (PorteTokenManager.obtainCookieToken() == null && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertNotEquals(null, PorteTokenManager.obtainCookieToken())
        assertTrue(AccountRoutes.accounts[account.aid]!!.webTokens.contains(PorteTokenManager.obtainCookieToken()))
    }

    @Test
    fun theAccountTableOutlivesARestartAndUpgradesFromVersion1() {
        val account = login()
        // a new start: the stored account is logged in again from its token
        Porte.init(RuntimeEnvironment.getApplication(), PorteEnv.PRODUCT)
        assertEquals(account.mid, PorteAccountManager.getLoggedAccount()?.mid)
        assertEquals(account.mid, await { LoginManager.loginCheck(null, it) }.account?.mid)

        // a version 1 table (mid and data only) gains the later columns and keeps its rows
        AccountDao.reset()
        val app = RuntimeEnvironment.getApplication()
        app.deleteDatabase("PORTE_ACCOUNT_PRODUCT.db")
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("PORTE_ACCOUNT_PRODUCT.db"), null).use {
            it.execSQL("CREATE TABLE porte_account_table (mid TEXT PRIMARY KEY, data TEXT)")
            it.execSQL("INSERT INTO porte_account_table VALUES (?, ?)", arrayOf(account.mid, Gson().toJson(account)))
            // Setting the version to 1 makes the next open run the upgrade. The stored() and
            // delete calls below then check that the row survived the upgrade and can be deleted
            // by mid and login type.
            it.version = 1
        }
        assertEquals(listOf(account.mid), stored())
        AccountDao.delete(account.mid!!, account.loginType)
        assertEquals(emptyList<String>(), stored())
    }
}
