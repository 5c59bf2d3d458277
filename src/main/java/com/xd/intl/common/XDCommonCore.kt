/*
 * Runs the SDK's shared startup and the game-facing helper calls behind ICommonLib through one
 * lazily created instance. Startup is a chain: initWithConfig checks the activity, sdkInit loads
 * the config, AgreementManager's signed-status check hands over to initAfterAgreementAgreed, and
 * that method starts the other components and sets the initialized flag. Two pieces of state are
 * shared. The weak activity reference is read by report, storeReview, showDetailAgreement and the
 * upload toasts. The initialized flag gates storeReview, getRegionInfo and validateWithCaptcha.
 * Network work runs as RxJava Singles on the io scheduler and delivers results on the Android main
 * thread.
 */
package com.xd.intl.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.text.TextUtils

import com.tds.common.isc.IscException
import com.tds.common.isc.IscServiceManager
import com.tds.tapdb.sdk.TapDB
import com.xd.intl.common.base.AbstractSubscriber
import com.xd.intl.common.base.Lang
import com.xd.intl.common.base.NetRespObserver
import com.xd.intl.common.base.XDGError
import com.xd.intl.common.bean.XDGRegionInfo
import com.xd.intl.common.callback.Callback
import com.xd.intl.common.callback.IExitCallback
import com.xd.intl.common.callback.OnNetReqResultListener
import com.xd.intl.common.callback.WebActionCallback
import com.xd.intl.common.callback.XDGCaptchaResultCallback
import com.xd.intl.common.callback.XDGInitCallback
import com.xd.intl.common.entities.UploadConfigWrapper
import com.xd.intl.common.global.GlobalUserStore
import com.xd.intl.common.net.Api
import com.xd.intl.common.net.CommonParameterManager
import com.xd.intl.common.data.model.DeviceConfig
import com.xd.intl.common.data.model.DevicePreferencesConfig
import com.xd.intl.common.net.CommonApiManager
import com.xd.intl.common.tracker.XDGTrackerManager
import com.xd.intl.common.tracker.ads.ADsSdkHelper
import com.xd.intl.common.tracker.aliyun.CloudLogHelper
import com.xd.intl.common.ui.CaptchaDialogFragment
import com.xd.intl.common.utils.ActivityUtils
import com.xd.intl.common.utils.AgreementManager
import com.xd.intl.common.utils.CheckClickHelper
import com.xd.intl.common.utils.CurrentSessionDataManager
import com.xd.intl.common.utils.D4MUtils
import com.xd.intl.common.utils.DeviceUtils
import com.xd.intl.common.utils.EnvHelper
import com.xd.intl.common.utils.GUIDHelper
import com.xd.intl.common.utils.GoogleAdsIdUtils
import com.xd.intl.common.utils.HttpUtils
import com.xd.intl.common.utils.LifeUtil
import com.xd.intl.common.utils.LocalCacheManager
import com.xd.intl.common.utils.LocationUtils
import com.xd.intl.common.utils.NetworkUtils
import com.xd.intl.common.utils.Res
import com.xd.intl.common.utils.TapSDKHelper
import com.xd.intl.common.utils.TencentApiUtils
import com.xd.intl.common.utils.ThemisLiteManager
import com.xd.intl.common.utils.ToastUtils
import com.xd.intl.common.utils.XDConfigManager
import com.xd.intl.common.utils.XDGBHelper
import com.xd.intl.common.utils.XDLogger
import com.xd.intl.common.widget.ReportDialogFragment
import com.xd.intl.common.widget.WebViewDialogFragment
import com.xd.intl.web.WebRequest
import com.xd.intl.web.bean.WebParams

import io.reactivex.Single
import io.reactivex.SingleObserver
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers

import java.lang.ref.WeakReference

import kotlin.LazyThreadSafetyMode

import org.json.JSONObject

/**
 * The private constructor makes the companion's lazy instance the only way to get this object, so
 * all callers share one flag and one activity reference.
 */
class XDCommonCore private constructor() : ICommonLib {

    /**
     * Set only in sdkInit. Once the activity is collected, every reader here finds null and
     * quietly skips showing dialogs, opening the store, or showing toasts.
     */
    private var mWeakRefActivity: WeakReference<Activity>? = null

    /**
     * Only initAfterAgreementAgreed sets this to true, and no shown code sets it back. A second
     * sdkInit after success is therefore refused.
     */
    private var initialized = false

    companion object {
        /**
         * SYNCHRONIZED mode means threads racing on first access all receive the same object.
         */
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { XDCommonCore() }
    }

    override fun init(activity: Activity?, callback: XDGInitCallback?) {
        // Passes a null config through, so sdkInit and XDConfigManager decide where the
        // configuration comes from.
        this.initWithConfig(activity, null, callback)
    }

    override fun initWithConfig(activity: Activity?, xdConfig: XDConfig?, callback: XDGInitCallback?) {
        // A null activity fails at once through the callback, before any state is touched.
        if (activity == null) {
            callback?.initCallback(false, "param: activity can't be null")
            return
        }
        sdkInit(activity, xdConfig, callback)
    }

    override fun isInitialized(): Boolean {
        // The warning is logged on every call while uninitialized, so each gated API leaves a
        // trace when it is used too early.
        if (!initialized) {
            XDLogger.w("SDK is not initialized")
        }
        return initialized
    }

    override fun setLanguage(lang: Int) {
        // Res keeps the chosen language, and report later reads it back as sdk_lang. The TapSDK
        // language is updated in the same call so the two stay in step.
        Res.INSTANCE.init(lang)
        TapSDKHelper.setupTapSDKLanguage(lang)
    }

    override fun report(serverId: String?, roleId: String?, roleName: String?) {
        // A true result means the tap came too soon after the previous one, so the call is
        // dropped.
        if (CheckClickHelper.antiShakeClickWithTips()) {
            return
        }
        val xdConfig = XDConfigManager.getInstance().getXdConfig()
        if (xdConfig == null) {
            XDLogger.e("Open report error: XDConfig is null")
            return
        }
        val reportUrl = xdConfig.reportUrl
        if (reportUrl.isNullOrEmpty()) {
            XDLogger.e("Open report error: reportUrl is null or empty")
            return
        }
        // Parsing goes through the config again rather than using reportUrl. A failure is logged
        // and turned into null so that the null check below handles it.
        val reportUri: Uri? = try {
            Uri.parse(XDConfigManager.getInstance().getXdConfig()?.reportUrl)
        } catch (e: Exception) {
            XDLogger.e("report error: ${e.message}")
            null
        }
        if (reportUri == null) {
            XDLogger.e("Open report error: can't transform report url")
            return
        }

        val queries = HashMap<String, String>()

        // client_id is added only when the config has one, so a missing id leaves the key out
        // instead of sending an empty value.
        xdConfig.clientId?.let { clientId ->
            queries["client_id"] = clientId
        }

        serverId?.let { queries["server_id"] = it }
        roleId?.let {  queries["role_id"] = it }
        roleName?.let {  queries["role_name"] = it }

        XDConfigManager.getInstance().getCountryOrRegion()?.let {
            if (!it.isNullOrEmpty()) {
                queries["region"] = it
            }
        }
        GlobalUserStore.getCurrentAccessToken()?.let {
            // The token's kid is sent as access_token, not the whole token object.
            queries["access_token"] = it.kid
        }
        val user = GlobalUserStore.getCurrentXDUser()
        // user_id is always present and is an empty string when nobody is logged in.
        queries["user_id"] = user?.id ?: ""

        // The SDK version is a fixed literal. It is not read from build metadata.
        queries["sdk_ver"] = "6.32.0"
        queries["sdk_lang"] = Lang.langToSimpleLocal(Res.INSTANCE.lang)
        queries["app_ver"] = DeviceUtils.getPackageVersion(LifeUtil.getApp())
        queries["app_ver_code"] = "${DeviceUtils.getPackageVersionCode(LifeUtil.getApp())}"
        queries["res"] = DeviceUtils.getScreenResolution(LifeUtil.getApp())
        queries["cpu"] = DeviceUtils.getCpuInfo()
        queries["mem"] = DeviceUtils.getTotalRAM()
        queries["pt"] = "Android"
        queries["os"] = DeviceUtils.getOSVersion()
        queries["brand"] = DeviceUtils.getDeviceName()
        queries["mod"] = Build.MODEL

        queries["game_name"] = xdConfig.gameName ?: ""
        // Only keys that the configured report URL already names survive. For example, a URL
        // ending in ?client_id=&role_id= keeps just those two values and drops all device data.
        // Opaque URIs throw UnsupportedOperationException from queryParameterNames; in that case
        // the filter is skipped and every collected key is kept.
        try {
            val uriQueryNames = reportUri.queryParameterNames
            val iterator = queries.iterator()
            while (iterator.hasNext()) {
                if (!uriQueryNames.contains(iterator.next().key)) {
                    iterator.remove()
                }
            }
        } catch (e: UnsupportedOperationException) {
            XDLogger.w("check report queries error: ${e.message}")
        }

        // The result keeps only the scheme, authority and path of the configured URL. Its own
        // query values are replaced by the filtered map through HttpUtils.buildUri.
        val resultUri = HttpUtils.buildUri(
            Uri.Builder()
                .scheme(reportUri.scheme)
                .encodedAuthority(reportUri.encodedAuthority)
                .path(reportUri.path).build(), queries)

        XDLogger.i("report url: $resultUri")
        val tag = WebViewDialogFragment.TAG
        // The title comes from the tds_custom_service string resource. The dialog is shown only if
        // the weakly held activity still exists; otherwise the built fragment is simply dropped.
        val fragment = ReportDialogFragment.newInstance(
            Res.getStringValue(
                mWeakRefActivity?.get(),
                "tds_custom_service"
            ), resultUri.toString()
        )
        mWeakRefActivity?.get()?.let {
            if (!fragment.isAdded) {
                it.fragmentManager?.let { fm ->
                    fragment.show(fm, tag)
                }
            }
        }
    }

    override fun trackUser(userId: String?) {
        XDGTrackerManager.getInstance().trackUser(userId)
    }

    override fun trackUser() {
        XDGTrackerManager.getInstance().trackUser()
    }

    /**
     * The arguments are reordered for the tracker overload: roleId, roleName, serverId, then
     * level.
     */
    override fun trackRole(serverId: String?, roleId: String?, roleName: String?, level: Int) {
        XDGTrackerManager.getInstance().trackUser(roleId, roleName, serverId, level)
    }

    override fun setAFCustomerId(customerId: String?) {
        XDGTrackerManager.getInstance().setAFCustomerId(customerId)
    }

    override fun trackEvent(eventName: String?) {
        XDGTrackerManager.getInstance().trackEvent(eventName)
    }

    override fun trackEvent(eventName: String?, eventsMap: Map<String, Any>) {
        XDGTrackerManager.getInstance().trackEvent(eventName, eventsMap)
    }

    override fun eventCompletedTutorial() {
        XDGTrackerManager.getInstance()
            .eventCompletedTutorial()
    }

    override fun eventCreateRole() {
        XDGTrackerManager.getInstance()
            .eventCreateRole()
    }

    override fun trackAchievement() {
        XDGTrackerManager.getInstance()
            .trackAchievement()
    }

    /**
     * Tries the Play Store app first and falls back to the web listing. The activity must still be
     * alive, and the SDK must be initialized.
     */
    override fun storeReview() {
        if (CheckClickHelper.antiShakeClickWithTips()) {
            return
        }
        if (!isInitialized()) {
            return
        }
        if (ActivityUtils.isActivityNotAlive(mWeakRefActivity?.get())) {
            XDLogger.w("storeReview error: activity is not alive")
            return
        }
        try {
            val uri = Uri.parse("market://details?id=" + LifeUtil.getApp().packageName)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // Restricting the intent to the Play Store package makes startActivity throw when that
            // app is missing. The catch blocks below then let the browser fallback run.
            intent.setPackage("com.android.vending")
            mWeakRefActivity?.get()?.startActivity(intent)
            // A successful launch returns here, so the web fallback runs only after an exception
            // or error.
            return
        } catch (e: Exception) {
            XDLogger.w("storeReview error: ${e.message}")
        } catch (e: Error) {
            XDLogger.w("storeReview error: ${e.message}")
        }
        // Play Store app unavailable: fall back to the web page
        try {
            val uri =
                Uri.parse("https://play.google.com/store/apps/details?id=" + LifeUtil.getApp().packageName)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            mWeakRefActivity?.get()?.startActivity(intent)
        } catch (e: Exception) {
            XDLogger.w("storeReview error: ${e.message}")
        } catch (e: Error) {
            XDLogger.w("storeReview error: ${e.message}")
        }
    }

    override fun getRegionInfo(callback: Callback<XDGRegionInfo>?) {
        if (!isInitialized()) {
            return
        }
        // With a null callback, nothing happens: not even the network request is made.
        callback?.let {
            if (!NetworkUtils.isNetworkAvailable(LifeUtil.getApp())) {
                // When offline, the region cached by an earlier fetchIpRegionInfo is used first.
                // Only if that is missing does the device's local location serve as the answer.
                // Either way, no error is reported.
                var regionInfo = LocalCacheManager.getRegionInfoCache()
                if (regionInfo == null) {
                    regionInfo = LocationUtils.getLocalLocationParam(LifeUtil.getApp())
                }
                it.onCallback(regionInfo, null)
                return
            }
            fetchIpRegionInfo(object : OnNetReqResultListener<XDGRegionInfo> {
                override fun onSuccess(regionInfo: XDGRegionInfo) {
                    it.onCallback(regionInfo, null)
                }

                // A failed online request returns null with the error. It does not fall back to
                // the cache.
                override fun onFailure(httpErrCode: Int, xdgError: XDGError) {
                    it.onCallback(null, xdgError)
                }
            })
        }
    }

    override fun showDetailAgreement(url: String?) {
        if (CheckClickHelper.antiShakeClickWithTips()) {
            return
        }
        if (url.isNullOrEmpty()) {
            XDLogger.e("can't open detail agreement, agreementBean is null or agreement url is empty, please check!")
            return
        }
        val tag = WebViewDialogFragment.TAG
        // The web dialog gets an empty title and the given URL. It opens only while the weakly
        // held activity is still available.
        val fragment = WebViewDialogFragment.newInstance("", url)

        mWeakRefActivity?.get()?.let {
            if (!fragment.isAdded) {
                it.fragmentManager?.let { fm ->
                    fragment.show(fm, tag)
                }
            }
        }
    }

    override fun setExitHandler(exitCallback: IExitCallback?) {
        // The exit callback is kept by AgreementManager, not by this class.
        AgreementManager.getInstance().setExitCallback(exitCallback)
    }

    override fun validateWithCaptcha(activity: Activity?, sceneId: String?, callback: XDGCaptchaResultCallback?) {
        if (CheckClickHelper.antiShakeClickWithTips()) {
            return
        }
        if (!isInitialized()) {
            // Failures reply with an empty token and code 60002 (not initialized) or 60020 (no
            // activity), so callers always get a result.
            callback?.onResult("", XDGError(60002, "SDK has not been initialized yet. Please initialize it first."))
            return
        }
        if (activity == null) {
            XDLogger.e("validate with captcha error: param: activity can't be null")
            callback?.onResult("", XDGError(60020,"param: activity can't be null"))
            return
        }
        val tag = "CaptchaDialogFragment"
        // A null scene id is sent as an empty string. The dialog is attached to the activity
        // passed in, not to the stored one.
        val fragment = CaptchaDialogFragment.newInstance(sceneId ?: "", object : CaptchaDialogFragment.ICaptchaResultListener {
            override fun onResult(token: String, error: XDGError?) {
                callback?.onResult(token, error)
            }
        })
        if (!fragment.isAdded) {
            activity.fragmentManager?.let { fm ->
                fragment.show(fm, tag)
            }
        }
    }

    override fun openWebPage(activity: Activity?, url: String?, callback: WebActionCallback?) {
        if (CheckClickHelper.antiShakeClickWithTips()) {
            return
        }
        // A null or finishing activity returns without calling the callback, unlike the empty-url
        // case below.
        if (activity == null || activity.isFinishing) {
            XDLogger.e("open web page error: activity is null or finishing")
            return
        }
        if (url.isNullOrEmpty()) {
            XDLogger.e("open web page error: url is null or empty")
            // An empty url still reports back, with action 0 and null data.
            callback?.onAction(0, null)
            return
        }
        WebRequest.openWebPage(WebParams.newBuilder().activity(activity).url(url).build(), callback)
    }

    override fun preloadWebPage(activity: Activity?, url: String?) {
        if (CheckClickHelper.antiShakeClickWithTips()) {
            return
        }
        // Uses the same checks as openWebPage, but there is no callback, so failures appear only
        // in the log.
        if (activity == null || activity.isFinishing) {
            XDLogger.e("can't preloadWebPage: activity is null or finishing")
            return
        }
        if (url.isNullOrEmpty()) {
            XDLogger.e("preloadWebPage error: url is null or empty")
            return
        }
        WebRequest.preloadWebPage(WebParams.newBuilder().activity(activity).url(url).build())
    }

    private fun sdkInit(
        activity: Activity,
        config: XDConfig?,
        callback: XDGInitCallback?
    ) {
        // These two calls run before the duplicate-init check, so even a refused second call
        // re-runs LifeUtil.init and the launch-time step.
        LifeUtil.init(activity)
        LocalCacheManager.initGameLaunchTimeFirst()

        // A repeated init is refused. This check runs before the activity reference is replaced.
        if (initialized) {
            callback?.initCallback(false, "sdk has been initialized. ")
            return
        }

        // The reference is replaced only when a different activity is passed, so the same activity
        // keeps its existing reference.
        if (mWeakRefActivity?.get() != activity) {
            mWeakRefActivity = WeakReference(activity)
        }

        // keeps undeliverable RxJava errors from crashing the app
        RxJavaPlugins.setErrorHandler { XDLogger.w("RxJava error: ${it.message}") }

        // Everything after this point waits for the config to load. A missing config or empty
        // clientId ends init through the callback, and initialized stays false.
        XDConfigManager.getInstance().init(activity, config, XDConfigManager.IConfigLoadedListener {
            val initXDConfig = XDConfigManager.getInstance().getXdConfig()
            val clientId = initXDConfig?.clientId
            if (initXDConfig == null || clientId.isNullOrEmpty()) {
                callback?.initCallback(
                    false,
                    "transform local config file: XDConfig.json error, please check!"
                )
                return@IConfigLoadedListener
            }

            // GUIDHelper is seeded with the client id, which the check above guarantees is
            // non-empty.
            GUIDHelper.init(activity.applicationContext, initXDConfig.clientId)

            GlobalUserStore.init()

            // 阿里云日志初始化.
            CloudLogHelper.init(activity)

            // The rest of initialization runs only from this lambda. Until AgreementManager
            // invokes it, the SDK stays uninitialized and the init callback is not called.
            AgreementManager.getInstance()
                .checkAgreementSignedStatus(activity) {
                    initAfterAgreementAgreed(activity, callback)
                }
        })
    }

    internal fun initAfterAgreementAgreed(activity: Activity, callback: XDGInitCallback?) {
        // Fire-and-forget: init continues without waiting for the ads id.
        fetchGoogleAdsIdAsync()

        CommonParameterManager.getInstance().initAfterAgreementAgreed()
        // 阿里宝塔初始化不可变固定属性
        CloudLogHelper.initImmutableDeviceProperties()

        // The region is seeded with the device's local location. Outside CN, the IP lookup below
        // later replaces it.
        CurrentSessionDataManager.getInstance().setCurrentRegionInfo(LocationUtils.getLocalLocationParam(activity))

        AgreementManager.getInstance().updateDevicePreferences()

        initOtherComponent(activity)
        TencentApiUtils.setIsPermissionGranted(true)

        // The flag is set before the callback fires, so code inside the callback can already use
        // the gated APIs.
        initialized = true

        callback?.initCallback(true, "")

        uploadCurrentConfigParams()

        // Outside CN, the IP lookup overwrites the session region, and it also caches the region
        // through fetchIpRegionInfo. A failure is ignored, and the locally derived region stays in
        // place.
        if (!XDConfigManager.getInstance().isRegionTypeCN()) {
            // 国内版不存 regionInfo
            fetchIpRegionInfo(object : OnNetReqResultListener<XDGRegionInfo> {
                override fun onSuccess(regionInfo: XDGRegionInfo) {
                    CurrentSessionDataManager.getInstance().setCurrentRegionInfo(regionInfo)
                }

                override fun onFailure(httpErrCode: Int, xdgError: XDGError) {
                }
            })
        }

        // 获取 pushId 并更新 deviceReference 字段
        updateDeviceReferenceOnFetchPushId(activity)
    }

    /**
     * Looks up the push module by ISC service name. initXDModuleLib has already run through
     * initOtherComponent, so an enabled push module is registered by now. The resulting token is
     * sent as ALI for CN or FIREBASE otherwise.
     */
    private fun updateDeviceReferenceOnFetchPushId(context: Context) {
        // runCatching also covers a failed cast or a missing service. Any failure is logged and
        // the method returns without subscribing.
        val registerPushSingle = runCatching {
            IscServiceManager.service("XDPush").method("registerPush").call(context)
                as Single<String>
        }.apply {
            exceptionOrNull()?.let {
                XDLogger.w("get push id failed: ${it.message}")
            }
        }.getOrNull() ?: return
        registerPushSingle.subscribe(
            {
                if (EnvHelper.isLogDebuggable()) {
                    XDLogger.d("updateDeviceReferenceOnFetch pushId: $it")
                }
                // An empty push id is not sent to the server.
                if (it.isNullOrEmpty()) {
                    XDLogger.w("updateDeviceReference failed id is null or empty")
                    return@subscribe
                }
                val deviceConfig = DeviceConfig(
                    pushType = if (XDConfigManager.getInstance().isRegionTypeCN()) "ALI" else "FIREBASE",
                    pushToken = it
                )
                val config = DevicePreferencesConfig(deviceConfig = deviceConfig)
                // The server's reply is ignored; only a failure is logged.
                CommonApiManager.updateDevicePreferences(config)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : SingleObserver<Any> {
                        override fun onSubscribe(d: Disposable) {
                        }

                        override fun onSuccess(t: Any) {
                        }

                        override fun onError(e: Throwable) {
                            XDLogger.w("updateDeviceReference failed: ${e.message}")
                        }
                    })
            },
            { XDLogger.w("get push id failed: ${it.message}") }
        )
    }

    private fun fetchIpRegionInfo(onRegionInfoResultListener: OnNetReqResultListener<XDGRegionInfo>) {
        // Maps the IP service answer to region info. NetRespObserver then hands the result to the
        // listener's success or failure method on the main thread.
        val netSingle = Api.getInstance().getIpApiService().getAreaInformation().map { return@map it.mapToRegionInfo() }
            // Each IP answer is cached for an offline getRegionInfo, now or in a later session.
            .doOnSuccess { LocalCacheManager.saveRegionInfo(it) }
        netSingle.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(NetRespObserver(onRegionInfoResultListener))
    }

    private fun uploadCurrentConfigParams() {
        // Nothing is uploaded unless the D4M switch is on.
        if (D4MUtils.configUploadEnable) {// 配置了D4M开关才上报参数
            XDConfigManager.getInstance().getXdConfig()?.let { config ->
                val netSingle =
                    Api.getInstance().getCommonApiService().uploadConfig(UploadConfigWrapper(config))
                netSingle
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(NetRespObserver(object : OnNetReqResultListener<Any> {
                        override fun onSuccess(retData: Any) {
                            if (EnvHelper.isLogDebuggable()) {
                                XDLogger.d("uploadCurrentConfigParams 参数上报成功")
                            }
                            // The switch is checked again when the response arrives, so turning it
                            // off in between suppresses the toast. The toast also needs the weakly
                            // held activity.
                            if (D4MUtils.configUploadEnable) {// 配置了D4M开关才弹出提示
                                mWeakRefActivity?.get()?.let { activity ->
                                    ToastUtils.showShort(activity, "参数上报成功")
                                }
                            }
                        }

                        override fun onFailure(httpErrCode: Int, xdgError: XDGError) {
                            if (EnvHelper.isLogDebuggable()) {
                                XDLogger.d("uploadCurrentConfigParams 参数上报失败：" + xdgError.message)
                            }
                            if (D4MUtils.configUploadEnable) {// 配置了D4M开关才弹出提示
                                mWeakRefActivity?.get()?.let { activity ->
                                    ToastUtils.showShort(activity, "参数上报失败")
                                }
                            }
                        }
                    }))
            }
        }
    }

    private fun fetchGoogleAdsIdAsync() {
        // The empty subscriber discards the result. Only the side effects of GoogleAdsIdUtils' own
        // fetch remain.
        GoogleAdsIdUtils.fetchGoogleAdsIdAsync(LifeUtil.getApp())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                AbstractSubscriber { _, _ -> }
            )
    }

    private fun initOtherComponent(activity: Activity) {
        val app = activity.applicationContext
        XDGBHelper.getInstance().onCreate(app)

        val tapSdkConfig = XDConfigManager.getInstance().getXdConfig()?.tapSdkConfig
        // The channel from ADsSdkHelper wins; the TapDB config channel is only a fallback. For
        // example, ADs "" with TapDB "x" gives "x", and both empty gives "".
        var channel: String? = ADsSdkHelper.getChannelName(activity)
        var dbChannel: String? = tapSdkConfig?.tapDBConfig?.channel ?: ""
        if (TextUtils.isEmpty(channel)) {
            channel = if (TextUtils.isEmpty(dbChannel)) {
                ""
            } else {
                dbChannel
            }
        }
        // A missing TapDB config counts as disabled.
        val needToInitDB = tapSdkConfig?.tapDBConfig?.enable ?: false
        XDGBHelper.getInstance().init(activity, channel)
        ThemisLiteManager.initialize()
        TapSDKHelper.initTapSDK(activity, tapSdkConfig)
        // TapDB and the ads SDK are set up only after the tdid lookup finishes. A failure still
        // continues with a null tdid, and it is logged only for CN.
        ThemisLiteManager.getTdid()
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(object : SingleObserver<String> {
                override fun onSubscribe(d: Disposable) {
                }

                override fun onSuccess(t: String) {
                    initTapDBAndADs(activity, t, channel, needToInitDB)
                }

                override fun onError(e: Throwable) {
                    if (XDConfigManager.getInstance().isRegionTypeCN()) {
                        XDLogger.e("ThemisLiteManager get TDid error: " + e.message)
                    }
                    initTapDBAndADs(activity, null, channel, needToInitDB)
                }
            })
        // These run right away and do not wait for the tdid, so modules may start before TapDB
        // does.
        XDGTrackerManager.getInstance().init()
        initXDModuleLib(activity)
    }

    private fun initTapDBAndADs(activity: Activity, tdid: String?, channel: String?, needToInitDB: Boolean) {
        // The ads SDK starts only for CN, and it starts even when TapDB is disabled.
        if (XDConfigManager.getInstance().isRegionTypeCN()) {
            ADsSdkHelper.initADsSDK(activity, tdid)
        }
        if (!needToInitDB) {
            return
        }
        // An empty OAID certificate is skipped, as is a null one.
        XDConfigManager.getInstance().getOAIDCert()?.let {
            if (it.isNotEmpty()) {
                TapDB.setOAIDCert(it)
            }
        }
        val payload = JSONObject()
        if (XDConfigManager.getInstance().isRegionTypeCN()) {
            // runCatching drops any failure from reading the click id, which leaves device_id6
            // out.
            runCatching { payload.put("device_id6", ADsSdkHelper.getClickId(activity)) }
        }
        // The Themis OAID key chooses where the tdid goes. be_ignore drops it, device_id4 sends it
        // as the custom OAID, and any other key K puts K: tdid into the payload.
        if (!tdid.isNullOrEmpty() && XDConfigManager.getInstance().getThemisOAIDKey() != "be_ignore") {
            if ("device_id4" == XDConfigManager.getInstance().getThemisOAIDKey()) {
                TapDB.setCustomOAID(tdid)
            } else {
                payload.put(XDConfigManager.getInstance().getThemisOAIDKey(), tdid)
            }
        }
        val taptapClientId = XDConfigManager.getInstance().getXdConfig()?.tapSdkConfig?.clientId
        // Uses the TapTap client id from tapSdkConfig, not the XD client id that was checked in
        // sdkInit.
        TapSDKHelper.initTapDB(activity, taptapClientId, channel, "", XDConfigManager.getInstance().isRegionTypeCN(), payload)
    }

    /**
     * 初始化 XD Module 模块
     * @param activity Activity
     */
    private fun initXDModuleLib(activity: Activity) {
        // Each module is enabled by a boolean manifest meta-data entry. A missing key reads as
        // false. GlobalShare has no check here.
        try {
            activity.application.packageManager?.let {
                // Any exception from a module's init that initModule does not catch lands in the
                // catch below, and the modules after it are skipped.
                val info = it.getApplicationInfo(
                    activity.packageName,
                    PackageManager.GET_META_DATA
                )
                info?.metaData?.let { metaData ->
                    if (metaData.getBoolean(Module.Account.moduleLoaderName)) {
                        initModule(activity, "com.xd.intl.account.IscXDAccountService", "XDAccount", "init")
                    }
                    if (metaData.getBoolean(Module.Payment.moduleLoaderName)) {
                        initModule(activity, "com.xd.intl.payment.IscXDPaymentService", "XDPayment", "init")
                    }
                    if (metaData.getBoolean(Module.ThirdLogin.moduleLoaderName)) {
                        initModule(activity, "com.xd.third.login.isc.IscThirdLoginService", "XDThirdLogin", "init")
                    }
                    if (metaData.getBoolean(Module.ThirdLoginCN.moduleLoaderName)) {
                        initModule(activity, "com.xd.third.logincn.isc.IscThirdLoginCNService", "XDThirdLoginCN", "init")
                    }
                    if (metaData.getBoolean(Module.ThirdTrack.moduleLoaderName)) {
                        initModule(activity, "com.xd.thrid.track.isc.IscThirdTrackService", "XDThirdTrack", "init")
                    }
                    if (metaData.getBoolean(Module.CNShare.moduleLoaderName)) {
                        initModule(activity, "com.xd.share.cn.isc.IscXDShareService", "XDShare", "init")
                    }
                    if (metaData.getBoolean(Module.Push.moduleLoaderName)) {
                        initModule(activity, "com.xd.sdk.push.isc.IscPushService", "XDPush", "init")
                    }
                }
            }
        } catch (e: Exception) {
            XDLogger.w("initXDModuleLib error: ${e.message}")
        }
    }

    /**
     * Each object holds the manifest meta-data key that turns one optional module on.
     */
    sealed class Module(val moduleLoaderName: String) {
        object Account : Module("com.xd.intl.account.loader")
        object Payment : Module("com.xd.intl.payment.loader")
        object ThirdLogin : Module("com.xd.third.login.loader")
        object ThirdTrack : Module("com.xd.third.track.loader")
        object GlobalShare : Module("com.xd.share.loader")
        object ThirdLoginCN : Module("com.xd.third.logincn.loader")
        object CNShare : Module("com.xd.share.cn.loader")
        object Push : Module("com.xd.sdk.push.loader")
    }

    /**
     * Registers the module's ISC class by reflection, then calls its named method with the
     * activity. When the module is not packaged, this fails with ClassNotFoundException, which is
     * only logged.
     */
    private fun initModule(activity: Activity, iscClassName: String, serviceSimpleName: String, methodName: String) {
        try {
            IscServiceManager.register(Class.forName(iscClassName))
            IscServiceManager.service(serviceSimpleName).method(methodName).call(activity)
            XDLogger.i("init $serviceSimpleName success")
        } catch (e: ClassNotFoundException) {
            XDLogger.w("init $serviceSimpleName failed:  ${e.message}")
        } catch (e: IscException) {
            XDLogger.w("init $serviceSimpleName failed:  ${e.message}")
        }
    }
}
