/*
 * Builds the Now, Hours and Days pages and the day and alert sheets, all as extension functions on
 * MainActivity. Each page function reads the place's snapshot and forecast from Weather, then
 * either adds a prompt to body or assembles Pager.Block lists (or a PagedListView for Days) in
 * on-screen order. Rows that can be tapped carry one combined contentDescription and hide their
 * children from the screen reader, so each row is read as one sentence. Taps change shared state
 * (hoursView, nowTempSp) and call render(), or they open a Sheet through host.open. showBlocks can
 * lower nowTempSp after the pager reports its page count and then post a second render.
 */
package com.dorlarex.weather

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.dorlarex.ui.Icon
import com.dorlarex.ui.IconDrawable
import com.dorlarex.ui.PagedListView
import com.dorlarex.ui.Palette
import com.dorlarex.ui.Rows
import com.dorlarex.ui.Sheet
import com.dorlarex.ui.Ui
import com.dorlarex.weather.core.AlertState
import com.dorlarex.weather.core.Day
import com.dorlarex.weather.core.Forecast
import com.dorlarex.weather.core.Freshness
import com.dorlarex.weather.core.Hour
import com.dorlarex.weather.core.Outlook
import com.dorlarex.weather.core.Place
import com.dorlarex.weather.core.Present
import com.dorlarex.weather.core.Times
import com.dorlarex.weather.core.Units
import com.dorlarex.weather.core.Wmo
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale

/**
 * Column weights shared by tableHeadings and tableRow so headings sit over their cells. Indices 0
 * to 4 are Time, Conditions, Temp, Chance and Wind. They add up to 100, so each weight reads as a
 * share of the row, and the count must match the five heading labels.
 */
private val TABLE = floatArrayOf(15f, 31f, 13f, 15f, 26f)

/**
 * A getter, not a stored value, so every access reads the current system zone. It is used when
 * there is no forecast zone, and for times that were saved on the device, such as the saved label
 * and checkedAt.
 */
private val deviceZone: ZoneId
    get() = ZoneId.systemDefault()

/** The live status line under the headline; hidden while it has nothing to say. */
private fun MainActivity.status(p: Place, topDp: Float): TextView =
    line(statusFor(p), 15f, 500, topDp).also {
        // A polite live region lets a screen reader announce later text changes without
        // interrupting. The view is kept in statusView, and the most recently built status line
        // replaces any earlier one.
        it.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        // GONE, not INVISIBLE, so an empty line takes no space and its topDp gap disappears with
        // it.
        if (it.text.isEmpty()) it.visibility = View.GONE
        statusView = it
    }

/**
 * When there is no snapshot, a null state is passed on to Present.alertLine. Whenever alertLine
 * returns null, no view is built and the caller adds nothing.
 */
private fun MainActivity.alertNote(p: Place, now: Long): TextView? {
    val state = Weather.snapshot(p.id)?.alertState(p, now)
    return Present.alertLine(state, deviceZone, now)?.let { line(it, 15f, 400, 2f) }
}

// -- Now --

fun MainActivity.nowPage(p: Place, f: Forecast?, now: Long) {
    // Blocks are added in display order: alert bar, headline group, then either a prompt (no
    // forecast) or the next-change sentence, next hours, the details grid and tomorrow's row.
    val units = Weather.units
    val entry = Weather.snapshot(p.id)
    val blocks = ArrayList<Pager.Block>()
    // big depends only on fs passing 1.15. It adds a Details heading, removes the hairline wrapper
    // around the first details row and, in headline, pins the number at 64sp.
    val big = fs > 1.15f
    // Two detail columns when the type is large or the screen is narrow, four otherwise.
    val compact = big || resources.displayMetrics.run { widthPixels / density } < 480f
    (entry?.alertState(p, now) as? AlertState.Active)?.let {
        blocks.add(Pager.Block(alertBar(it, f?.zone ?: deviceZone, now)))
    }
    val head = Present.of(f, entry?.forecastAt, now)
    val today = f?.let { it.day(Freshness.today(it, now)) }
    blocks.add(Pager.Block(Ui.vertical(this).apply {
        layoutParams = Ui.matchWrap()
        addView(headline(p, f, head, today, units, now))
        addView(status(p, 8f))
        alertNote(p, now)?.let { addView(it) }
    }))
    // Without a forecast the wording depends on whether an update is running, and the function
    // returns before any block that reads f. After this check f is smart-cast to non-null.
    if (f == null) {
        blocks.add(
            Pager.Block(
                line(
                    if (Weather.isUpdating(p.id)) "Getting the forecast for ${p.name}."
                    else "Tap the Update button at the top right to get it.",
                    17f,
                    400,
                    14f
                )
            )
        )
        showBlocks(blocks, true)
        return
    }
    // A TOO_OLD headline skips the next-change sentence and also stops the details from falling
    // back to the forecast hour.
    val dropped = head.kind == Present.Kind.TOO_OLD
    if (!dropped) {
        // The headline's own conditions take priority; the forecast hour at now supplies the code
        // only when they are absent.
        val code = head.conditions?.code ?: f.hourAt(now)?.code
        Outlook.nextChange(f, now, code, units)?.let {
            blocks.add(Pager.Block(line(it, 18f, 700, 16f)))
        }
    }
    // An empty result leaves out the whole section, link included. Each hour cell gets an equal
    // weight, so the cells split the row evenly.
    val soon = Freshness.nextHours(f, now, 6, 2)
    if (soon.isNotEmpty()) blocks.add(
        Pager.Block(
            Ui.vertical(this).apply {
                layoutParams = Ui.matchWrap()
                setPadding(0, Ui.dp(context, 10f), 0, 0)
                addView(
                    sectionLink("Next 12 hours", "Next 12 hours. Open Hours") { openTab(MainActivity.Tab.HOURS) }
                )
                addView(Ui.horizontal(context).apply {
                    setPadding(m, Ui.dp(context, 2f), m, 0)
                    soon.forEach {
                        addView(hourCell(it, f.zone, units), Ui.weighted())
                    }
                })
            }
        )
    )
    // nowCond comes from the headline conditions, else from the current forecast hour unless the
    // headline was dropped. When both are null, every detail receives null values.
    val nowCond = head.conditions
        ?: f.hourAt(now)?.takeIf { !dropped }?.let { Freshness.ofHour(it) }
    val air = entry?.airOrNull(now)
    // Each Triple is label, value and note, and only Wind has a note (gusts). Humidity swaps the
    // "--" placeholder for words. The eight entries make four rows when chunked by 2, or two rows
    // when chunked by 4.
    val details = listOf(
        Triple(
            "Wind",
            units.wind(nowCond?.windSpeed, nowCond?.windDir),
            units.gusts(nowCond?.gusts, nowCond?.windSpeed)
        ),
        Triple("Humidity", Units.percent(nowCond?.humidity).replace("--", "Not available"), ""),
        Triple("UV", Units.uv(nowCond?.uv), ""),
        Triple("Air quality", Units.aqi(air?.usAqi), ""),
        Triple("Sunrise", today?.sunrise?.let { Times.clock(it, f.zone) } ?: "Not available", ""),
        Triple("Sunset", today?.sunset?.let { Times.clock(it, f.zone) } ?: "Not available", ""),
        Triple("Pressure", units.pressure(nowCond?.pressure), ""),
        Triple("Visibility", units.visibility(nowCond?.visibility), "")
    )
    // keepWithNext holds the heading on the same page as the first details row.
    if (big) {
        blocks.add(
            Pager.Block(line("Details", 18f, 700, 18f).apply { setAccessibilityHeading(true) }, keepWithNext = true)
        )
    }
    // When big is false, the first row gets top padding and a hairline inset by m to separate it
    // from the blocks above. When big is true, the Details heading does that job. For example,
    // compact with 8 entries gives rows 0 to 3, and only row 0 is wrapped.
    details.chunked(if (compact) 2 else 4).forEachIndexed { i, row ->
        blocks.add(
            Pager.Block(
                if (i == 0 && !big) Ui.vertical(this).apply {
                    layoutParams = Ui.matchWrap()
                    setPadding(0, Ui.dp(context, 14f), 0, 0)
                    addView(Ui.hairline(context).apply {
                        (layoutParams as? ViewGroup.MarginLayoutParams)?.setMargins(m, 0, m, 0)
                    })
                    addView(detailsRow(row))
                } else detailsRow(row)
            )
        )
    }
    // Tomorrow is the forecast's today plus one day. f.day returning null (the forecast ends
    // today) leaves out the row.
    f.day(Freshness.today(f, now).plusDays(1))?.let {
        blocks.add(
            Pager.Block(
                Ui.vertical(this).apply {
                    layoutParams = Ui.matchWrap()
                    setPadding(0, Ui.dp(context, 10f), 0, 0)
                    addView(Ui.hairline(context))
                    addView(tomorrowRow(f, it, units))
                }
            )
        )
    }
    // true turns on the Now-only temperature shrink in showBlocks.
    showBlocks(blocks, true)
}

private fun MainActivity.showBlocks(blocks: List<Pager.Block>, now: Boolean) {
    // Each call makes a new pager that fills body; the caller is responsible for what body held
    // before.
    newPager().also {
        it.layoutParams = FrameLayout.LayoutParams(-1, -1)
        // Oversized temperature type that spreads the Now page over more than one
        // page drops back to 64sp and the page is drawn again.
        if (now && fs <= 1.15f && nowTempSp > 64f) {
            it.onPacked = { pages ->
                if (pages > 1) {
                    nowTempSp = 64f
                    it.post { render() }
                }
            }
        }
        body.addView(it)
        it.setBlocks(blocks)
    }
}

/** The answer block: the current temperature with its conditions, or a sentence when there is no number. */
private fun MainActivity.headline(
    p: Place, f: Forecast?, head: Present.Headline, today: Day?, units: Units, now: Long
): View {
    // Three outcomes: an estimate layout, the normal large number, or a sentence from
    // Present.noNumber when there are no conditions or head has no number.
    val c = head.conditions
    val zone = f?.zone ?: deviceZone
    // nums is null without today's Day, and every high/low line below is then omitted.
    val nums = today?.let { "High ${units.t(it.high)}  Low ${units.t(it.low)}" }
    if (c != null && head.hasNumber) {
        val word = Wmo.words(c.code)
        val place = Present.forLabel(head, zone)
        // In the estimate layout the group holds the single description, and every child is hidden
        // from the reader. The visible saved label below calls Present.savedLabel again with the
        // same arguments.
        if (head.estimate) {
            // An estimate is read as one sentence, including when the data was saved.
            return Ui.vertical(this).apply {
                layoutParams = Ui.matchWrap()
                setPadding(m, Ui.dp(context, 14f), m, 0)
                contentDescription = listOfNotNull(
                    place,
                    units.tFull(c.temp), word, Present.savedLabel(head, deviceZone, now)
                ).joinToString(", ")
                addView(txt(place ?: "", 18f, 700).apply {
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                })
                addView(Ui.horizontal(context).apply {
                    setPadding(0, Ui.dp(context, 4f), 0, 0)
                    addView(icon(Wmo.icon(c.code, c.isDay), 56f, 3f))
                    addView(Ui.digits(context, units.t(c.temp), 44f, 700).apply {
                        setPadding(Ui.dp(context, 12f), 0, Ui.dp(context, 16f), 0)
                        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    })
                    addView(Ui.vertical(context).apply {
                        layoutParams = Ui.weighted()
                        addView(txt(word, 22f, 700).apply {
                            maxLines = 2; importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                        })
                        addView(txt("Feels like ${units.t(c.feels)}", 18f).apply {
                            setPadding(0, Ui.dp(context, 2f), 0, 0)
                            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                        })
                        nums?.let {
                            addView(Ui.digits(context, it, 18f).apply {
                                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                            })
                        }
                    })
                })
                val saved = Present.savedLabel(head, deviceZone, now)
                addView(txt(saved ?: "", 18f, 700).apply {
                    setPadding(0, Ui.dp(context, 4f), 0, 0)
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                })
            }
        }
        // At the largest text setting the number stays at 64sp.
        val temp = if (fs > 1.15f) 64f else nowTempSp
        return Ui.horizontal(this).apply {
            layoutParams = Ui.matchWrap()
            setPadding(m, Ui.dp(context, 14f), m, 0)
            gravity = Gravity.CENTER_VERTICAL
            addView(icon(Wmo.icon(c.code, c.isDay), if (temp >= 80f) 76f else 64f, 3.2f))
            addView(Ui.digits(context, units.t(c.temp), temp, 700).apply {
                setPadding(Ui.dp(context, 10f), 0, Ui.dp(context, 16f), 0)
                // Only the number carries a description (place plus full temperature). The
                // condition, feels-like and high/low texts stay readable on their own.
                contentDescription = listOfNotNull(place, "Temperature ${units.tFull(c.temp)}")
                    .joinToString(", ")
            })
            addView(Ui.vertical(context).apply {
                layoutParams = Ui.weighted()
                place?.let { addView(txt(it, 15f, 700)) }
                addView(txt(word, 22f, 700).apply { maxLines = 2 })
                addView(txt("Feels like ${units.t(c.feels)}", 18f).apply {
                    setPadding(0, Ui.dp(context, 4f), 0, 0)
                })
                nums?.let {
                    addView(Ui.digits(context, it, 18f).apply { setPadding(0, Ui.dp(context, 2f), 0, 0) })
                }
            })
        }
    }
    // Fallback when no number can be shown. The sentence is marked as a heading, and today's
    // range, if any, is prefixed with "Today: ".
    return Ui.vertical(this).apply {
        layoutParams = Ui.matchWrap()
        setPadding(m, Ui.dp(context, 16f), m, 0)
        addView(txt(Present.noNumber(head, now), 24f, 700).apply { setAccessibilityHeading(true) })
        nums?.let {
            addView(Ui.digits(context, "Today: $it", 18f).apply { setPadding(0, Ui.dp(context, 6f), 0, 0) })
        }
    }
}

/** A tall tappable heading with a trailing chevron; the reader hears [spoken]. */
private fun MainActivity.sectionLink(label: String, spoken: String, onTap: () -> Unit): View =
    Ui.horizontal(this).apply {
        // The row itself is the click target and carries the spoken text. The visible label is
        // hidden from the reader, and its weight pushes the chevron to the end.
        layoutParams =
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dpText(context, 48f))
        setPadding(m, 0, Ui.dp(context, 12f), 0)
        gravity = Gravity.CENTER_VERTICAL
        isClickable = true
        isFocusable = true
        contentDescription = spoken
        setOnClickListener { onTap() }
        addView(txt(label, 18f, 700).apply {
            layoutParams = Ui.weighted()
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            setAccessibilityHeading(true)
        })
        addView(chevron())
    }

/** One hour of the Now row, read as one sentence. */
private fun MainActivity.hourCell(h: Hour, zone: ZoneId, units: Units): View =
    Ui.vertical(this).apply {
        gravity = Gravity.CENTER_HORIZONTAL
        // clock, sky and temp are built once for the spoken sentence. The visible cells below
        // compute the same values again.
        val clock = Times.hour(h.time, zone)
        val sky = Wmo.words(h.code)
        val temp = units.t(h.temp)
        // The spoken chance uses the same 20.0 cut-off as the visible line. For example, a chance
        // of 15 gives no phrase and a blank cell, while 40 gives ", chance" followed by the
        // percent.
        val rain = h.chance?.takeIf { it >= 20.0 }?.let { ", chance ${Units.percent(it)}" } ?: ""
        contentDescription = "$clock, $sky, $temp$rain"
        fun centred(view: TextView): TextView =
            view.apply {
                gravity = Gravity.CENTER_HORIZONTAL
                layoutParams = Ui.matchWrap()
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
        addView(centred(Ui.digits(context, Times.hour(h.time, zone), 15f, 500)))
        // An unknown isDay is treated as day. The cast assumes icon() gives its view
        // LinearLayout.LayoutParams.
        addView(icon(Wmo.icon(h.code, h.isDay ?: true), 32f).apply {
            (layoutParams as LinearLayout.LayoutParams).setMargins(0, Ui.dp(context, 6f), 0, Ui.dp(context, 4f))
        })
        addView(centred(Ui.digits(context, units.t(h.temp), 22f, 700)))
        // The chance shows only from 20% up.
        addView(
            centred(Ui.digits(context, h.chance?.takeIf { it >= 20.0 }?.let { Units.percent(it) } ?: " ", 15f))
        )
    }

/** One row of details: the label above, the value, and an optional note below. */
private fun MainActivity.detailsRow(row: List<Triple<String, String, String>>): View =
    Ui.horizontal(this).apply {
        layoutParams = Ui.matchWrap()
        gravity = Gravity.TOP
        setPadding(m, Ui.dp(context, 12f), m, 0)
        // Every cell has an equal weight, so a chunk of 2 splits the row in halves and a chunk of
        // 4 in quarters. The note joins the spoken text and the view only when it is non-empty.
        row.forEach { (label, answer, note) ->
            addView(Ui.vertical(context).apply {
                layoutParams = Ui.weighted()
                contentDescription = "$label, $answer" +
                        (if (note.isNotEmpty()) ", $note" else "")
                addView(txt(label, 15f).apply { importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO })
                addView(Ui.digits(context, answer, 18f, 700).apply {
                    maxLines = 2
                    setPadding(0, Ui.dp(context, 3f), Ui.dp(context, 6f), 0)
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                })
                if (note.isNotEmpty()) addView(txt(note, 15f).apply {
                    maxLines = 2
                    setPadding(0, Ui.dp(context, 2f), Ui.dp(context, 6f), 0)
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                })
            })
        }
    }

/** Tomorrow with its conditions and range; the whole row opens the day. */
private fun MainActivity.tomorrowRow(f: Forecast, d: Day, units: Units): View =
    Ui.horizontal(this).apply {
        layoutParams = Ui.matchWrap()
        minimumHeight = Ui.dpText(context, 56f)
        setPadding(m, Ui.dp(context, 8f), Ui.dp(context, 12f), Ui.dp(context, 8f))
        gravity = Gravity.CENTER_VERTICAL
        isClickable = true
        isFocusable = true
        // One nullable value drives both the spoken chance and the visible "Chance" line, so both
        // are present or both are missing.
        val chanceSpoken = d.chanceMax?.let { Units.percent(it) }
        contentDescription =
            listOfNotNull(
                "Tomorrow",
                Wmo.words(d.code),
                "low ${units.t(d.low)}",
                "high ${units.t(d.high)}",
                chanceSpoken?.let { "chance $it" },
                "Open the day"
            ).joinToString(", ")
        // The whole row opens the same sheet as a tap on that day in the Days list.
        setOnClickListener { daySheet(f, d) }

        addView(icon(Wmo.icon(d.code), 36f).apply {
            (layoutParams as LinearLayout.LayoutParams).rightMargin = Ui.dp(context, 12f)
        })
        addView(Ui.vertical(context).apply {
            layoutParams = Ui.weighted()
            addView(txt("Tomorrow", 18f, 700))
            addView(txt(Wmo.words(d.code), 15f).apply {
                maxLines = 2; setPadding(0, Ui.dp(context, 2f), Ui.dp(context, 8f), 0)
            })
        })
        addView(Ui.vertical(context).apply {
            gravity = Gravity.END
            setPadding(0, 0, Ui.dp(context, 8f), 0)
            addView(
                Ui.digits(context, "${units.t(d.low)} to ${units.t(d.high)}", 18f, 700)
                    .apply { gravity = Gravity.END }
            )
            chanceSpoken?.let {
                addView(Ui.digits(context, "Chance $it", 15f).apply { gravity = Gravity.END })
            }
        })
        addView(chevron())
        // One reader focus for the whole row.
        for (i in 0 until childCount) getChildAt(i).importantForAccessibility =
            View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

/** The alert band at the top of Now: the first warning, its end time and how many
 *  more there are. Tapping it opens the full text. */
fun MainActivity.alertBar(a: AlertState.Active, zone: ZoneId, now: Long): View {
    // Precondition: alerts must hold at least one warning, because element 0 is read unguarded.
    val top = a.alerts[0]
    val more = a.alerts.size - 1
    // For example, three alerts where the first has an end time read "<event> until <time>, and 2
    // more". With one alert and no end time, only the event name is shown.
    val heading = top.event +
            (top.until?.let { " until ${Times.until(it, zone, now)}" } ?: "") +
            (if (more > 0) ", and $more more" else "")
    return Ui.vertical(this).apply {
        layoutParams = Ui.matchWrap()
        setPadding(m, Ui.dp(context, 10f), m, 0)
        addView(Ui.horizontal(context).apply {
            minimumHeight = Ui.dpText(context, 48f)
            setPadding(Ui.dp(context, 14f), Ui.dp(context, 8f), Ui.dp(context, 8f), Ui.dp(context, 8f))
            // Dark INK background with PAPER-coloured text and arrow. The inner row is the click
            // target and has a 48 minimum height.
            background = Ui.rounded(context, Palette.INK, null, 10f)
            gravity = Gravity.CENTER_VERTICAL
            isClickable = true
            isFocusable = true
            contentDescription = "$heading. Open the alert"
            setOnClickListener { alertSheet(a, zone) }
            addView(
                Ui.text(context, heading, 17f, 700, Palette.PAPER).apply {
                    layoutParams = Ui.weighted()
                    maxLines = 3
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                }
            )
            addView(ImageView(context).apply {
                setImageDrawable(IconDrawable(Icon.NEXT, Ui.dp(context, 22f), Palette.PAPER))
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            })
        }, Ui.matchWrap())
    }
}

private fun MainActivity.alertSheet(a: AlertState.Active, zone: ZoneId) {
    // The time is read when the sheet opens, so stamps are relative to that moment rather than to
    // the render that built the bar.
    val now = Weather.clock()
    // The title is the event name for exactly one alert, otherwise the count, such as "3 alerts".
    val sheet = Sheet(this, a.alerts.singleOrNull()?.event ?: "${a.alerts.size} alerts", false) { host.close() }
    val blocks = ArrayList<Pager.Block>()
    a.alerts.forEach { w ->
        // With several warnings each one starts with its own event name.
        if (a.alerts.size > 1) blocks.add(Pager.Block(line(w.event, 20f, 700, 16f)))
        // With both times the period reads "From A until B". With only an end time, "until B" is
        // capitalised to "Until B". With neither, the period is empty.
        val period = listOfNotNull(
            w.effective?.let { "From ${Times.stamp(it, zone, now)}" },
            w.until?.let { "until ${Times.stamp(it, zone, now)}" }
        ).joinToString(" ").replaceFirstChar { it.uppercase() }
        // An alert with neither time gives just its severity.
        blocks.add(Pager.Block(line(if (period.isEmpty()) "${w.severity}." else "${w.severity}. $period.", 17f, 700, 14f)))
        if (w.area.isNotEmpty()) blocks.add(Pager.Block(line(w.area, 17f, 400, 8f)))
        paragraphs(w.description).forEach { blocks.add(Pager.Block(line(it, 17f, 400, 12f))) }
        if (w.instruction.isNotEmpty()) {
            blocks.add(Pager.Block(line("What to do", 17f, 700, 16f), keepWithNext = true))
            paragraphs(w.instruction).forEach { blocks.add(Pager.Block(line(it, 17f, 400, 8f))) }
        }
        // An empty sender falls back to the fixed wording in the string.
        val issuedBy = w.sender.ifEmpty { "the National Weather Service" }
        blocks.add(
            Pager.Block(line("From $issuedBy. Checked ${Times.stamp(a.checkedAt, deviceZone, now)}.", 15f, 400, 14f))
        )
    }
    // The alert's blocks go on a plain Pager inside the sheet, padded 8 at the bottom.
    sheet.body.addView(Pager(this).apply {
        layoutParams = Ui.fill()
        setPadding(0, 0, 0, Ui.dp(context, 8f))
        setBlocks(blocks)
    })
    host.open(sheet)
}

/** Break one warning into readable units without changing its words: blank lines
 *  separate paragraphs, single newlines become spaces, and a paragraph longer than
 *  600 characters is split at sentence ends into parts of about 500. */
private fun paragraphs(t: String): List<String> {
    // The blank-line pattern also accepts whitespace between the two newlines. For example, "A.\n
    // \nB\nC" becomes ["A.", "B C"], and empty pieces are dropped.
    val units =
        t.split(Regex("\\n\\s*\\n")).map { it.replace(Regex("\\s*\\n\\s*"), " ").trim() }.filter(String::isNotEmpty)

    // Sentences are packed greedily. A new part starts only when sb already holds text and adding
    // the next sentence would pass 500. A single sentence longer than 500 stays whole. The joining
    // space is not counted: 300 plus a 200-character sentence passes the check and yields 501
    // characters.
    fun split(p: String): List<String> {
        if (p.length <= 600) return listOf(p)
        val parts = ArrayList<String>()
        val sb = StringBuilder()
        // The lookbehind splits on the whitespace after ., ! or ?, so each sentence keeps its own
        // punctuation.
        p.split(Regex("(?<=[.!?])\\s+")).forEach { s ->
            if (sb.isNotEmpty() && sb.length + s.length > 500) {
                parts.add(sb.toString())
                sb.clear()
            }
            if (sb.isNotEmpty()) sb.append(' ')
            sb.append(s)
        }
        if (sb.isNotEmpty()) parts.add(sb.toString())
        return parts
    }

    return units.flatMap(::split)
}

/** Shown on Hours and Days while there is no forecast for the place. */
private fun MainActivity.nothingSaved(p: Place) {
    // A full-size column replaces the page. The Update instruction appears only when no update is
    // running.
    body.addView(
        Ui.vertical(this).apply {
            addView(line(
                if (Weather.isUpdating(p.id)) "Getting the forecast for ${p.name}."
                else "No forecast saved yet.",
                22f, 700, 24f))
            addView(status(p, 12f))
            if (!Weather.isUpdating(p.id)) {
                addView(line("Tap the Update button at the top right to get it.",
                    17f, 400, 12f))
            }
        }, FrameLayout.LayoutParams(-1, -1))
}

// -- Hours --

fun MainActivity.hoursPage(p: Place, f: Forecast?, now: Long) {
    // Hours and Days share the same empty state through nothingSaved.
    if (f == null) {
        nothingSaved(p)
        return
    }
    val units = Weather.units
    val page = Ui.vertical(this).apply {
        addView(status(p, 8f))
        addView(Ui.horizontal(this@hoursPage).apply {
            layoutParams = Ui.matchWrap()
            setPadding(m, Ui.dp(context, 8f), m, Ui.dp(context, 4f))
            // One toggle button per HoursView entry, labelled Chart for CHART and Table for any
            // other entry. Tapping the selected one does nothing; otherwise the choice is stored
            // and the page rebuilds.
            MainActivity.HoursView.entries.forEach { v ->
                addView(
                    Ui.button(
                        context,
                        if (v == MainActivity.HoursView.CHART) "Chart" else "Table", hoursView == v,
                        height = 48f, textSp = 16f
                    ) {
                        if (hoursView != v) {
                            hoursView = v
                            render()
                        }
                    }.apply {
                        // Every non-CHART button gets a 12 left gap. The spoken label adds ",
                        // shown" to the selected one.
                        if (v != MainActivity.HoursView.CHART) {
                            (layoutParams as LinearLayout.LayoutParams).leftMargin = Ui.dp(context, 12f)
                        }
                        contentDescription =
                            (if (v == MainActivity.HoursView.CHART) "Chart" else "Table") +
                                    if (hoursView == v) ", shown" else ""
                    }
                )
            }
        })
    }
    if (hoursView == MainActivity.HoursView.CHART) {
        // Next 24 hours starting now; a shorter stretch is named as such.
        val hours = Freshness.hoursFrom(f, now, 24)
        val blocks = ArrayList<Pager.Block>()
        // Fewer than 24 hours left gives, for example, "The next 10 hours".
        val title = if (hours.size < 24) "The next ${hours.size} hours" else "Next 24 hours"
        // Title, chart and summary sit in one block built with whole = true.
        blocks.add(Pager.Block(Ui.vertical(this).apply {
            setPadding(0, Ui.dp(context, 6f), 0, Ui.dp(context, 6f))
            addView(line(title, 20f, 700).apply { setAccessibilityHeading(true) })
            addView(ChartView(context, hours, units, f.zone).apply {
                setPadding(m, 0, m, 0)
            }, Ui.fill().apply { topMargin = Ui.dp(context, 6f) })
            chartSummary(hours, units, f.zone).forEach { addView(line(it, 18f, 500, 6f)) }
        }, whole = true))
        // Both paths add the pager to page and page to body before calling setBlocks.
        val pager = newPager().also { it.layoutParams = Ui.fill() }
        page.addView(pager)
        body.addView(page, FrameLayout.LayoutParams(-1, -1))
        pager.setBlocks(blocks)
        return
    }
    // The table covers the next 48 hours; each page header repeats the date of
    // its first row and the column headings.
    val today = Freshness.today(f, now)
    val hours = Freshness.hoursFrom(f, now, 48)
    val blocks = ArrayList<Pager.Block>()
    val days = HashMap<Int, LocalDate>()
    var last: LocalDate? = null
    // A date heading goes in only when the date changes after the first row, because the first
    // date comes from the page header. days maps the block index of each hour row to its date, and
    // headings have no entry. For example, rows at 22:00 and 23:00 on D1 and 00:00 on D2 give
    // blocks [row, row, heading D2, row] and days {0: D1, 1: D1, 3: D2}.
    hours.forEach { h ->
        val day = Times.date(h.time, f.zone)
        if (day != last && last != null) {
            blocks.add(Pager.Block(dateHeading(day, today), keepWithNext = true))
        }
        last = day
        days[blocks.size] = day
        // Each row is keyed by its hour's time.
        blocks.add(Pager.Block(tableRow(h, f.zone, units), key = h.time))
    }
    val pager = newPager().also { it.layoutParams = Ui.fill() }
    // For an index that days maps (an hour row), the header repeats that row's date above the
    // column headings. For any other index, such as a heading block, only the column headings
    // appear.
    pager.pageHeader = { index ->
        Ui.vertical(this).apply {
            layoutParams = Ui.matchWrap()
            days[index]?.let { day -> addView(dateHeading(day, today)) }
            addView(tableHeadings())
        }
    }
    page.addView(pager)
    body.addView(page, FrameLayout.LayoutParams(-1, -1))
    pager.setBlocks(blocks)
}

private fun chartSummary(hours: List<Hour>, units: Units, zone: ZoneId): List<String> {
    val out = arrayListOf<String>()
    // extremes gives a (Hour, value) pair for the warmest and coldest hour. When it returns null,
    // the High/Low sentence is left out and only the chance sentence remains.
    Outlook.extremes(hours, units)?.let { (warm, cool) ->
        val warmest = warm.second
        val coldest = cool.second
        out.add("High $warmest° at ${Times.hour(warm.first.time, zone)}. " +
                "Low $coldest° at ${Times.hour(cool.first.time, zone)}.")
    }
    out.add(Outlook.chanceWords(Outlook.chance(hours), zone) + ".")
    return out
}

/** The date above a run of hours; Today and Tomorrow are named as well. */
private fun MainActivity.dateHeading(d: LocalDate, today: LocalDate): TextView {
    // Only the exact labels "Today" and "Tomorrow" add the day name; every other day shows only
    // the long date.
    val day = Times.dayLabel(d, today)
    val label = if (day == "Today" || day == "Tomorrow") "$day, ${Times.dayLong(d)}"
    else Times.dayLong(d)
    return txt(label, 18f, 700).apply {
        setPadding(m, Ui.dp(context, 10f), m, Ui.dp(context, 2f))
        layoutParams = Ui.matchWrap()
        setAccessibilityHeading(true)
    }
}

/** One heading over each column of the hour table. */
private fun MainActivity.tableHeadings(): View = Ui.horizontal(this).apply {
    layoutParams = Ui.matchWrap()
    setPadding(m, Ui.dp(context, 4f), m, Ui.dp(context, 4f))
    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    listOf("Time", "Conditions", "Temp", "Chance", "Wind").forEachIndexed { i, label ->
        addView(txt(label, 15f, 700).apply {
            layoutParams = Ui.weighted(TABLE[i])
            // Temp and Chance are end-aligned, and Chance's 10 end padding and Wind's 10 start
            // padding match tableRow, so headings stay over their cells.
            gravity = if (i == 2 || i == 3) Gravity.END else Gravity.START
            if (i == 3) setPadding(0, 0, Ui.dp(context, 10f), 0)
            if (i == 4) setPadding(Ui.dp(context, 10f), 0, 0, 0)
        })
    }
}

private fun MainActivity.tableRow(h: Hour, zone: ZoneId, units: Units): View =
    Ui.horizontal(this).apply {
        layoutParams = Ui.matchWrap()
        minimumHeight = Ui.dpText(context, 48f)
        setPadding(m, Ui.dp(context, 2f), m, Ui.dp(context, 2f))
        gravity = Gravity.CENTER_VERTICAL
        // One description for the whole row; the cells are for sight.
        contentDescription = "${Times.hour(h.time, zone)}, ${Wmo.words(h.code)}, ${units.t(h.temp)}, " +
                "chance ${h.chance?.let { Units.percent(it) } ?: "Not available"}, " +
                "wind ${units.wind(h.windSpeed, h.windDir)}"
        addView(Ui.digits(context, Times.hour(h.time, zone), 18f).apply {
            layoutParams = Ui.weighted(TABLE[0])
        })
        addView(Ui.horizontal(context).apply {
            layoutParams = Ui.weighted(TABLE[1])
            gravity = Gravity.CENTER_VERTICAL
            addView(icon(Wmo.icon(h.code, h.isDay ?: true), 28f))
            addView(txt(Wmo.words(h.code), 15f).apply {
                maxLines = 2; setPadding(Ui.dp(context, 8f), 0, Ui.dp(context, 4f), 0)
            })
        })
        addView(Ui.digits(context, units.t(h.temp), 20f, 700).apply {
            layoutParams = Ui.weighted(TABLE[2])
            gravity = Gravity.END
        })
        // On screen a missing chance shows "--", while the row's spoken text says "Not available".
        addView(Ui.digits(context, h.chance?.let { Units.percent(it) } ?: "--", 18f).apply {
            layoutParams = Ui.weighted(TABLE[3])
            gravity = Gravity.END
            setPadding(0, 0, Ui.dp(context, 10f), 0)
        })
        addView(Ui.digits(context, units.wind(h.windSpeed, h.windDir), 15f).apply {
            layoutParams = Ui.weighted(TABLE[4])
            maxLines = 2
            setPadding(Ui.dp(context, 10f), 0, 0, 0)
        })
        for (i in 0 until childCount) getChildAt(i).importantForAccessibility =
            View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

// -- Days --

/** One row per day. Wide screens get a range bar on the week's own scale; when the
 *  columns leave too little room, the day and its conditions share one column. */
fun MainActivity.daysPage(p: Place, f: Forecast?, now: Long) {
    if (f == null) {
        nothingSaved(p)
        return
    }
    val units = Weather.units
    val today = Freshness.today(f, now)
    val days = Freshness.days(f, now)
    // degrees can give null, and mapNotNull drops those values. lo and hi span all lows and highs,
    // falling back to 0 and 1 when there are none. For example, lows [40, 45] and highs [60, 62]
    // give a 40 to 62 scale.
    val lows = days.mapNotNull { units.degrees(it.low) }
    val highs = days.mapNotNull { units.degrees(it.high) }
    val lo = (lows + highs).minOrNull() ?: 0
    val hi = (lows + highs).maxOrNull() ?: 1
    val width = resources.displayMetrics.run { widthPixels / density } - 40f
    val withRange = width >= 480f
    // narrow is set when the room left after fs × 236, the icon column and either the bar's 120 or
    // an 8 gap falls under 110. For example, with fs 1 and a 440 width the bar is off, 440 − 236 −
    // 8 = 196, and narrow holds only when DayCols.ICON exceeds 86.
    val narrow = width - fs * 236f - DayCols.ICON - (if (withRange) 120f else 8f) < 110f
    val page = Ui.vertical(this)
    page.addView(status(p, 8f))
    page.addView(daysHeadings(withRange, narrow))
    page.addView(Ui.hairline(this))
    // Rows are taller only when narrow and fs above 1.15 coincide.
    val rowHeight = if (narrow && fs > 1.15f) 62f else 52f
    val rows = PagedListView<Day>(this, rowHeight) { d, _ ->
        dayRow(f, d, today, units, if (withRange) lo to hi else null, narrow)
    }
    // hideSinglePage is set, and the list is stored in paged before being attached.
    rows.hideSinglePage = true
    rows.compactBar()
    rows.layoutParams = Ui.fill()
    paged = rows
    page.addView(rows)
    body.addView(page, FrameLayout.LayoutParams(-1, -1))
    // The items are set after the list is attached, starting at the first page.
    rows.setItems(days, PagedListView.Place.FIRST)
}

private fun MainActivity.daysHeadings(bar: Boolean, narrow: Boolean): View = Ui.horizontal(this).apply {
    layoutParams = Ui.matchWrap()
    setPadding(m, Ui.dp(context, 8f), m, Ui.dp(context, 4f))
    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    // h adds one bold heading with the given layout and end-aligns it when end is true.
    fun h(label: String, params: LinearLayout.LayoutParams, end: Boolean = false) {
        addView(txt(label, 15f, 700).apply {
            layoutParams = params
            if (end) gravity = Gravity.END
        })
    }
    if (narrow) {
        // The margin matches the row's 32 icon plus its 8 right margin.
        h("Day and conditions", Ui.weighted(1f).apply { leftMargin = Ui.dp(context, DayCols.ICON) })
    } else {
        h("Day", LinearLayout.LayoutParams(Ui.dpText(context, DayCols.DAY), -2))
        h("Conditions", Ui.weighted(1f).apply { leftMargin = Ui.dp(context, DayCols.ICON) })
    }
    h("Low", LinearLayout.LayoutParams(Ui.dpText(context, DayCols.LOW), -2), true)
    if (bar) {
        // The spacer's 0.9 weight equals the RangeBar's weight in dayRow, so Low and High headings
        // line up with the columns on either side of the bar.
        addView(View(context), LinearLayout.LayoutParams(0, 1, 0.9f))
    }
    // High gets the same 8 left gap as dayRow when there is no bar, and no gap when there is one.
    h("High", LinearLayout.LayoutParams(Ui.dpText(context, DayCols.HIGH), -2).apply {
        leftMargin = Ui.dp(context, if (bar) 0f else 8f)
    })
    h("Chance", LinearLayout.LayoutParams(Ui.dpText(context, DayCols.CHANCE), -2), true)
}

/** A day's row. The whole row opens the day and is read as one sentence. */
private fun MainActivity.dayRow(
    f: Forecast, d: Day, today: LocalDate, units: Units, scale: Pair<Int, Int>?, narrow: Boolean
): View = Ui.horizontal(this).apply {
    setPadding(m, 0, m, 0)
    gravity = Gravity.CENTER_VERTICAL
    isClickable = true
    isFocusable = true
    setOnClickListener { daySheet(f, d) }
    // day is compared as a string below: "Today" and "Tomorrow" replace the date text, and any
    // other label goes into the spoken text as given.
    val day = Times.dayLabel(d.date, today)
    val amount = dayAmount(d, units)
    contentDescription = listOfNotNull(
        day, Wmo.words(d.code), "low ${units.t(d.low)}", "high ${units.t(d.high)}",
        d.chanceMax?.let { "chance ${Units.percent(it)}" }, amount
    ).joinToString(", ")
    // The short month uses Locale.US, so a date such as 5 March reads "Mar 5" whatever the device
    // locale.
    val date = if (day == "Today" || day == "Tomorrow") day
    else d.date.month.getDisplayName(TextStyle.SHORT, Locale.US) + " " + d.date.dayOfMonth
    if (narrow) {
        addView(icon(Wmo.icon(d.code), 32f).apply {
            (layoutParams as LinearLayout.LayoutParams).rightMargin = Ui.dp(context, 8f)
        })
        addView(Ui.vertical(context).apply {
            layoutParams = Ui.weighted(1f)
            setPadding(0, 0, Ui.dp(context, 6f), 0)
            // In the narrow layout one bold line carries the weekday and the day of month, with
            // the conditions below it.
            addView(txt(if (day == "Today" || day == "Tomorrow") day
                else Times.weekday(d.date) + " " + d.date.dayOfMonth, 18f, 700))
            addView(txt(Wmo.words(d.code), 15f).apply { maxLines = 2 })
        })
    } else {
        addView(Ui.vertical(context).apply {
            layoutParams = LinearLayout.LayoutParams(Ui.dpText(context, DayCols.DAY), -2)
            addView(txt(Times.weekday(d.date), 18f, 700))
            addView(txt(date, 15f))
        })
        addView(icon(Wmo.icon(d.code), 32f).apply {
            (layoutParams as LinearLayout.LayoutParams).rightMargin = Ui.dp(context, 8f)
        })
        addView(txt(Wmo.words(d.code), 15f).apply {
            layoutParams = Ui.weighted(1f); maxLines = 2
            setPadding(0, 0, Ui.dp(context, 6f), 0)
        })
    }
    addView(Ui.digits(context, units.t(d.low), 20f, 500).apply {
        layoutParams = LinearLayout.LayoutParams(Ui.dpText(context, DayCols.LOW), -2)
        gravity = Gravity.END
    })
    // scale is null when the screen is too narrow for the bar. The bar's 0.9 weight matches the
    // spacer in daysHeadings.
    scale?.let {
        // The day's range drawn on the week's own scale.
        addView(
            RangeBar(
                context, units.degrees(d.low),
                units.degrees(d.high), it.first, it.second
            ).apply {
                setPadding(Ui.dp(context, 10f), 0, Ui.dp(context, 10f), 0)
            },
            LinearLayout.LayoutParams(0, Ui.dp(context, 20f), 0.9f)
        )
    }
    addView(Ui.digits(context, units.t(d.high), 20f, 700).apply {
        layoutParams = LinearLayout.LayoutParams(Ui.dpText(context, DayCols.HIGH), -2).also {
            it.leftMargin = Ui.dp(context, if (scale != null) 0f else 8f)
        }
    })

    addView(Ui.vertical(context).apply {
        layoutParams = LinearLayout.LayoutParams(Ui.dpText(context, DayCols.CHANCE), -2)
        gravity = Gravity.END
        addView(Ui.digits(context, d.chanceMax?.let { Units.percent(it) } ?: "--", 18f, 700)
            .apply { gravity = Gravity.END })
        amount?.let {
            addView(Ui.digits(context, it, 15f).apply { gravity = Gravity.END; maxLines = 1 })
        }
    })
    // Every child is hidden so the row's single description is all the reader hears.
    for (i in 0 until childCount) getChildAt(i).importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
}

/** The day's amount: snowfall first, else rain and melted snow, each only above a small floor. */
private fun dayAmount(d: Day, units: Units): String? {
    val snow = d.snowSum
    val precip = d.precipSum
    // Snow wins whenever it reaches its floor, even if there was rain too. If neither sum reaches
    // its floor, the result is null, and the day's row then shows no amount line and omits it from
    // the spoken text.
    return when {
        snow != null && snow >= 0.25 -> units.snow(snow)
        precip != null && precip >= 0.254 -> units.rain(precip)
        else -> null
    }
}

fun MainActivity.daySheet(f: Forecast, d: Day) {
    val units = Weather.units
    val sheet = Sheet(this, Times.dayLong(d.date), false) { host.close() }
    val blocks = ArrayList<Pager.Block>()
    // row adds one labelled line with an empty middle argument and an end-aligned bold value.
    fun row(label: String, value: String) {
        val answer = txt(value, 17f, 700).apply { gravity = Gravity.END }
        blocks.add(Pager.Block(Rows.row(this, label, "", answer)))
    }
    // The summary sentence comes first, then the optional chart with its summary, then the fixed
    // rows.
    blocks.add(
        Pager.Block(
            line(
                "${Wmo.words(d.code)}. High ${units.t(d.high)}, " +
                        "low ${units.t(d.low)}.", 18f, 700, 14f
            )
        )
    )
    // The day's hours as a chart, with the same summary the Hours chart gives.
    f.hoursOf(d.date).takeIf { it.isNotEmpty() }?.let { hours ->
        val zone = f.zone
        blocks.add(
            Pager.Block(
                ChartView(this, hours, units, zone).apply {
                    layoutParams = LinearLayout.LayoutParams(-1, Ui.dpText(context, 230f))
                    setPadding(m, Ui.dp(context, 12f), m, 0)
                }))
        blocks.add(
            Pager.Block(
                line(
                    chartSummary(hours, units, f.zone).joinToString(" "), 17f, 400, 6f
                )))
    }
    // Empty parts are dropped so no stray comma appears. The gust text is lowercased to read as
    // part of the same phrase.
    val wind = listOf(
        units.wind(d.windMax, d.windDir),
        units.gusts(d.gustMax, d.windMax).lowercase(Locale.ROOT)
    ).filter(String::isNotEmpty).joinToString(", ")
    row("Wind", wind)
    row("Chance of rain or snow", d.chanceMax?.let { Units.percent(it) } ?: "Not available")
    row("Rain and melted snow", units.rainAmount(d.precipSum))
    row("Snowfall", units.snowAmount(d.snowSum))
    row("UV", Units.uv(d.uvMax))
    row("Sunrise", d.sunrise?.let { Times.clock(it, f.zone) } ?: "Not available")
    row("Sunset", d.sunset?.let { Times.clock(it, f.zone) } ?: "Not available")

    // A plain Pager holds the sheet's blocks, filling the sheet body.
    sheet.body.addView(Pager(this).apply {
        layoutParams = Ui.fill()
        setBlocks(blocks)
    })
    host.open(sheet)
}
