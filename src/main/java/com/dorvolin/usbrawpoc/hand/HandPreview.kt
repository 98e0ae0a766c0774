/*
 * Bundles preview bitmaps with two timestamps and an epoch value.
 */
package com.dorvolin.usbrawpoc.hand

import android.graphics.Bitmap

data class HandPreview(val ns: Long, val received: Long, val images: List<Bitmap>, val epoch: Long)
