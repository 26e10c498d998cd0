package com.dorlarex.weather

import java.io.IOException

/**
 * Transport error tagged with [code]. [offline] marks a connectivity outage,
 * as opposed to the service being unreachable while online.
 */
class NetError(
    val code: Int,
    msg: String,
    val offline: Boolean = false,
    val retryAt: Long? = null,
    val unanswered: Boolean = false,
) : IOException(msg)
