package com.xd.intl.web.bridge

/**
 * The web view a bridge call came from (TDSWebView in the SDK's web container).
 */
interface IBridgeWebView
