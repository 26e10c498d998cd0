/*
 * Stand-in data: a small gazetteer of real places, shared by the stand-ins in this folder (geocoding
 * search, the time zone of a point, weather.gov coverage, ipapi.co's town and the map's place
 * labels), used by runs and tests here; not any real service's data.
 */
package com.dorlarex.weather.stubs

import com.dorlarex.weather.core.Towns
import java.text.Normalizer
import java.time.ZoneId

/** A place of the gazetteer. [office] is the weather.gov forecast office ("BOU Denver CO"), US only. */
class Spot(
    val name: String,
    val region: String,
    val country: String,
    val code: String,
    val lat: Double,
    val lon: Double,
    val zone: ZoneId,
    val population: Int,
    val zips: List<String>,
    val office: String?,
) {
    /** The map's class of the place, by its size. */
    val kind: String get() = when {
        population >= 40_000 -> "city"
        population >= 5_000 -> "town"
        else -> "village"
    }
}

object Gazetteer {
    // name | region | country | code | lat | lon | zone | population | ZIP codes | forecast office
    private const val TABLE = """
Boulder|Colorado|United States|US|40.01499|-105.27055|America/Denver|108250|80302 80301 80303 80304 80305|BOU Denver CO
Longmont|Colorado|United States|US|40.16721|-105.10193|America/Denver|98885|80501|BOU Denver CO
Louisville|Colorado|United States|US|39.97776|-105.13193|America/Denver|21226|80027|BOU Denver CO
Lyons|Colorado|United States|US|40.22471|-105.27138|America/Denver|2100|80540|BOU Denver CO
Nederland|Colorado|United States|US|39.96138|-105.51083|America/Denver|1471|80466|BOU Denver CO
Springfield|Illinois|United States|US|39.80172|-89.64371|America/Chicago|114394|62701 62702 62703 62704|ILX Lincoln IL
Chatham|Illinois|United States|US|39.67616|-89.70454|America/Chicago|14000|62629|ILX Lincoln IL
Rochester|Illinois|United States|US|39.74949|-89.53176|America/Chicago|3700|62563|ILX Lincoln IL
Springfield|Missouri|United States|US|37.21533|-93.29824|America/Chicago|169176|65806|SGF Springfield MO
Springfield|Massachusetts|United States|US|42.10148|-72.58981|America/New_York|155929|01103|BOX Boston/Norton MA
Burlington|Vermont|United States|US|44.47588|-73.21207|America/New_York|44743|05401|BTV Burlington VT
New York|New York|United States|US|40.71427|-74.00597|America/New_York|8804190|10001|OKX Upton NY
Chicago|Illinois|United States|US|41.85003|-87.65005|America/Chicago|2746388|60601|LOT Chicago IL
Miami|Florida|United States|US|25.77427|-80.19366|America/New_York|442241|33101|MFL Miami FL
Seattle|Washington|United States|US|47.60621|-122.33207|America/Los_Angeles|737015|98101|SEW Seattle WA
Austin|Texas|United States|US|30.26715|-97.74306|America/Chicago|961855|78701|EWX Austin/San Antonio TX
Paris|Texas|United States|US|33.66094|-95.55551|America/Chicago|24476|75460|FWD Fort Worth TX
Birmingham|Alabama|United States|US|33.52066|-86.80249|America/Chicago|200733|35203|BMX Birmingham AL
London|England|United Kingdom|GB|51.50853|-0.12574|Europe/London|8961989||
Birmingham|England|United Kingdom|GB|52.48142|-1.89983|Europe/London|1144919||
Paris|Île-de-France|France|FR|48.85341|2.3488|Europe/Paris|2138551||
Berlin|Berlin|Germany|DE|52.52437|13.41053|Europe/Berlin|3426354||
Toronto|Ontario|Canada|CA|43.70011|-79.4163|America/Toronto|2600000||
London|Ontario|Canada|CA|42.98339|-81.23304|America/Toronto|422324||
Sydney|New South Wales|Australia|AU|-33.86785|151.20732|Australia/Sydney|4627345||
Tokyo|Tokyo|Japan|JP|35.6895|139.69171|Asia/Tokyo|8336599||
Reykjavík|Capital Region|Iceland|IS|64.13548|-21.89541|Atlantic/Reykjavik|118918||
Singapore||Singapore|SG|1.28967|103.85007|Asia/Singapore|3547809||
"""

    val places: List<Spot> = TABLE.trim().lines().map { line ->
        val f = line.split("|")
        Spot(
            f[0], f[1], f[2], f[3], f[4].toDouble(), f[5].toDouble(), ZoneId.of(f[6]), f[7].toInt(),
            f[8].split(" ").filter { it.isNotEmpty() }, f[9].ifEmpty { null },
        )
    }

    fun nearest(lat: Double, lon: Double): Spot = places.minBy { Towns.km(lat, lon, it.lat, it.lon) }

    /** Lower case without accents, for matching what a person types. */
    fun fold(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}"), "").lowercase().trim()

    /**
     * "Springfield" (the largest of that name), or "Springfield, Illinois" with the region, country
     * code or country after the comma. Null when no place fits.
     */
    fun named(text: String): Spot? {
        val parts = text.split(",").map(::fold)
        val qualifier = parts.getOrNull(1)
        return places.filter { fold(it.name) == parts[0] }
            .filter { qualifier == null || qualifier in listOf(fold(it.region), fold(it.code), fold(it.country)) }
            .maxByOrNull { it.population }
    }
}
