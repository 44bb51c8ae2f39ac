/*
 * Bundles six customization groups into one value, each group defaulting to its own class's
 * default instance.
 */
package com.zenmebex.liveness.sdk.customization

/**
 * Because every parameter has a default, OzCustomization() with no arguments gives a full default
 * set, and copy can replace a single group.
 */
data class OzCustomization(
    val cancelButtonCustomization: OzCancelButtonCustomization = OzCancelButtonCustomization(),
    val centerHintCustomization: OzCenterHintCustomization = OzCenterHintCustomization(),
    val dialogCustomization: OzDialogCustomization = OzDialogCustomization(),
    val frameCustomization: OzFrameCustomization = OzFrameCustomization(),
    val ovalCustomization: OzOvalCustomization = OzOvalCustomization(),
    val versionTextCustomization: OzVersionTextCustomization = OzVersionTextCustomization(),
)
