package com.dorlarex.weather

import android.content.Context

// Connectivity bookkeeping for the client; each platform supplies its own NetWatch.
interface NetWatch {
    /** Begin watching connectivity changes. */
    fun start(ctx: Context, onChange: (Long, Boolean) -> Unit)

    /** Stop watching. */
    fun stop()

    /** Current (time, online) pair. */
    fun state(): Pair<Long, Boolean>
}
