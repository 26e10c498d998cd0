package com.dorlarex.weather

/** The 4 x 2 widget: now, high and low, and 5 days. */
class TodayWidget : WeatherWidget(Widgets.Kind.TODAY)
