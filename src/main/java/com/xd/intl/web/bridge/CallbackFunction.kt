package com.xd.intl.web.bridge

/**
 * The answer channel of one bridge call. None of the functions in this module answers the page, so
 * it carries no member.
 */
interface CallbackFunction
