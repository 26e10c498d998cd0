package com.dorlarex.weather

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import com.dorlarex.weather.core.Forecast
import com.dorlarex.weather.core.Policy
import com.dorlarex.weather.core.WidgetUpdates
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

class WidgetJob : JobService() {
    /**
     * One flag per start, found by its job's id: written by onStopJob on the main thread and read by
     * that start's worker thread, so stopping one job leaves the other running.
     */
    private val stopped = ConcurrentHashMap<Int, AtomicBoolean>()

    override fun onStartJob(params: JobParameters): Boolean {
        Weather.init(this)
        // A new start gets its own flag; a stopped worker of the same id keeps its raised one.
        val stop = AtomicBoolean().also { stopped[params.jobId] = it }
        Thread({
            val places = Policy.widgetPlaces(Widgets.bindings(this), Weather.places)
            val now = Weather.clock()
            for (place in places) {
                if (stop.get()) break
                // One-off passes only refresh places that are due;
                // a failure on one place never sinks the others.
                if (params.jobId == ONCE &&
                    !Policy.dueOnOpen(Weather.snapshot(place.id)?.forecastAt, now)
                ) continue
                runCatching { Weather.updateNow(place) }
            }
            if (!stop.get()) { // never push views past an onStopJob
                Widgets.refresh(this)
                jobFinished(params, false)
            }
        }, "widget-pass").start()
        // true means the work goes on in the worker thread, which calls jobFinished itself.
        return true
    }

    /**
     * Asks the scheduler to retry. The worker stops between places and skips both the refresh and
     * jobFinished.
     */
    override fun onStopJob(params: JobParameters): Boolean { stopped[params.jobId]?.set(true); return true }

    companion object {
        const val PERIODIC = 1
        const val ONCE = 2

        fun sync(ctx: Context) {
            val js = ctx.getSystemService(JobScheduler::class.java) ?: return
            val freq = Weather.widgetUpdates
            // With no widgets, or with updates off, both the periodic and the one-off jobs are
            // cancelled.
            if (Widgets.allIds(ctx).isEmpty() || freq == WidgetUpdates.OFF) {
                js.cancel(PERIODIC); js.cancel(ONCE)
                return
            }
            // hours times 3,600,000 in Long, e.g. 3 hours = 10,800,000 ms.
            val ms = freq.hours * Forecast.HOUR_MS
            // Reschedule only when the interval changes.
            if (js.getPendingJob(PERIODIC)?.intervalMillis == ms) return
            js.schedule(
                JobInfo.Builder(PERIODIC, ComponentName(ctx, WidgetJob::class.java))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(ms)
                    .build()
            )
        }

        /** Schedules a one-off widget pass. */
        fun soon(ctx: Context) {
            val js = ctx.getSystemService(JobScheduler::class.java) ?: return
            if (Weather.widgetUpdates == WidgetUpdates.OFF) return
            // Reusing the ONCE id replaces any pending one-off pass, so repeated calls never
            // stack.
            js.schedule(
                JobInfo.Builder(ONCE, ComponentName(ctx, WidgetJob::class.java))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build()
            )
        }
    }
}
