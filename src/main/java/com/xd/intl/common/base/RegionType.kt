package com.xd.intl.common.base

/**
 * The region a build targets: CN and GLOBAL take different payment, push and tracking paths.
 */
enum class RegionType {
    CN,
    GLOBAL
}
