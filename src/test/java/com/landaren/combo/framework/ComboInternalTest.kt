/*
 * Checks the bridge path of MHYCombo.invoke and invokeReturn through a dispatcher registered
 * before each test under the module name echo. The method name after the module prefix selects how
 * the dispatcher answers. sent() pops the oldest recorded UnityPlayer message, requires it to be
 * an OnGetInvokeResponse call and parses its JSON payload.
 */
package com.landaren.combo.framework

import com.landaren.combo.MHYCombo
import com.landaren.combo.base.IComboDispatcher
import com.unity3d.player.UnityPlayer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ComboInternalTest {

    /** Answers "echo" with its params as data, "raw" as plain text. */
    private val echo = object : IComboDispatcher {
        override fun invoke(methodName: String, params: String?, index: Int) {
            // The callback carries the call's index and method name, and that index is what comes
            // back in the engine message.
            val callback = InvokeCallback(index, methodName)
            when (methodName) {
                "raw" -> callback.callbackPlainText(params ?: "")
                "json" -> callback.callbackSuccess("ok", JSONObject(params!!))
                else -> callback.callbackSuccess("ok", params)
            }
        }

        // Joins the method name and params with a colon, so a test can see where the invoke name
        // was split.
        override fun invokeReturn(methodName: String, params: String?) = "$methodName:$params"
    }

    @Before
    fun setUp() {
        ModulesManager.registerDispatcher("echo", echo)
        // Cleared after registering, so each test reads only its own messages.
        UnityPlayer.messages.clear()
    }

    private fun sent(): JSONObject {
        val message = UnityPlayer.messages.poll()!!
        assertEquals("OnGetInvokeResponse", message[1])
        return JSONObject(message[2])
    }

    @Test
    fun answerComesBackThroughTheBridgeAsAWrappedJsonString() {
        MHYCombo.invoke("echo_echo", "hello", 7)

        val message = sent()
        assertEquals(7, message.getInt("index"))
        // data in the envelope is itself a JSON string and is parsed a second time.
        val data = JSONObject(message.getString("data"))
        assertEquals(0, data.getInt("ret"))
        assertEquals("ok", data.getString("msg"))
        assertEquals("hello", data.getString("data"))
    }

    @Test
    fun anOrgJsonAnswerIsSentAsTheSameJson() {
        MHYCombo.invoke("echo_json", """{"list":[{"id":1}]}""", 8)

        val data = JSONObject(sent().getString("data")).getJSONObject("data")
        assertEquals(1, data.getJSONArray("list").getJSONObject(0).getInt("id"))
    }

    @Test
    fun plainTextAnswerIsSentAsIs() {
        MHYCombo.invoke("echo_raw", "1", 3)

        // A plain-text answer is sent with only index and data, with no ret or msg.
        assertEquals("{\"index\":3,\"data\":\"1\"}", sent().toString())
    }

    @Test
    fun registeredInterceptorRunsFirstAndPassesTheCallOn() {
        val seen = mutableListOf<String>()
        ComboInternal.registerInvokeInterceptor { invocation ->
            seen.add(invocation.invokePath.moduleName + "/" + invocation.invokePath.methodName)
            invocation.proceed()
        }

        MHYCombo.invoke("echo_echo", "x", 1)

        assertEquals(listOf("echo/echo"), seen)
        assertEquals(1, sent().getInt("index"))
    }

    @Test
    fun invokeReturnSplitsAtTheFirstUnderscoreAndAnswersUnknownModulesWithMinus10() {
        // "echo_a_b" is split at its first underscore, giving module echo and method a_b, so the
        // dispatcher returns "a_b:{}".
        assertEquals("a_b:{}", MHYCombo.invokeReturn("echo_a_b", "{}"))
        val unknown = JSONObject(MHYCombo.invokeReturn("nosuch_call", "{}"))
        // An unknown module is answered with ret -10, which here reads back as the string "-10".
        assertEquals("-10", unknown.getString("ret"))
    }
}
