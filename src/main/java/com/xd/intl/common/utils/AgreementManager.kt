package com.xd.intl.common.utils

import android.app.Activity
import com.xd.intl.common.callback.IExitCallback
import com.xd.intl.common.widget.XDCommonDialog

/**
 * The privacy-agreement gate. Nothing that needs the user's consent runs before onAgreed. The
 * consent is stored, so the dialog is shown only until the user agrees once on this device.
 */
class AgreementManager private constructor() {

    private var mExitCallback: IExitCallback? = null

    fun setExitCallback(exitCallback: IExitCallback?) {
        mExitCallback = exitCallback
    }

    /**
     * Calls onAgreed at once when the agreement is already stored; otherwise asks with a dialog.
     * Declining tells the game through the exit callback and never calls onAgreed.
     */
    fun checkAgreementSignedStatus(activity: Activity, onAgreed: () -> Unit) {
        if (LocalCacheManager.isAgreementSigned()) {
            onAgreed()
            return
        }
        XDCommonDialog.newInstance(
            Res.getStringValue(activity, "tds_agreement_title"),
            Res.getStringValue(activity, "tds_agreement_content"),
            false,
            Res.getStringValue(activity, "tds_agreement_decline"),
            Res.getStringValue(activity, "tds_agreement_agree"),
            {
                LocalCacheManager.saveAgreementSigned()
                onAgreed()
            },
            {
                XDLogger.w("user declined the agreement")
                mExitCallback?.onExit()
            },
            null
        ).show(activity.fragmentManager, "XDAgreementDialog")
    }

    /**
     * The device preferences the server keeps are the push channel and token (DeviceConfig). The
     * token is only known once push registers, and XDCommonCore sends it then, so at agreement
     * time there is nothing to upload yet; this marks the point where uploads become allowed.
     */
    fun updateDevicePreferences() {
        XDLogger.i("agreement signed, device preferences may be uploaded")
    }

    companion object {
        private val singleton by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { AgreementManager() }

        @JvmStatic
        fun getInstance(): AgreementManager = singleton
    }
}
