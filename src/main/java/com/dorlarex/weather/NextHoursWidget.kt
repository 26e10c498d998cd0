package com.dorlarex.weather

/**
 * "Next Hours" widget: a slim strip of the upcoming hourly forecast.
 */
class NextHoursWidget : WeatherWidget(Widgets.Kind.NEXT_HOURS)
