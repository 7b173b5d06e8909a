package com.landaren.sdk.payplatform.cashier.view

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.landaren.sdk.payplatform.cashier.CashierConfig
import com.landaren.sdk.payplatform.cashier.entry.RemoteEntryCheckOrder
import com.landaren.sdk.payplatform.cashier.repository.RemoteCallback
import com.landaren.sdk.payplatform.cashier.repository.RemoteRepository
import com.landaren.sdk.payplatform.cashier.viewmodel.VMContainer

/**
 * The cashier: extras jwtToken, orderInfo (JSON of LasionOrderInfo) and cashierLifeCycle. Shows
 * the H5 cashier, or the native one when H5 is blocked or its page does not show in time. Leaving
 * it checks the order with the server and ends the payment with that answer.
 */
class CashierActivity : FragmentActivity() {
    val container: VMContainer by lazy { ViewModelProvider(this)[VMContainer::class.java] }
    private val containerId = View.generateViewId()
    private var checking = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = containerId })
        container.closeActivity.observe(this) { if (it == true) finishWithCheck() }
        container.payResultFunc.observe(this) { result ->
            result?.invoke()
            finish()
        }
        container.userH5Cashier.observe(this) { h5 ->
            supportFragmentManager.beginTransaction()
                .replace(containerId, if (h5 == true) H5CashierFragment() else NativeCashierFragment())
                .commitAllowingStateLoss()
        }
        if (savedInstanceState == null) {
            container.parseCurrentParam(intent)
            container.userH5Cashier.value = container.needShowH5()
        }
    }

    /** Asks the server whether the order is paid and ends the payment with its answer. */
    fun finishWithCheck() {
        if (checking) return
        checking = true
        container.showLoading.value = true
        RemoteRepository.checkOrderStates(true, object : RemoteCallback<RemoteEntryCheckOrder> {
            override fun onSuccess(data: RemoteEntryCheckOrder?) {
                container.payResultFunc.value = { CashierConfig.callBackResultSuccess() }
            }

            override fun onFailed(code: Int, msg: String?) {
                container.payResultFunc.value = { CashierConfig.callBackResultFailed(code, msg ?: "") }
            }
        })
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        finishWithCheck()
    }
}
