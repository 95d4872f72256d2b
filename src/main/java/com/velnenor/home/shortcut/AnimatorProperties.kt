package com.velnenor.home.shortcut

import android.view.animation.Interpolator

/**
 * Class that represents animation properties
 */
data class AnimatorProperties(@JvmField val interpolator: Interpolator, @JvmField val duration: Long)
