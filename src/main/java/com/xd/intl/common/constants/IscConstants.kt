package com.xd.intl.common.constants

/**
 * ISC 相关常量
 */
object IscConstants {

    // region init & push related
    /**
     * 初始化方法名
     */
    const val METHOD_INIT = "init"

    /**
     * 注册推送方法名
     */
    const val METHOD_REGISTER_PUSH = "registerPush"

    /**
     * ISC服务简称：Push
     */
    const val SERVICE_SIMPLE_NAME_PUSH = "XDPush"

    /**
     * ISC服务类名：Push
     */
    const val SERVICE_NAME_PUSH = "com.xd.sdk.push.isc.IscPushService"

    // endregion

    // region TP

    /**
     * ISC 切面服务：账号服务
     */
    const val ISC_ACCOUNT_SERVICE_SIMPLE_NAME = "XDAccount"

    /**
     * ISC 切面服务实现类名：账号服务
     */
    const val ISC_ACCOUNT_CLASS_NAME = "com.xd.intl.account.IscXDAccountService"

    /**
     * ISC 切面服务：第三方登录服务
     */
    const val ISC_THIRD_LOGIN_SERVICE_SIMPLE_NAME = "XDThirdLogin"

    /**
     * ISC 切面服务实现类名：第三方登录服务
     */
    const val ISC_THIRD_LOGIN_CLASS_NAME = "com.xd.third.login.isc.IscThirdLoginService"

    /**
     * ISC 切面服务：阿里手机号登录服务
     */
    const val ISC_THIRD_LOGIN_CN_SERVICE_SIMPLE_NAME = "XDThirdLoginCN"

    /**
     * ISC 切面服务实现类名：阿里手机号登录服务
     */
    const val ISC_THIRD_LOGIN_CN_CLASS_NAME = "com.xd.third.logincn.isc.IscThirdLoginCNService"

    /**
     * ISC 服务方法：是否能使用阿里手机号登录
     */
    const val ISC_ALI_PHONE_AUTH_ENV_AVAILABLE_METHOD_NAME = "isEnvAvailable"

    /**
     * ISC 服务方法：发起阿里一键登录
     */
    const val ISC_START_ALI_ONE_KEY_SIGN_IN_METHOD_NAME = "startAliOneKeySignIn"

    /**
     * ISC 切面服务：打点服务
     */
    const val ISC_THIRD_TRACK_SERVICE_SIMPLE_NAME = "XDThirdTrack"

    /**
     * ISC 切面服务实现类名：打点服务
     */
    const val ISC_THIRD_TRACK_CLASS_NAME = "com.xd.thrid.track.isc.IscThirdTrackService"

    /**
     * ISC 切面服务：聚合分享服务
     */
    const val ISC_SHARING_SERVICE_SIMPLE_NAME = "XDSharing"

    /**
     * ISC 切面服务实现类名：聚合分享服务
     */
    const val ISC_SHARING_CLASS_NAME = "com.xd.sharing.mix.isc.IscSharingService"

    /**
     * ISC 切面服务之聚合分享服务方法名：提供小程序功能
     */
    const val ISC_SHARING_METHOD_GET_WEB_FUNCTIONS = "providerWebFunctions"

    /**
     * ISC 切面服务：中国分享服务
     */
    const val ISC_SHARE_CN_SERVICE_SIMPLE_NAME = "XDShare"

    /**
     * ISC 切面服务实现类名：中国分享服务
     */
    const val ISC_SHARE_CN_CLASS_NAME = "com.xd.share.cn.isc.IscXDShareService"

    /**
     * ISC 切面服务：支付服务
     */
    const val ISC_PAYMENT_SERVICE_SIMPLE_NAME = "XDPayment"

    /**
     * ISC 切面服务实现类名：支付服务
     */
    const val ISC_PAYMENT_CLASS_NAME = "com.xd.intl.payment.IscXDPaymentService"

    /**
     * ISC 切面服务：海外支付服务
     */
    const val ISC_PAYMENT_GLOBAL_SERVICE_SIMPLE_NAME = "XDPaymentGlobal"

    /**
     * ISC 切面服务实现类名：海外支付服务
     */
    const val ISC_PAYMENT_GLOBAL_CLASS_NAME =
        "com.xd.sdk.payment.global.isc.IscPaymentGlobal"

    /**
     * ISC 切面服务：银联支付服务
     */
    const val ISC_PAYMENT_UPPAY_SERVICE_SIMPLE_NAME = "XDPaymentUPPay"

    /**
     * ISC 切面服务实现类名：银联支付服务
     */
    const val ISC_PAYMENT_UPPAY_CLASS_NAME =
        "com.xd.sdk.payment.uppay.isc.IscPaymentUPPay"

    /**
     * ISC 服务方法：是否检验用户需要补单
     */
    const val ISC_CHECK_INCOMPLETE_TRANSACTION_4_UPLOAD_METHOD_NAME =
        "checkIncompleteTransaction4Upload"

    /**
     * ISC 服务方法：是否检验用户订单退款状态，并弹出提示
     */
    const val ISC_CHECK_REFUND_STATUS_WITH_UI_METHOD_NAME = "checkRefundStatusWithUI"

    // endregion
}
