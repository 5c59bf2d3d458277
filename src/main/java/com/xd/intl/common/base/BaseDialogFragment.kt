package com.xd.intl.common.base

import android.app.Dialog
import android.app.DialogFragment
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window

/**
 * Shell for the SDK's layout-based dialogs: inflates getLayoutResId(), hands the view to
 * initView, sizes the window through setupDialogSize and routes the back key to
 * onDialogBackPressed. Touching outside never closes it, so every close goes through a path the
 * subclass reports.
 */
abstract class BaseDialogFragment : DialogFragment() {

    abstract fun getLayoutResId(): Int

    abstract fun initView(view: View)

    /**
     * Called when the dialog starts, with wrap-content; subclasses pass their own size to super.
     */
    open fun setupDialogSize(width: Int, height: Int) {
        dialog?.window?.setLayout(width, height)
    }

    open fun onDialogBackPressed() {
        dismissAllowingStateLoss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.action == KeyEvent.ACTION_UP) {
                    onDialogBackPressed()
                }
                true
            } else {
                false
            }
        }
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(getLayoutResId(), container, false)
        initView(view)
        return view
    }

    override fun onStart() {
        super.onStart()
        setupDialogSize(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}
