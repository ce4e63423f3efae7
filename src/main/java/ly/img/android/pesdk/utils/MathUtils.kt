package ly.img.android.pesdk.utils

/** The value, raised to [min] and lowered to [max]. */
fun <T : Comparable<T>> clamp(value: T, min: T, max: T): T = if (value < min) min else if (value > max) max else value

/** The modulus of a by b, with the sign of b. */
fun floorMod(a: Int, b: Int): Int = Math.floorMod(a, b)
