package com.xd.intl.payment.ui.checkout

import com.xd.intl.common.utils.UIUtils

/*
 * Checkout dialog metrics in px, the same sizes as the QR pay dialog's.
 */

/** Gap between two pay channel tiles. */
internal fun payChannelSpaceSizeInit(): Int = UIUtils.dp2px(12f)

internal fun landscapeWidInit(): Int = UIUtils.dp2px(480f)

internal fun landscapeHeiInit(): Int = UIUtils.dp2px(300f)

internal fun portraitWidInit(): Int = UIUtils.dp2px(340f)

internal fun portraitHeiInit(): Int = UIUtils.dp2px(420f)

/** Least space between the dialog and the screen edges. */
internal fun spaceSize4ScreenInit(): Int = UIUtils.dp2px(40f)
