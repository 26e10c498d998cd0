package com.dorlarex.weather

/** The widths of the forecast columns. */
internal object DayCols {
    const val DAY: Float = 74f
    /** The icon's 32 plus its 8 margin. */
    const val ICON: Float = 40f
    const val CHANCE: Float = 70f
    const val LOW: Float = 44f
    const val HIGH: Float = 48f
}
