/*
 * Finds every home-screen widget the app has placed and builds the RemoteViews each one shows.
 * Placed ids come from AppWidgetManager per Kind provider, and each id's binding is resolved to a
 * place through Weather. views() picks one of three paths: a setup message when no place resolves,
 * an "Open to update" message when there is no forecast or snapshot time, or the full layout
 * filled per Kind. refresh() pushes views() to every placed id. Every tap target is a
 * PendingIntent keyed by the widget id, either opening MainActivity on the Kind's page or opening
 * ConfigureActivity.
 */
package com.dorlarex.weather

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import com.dorlarex.ui.Ui
import com.dorlarex.weather.core.Freshness
import com.dorlarex.weather.core.Hour
import com.dorlarex.weather.core.Place
import com.dorlarex.weather.core.Present
import com.dorlarex.weather.core.Times
import com.dorlarex.weather.core.WidgetBinding
import com.dorlarex.weather.core.Wmo
import java.time.ZoneId

/**
 * The five widgets: which exist, which ones are placed, what each shows, and the
 * one tap that opens the right screen.
 */
object Widgets {

    /** The widgets of this app. */
    enum class Kind(
        val label: String,
        /** Its size in the launcher, in cells. */
        val size: String,
        /** What it shows. */
        val shows: String,
        val provider: Class<out AppWidgetProvider>,
        val layout: Int,
        /** The app screen its tap opens. */
        val page: MainActivity.Tab,
    ) {
        SMALL(
            "Small", "1 x 1", "Icon and temperature",
            SmallWidget::class.java, R.layout.widget_small, MainActivity.Tab.NOW,
        ),
        TEMPERATURE(
            "Temperature", "2 x 1", "Temperature, condition, high and low",
            TemperatureWidget::class.java, R.layout.widget_temperature, MainActivity.Tab.NOW,
        ),
        NEXT_HOURS(
            "Next hours", "4 x 1", "Now and the next 4 hours",
            NextHoursWidget::class.java, R.layout.widget_next_hours, MainActivity.Tab.HOURS,
        ),
        TODAY(
            "Today", "4 x 2", "Now, high and low, and 5 days",
            TodayWidget::class.java, R.layout.widget_today, MainActivity.Tab.DAYS,
        ),
        FULL(
            "Full", "4 x 3", "Now, the 12 hour chart, and 5 days",
            FullWidget::class.java, R.layout.widget_full, MainActivity.Tab.NOW,
        );
    }

    /** Every placed instance of each kind, however many exist of any one kind. */
    fun ids(ctx: Context): Map<Kind, IntArray> {
        // With no manager every caller sees no widgets at all, so refresh draws nothing and
        // bindings is empty.
        val mgr = AppWidgetManager.getInstance(ctx) ?: return emptyMap()
        // Every Kind is a key even when none are placed, and its value is then an empty array;
        // each Kind has its own provider class, so an id appears under one Kind only.
        return Kind.entries.associateWith { kind ->
            mgr.getAppWidgetIds(ComponentName(ctx, kind.provider)) ?: intArrayOf()
        }
    }

    /**
     * Ids come out grouped in enum order, SMALL first, then by the manager's order within each
     * kind.
     */
    fun allIds(ctx: Context): List<Int> = ids(ctx).values.flatMap { it.toList() }

    /** Which kind one placed widget is, or null when it is not one of ours. */
    fun kindOf(ctx: Context, widgetId: Int): Kind? =
        ids(ctx).entries.firstOrNull { widgetId in it.value }?.key

    /** Its name, for calling one out on screen. Null for a stale id. */
    fun nameOf(ctx: Context, widgetId: Int): String? = kindOf(ctx, widgetId)?.label

    /**
     * Every placed widget with how it is tuned.
     *
     * An unbound widget is still listed, with no place, so a widget that was
     * placed but never configured still shows up.
     */
    fun bindings(ctx: Context): List<WidgetBinding> = allIds(ctx).map {
        // Uses the same fallback as views(), so listing and drawing agree on an unconfigured
        // widget.
        Weather.binding(it) ?: WidgetBinding(it, null)
    }

    /** Redraw every placed widget of every kind. */
    fun refresh(ctx: Context) {
        val mgr = AppWidgetManager.getInstance(ctx) ?: return
        // Options are read per id so a FULL widget sizes its chart to its own current bounds.
        for ((kind, ids) in ids(ctx)) for (id in ids) {
            // One widget failing to render must not leave the rest stale.
            runCatching { mgr.updateAppWidget(id, views(ctx, kind, id, mgr.getAppWidgetOptions(id))) }
        }
    }

    /**
     * The RemoteViews for one widget of a given kind.
     *
     * @param opts the widget's current options. The 4 x 3 needs them to measure
     * its chart.
     */
    fun views(ctx: Context, k: Kind, widgetId: Int, opts: Bundle?): RemoteViews {
        // Runs before any Weather read below, so this can be called on its own from a provider or
        // from refresh.
        Weather.init(ctx)
        val binding = Weather.binding(widgetId) ?: WidgetBinding(widgetId, null)
        val place = Weather.places.resolve(binding) ?: run {
            // Tune it, or set a place up.
            val unbound = binding.placeId != null
            val v = RemoteViews(ctx.packageName, R.layout.widget_message)
            v.setTextViewText(R.id.message, if (unbound) "Choose a place" else "Tap to set up")
            v.setOnClickPendingIntent(android.R.id.background,
                if (unbound) configure(ctx, widgetId) else open(ctx, k, widgetId, null))
            return v
        }
        val forecast = Weather.forecast(place.id)
        val shown = Weather.snapshot(place.id)
        val now = Weather.clock()
        val asOf = shown?.forecastAt
        // Both the forecast and the snapshot's forecastAt are needed; missing either shows the
        // place name with "Open to update", and the tap opens that place.
        if (forecast == null || asOf == null) {
            val v = RemoteViews(ctx.packageName, R.layout.widget_message)
            v.setTextViewText(R.id.message, "Open to update")
            v.setTextViewText(R.id.place, place.name)
            v.setViewVisibility(R.id.place, View.VISIBLE)
            v.setOnClickPendingIntent(android.R.id.background, open(ctx, k, widgetId, place))
            return v
        }
        val u = Weather.units
        // The stamp uses the device zone, while hour labels below use the forecast's own zone.
        val stamp = Times.stamp(asOf, ZoneId.systemDefault(), now)
        val present = Present.of(forecast, asOf, now)
        // When Present has no number, current is null and every temperature below is passed to u.t
        // as null.
        val current = present.conditions.takeIf { present.hasNumber }
        val today = Freshness.today(forecast, now)
        val highLow = forecast.day(today)

        val density = ctx.resources.displayMetrics.density
        // With no reading the icon is chosen from a null code, and daytime is assumed.
        val icon = Wmo.icon(current?.code, current?.isDay ?: true)
        val v = RemoteViews(ctx.packageName, k.layout)
        // Set before the per-kind branch, so every kind taps through to the same open intent.
        v.setOnClickPendingIntent(android.R.id.background, open(ctx, k, widgetId, place))

        // The words are the same on every widget: what the place shows, and the
        // line about when that is true. The layouts only arrange them.
        val words = when {
            // Checked in order: no number first, then an estimate shows the hour it is forecast
            // for, and only a real reading gets its condition words.
            current == null -> Present.noNumber(present, now)
            // An estimate never borrows the condition words of the reading.
            present.estimate -> "Forecast for " + Times.hour(current.validAt, forecast.zone)
            else -> Wmo.words(current.code)
        }
        // Only a CURRENT reading not taken from an hour slot shows the bare stamp; for example, a
        // CURRENT reading with fromHour true reads "Saved " plus the stamp.
        val line = if (present.kind == Present.Kind.CURRENT && !present.fromHour) stamp else "Saved $stamp"

        when (k) {
            Kind.SMALL -> {
                // An icon and a number, with the time beside them.
                // The condition words ride the content description instead.
                v.setImageViewBitmap(R.id.icon,
                    iconBitmap(density, icon, box = 36f, pad = 2.5f))
                v.setTextViewText(R.id.temp, u.t(current?.temp))
                // Only an open reading is shown as now; anything else is
                // marked as saved.
                v.setTextViewText(R.id.time,
                    if (current == null || present.estimate) "Saved $stamp" else stamp)
                v.setContentDescription(android.R.id.background,
                    "${place.name}, ${u.t(current?.temp)}, $words, $line")
            }
            Kind.TEMPERATURE -> {
                v.setTextViewText(R.id.temp, u.t(current?.temp))
                v.setTextViewText(R.id.condition, words)
                v.setTextViewText(R.id.highlow, "H ${u.t(highLow?.high)} L ${u.t(highLow?.low)}")
                // The footer is the place plus when the reading was taken.
                v.setTextViewText(R.id.place, "${place.name} $line")
            }
            Kind.NEXT_HOURS -> {
                v.setTextViewText(R.id.place, "${place.name} $line")
                // Cleared first so the row holds only the columns added in this pass.
                v.removeAllViews(R.id.cols)
                // Only a reading taken from an hour slot gets that hour's time;
                // otherwise the first column is labelled "Now".
                v.addView(R.id.cols, col(ctx,
                    if (current != null && present.fromHour) Times.hour(current.validAt, forecast.zone) else "Now",
                    iconBitmap(density, icon, box = 26f), u.t(current?.temp), null))
                // Up to four more columns follow the first; fewer appear when the forecast has
                // fewer hours ahead.
                for (h in Freshness.nextHours(forecast, now, 4)) {
                    v.addView(R.id.cols, col(ctx, Times.hour(h.time, forecast.zone),
                        iconBitmap(density, Wmo.icon(h.code, h.isDay ?: true), box = 26f),
                        u.t(h.temp), null))
                }
            }
            Kind.TODAY, Kind.FULL -> {
                // The hero icon, the reading, its words and the footer describe
                // the current condition; the days below are forecast.
                v.setImageViewBitmap(R.id.icon, iconBitmap(density, icon, box = 44f, pad = 2.5f))
                v.setTextViewText(R.id.temp, u.t(current?.temp))
                v.setTextViewText(R.id.condition, words)
                // A forecast fact, labelled "High"/"Low".
                v.setTextViewText(R.id.highlow, "High ${u.t(highLow?.high)} Low ${u.t(highLow?.low)}")
                v.setTextViewText(R.id.place, "${place.name} $line")

                // Cleared first, like the hour row, so the row holds only the days added below.
                v.removeAllViews(R.id.days)
                // Capped at five columns; the day equal to today is labelled "Today" instead of a
                // weekday.
                for (d in Freshness.days(forecast, now).take(5)) {
                    v.addView(R.id.days, col(ctx,
                        if (d.date == today) "Today" else Times.weekday(d.date),
                        iconBitmap(density, Wmo.icon(d.code), box = 26f),
                        u.t(d.high), u.t(d.low)))
                }
                if (k == Kind.FULL) {
                    // The 12 hour chart, measured from the widget's options.
                    val w = (opts?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
                        ?.takeIf { it > 0 } ?: 320)
                    val h = (opts?.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)
                        ?.takeIf { it > 0 } ?: 260)
                    // The space the lines below the chart take, scaled with the
                    // font up to a ceiling. 90 dp is the floor for the chart.
                    val budget = 170f * Ui.fontScale(ctx).coerceAtMost(1.3f)
                    // Worked numbers: at font scale 1.0 the budget is 170, so a 260 dp height
                    // gives 90 dp; at scale 1.5 the cap of 1.3 gives 221, and 260 minus 221 is 39,
                    // raised to the 90 floor; a 400 dp height at scale 1.0 gives 230.
                    val chartH = maxOf(90f, h - budget)
                    v.setImageViewBitmap(R.id.chart, chartBitmap(ctx,
                        Freshness.hoursFrom(forecast, now, 12),
                        forecast.zone, wDp = w - 20f, hDp = chartH))
                }
            }
        }
        return v
    }

    /**
     * Sizes arrive in dp and become pixels here; for example, box 36 at density 3 is 108 px with
     * 7.5 px of padding, and toInt truncates.
     */
    private fun iconBitmap(density: Float, icon: Wmo.Icon, box: Float, pad: Float = 2f) =
        WeatherIcons.bitmap(icon, (box * density).toInt(), Color.WHITE, pad * density)

    /** The hour chart rendered onto a bitmap at the given size in dp. */
    fun chartBitmap(
        ctx: Context,
        hours: List<Hour>,
        zone: ZoneId,
        wDp: Float,
        hDp: Float,
    ): Bitmap {
        val d = ctx.resources.displayMetrics.density
        // Held to at least 1 px because Bitmap.createBitmap rejects a zero or negative size; for
        // example, 300 dp at density 2.75 is 825 px.
        val w = maxOf((wDp * d).toInt(), 1)
        val h = maxOf((hDp * d).toInt(), 1)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        Chart.draw(Canvas(bmp), w, h, hours, Weather.units, zone,
            Color.WHITE, null, d, 12 * d)
        return bmp
    }

    /**
     * Builds one column of the hour or day row: a label on top, an icon, a value and an optional
     * second value.
     */
    private fun col(ctx: Context, top: String, icon: Bitmap, value: String, sub: String?): RemoteViews {
        val c = RemoteViews(ctx.packageName, R.layout.widget_col)
        c.setTextViewText(R.id.top, top)
        c.setImageViewBitmap(R.id.icon, icon)
        c.setTextViewText(R.id.value, value)
        // The sub line is shown only when given; the hour row passes null, so it stays as the
        // layout has it.
        if (sub != null) { c.setTextViewText(R.id.sub, sub); c.setViewVisibility(R.id.sub, View.VISIBLE) }
        return c
    }

    /**
     * Opens the app, naming the page this widget is about and the place behind
     * it, so a tap lands on the place the widget shows.
     */
    private fun open(ctx: Context, kind: Kind, widgetId: Int, place: Place?): PendingIntent {
        val i = Intent(ctx, MainActivity::class.java).apply {
            // NEW_TASK is required to start an activity from outside one, and CLEAR_TOP brings an
            // existing MainActivity forward and drops any screens above it.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // The page travels as the Tab's enum name; the place id is added only when a place is
            // known, so the setup message opens the page with no place.
            putExtra(MainActivity.EXTRA_PAGE, kind.page.name)
            if (place != null) putExtra(MainActivity.EXTRA_PLACE, place.id)
        }
        // The widget id as request code gives each widget its own PendingIntent; intents that
        // differ only in extras would otherwise share one, and FLAG_UPDATE_CURRENT would overwrite
        // another widget's place.
        return PendingIntent.getActivity(ctx, widgetId, i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * Opens the widget setup for a placed widget. Its own request code, so it
     * does not collide with the widget's open intent.
     */
    private fun configure(ctx: Context, widgetId: Int): PendingIntent {
        val i = Intent(ctx, ConfigureActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // The widget id rides under the standard AppWidgetManager key, so ConfigureActivity
            // knows which widget to bind.
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        }
        // The offset keeps this request code apart from the open intent's, which uses the bare
        // widget id.
        return PendingIntent.getActivity(ctx, widgetId + 100_000, i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }
}
