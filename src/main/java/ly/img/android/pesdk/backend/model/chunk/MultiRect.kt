package ly.img.android.pesdk.backend.model.chunk

import android.graphics.RectF

/**
 * A rectangle, in the pixels of the full size image.
 */
class MultiRect(left: Float, top: Float, right: Float, bottom: Float) : RectF(left, top, right, bottom)
