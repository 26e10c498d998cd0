package com.dorlarex.weather

/** Fetches a URL as text. */
public interface Fetcher {
    /**
     * Implementations report every failure as NetError, so callers catch one type.
     */
    @Throws(NetError::class)
    public fun get(url: String, accept: String): String
}
