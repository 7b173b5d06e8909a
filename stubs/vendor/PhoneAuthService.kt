/*
 * Stand-in for the services that vouch for the phone number of a device (the carrier's one-key
 * login, the DouYin app's phone login): sign-in services that can't be had. The number is the
 * one a test or the console sets ([phone]); with none the service is unavailable. Each token it
 * issues names that number, and [phoneOf] (what the account server asks the service) answers it
 * once.
 */
package vendor

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

open class PhoneAuthService(private val name: String) {
    /** The device's number as the service knows it, null when it knows none. */
    @Volatile
    var phone: String? = null

    private val tokens = ConcurrentHashMap<String, String>()

    /** A token for the device's number, or null when the service knows none. */
    fun issueToken(): String? = phone?.let { number -> "$name-${UUID.randomUUID()}".also { tokens[it] = number } }

    fun masked(): String? = phone?.let { if (it.length > 7) it.take(3) + "****" + it.takeLast(4) else it }

    /** The number a token was issued for; a token counts once. */
    fun phoneOf(token: String): String? = tokens.remove(token)

    /** As [phoneOf], the token still valid afterwards (a pre-login look). */
    fun peek(token: String): String? = tokens[token]
}
