package com.velnenor.grid

/**
 * Immutable pair of float width and height, exposed to Java as plain fields without getters.
 */
data class CellSize(@JvmField val width: Float, @JvmField val height: Float)
