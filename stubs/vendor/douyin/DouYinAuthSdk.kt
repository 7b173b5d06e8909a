/* Stand-in for the DouYin app's phone login (a sign-in service): see vendor.PhoneAuthService. */
package vendor.douyin

import vendor.PhoneAuthService

object DouYinAuthSdk : PhoneAuthService("douyin") {
    const val ERR_NO_PHONE = -1

    /** The console's way to set the number the DouYin app is logged in with. */
    @JvmStatic
    fun setAppPhone(number: String) {
        phone = number
    }

    /** Answers (0, token) for the phone of the DouYin app, (-1, null) when it has none. */
    fun getPhoneToken(callback: (code: Int, token: String?) -> Unit) {
        val token = issueToken()
        callback(if (token == null) ERR_NO_PHONE else 0, token)
    }
}
