/*
 * Holds internal numeric thresholds for the core package; every value is a Float except
 * CLOSED_EYES_THRESHOLD, a Double, so comparisons against it use Double arithmetic.
 */
package com.zenmebex.liveness.sdk.core

internal const val FACE_ASPECT_RATIO = 1.6f

internal const val FACE_SCALE_WIDTH = 0.79f

internal const val MAX_FACE_ROTATION = 15f

internal const val MAX_FACE_ROTATION_Z = 20f

internal const val MIN_FACE_UP_RATIO = 1f

internal const val MAX_FACE_DOWN_RATIO = 2f

internal const val FACE_RELATIVE_WIDTH = 0.55f

internal const val CENTER_TOLERANCE = 0.075f

internal const val SIZE_TOLERANCE = 0.035f

internal const val CENTER_TOLERANCE_BY_RECORD = 0.15f

internal const val SIZE_MINIMAL_BY_RECORD = 0.25f

internal const val CLOSED_EYES_THRESHOLD = 0.15
