/*
 * Exercises the home-screen widgets. It covers what each kind shows from first placement to a
 * saved forecast, ConfigureActivity binding a widget to a place, and WidgetJob's one-off and
 * periodic passes that update bound places on a worker thread. Widgets are created through the
 * shadow widget manager and read back with face(). The job is started by calling onStartJob with
 * hand-built parameters and then polled until the shadow reports it finished.
 */
package com.dorlarex.weather

import android.app.Activity
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.PersistableBundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dorlarex.weather.Widgets.Kind
import com.dorlarex.weather.core.Present
import com.dorlarex.weather.core.Units
import com.dorlarex.weather.core.WidgetBinding
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The five widgets, their setup and the background job that keeps them fresh. */
@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(Drive.app))
    private val jobs get() = Drive.app.getSystemService(JobScheduler::class.java)

    /** The words a placed widget shows. */
    private fun face(id: Int): List<String> = words(widgets.getViewFor(id))
    /**
     * A view that is not VISIBLE drops out with all its children, and empty text is skipped.
     */
    private fun words(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotEmpty() }
        v is ViewGroup -> (0 until v.childCount).flatMap { words(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * A null id leaves out the widget id extra, which is how the bad-id case is built; Drive.idle
     * settles the looper afterwards.
     */
    private fun setup(id: Int?): Activity = Robolectric.buildActivity(ConfigureActivity::class.java,
        Intent().apply { id?.let { putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, it) } }).setup().get().also { Drive.idle() }

    /**
     * Only the job id gets a real value; the other arguments are null, empty, zero or false.
     */
    private fun params(jobId: Int) =
        JobParameters(null, null, jobId, PersistableBundle(), Bundle(), null, 0, false, false, false, null, null, null)

    /** Waits for a worker of [job] to call jobFinished. */
    private fun finished(job: WidgetJob): Boolean {
        var tries = 0
        // The worker runs on another thread, so this polls every 10 ms for up to 3000 tries, about
        // 30 s, and returns false if the job never finishes.
        while (!shadowOf(job).isJobFinished && tries++ < 3000) Thread.sleep(10)
        return shadowOf(job).isJobFinished
    }

    /** Runs one pass of the widget job and waits for its worker. */
    private fun runJob(jobId: Int) {
        val job = Robolectric.buildService(WidgetJob::class.java).create().get()
        // A true result from onStartJob means the work goes on after the call returns.
        assertTrue(job.onStartJob(params(jobId)))
        assertTrue(finished(job))
    }

    @Test fun eachWidgetGoesFromSetUpToItsForecast() {
        Drive.fresh()
        val ids = Kind.entries.associateWith { widgets.createWidget(it.provider, it.layout) }
        for (id in ids.values) assertEquals(listOf("Tap to set up"), face(id))
        val (boulder, london) = Drive.saved("Boulder", "London")
        // Saving places binds nothing, yet every widget now shows Boulder and asks to be opened,
        // since no forecast is saved.
        for (id in ids.values) assertEquals(listOf("Boulder", "Open to update"), face(id))

        Weather.updateNow(boulder)
        val temp = Units.US.t(Present.of(Weather.forecast(boulder.id), Drive.NOW, Drive.NOW).temp)
        for ((k, id) in ids) assertTrue("$k: ${face(id)}", temp in face(id) && "Open to update" !in face(id))
        val view = { k: Kind, v: Int -> widgets.getViewFor(ids.getValue(k)).findViewById<View>(v) }
        // The hour columns and day rows each hold five entries, and the Full widget's chart bitmap
        // has a nonzero width.
        assertEquals(5, (view(Kind.NEXT_HOURS, R.id.cols) as ViewGroup).childCount)
        assertEquals(5, (view(Kind.TODAY, R.id.days) as ViewGroup).childCount)
        assertTrue(((view(Kind.FULL, R.id.chart) as ImageView).drawable as BitmapDrawable).bitmap.width > 0)

        // Bound to a place that is then removed.
        Weather.bind(ids.getValue(Kind.SMALL), london.id)
        Weather.remove(london.id)
        // Removing the bound place does not fall back to the default; the widget asks for a new
        // choice.
        assertEquals(listOf("Choose a place"), face(ids.getValue(Kind.SMALL)))
    }

    @Test fun setupBindsTheChosenPlace() {
        Drive.fresh()
        val (_, london) = Drive.saved("Boulder", "London")
        val id = widgets.createWidget(TodayWidget::class.java, R.layout.widget_today)
        var a = setup(id)
        Drive.tap(a, "London")
        assertEquals(WidgetBinding(id, london.id), Weather.binding(id))
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertTrue(a.isFinishing)
        assertTrue("London" in face(id))
        // Binding also queues a one-off widget job.
        assertNotNull(jobs.getPendingJob(WidgetJob.ONCE))

        a = setup(id)
        // The default choice stores a null place id.
        Drive.tap(a, "The default place (Boulder)")
        assertEquals(WidgetBinding(id, null), Weather.binding(id))
        assertTrue("Boulder" in face(id))
    }

    @Test fun setupWithNoPlacesOpensWeatherAndABadIdCancels() {
        Drive.fresh()
        val id = widgets.createWidget(SmallWidget::class.java, R.layout.widget_small)
        val a = setup(id)
        Drive.tap(a, "Open Weather")
        assertEquals(WidgetBinding(id, null), Weather.binding(id))
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        // With no places, setup still binds the widget to the default, returns OK and starts
        // MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)

        val bad = setup(null)
        assertTrue(bad.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(bad).resultCode)
    }

    @Test fun widgetJobUpdatesTheWidgetsPlaces() {
        Drive.fresh()
        val (boulder, london, tokyo) = Drive.saved("Boulder", "London", "Tokyo")
        val small = widgets.createWidget(SmallWidget::class.java, R.layout.widget_small)
        val temp = widgets.createWidget(TemperatureWidget::class.java, R.layout.widget_temperature)
        Weather.bind(small, null)
        Weather.bind(temp, london.id)
        assertEquals(3_600_000L, jobs.getPendingJob(WidgetJob.PERIODIC)?.intervalMillis)
        Weather.updateNow(boulder)

        // Ten minutes on, a one-off pass updates only London, which is due.
        val later = Drive.NOW + 600_000
        Weather.clock = { later }
        runJob(WidgetJob.ONCE)
        // Boulder was fetched ten minutes earlier and is not due, so it keeps its time, while
        // London is updated.
        assertEquals(Drive.NOW, Weather.snapshot(boulder.id)?.forecastAt)
        assertEquals(later, Weather.snapshot(london.id)?.forecastAt)
        assertTrue("Open to update" !in face(temp))
        // The periodic pass updates every bound place, and only those.
        runJob(WidgetJob.PERIODIC)
        assertEquals(later, Weather.snapshot(boulder.id)?.forecastAt)
        // Tokyo has no widget, so no snapshot is ever made for it.
        assertNull(Weather.snapshot(tokyo.id))

        TemperatureWidget().onDeleted(Drive.app, intArrayOf(temp))
        // Deleting a widget removes its binding, leaving only the small widget's.
        assertEquals(listOf(WidgetBinding(small, null)), Weather.bindings)
    }

    @Test fun stoppingTheOneOffJobLeavesThePeriodicOneRunning() {
        Drive.fresh()
        val (boulder) = Drive.saved("Boulder")
        Weather.bind(widgets.createWidget(SmallWidget::class.java, R.layout.widget_small), null)
        // Both passes wait at the network until the one-off job has been stopped.
        val gate = CountDownLatch(1)
        val real = Weather.net
        Weather.net = object : Fetcher {
            override fun get(url: String, accept: String): String { gate.await(); return real.get(url, accept) }
        }
        val job = Robolectric.buildService(WidgetJob::class.java).create().get()
        job.onStartJob(params(WidgetJob.PERIODIC))
        job.onStartJob(params(WidgetJob.ONCE))
        // Both passes block on the latch while the one-off is stopped. Once the latch opens, the
        // periodic pass still finishes the job and saves Boulder's forecast.
        job.onStopJob(params(WidgetJob.ONCE))
        gate.countDown()
        assertTrue(finished(job))
        assertEquals(Drive.NOW, Weather.snapshot(boulder.id)?.forecastAt)
    }
}
