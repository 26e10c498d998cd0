package com.dorlarex.weather

/** The widths of the forecast columns. */
internal object DayCols {
    /**
     * Each width is written as two summed parts. DAY comes to 74.
     */
    const val DAY: Float = 42f + 32f
    const val ICON: Float = 32f + 8f
    const val CHANCE: Float = 46f + 24f
    const val LOW: Float = 40f + 4f
    const val HIGH: Float = 40f + 8f
}
