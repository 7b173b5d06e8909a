/*
 * Prepares the state for the cashier screen. parseCurrentParam reads the intent extras: the
 * jwtToken, the orderInfo JSON and the cashierLifeCycle id. It builds the full H5 cashier URL from
 * them and saves everything through CashierConfig.setCurrentPayInfo. It then reports a tracking
 * event and an H5 log entry. needShowH5 reads CashierConfig rather than any field here, so its
 * answer depends on that saved state. The MutableLiveData fields are signals for the hosting UI to
 * observe.
 */
package com.landaren.sdk.payplatform.cashier.viewmodel

import android.content.Intent

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.landaren.sdk.payplatform.LasionConfig
import com.landaren.sdk.payplatform.caller.CallerInfo
import com.landaren.sdk.payplatform.caller.CustomPayInfo
import com.landaren.sdk.payplatform.caller.LasionOrderInfo
import com.landaren.sdk.payplatform.cashier.CashierConfig
import com.landaren.sdk.payplatform.cashier.entry.PayPlat
import com.landaren.sdk.payplatform.constant.H5UrlQueryOrderInfo
import com.landaren.sdk.payplatform.constant.H5UrlQuerySySInfo
import com.landaren.sdk.payplatform.h5log.H5LogTrack
import com.landaren.sdk.payplatform.report.EventTrack
import com.landaren.sdk.payplatform.utils.DeviceParams
import com.landaren.sdk.payplatform.utils.GsonUtils
import com.landaren.sdk.payplatform.utils.InstallStateUtils
import com.landaren.sdk.payplatform.utils.LasionLog

import java.net.URLEncoder
import java.util.UUID

import org.json.JSONObject

class VMContainer : ViewModel() {

    // 是否使用H5收银台
    val userH5Cashier = MutableLiveData<Boolean>()

    // 是否显示加载中
    val showLoading = MutableLiveData<Boolean>()

    //显示支付完成的fragment
    val paySuccessFragment = MutableLiveData<Boolean>()

    // 关闭activity
    val closeActivity = MutableLiveData<Boolean>()

    // 支付结果回调
    val payResultFunc = MutableLiveData<()->Unit>()

    // 显示对应的支付fragment
    val arPayFragment = MutableLiveData<PayPlat>()

    fun parseCurrentParam(intent: Intent) {
        LasionLog.v("parseCurrentParam " + intent.extras?.keySet().toString())
        var jwtToken = intent.getStringExtra("jwtToken")

        // Only a null domain falls back to the environment template formatted with gameBiz. An
        // empty string from comboInterface is kept as it is.
        var h5CashierTargetURL: String? =
            LasionConfig.comboInterface?.h5CashierDomainUrl
        if (h5CashierTargetURL == null) {
            h5CashierTargetURL =
                String.format(LasionConfig.currentNativeInnerEnv.h5Url, LasionConfig.gameBiz)
        }

        val orderInfoStr = intent.getStringExtra("orderInfo")
        val orderInfo = GsonUtils.toBean(orderInfoStr, LasionOrderInfo::class.java)

        var cashierLifeCycleId = intent.getStringExtra("cashierLifeCycle")
        // An id passed in the intent is reused. Otherwise the code makes a new one as deviceId +
        // "_" + a random UUID, so each screen gets a unique id.
        val lifecycleId =
            if (cashierLifeCycleId.isNullOrEmpty()) DeviceParams.deviceId + "_" + UUID.randomUUID() else cashierLifeCycleId


        // If orderInfo is null or a field is missing, text fields become "" and the third argument
        // becomes 0. The seventh argument reads the same productAmount but falls back to 1. So a
        // missing order gives 0 and 1 in those two places.
        val h5UrlQueryOrderInfo = H5UrlQueryOrderInfo(
            orderInfo?.orderId ?: "",
            orderInfo?.productName ?: "",
            orderInfo?.productAmount ?: 0,
            orderInfo?.productId ?: "",
            CallerInfo.accountId,
            CallerInfo.roleId,
            orderInfo?.productAmount ?: 1,
            orderInfo?.priceTier ?: ""
        )

        var customPayInfo = orderInfo?.customPayInfo ?: CustomPayInfo()

        val h5CashierURL = completeH5Url(
            jwtToken,
            lifecycleId,
            h5CashierTargetURL,
            h5UrlQueryOrderInfo
        )

        // 保存参数
        CashierConfig.setCurrentPayInfo(
            jwtToken,
            lifecycleId,
            h5CashierURL,
            orderInfo
        )

        // 准备开始支付，进行埋点
        EventTrack.reportReceivePayRequest()

        // h5 日志
        val h5LogData = mutableMapOf<String, Any>()
        h5LogData["pay_platform_stage"] = "receive_pay"
        // stage_param is nested JSON turned into a string, so the log map holds a string value. It
        // records the base URL only, without the jwt and the other query values.
        val stageParam = JSONObject()//嵌套json
        stageParam.put("pay_platform_block_h5_cashier", CashierConfig.blockH5Cashier)//放入内嵌的json中
        stageParam.put("pay_platform_h5_cashier_url", h5CashierTargetURL)//放入内嵌的json中
        h5LogData["stage_param"] = stageParam.toString()
        H5LogTrack.reportH5Log(h5LogData)
    }

    fun needShowH5(): Boolean {
        LasionLog.i("needShowH5 ${!CashierConfig.blockH5Cashier}  | ${CashierConfig.currentH5CashierURL.isNotEmpty()}")
        // Returns true only when H5 is not blocked and a non-empty URL has been saved. If either
        // test fails, the result is false.
        return !CashierConfig.blockH5Cashier && CashierConfig.currentH5CashierURL.isNotEmpty()
    }

    /**
     *  H5拼接链接:给h5 的参数都很多
     *
     * param jwtToken
     * param lifecycleId
     * param h5CashierTargetURL
     * param h5UrlQueryOrderInfo
     * return
     */
    private fun completeH5Url(
        jwtToken: String?,
        lifecycleId: String,
        h5CashierTargetURL: String,
        h5UrlQueryOrderInfo: H5UrlQueryOrderInfo
    ): String {

        // If serialising fails and gives null, sysInfo is encoded below as an empty string.
        val sysInfo = GsonUtils.toString(H5UrlQuerySySInfo())

        // 自定义 game_biz，为空时使用默认 game_biz
        val channelLang = LasionConfig.customGameBiz

        val orderInfoStr = GsonUtils.toString(h5UrlQueryOrderInfo)

        // 进行网址编码
        val orderInfoURLEncode = URLEncoder.encode(orderInfoStr, "utf-8")
        val sysInfoURLEncode = URLEncoder.encode(sysInfo ?: "", "utf-8")

        // A '?' is always added after the base URL, so the base must not already carry a query
        // string.
        val tmp = StringBuilder(h5CashierTargetURL)
            .append("?jwt=")
            .append(jwtToken)
            .append("&wechat_app_id=")
            .append(LasionConfig.weChatAppId)
            .append("&lifecycle_id=")
            .append(lifecycleId)
            .append("&alipay_available=")
            .append(InstallStateUtils.aliPayInstalled())
            .append("&wechat_available=")
            .append(InstallStateUtils.weChatInstalled())
            .append("&lang=")
            .append(CashierConfig.cashierLang)
            .append("&cashier_id=")
            .append(CashierConfig.cashierModelId)
            .append("&game_biz=")
            .append(
                if (channelLang.isNullOrEmpty()) LasionConfig.gameBiz else channelLang
            )
            .append("&order_info=")
            .append(orderInfoURLEncode)
            .append("&sys_info=")
            .append(sysInfoURLEncode)
            .append("&fold_other=")
            .append(
                CashierConfig.foldCashierABResult
            )
            .append("&disable_market=")
            .append(
                CashierConfig.disableUserMarketingABResult
            )

        // 不在日志中输出 jwt
        LasionLog.v("completeH5Url finished $h5CashierTargetURL")
        return tmp.toString()
    }

    /**
     * Clearing only writes a log line; no other state is reset here.
     */
    override fun onCleared() {
        super.onCleared()
        LasionLog.d("onCleared")
    }
}
