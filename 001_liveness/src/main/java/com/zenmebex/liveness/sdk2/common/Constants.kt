package com.zenmebex.liveness.sdk2.common

/**
 * Height is this many times the width, so a width of 100 gives a height of 160.
 */
const val FACE_ASPECT_RATIO = 1.6F //ratio Height / Width (>1)
const val FACE_SCALE_WIDTH = 0.79f // from 0 to 1, frame in analyzed frame

// If a face is rotated too much, the algorithm will not detect it and forbid to shoot a record. This parameter blocks
// the user face if the face's angle about the y-axis is bigger than MAX_FACE_ROTATION degrees.
const val MAX_FACE_ROTATION = 15f

// If a face is rotated too much, the algorithm will not detect it and forbid to shoot a record. This parameter blocks
// the user face if the user's head rotation about the Z-axis (imagine an axis from user's nose to the opposite
// wall when the opposite wall is in front of the user) is bigger than MAX_FACE_ROTATIONZ degrees.
const val MAX_FACE_ROTATIONZ = 20f

// Allows to manage user head position and blocks record too high or too low. MIN_FACE_UP_RATIO is value from 0 to 1:
// 0 - user can't reach up of FacePreviewView at all;
// 0.5 - the middle of image;
// 1 value by default - user face will be at the top of FacePreviewView.
const val MIN_FACE_UP_RATIO = 1f

//In contrast to MIN_FACE_UP_RATIO allows to manage minimal position of head/face in FacePreviewView.
//Basically MAX_FACE_DOWN_RATIO * MIN_FACE_UP_RATIO determines minimal possible position of head/face
//by "over the head" and "center" respectively. i.e. MAX_FACE_DOWN_RATIO = 0 means that face can be only "over the head"
const val MAX_FACE_DOWN_RATIO = 2f

/**
 * Oval width used whenever the current action gives no faceRelativeWidth of its own.
 */
const val FACE_RELATIVE_WIDTH = 0.55f

// move center of outerOval to preview center can be performed only when face inside circled area
const val CENTER_TOLERANCE = 0.075f
// face size can be changed only when face inside circled area
const val SIZE_TOLERANCE = 0.035f

/**
 * Looser than CENTER_TOLERANCE: 0.15 against 0.075.
 */
const val CENTER_TOLERANCE_BY_RECORD = 0.15f
/**
 * A smaller bound than FACE_RELATIVE_WIDTH and FACE_SCALE_WIDTH.
 */
const val SIZE_MINIMAL_BY_RECORD = 0.25f
