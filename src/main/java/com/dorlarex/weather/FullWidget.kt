package com.dorlarex.weather

/** The full-size weather widget. */
public class FullWidget : WeatherWidget(Widgets.Kind.FULL)
