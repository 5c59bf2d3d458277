package com.xd.intl.common.widget

import android.app.DialogFragment

/**
 * Base of the SDK's two-button confirm dialogs (left = decline, right = accept, plus a close
 * path such as back). Its callback contract is shared by dialogs that build their own views.
 */
abstract class AbstractAlertDialog : DialogFragment() {

    interface AlertClickCallback {
        fun onLeftClick()

        fun onRightClick()

        fun onCloseClick()
    }
}
