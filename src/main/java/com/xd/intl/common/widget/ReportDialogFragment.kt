package com.xd.intl.common.widget

/**
 * The customer-service (report) page: a web page dialog opened with the report URL.
 */
class ReportDialogFragment : WebViewDialogFragment() {

    companion object {
        @JvmStatic
        fun newInstance(title: String, url: String): ReportDialogFragment =
            ReportDialogFragment().apply { arguments = createArguments(title, url) }
    }
}
