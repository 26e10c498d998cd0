/*
 * Exception type that carries only a message string, with no cause or other fields.
 */
package com.dorlarex.weather.core

public class ForecastError(msg: String) : Exception(msg)
