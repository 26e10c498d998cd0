package com.dorlarex.weather

/** The 2 x 1 widget: temperature, condition, high and low. */
class TemperatureWidget : WeatherWidget(Widgets.Kind.TEMPERATURE)
