package com.dorlarex.weather.core

/** Which place one home-screen widget shows. A null [placeId] follows the default place. */
data class WidgetBinding(val widgetId: Int, val placeId: String?)
