package com.velnenor.home.shortcut

import android.view.animation.Interpolator

/**
 * Class that represents animation properties
 */
data class AnimatorProperties(val interpolator: Interpolator, val duration: Long)
