/*
 * Builds the native cashier in code. It shows the order, then asks the server for the ways to pay
 * and adds one button per way, plus a QR button when the list is not empty. A way's button creates
 * an order and starts the Alipay or WeChat SDK. Every SDK answer, and both QR outcomes, lead to
 * CashierActivity.finishWithCheck, so the payment ends with the server's check. Each server
 * callback returns early once the view is gone.
 */
package com.landaren.sdk.payplatform.cashier.view

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.landaRen.Planet.R
import com.landaren.sdk.payplatform.cashier.CashierConfig
import com.landaren.sdk.payplatform.cashier.entry.PayPlat
import com.landaren.sdk.payplatform.cashier.entry.RemoteEntryCreateOrder
import com.landaren.sdk.payplatform.cashier.entry.RemoteEntryListPayPlat
import com.landaren.sdk.payplatform.cashier.entry.TokenResponse
import com.landaren.sdk.payplatform.cashier.repository.IThirdPayCallBack
import com.landaren.sdk.payplatform.cashier.repository.RemoteCallback
import com.landaren.sdk.payplatform.cashier.repository.RemoteRepository
import com.landaren.sdk.payplatform.cashier.repository.ThirdSDKRepository
import com.landaren.sdk.payplatform.constant.RemotePAYMethod
import com.landaren.sdk.payplatform.polltask.QRCheckOrderPollTask

/**
 * The native cashier: the order, one button per way to pay the server lists and a QR payment.
 * A pay app's answer, whatever it is, ends in the server's check of the order.
 */
class NativeCashierFragment : Fragment() {
    private lateinit var channels: LinearLayout
    private lateinit var status: TextView
    private var qrTask: QRCheckOrderPollTask? = null
    /**
     * Valid only while the fragment is attached to a CashierActivity; requireActivity throws once
     * it is detached.
     */
    private val cashier get() = requireActivity() as CashierActivity

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, state: Bundle?): View {
        val context = requireContext()
        fun color(id: Int) = ContextCompat.getColor(context, id)
        val order = CashierConfig.currentOrderInfo
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            // These padding values are raw pixels, not dp.
            setPadding(48, 48, 48, 48)
            setBackgroundColor(color(R.color.color_lasion_pay_cashier_product_info_bg_color))
        }
        root.addView(TextView(context).apply {
            text = order?.productName ?: ""
            setTextColor(color(R.color.color_lasion_pay_cashier_dialog_commodity))
        })
        root.addView(TextView(context).apply {
            // The amount is divided by 100, so 1999 shows as "19.99" and a missing order shows
            // "0.00". The default locale may print a comma instead of a point.
            text = String.format("%.2f", (order?.productAmount ?: 0) / 100.0)
            setTextColor(color(R.color.color_lasion_pay_cashier_dialog_currency))
        })
        channels = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        root.addView(channels)
        status = TextView(context).apply { setTextColor(color(R.color.color_lasion_pay_cashier_qr_pay_channel_tips)) }
        root.addView(status)
        RemoteRepository.getPayPlatList(object : RemoteCallback<RemoteEntryListPayPlat> {
            override fun onSuccess(data: RemoteEntryListPayPlat?) {
                // The view is null after onDestroyView, and then channels must not be touched.
                if (view == null) return
                val plats = data?.payPlats.orEmpty()
                // When a way has no name, its button shows the payPlat code.
                plats.forEach { plat -> channels.addView(button(plat.name ?: "${plat.payPlat}") { createOrder(plat) }) }
                // QR asks for one token covering every listed way.
                if (plats.isNotEmpty()) channels.addView(button("QR", R.color.color_lasion_pay_cashier_qr_pay_channel) { qrPay(plats) })
            }

            override fun onFailed(code: Int, msg: String?) {
                if (view == null) return
                // If the list cannot be loaded, the payment ends as failed. The activity runs this
                // result and finishes.
                cashier.container.payResultFunc.value = { CashierConfig.callBackResultFailed(code, msg ?: "") }
            }
        })
        return root
    }

    private fun button(label: String, textColor: Int = R.color.color_lasion_pay_cashier_pay_immediately_button_text_normal_color, click: () -> Unit) =
        Button(requireContext()).apply {
            text = label
            setTextColor(ContextCompat.getColor(context, textColor))
            setBackgroundColor(ContextCompat.getColor(context, R.color.color_lasion_pay_channel_border))
            setOnClickListener { click() }
        }

    private fun setButtonsEnabled(enabled: Boolean) {
        // Only the way buttons and the QR button in channels are switched; the status text is not.
        for (i in 0 until channels.childCount) channels.getChildAt(i).isEnabled = enabled
    }

    private fun createOrder(plat: PayPlat) {
        // The buttons stay off until an answer comes, so a second tap cannot create a second
        // order.
        setButtonsEnabled(false)
        status.text = ""
        RemoteRepository.createOrder(plat.payPlat, plat.payType, plat.marketId, null, object : RemoteCallback<RemoteEntryCreateOrder> {
            override fun onSuccess(data: RemoteEntryCreateOrder?) {
                if (view == null) return
                // A success with no order data is handled like a failure: the buttons come back on
                // and the way's plat/type is shown.
                if (data == null) {
                    setButtonsEnabled(true)
                    status.text = "no order: ${plat.payPlat}/${plat.payType}"
                    return
                }
                startPay(plat, data)
            }

            override fun onFailed(code: Int, msg: String?) {
                if (view == null) return
                setButtonsEnabled(true)
                status.text = msg ?: "$code"
            }
        })
    }

    private fun startPay(plat: PayPlat, order: RemoteEntryCreateOrder) {
        // The pay app's success, failure and cancel all go through the same server check, so the
        // app's own answer is never final.
        val answer = object : IThirdPayCallBack {
            override fun onSuccess(msg: String?, data: String?) = cashier.finishWithCheck()
            override fun onFailed(type: String, code: String?, msg: String?, data: String?) = cashier.finishWithCheck()
            override fun onCancel(msg: String?, data: String?) = cashier.finishWithCheck()
        }
        // The method comes from the way's plat and type. Both Alipay methods use the order params.
        when (RemoteRepository.getPayMethod(plat.payPlat, plat.payType)) {
            RemotePAYMethod.ALI_ALIPAY, RemotePAYMethod.ALI_PCREDIT -> ThirdSDKRepository.startAliPay(order.params, answer)
            // For WeChat, an order url takes the web path; otherwise the params go to the WeChat
            // SDK.
            RemotePAYMethod.WECHAT_WECHAT ->
                if (!order.url.isNullOrEmpty()) ThirdSDKRepository.startWeChatPayWithWeb(order.url, answer)
                else ThirdSDKRepository.startWeChatPay(order.params, answer)
            else -> {
                // The UMS methods, and any other method, are not handled here, so the user can
                // pick again.
                setButtonsEnabled(true)
                status.text = "unsupported: ${plat.payPlat}/${plat.payType}"
            }
        }
    }

    private fun qrPay(plats: List<PayPlat>) {
        // On success the buttons stay off while polling runs; only a failure turns them back on.
        setButtonsEnabled(false)
        RemoteRepository.getQROrderToken(plats, object : RemoteCallback<TokenResponse> {
            override fun onSuccess(data: TokenResponse?) {
                if (view == null) return
                status.text = data?.url ?: ""
                // Polls for 60 000 ms, every 2 000 ms. Whether the order is paid or time runs out,
                // the result is the same server check.
                qrTask = QRCheckOrderPollTask(60_000, 2_000, { cashier.finishWithCheck() }, { cashier.finishWithCheck() })
                    .also { it.start() }
            }

            override fun onFailed(code: Int, msg: String?) {
                if (view == null) return
                setButtonsEnabled(true)
                status.text = msg ?: "$code"
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops polling so that no tick reaches the activity after the view is gone.
        qrTask?.cancel()
    }
}
