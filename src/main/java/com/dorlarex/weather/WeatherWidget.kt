/*
 * Ties the app-widget lifecycle to the app's weather state, with every callback calling
 * Weather.init before anything else. Updates and option changes rebuild RemoteViews through
 * Widgets.views, deletion unbinds ids, and updates, enabling and disabling resync the scheduled
 * widget job.
 */
package com.dorlarex.weather

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle

/** Home-screen widget provider; [kind] selects which widget face is built. */
open class WeatherWidget(private val kind: Widgets.Kind) : AppWidgetProvider() {
    override fun onUpdate(ctx: Context, awm: AppWidgetManager, ids: IntArray) {
        Weather.init(ctx)
        // runCatching wraps each id, so if one widget fails to build, the rest are still updated
        // and the job still syncs.
        for (id in ids) runCatching {
            awm.updateAppWidget(id, Widgets.views(ctx, kind, id, awm.getAppWidgetOptions(id)))
        }
        WidgetJob.sync(ctx)
    }

    override fun onAppWidgetOptionsChanged(
        ctx: Context, awm: AppWidgetManager, id: Int, opts: Bundle
    ) {
        Weather.init(ctx)
        runCatching { awm.updateAppWidget(id, Widgets.views(ctx, kind, id, opts)) }
    }

    override fun onDeleted(ctx: Context, ids: IntArray) {
        Weather.init(ctx)
        Weather.unbind(ids)
    }

    override fun onEnabled(ctx: Context) { Weather.init(ctx); WidgetJob.sync(ctx) }
    override fun onDisabled(ctx: Context) { Weather.init(ctx); WidgetJob.sync(ctx) }
}
