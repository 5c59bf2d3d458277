package com.xd.intl.common.widget

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.DialogInterface
import android.os.Bundle

/**
 * A plain alert: title, content, a positive button and an optional negative one. Each close
 * makes exactly one callback: a button's own, or onClose when that button has none or the
 * dialog was closed by back (only when cancelable).
 */
class XDCommonDialog : DialogFragment() {

    private var onPositive: (() -> Unit)? = null
    private var onNegative: (() -> Unit)? = null
    private var onClose: (() -> Any?)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = arguments ?: Bundle()
        isCancelable = args.getBoolean(ARG_CANCELABLE, true)
        val builder = AlertDialog.Builder(activity)
            .setTitle(args.getString(ARG_TITLE))
            .setMessage(args.getString(ARG_CONTENT))
            .setPositiveButton(args.getString(ARG_POSITIVE_TEXT)) { _, _ ->
                onPositive?.invoke() ?: onClose?.invoke()
            }
        val negativeText = args.getString(ARG_NEGATIVE_TEXT)
        if (!negativeText.isNullOrEmpty()) {
            builder.setNegativeButton(negativeText) { _, _ ->
                onNegative?.invoke() ?: onClose?.invoke()
            }
        }
        return builder.create().apply { setCanceledOnTouchOutside(false) }
    }

    override fun onCancel(dialog: DialogInterface?) {
        super.onCancel(dialog)
        onClose?.invoke()
    }

    companion object {
        private const val ARG_TITLE = "title"
        private const val ARG_CONTENT = "content"
        private const val ARG_CANCELABLE = "cancelable"
        private const val ARG_NEGATIVE_TEXT = "negative_text"
        private const val ARG_POSITIVE_TEXT = "positive_text"

        /**
         * An empty negativeText hides that button. onClose returns anything (Java callers pass a
         * Function0<Boolean>); its result is ignored.
         */
        @JvmStatic
        fun newInstance(
            title: String,
            content: String,
            cancelable: Boolean,
            negativeText: String,
            positiveText: String,
            onPositive: (() -> Unit)?,
            onNegative: (() -> Unit)?,
            onClose: (() -> Any?)?
        ): XDCommonDialog = XDCommonDialog().apply {
            arguments = Bundle().apply {
                putString(ARG_TITLE, title)
                putString(ARG_CONTENT, content)
                putBoolean(ARG_CANCELABLE, cancelable)
                putString(ARG_NEGATIVE_TEXT, negativeText)
                putString(ARG_POSITIVE_TEXT, positiveText)
            }
            this.onPositive = onPositive
            this.onNegative = onNegative
            this.onClose = onClose
        }
    }
}
