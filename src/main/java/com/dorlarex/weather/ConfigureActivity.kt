/*
 * Lets the user choose which place an app widget shows, as that widget's configuration screen.
 * onCreate reads the widget id, presets a cancelled result, and builds one of two screens: a hint
 * with a button that opens the app, or a paged list of the default place plus every saved place. A
 * tap on a row, or on the hint's button, goes to done. done stores the binding through
 * Weather.bind, redraws the widget at once when its kind is known, asks WidgetJob to catch up, and
 * returns an OK result that carries the same id. Page keys reach the list through the list field,
 * which stays null when no list is built.
 */
package com.dorlarex.weather

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.ImageView
import com.dorlarex.ui.ActionRow
import com.dorlarex.ui.HeaderView
import com.dorlarex.ui.Icon
import com.dorlarex.ui.IconDrawable
import com.dorlarex.ui.PagedListView
import com.dorlarex.ui.Palette
import com.dorlarex.ui.Rows
import com.dorlarex.ui.Ui

/** Which place a widget shows: the default, or one specific place. */
public class ConfigureActivity : Activity() {
    private var id = AppWidgetManager.INVALID_APPWIDGET_ID
    private var list: PagedListView<Pair<String?, String>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Palette.apply(this)
        Weather.init(this)
        // A missing extra reads as INVALID_APPWIDGET_ID, so it ends the activity just below.
        id = intent?.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            ?: AppWidgetManager.INVALID_APPWIDGET_ID
        // Cancelled is set first, so leaving by Back or Cancel reports that nothing was
        // configured; done replaces it with RESULT_OK.
        setResult(RESULT_CANCELED, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        if (id == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        val header = HeaderView(this)
        header.title = "Widget place"
        header.setNavigation("Cancel") { finish() }

        // The body holds either the place list or, with no places yet, a hint.
        val body = android.widget.FrameLayout(this).apply {
            layoutParams = Ui.fill()
        }
        // One commit row at the bottom.
        val bar = ActionRow(this)

        val root = Ui.vertical(this)
        root.setBackgroundColor(Palette.PAPER)
        root.addView(header)
        root.addView(Ui.hairline(this))
        root.addView(body)
        root.addView(bar)
        Ui.insetForSystemBars(root)
        setContentView(root)

        val places = Weather.places
        if (places.isEmpty()) {
            body.addView(Ui.text(this, "Add a place in Weather first. The widget shows it once you do.", 17f).apply {
                setPadding(Ui.dp(context, 20f), Ui.dp(context, 20f), Ui.dp(context, 20f), 0)
                setLineSpacing(0f, 1.15f)
            }, android.widget.FrameLayout.LayoutParams(-1, -2))
            bar.set(ActionRow.Action("Open Weather", true) {
                // Binds the widget to null, the default, before opening the app; done also
                // finishes this activity.
                done(placeId = null)
                startActivity(Intent(this, MainActivity::class.java))
            })
            return
        }
        // This is null both when the widget has no binding and when it is bound to the default;
        // the row check below tells these apart by also requiring that a binding exists.
        val current = Weather.binding(id)?.placeId
        // The default and every place, the binding marked; the pager bar
        // stays hidden while a single page suffices.
        val rows = listOf(null to "The default place (${places.default?.name})") +
            places.places.map { it.id to (if (it.here) "Here: ${it.name}" else it.name) }
        val pager = PagedListView<Pair<String?, String>>(this, 64f, { (placeId, label), _ ->
            val bound = Weather.binding(id) != null && placeId == current
            Rows.row(
                this, label,
                if (placeId == null) "Follows the default"
                else places.get(placeId)?.subtitle.orEmpty(),
                if (bound) ImageView(this).apply {
                    setImageDrawable(IconDrawable(Icon.CHECK, Ui.dp(context, 24f), Palette.INK))
                } else null,
            ) { done(placeId) }.also { it.isSelected = bound }
        }).apply { hideSinglePage = true; compactBar() }
        list = pager
        body.addView(pager, android.widget.FrameLayout.LayoutParams(-1, -1))
        pager.setItems(rows)
        bar.set()
    }

    // Page keys go to the list first.
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (list?.onPageKey(keyCode) == true) return true
        return super.onKeyDown(keyCode, event)
    }

    private fun done(placeId: String?) {
        Weather.bind(id, placeId)
        // Draw it now, then let the widget job catch up.
        val manager = AppWidgetManager.getInstance(this)
        // When kindOf gives null, drawing is skipped; a failed draw is swallowed, so the binding
        // and the OK result still go through.
        Widgets.kindOf(this, id)?.let { kind ->
            runCatching { manager.updateAppWidget(id, Widgets.views(this, kind, id, manager.getAppWidgetOptions(id))) }
        }
        WidgetJob.sync(this)
        WidgetJob.soon(this)
        // The same id goes back, as the widget host expects.
        setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        finish()
    }
}
