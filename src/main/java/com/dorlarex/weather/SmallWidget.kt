package com.dorlarex.weather

/** The 1 x 1 widget: icon and temperature. */
class SmallWidget : WeatherWidget(Widgets.Kind.SMALL)
