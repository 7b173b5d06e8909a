package com.landaRen.Planet;

public final class R {
    private R() {
    }

    public static final class color {
        public static int color_lasion_pay_cancel_dialog_cancel_button_bg_color = 0x7f060032;
        public static int color_lasion_pay_cancel_dialog_cancel_button_stroke_color = 0x7f060033;
        public static int color_lasion_pay_cancel_dialog_cancel_button_text_color = 0x7f060034;
        public static int color_lasion_pay_cancel_dialog_continue_button_bg_color = 0x7f060035;
        public static int color_lasion_pay_cancel_dialog_continue_button_text_color = 0x7f060036;
        public static int color_lasion_pay_cancel_dialog_tip_color = 0x7f060037;
        public static int color_lasion_pay_cashier_channel_recommend = 0x7f060038;
        public static int color_lasion_pay_cashier_dialog_commodity = 0x7f060039;
        public static int color_lasion_pay_cashier_dialog_currency = 0x7f06003a;
        public static int color_lasion_pay_cashier_marketing_text_bg_color = 0x7f06003b;
        public static int color_lasion_pay_cashier_marketing_text_stroke_color = 0x7f06003c;
        public static int color_lasion_pay_cashier_marketing_text_text_color = 0x7f06003d;
        public static int color_lasion_pay_cashier_more_pay_channel = 0x7f06003e;
        public static int color_lasion_pay_cashier_pay__immediately_button_un_clickable_bg_color = 0x7f06003f;
        public static int color_lasion_pay_cashier_pay_immediately_button_text_normal_color = 0x7f060040;
        public static int color_lasion_pay_cashier_pay_immediately_button_text_unable_color = 0x7f060041;
        public static int color_lasion_pay_cashier_product_info_bg_color = 0x7f060042;
        public static int color_lasion_pay_cashier_qr_pay_channel = 0x7f060043;
        public static int color_lasion_pay_cashier_qr_pay_channel_alipay_tips = 0x7f060044;
        public static int color_lasion_pay_cashier_qr_pay_channel_goods = 0x7f060045;
        public static int color_lasion_pay_cashier_qr_pay_channel_price = 0x7f060046;
        public static int color_lasion_pay_cashier_qr_pay_channel_tips = 0x7f060047;
        public static int color_lasion_pay_cashier_qr_pay_channel_title = 0x7f060048;
        public static int color_lasion_pay_cashier_qr_pay_channel_wx_tips = 0x7f060049;
        public static int color_lasion_pay_cashier_recommend_text_bg_color = 0x7f06004a;
        public static int color_lasion_pay_channel_border = 0x7f06004b;
        public static int color_lasion_pay_loading_bg = 0x7f06004c;
        public static int color_lasion_pay_success_dialog_item_info_text_color = 0x7f06004d;
        public static int color_lasion_pay_success_dialog_tip_text_color = 0x7f06004e;

        private color() {
        }
    }

    public static final class mipmap {
        public static int app_icon = 0x7f0e0000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f100020;
        public static int combo_hoyolink_back_button_bg_color = 0x7f10003d;
        public static int combo_hoyolink_back_button_text_color = 0x7f10003e;
        public static int combo_notice_joy_pad_enable = 0x7f10003f;
        public static int combo_porte_config_json = 0x7f100040;
        public static int game_view_content_description = 0x7f10009b;
        public static int symbol_upload_plugin_appId = 0x7f1000f2;
        public static int symbol_upload_plugin_appSecret = 0x7f1000f3;
        public static int symbol_upload_plugin_area = 0x7f1000f4;
        public static int symbol_upload_plugin_buildId = 0x7f1000f5;
        public static int symbol_upload_plugin_env = 0x7f1000f6;
        public static int symbol_upload_plugin_symbol_id = 0x7f1000f7;

        private string() {
        }
    }
}
