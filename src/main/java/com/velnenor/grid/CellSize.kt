package com.velnenor.grid

/**
 * Value type: two sizes with equal width and height are equal.
 */
data class CellSize(val width: Float, val height: Float)
