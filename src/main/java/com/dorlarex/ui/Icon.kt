package com.dorlarex.ui

/** The kit's own glyphs, drawn by [IconDrawable]. */
enum class Icon { CHECK, CHEVRON_DOWN, INFO, NEXT, PREVIOUS, REFRESH, SETTINGS }
