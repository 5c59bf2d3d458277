package com.xd.intl.common.entities

import com.xd.intl.common.XDConfig

/**
 * Request body that uploads the local config when the D4M switch asks for it.
 */
data class UploadConfigWrapper(
    val config: XDConfig
)
