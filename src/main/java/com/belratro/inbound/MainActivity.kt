package com.belratro.inbound

/**
 * Request code matched in onActivityResult to recognise the camera result.
 */
const val MY_CAMERA_REQUEST_CODE = 1

const val LIMIT = 5
