/*
 * Checks that with the system property combo.cashier set to false, login_pay opens an SdkActivity
 * hosting PayActivity instead of the cashier, and that pressing a pay button there ends the call
 * as cancelled. The class hook sets the property before the server starts, and the teardown clears
 * it so that later classes in the JVM see the default. The single test logs in with index 1 and
 * then pays with index 2. answer() polls the recorded bridge messages for a given index.
 */
package com.landaRen.sdk.platform.module.pay

import android.os.Looper
import android.view.View
import android.widget.EditText
import com.landaRen.sdk.platform.SdkActivity
import com.landaren.combo.MHYCombo
import com.landaren.platform.account.sdk.R
import com.landaren.platform.account.sdk.ui.PorteLoginActivity
import com.unity3d.player.UnityPlayer
import com.unity3d.player.UnityPlayerActivity
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import server.GameServer
import java.security.Security

/** A start whose configuration leaves the cashier out (setting combo.cashier=false): login_pay opens the MDK pay screen. */
@RunWith(RobolectricTestRunner::class)
class MdkPayScreenTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun startWithoutCashier() {
            // System properties are JVM-wide, which is why reset clears this one after the class.
            System.setProperty("combo.cashier", "false")
            Security.addProvider(BouncyCastleProvider())
            GameServer.start()
        }

        @JvmStatic
        @AfterClass
        fun reset() {
            System.clearProperty("combo.cashier")
        }
    }

    /**
     * Unlike the other tests' waitFor, this does not assert on timeout. If no reply comes within
     * 15 s, found()!! throws a NullPointerException.
     */
    private fun answer(index: Int): JSONObject {
        val end = System.currentTimeMillis() + 15000
        fun found() = UnityPlayer.messages.map { JSONObject(it[2]) }.firstOrNull { it.optInt("index") == index }
        while (found() == null && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return JSONObject(found()!!.getString("data"))
    }

    @Test
    fun loginPayWithoutCashierPaysOnTheMdkScreenAndEndsCancelled() {
        val engine = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()
        UnityPlayer.messages.clear()
        MHYCombo.invoke("login_login", "{}", 1)
        // The intent is read at once without polling, so login_login must already have started the
        // login screen when invoke returns.
        val login = Robolectric.buildActivity(PorteLoginActivity::class.java, shadowOf(engine).nextStartedActivity).setup().get()
        login.findViewById<EditText>(R.id.porte_login_account)!!.setText("payer")
        login.findViewById<EditText>(R.id.porte_login_password)!!.setText("secret")
        login.findViewById<View>(R.id.porte_login_submit)!!.performClick()
        assertEquals(0, answer(1).getInt("ret"))

        MHYCombo.invoke("login_pay", """{"product_id":"g_60","product_name":"60 Gems","amount":600,"currency":"CNY"}""", 2)
        val intent = shadowOf(engine).nextStartedActivity
        // The page to host travels as a class name in the EXTRA_PAGE extra, not as the component.
        assertEquals(PayActivity::class.java.name, intent.getStringExtra(SdkActivity.EXTRA_PAGE))
        val host = Robolectric.buildActivity(SdkActivity::class.java, intent).setup().get()
        fun views(v: View): List<View> = if (v is android.view.ViewGroup) listOf(v) + (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)
        // first() throws if no such button exists yet. Nothing here waits for the view to appear.
        views(host.window.decorView).filterIsInstance<android.widget.Button>().first { it.text == "Alipay" }.performClick()
        assertEquals(PayManager.CANCELLED, answer(2).getInt("ret"))
        assertTrue(host.isFinishing)
    }
}
