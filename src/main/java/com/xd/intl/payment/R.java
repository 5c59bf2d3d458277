package com.xd.intl.payment;

public final class R {
	private R() {
	}

	public static final class drawable {
		public static final int selector_pay_channel_button_bg = 2131165449;
        public static final int xdg_shape_cn_pay_scan_qrcode_outline_1dp = 2131165562;
        public static final int xdg_repay_button_bg = 2131165559;
        public static final int logo_tap_payment = 2131165410;
        public static final int icon_refund_warning_tips = 2131165400;
        public static final int shape_solid_fafafa_corner_top_6dp = 2131165453;
        public static final int icon_order_expired_tips = 2131165394;
        public static final int shape_bg_pay_method_recommend_flag = 2131165451;


        public static final int icon_wxpay = 2131165408;

        public static final int icon_alipay_scan = 2131165384;

        public static final int icon_union_pay = 2131165404;

        public static final int icon_wechat_scan = 2131165407;

        public static final int icon_alipay = 2131165383;

        private drawable() {
        }

    }

    public static final class layout {
        public static final int dialog_checkout = 2131427393;
        public static final int dialog_inline_web_pay = 2131427395;
        public static final int xdg_pay_itemview_refund_product = 2131427518;
        public static final int dialog_cn_scan_qr_code_pay = 2131427394;
        public static final int dialog_payment_result_confirm = 2131427397;
        public static final int xdg_pay_itemview_ios_refund_remind = 2131427517;
        public static final int xdg_pay_item_cn_native_pay_channel = 2131427516;
        public static final int xdg_dialog_web_pay_cn = 2131427514;


        private layout() {
        }

    }

    public static final class id {
        public static final int btn_pay_confirm = 2131230852;
        public static final int containerWebView = 2131230888;
        public static final int ll_content_container = 2131231054;
        public static final int ll_title_container = 2131231076;
        public static final int tv_product_name_title = 2131231399;
        public static final int tv_price = 2131231397;
        public static final int tv_recommend_flag = 2131231402;
        public static final int ll_pay_channel_container = 2131231065;
        public static final int iv_pay_channel_logo = 2131231029;
        public static final int tv_pay_channel_name = 2131231391;
        public static final int iv_close = 2131231018;
        public static final int netErrorView = 2131231148;
        public static final int netErrorTextView = 2131231147;
        public static final int iv_pay_qr_code = 2131231030;
        public static final int repayTextView = 2131231200;
        public static final int orderIdTextView = 2131231163;
        public static final int priceTextView = 2131231187;
        public static final int iv_ios_refund_warning_tips = 2131231025;
        public static final int ll_order_expired_tips = 2131231064;
        public static final int tv_open_scan_pay_title = 2131231389;


        public static final int tv_title = 2131231414;

        public static final int tv_content = 2131231366;

        public static final int tv_cancel_button = 2131231362;

        public static final int tv_confirm_button = 2131231365;

        public static final int ll_web_error = 2131231081;

        public static final int web_container = 2131231441;

        public static final int tv_error_tips = 2131231378;

        private id() {
        }
    }
}
