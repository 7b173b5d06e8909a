package com.landaRen.sdk.platform.entity;

import com.google.gson.annotations.SerializedName;

/**
 * The MDK pay server's new order: its number, what the pay app takes (Alipay's order string or
 * WeChat's H5 pay page), and the spending-limit notice ("0" or empty: none).
 */
public class CreateOrderEntity {
    @SerializedName("order_no")
    public String orderNo;
    @SerializedName("encode_order")
    public String encodeOrder;
    @SerializedName("notice_amount")
    public String noticeAmount;
    @SerializedName("show_check_box")
    public boolean showCheckBox;

    public String getEncodeOrder() {
        return encodeOrder;
    }
}
