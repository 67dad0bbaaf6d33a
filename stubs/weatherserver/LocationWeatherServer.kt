/*
 * Stands in for the location info and weather server (the "weather" server of store.StoreConfig).
 * A small HTTP server on 127.0.0.1 that computes its answers from the request:
 *   GET /location?id=ID, /location?lat=LAT&lon=LON or /location?ip=auto (where the caller is)
 *       -> {"server": {...}} as LocationInfo reads it
 *   GET /weather?id=ID&request=current|forecast       -> a weather record as weather.WeatherRecord reads it
 *   GET /stations?lat=LAT&lon=LON                     -> {"station": [...]}, the stations nearest first
 *   GET /station/weather?location=ID&station=SID      -> {"weather": {...}} what the station last observed
 *   POST /v2/weather (form fields)                    -> a weather report, kept in [reports]
 * Weather stations stand on a 0.25 degree grid (not in every cell); a location's own station is the
 * nearest one. Stations observe every 30 (airports, "metar") or 10 minutes, and some lag hours behind.
 * Ids are coordinate grid cells (0.1 degree), names are made from the coordinates, and the weather
 * is a deterministic function of the location and the hour. Point the app at it with
 * StoreConfig.setServerUrl("weather", server.url).
 */
package weatherserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.roundToInt

class LocationWeatherServer(private val clock: () -> Long = System::currentTimeMillis) {
    private var server: HttpServer? = null

    /**
     * The base URL, such as "http://127.0.0.1:PORT"; the server must be started.
     */
    val url: String
        get() = "http://127.0.0.1:" + checkNotNull(server) { "not started" }.address.port

    /**
     * Requests answered so far, as "path?query".
     */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    /**
     * The weather reports posted so far, their form fields in order.
     */
    val reports: MutableList<Map<String, String>> = java.util.Collections.synchronizedList(ArrayList())

    fun start(): LocationWeatherServer {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.createContext("/location") { answer(it) { q -> location(q) } }
        s.createContext("/weather") { answer(it) { q -> weather(q) } }
        s.createContext("/stations") { answer(it) { q -> stations(q) } }
        s.createContext("/station/weather") { answer(it) { q -> stationWeather(q) } }
        s.createContext("/v2/weather") { answer(it) { q -> report(it, q) } }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun answer(exchange: HttpExchange, handler: (Map<String, String>) -> JsonObject?) {
        exchange.use { e ->
            requests.add(e.requestURI.path + "?" + (e.requestURI.rawQuery ?: ""))
            val query = parseQuery(e.requestURI.rawQuery).toMutableMap()
            // "ip=auto" asks where the caller's own address is.
            if (query["ip"] == "auto") query["ip"] = e.remoteAddress.address.hostAddress
            val json = try {
                handler(query)
            } catch (x: IllegalArgumentException) {
                null
            }
            val body = (json?.toString() ?: "{\"error\":\"bad request\"}").toByteArray(Charsets.UTF_8)
            e.responseHeaders.add("Content-Type", "application/json")
            e.sendResponseHeaders(if (json != null) 200 else 400, body.size.toLong())
            e.responseBody.write(body)
        }
    }

    private fun parseQuery(raw: String?): Map<String, String> {
        if (raw.isNullOrEmpty()) return emptyMap()
        return raw.split("&").filter { it.contains("=") }.associate {
            val i = it.indexOf('=')
            URLDecoder.decode(it.substring(0, i), "UTF-8") to URLDecoder.decode(it.substring(i + 1), "UTF-8")
        }
    }

    private fun location(q: Map<String, String>): JsonObject? {
        val cell = q["id"]?.let { Cell.ofId(it) }
            ?: q["ip"]?.let { Cell.ofAddress(it) }
            ?: Cell.of(q["lat"]?.toDoubleOrNull() ?: return null, q["lon"]?.toDoubleOrNull() ?: return null)
        val server = obj(
            "id" to str(cell.id),
            "name" to str(cell.name),
            "serverName" to str("${cell.countryId}/${cell.regionId}/${cell.id}"),
            "latitude" to num(cell.latitude),
            "longitude" to num(cell.longitude),
            "offset" to num((cell.longitude / 15.0).roundToInt().toDouble()),
            "region" to obj("id" to str(cell.regionId), "radar" to JsonPrimitive(cell.hasRadar)),
            "country" to obj("temperatures" to JsonArray((0 until 12).map { num(Climate.monthlyMean(cell.countryLatitude, it)) })),
        )
        val station = WeatherStation.near(cell.latitude, cell.longitude).firstOrNull()
        return if (station == null) obj("server" to server) else obj("server" to server, "station" to station.json())
    }

    private fun stations(q: Map<String, String>): JsonObject? {
        val lat = q["lat"]?.toDoubleOrNull() ?: return null
        val lon = q["lon"]?.toDoubleOrNull() ?: return null
        require(lat in -90.0..90.0 && lon in -180.0..180.0)
        return obj("station" to JsonArray(WeatherStation.near(lat, lon).map { it.json() }))
    }

    private fun stationWeather(q: Map<String, String>): JsonObject? {
        if ((q["request"] ?: "current") != "current") return null
        val stationId = q["station"]
        val station = if (stationId.isNullOrEmpty()) {
            val cell = Cell.ofId(q["location"] ?: return null) ?: return null
            WeatherStation.near(cell.latitude, cell.longitude).firstOrNull() ?: return null
        } else {
            WeatherStation.ofId(stationId) ?: return null
        }
        val updateTime = station.lastObservation(clock())
        val p = Climate.point(Cell.of(station.latitude, station.longitude), updateTime)
        return obj(
            "weather" to obj(
                "updateTime" to JsonPrimitive(updateTime),
                "provider" to str(q["provider"] ?: station.provider),
                "station" to station.json(),
                "current" to p.json(),
            )
        )
    }

    /**
     * A POST of form fields. Numeric fields must be numbers; an empty report is refused.
     */
    private fun report(e: HttpExchange, q: Map<String, String>): JsonObject? {
        if (e.requestMethod != "POST") return null
        val fields = LinkedHashMap(parseQuery(e.requestBody.readBytes().toString(Charsets.UTF_8)))
        if (fields.isEmpty()) return null
        for (key in NUMERIC_FIELDS) {
            val v = fields[key] ?: continue
            if (v.toDoubleOrNull() == null) return null
        }
        val id = synchronized(reports) {
            reports.add(fields)
            reports.size
        }
        return obj("id" to JsonPrimitive(id), "fields" to JsonPrimitive(fields.size), "receivedAt" to JsonPrimitive(clock()))
    }

    /**
     * A station in a 0.25 degree cell: there is one in about 70% of the cells, somewhere inside it.
     * Airports (a quarter of them) have a four-letter code and report METAR every 30 minutes;
     * the others every 10 minutes. About one station in five lags 2 to 5 hours behind.
     */
    class WeatherStation(val latIndex: Int, val lonIndex: Int) {
        private val seed = (latIndex * 1440L + lonIndex) * -0x61c8864680b583ebL
        val id = "ws" + (latIndex * 10000L + lonIndex)
        val latitude = (latIndex + 0.1 + 0.8 * hash(seed, 1)) / 4.0 - 90.0
        val longitude = (lonIndex + 0.1 + 0.8 * hash(seed, 2)) / 4.0 - 180.0
        val exists = hash(seed, 0) < 0.7
        val isAirport = hash(seed, 3) < 0.25
        val provider = if (isAirport) "metar" else "pws"
        private val periodMs = (if (isAirport) 30 else 10) * 60000L
        private val lagMs = if (hash(seed, 4) < 0.2) (2 * HOUR_MS + (hash(seed, 5) * 3 * HOUR_MS).toLong()) else 0L

        val name: String
            get() = String.format(
                Locale.US, "%s %.2f%s %.2f%s", if (isAirport) "Airport" else "Station",
                abs(latitude), if (latitude >= 0) "N" else "S", abs(longitude), if (longitude >= 0) "E" else "W",
            )

        val shortName: String?
            get() = if (!isAirport) null else (1..4).map { 'A' + (hash(seed, 10L + it) * 26).toInt() }.joinToString("")

        /**
         * The time of the last observation sent by [now]: the last whole period before now less the lag.
         */
        fun lastObservation(now: Long): Long = Math.floorDiv(now - lagMs, periodMs) * periodMs

        fun distanceKm(lat: Double, lon: Double): Double {
            val dLat = Math.toRadians(latitude - lat)
            val dLon = Math.toRadians(longitude - lon)
            val a = Math.sin(dLat / 2).let { it * it } +
                cos(Math.toRadians(lat)) * cos(Math.toRadians(latitude)) * Math.sin(dLon / 2).let { it * it }
            return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
        }

        fun json(): JsonObject {
            val fields = LinkedHashMap<String, JsonElement>()
            fields["id"] = str(id)
            fields["name"] = str(name)
            shortName?.let { fields["shortName"] = str(it) }
            fields["description"] = str(if (isAirport) "Airport weather station" else "Personal weather station")
            fields["provider"] = str(provider)
            fields["latitude"] = num(latitude)
            fields["longitude"] = num(longitude)
            return JsonObject(fields)
        }

        companion object {
            private const val NEAR_COUNT = 6

            /**
             * The stations of the 5 x 5 cells around a place, nearest first, at most 6.
             */
            fun near(lat: Double, lon: Double): List<WeatherStation> {
                val li = floor((lat + 90.0) * 4).toInt()
                val lo = floor((lon + 180.0) * 4).toInt()
                val result = ArrayList<WeatherStation>()
                for (a in li - 2..li + 2) {
                    if (a < 0 || a >= 720) continue
                    for (b in lo - 2..lo + 2) {
                        val s = WeatherStation(a, Math.floorMod(b, 1440))
                        if (s.exists) result.add(s)
                    }
                }
                return result.sortedBy { it.distanceKm(lat, lon) }.take(NEAR_COUNT)
            }

            fun ofId(id: String): WeatherStation? {
                val n = id.removePrefix("ws").toLongOrNull() ?: return null
                val s = WeatherStation((n / 10000).toInt(), (n % 10000).toInt())
                return if (s.latIndex in 0 until 720 && s.lonIndex in 0 until 1440 && s.exists) s else null
            }

            private fun hash(seed: Long, i: Long): Double {
                var z = seed + i * -0x61c8864680b583ebL
                z = (z xor (z ushr 30)) * -0x40a7b892e31b1a47L
                z = (z xor (z ushr 27)) * -0x6b2fb644ecceee15L
                z = z xor (z ushr 31)
                return (z ushr 11).toDouble() / (1L shl 53).toDouble()
            }
        }
    }

    private fun weather(q: Map<String, String>): JsonObject? {
        val cell = Cell.ofId(q["id"] ?: return null) ?: return null
        val requestId = q["request"] ?: return null
        val now = clock()
        val hour = floor(now / HOUR_MS.toDouble()).toLong() * HOUR_MS
        val fields = LinkedHashMap<String, JsonElement>()
        fields["downloadedAt"] = JsonPrimitive(now)
        fields["provider"] = str(if (cell.hasRadar) "radar" else "model")
        when (requestId) {
            "current" -> {
                val p = Climate.point(cell, now)
                fields["sourceType"] = str(if (cell.hasRadar) "nowcasting" else "model")
                fields["expiresAt"] = JsonPrimitive(now + 15 * 60000L)
                fields["current"] = p.json()
                fields["alerts"] = JsonArray(listOfNotNull(Climate.windAlert(cell, p, now)))
            }
            "forecast" -> {
                fields["sourceType"] = str("model")
                fields["expiresAt"] = JsonPrimitive(now + HOUR_MS)
                fields["forecast"] = JsonArray((0 until 24).map { Climate.point(cell, hour + it * HOUR_MS).json() })
            }
            else -> return null
        }
        return JsonObject(fields)
    }

    /**
     * A 0.1 degree grid cell: its id is 1 followed by the latitude and longitude indices.
     */
    class Cell(val latIndex: Int, val lonIndex: Int) {
        val latitude = latIndex / 10.0 - 90.0
        val longitude = lonIndex / 10.0 - 180.0
        val id = (100000000L + latIndex * 10000L + lonIndex).toString()
        val countryId = "2" + ((latIndex / 100) * 36 + lonIndex / 100).toString().padStart(3, '0')
        val regionId = "3" + ((latIndex / 10) * 360 + lonIndex / 10).toString().padStart(5, '0')
        val countryLatitude = (latIndex / 100) * 10.0 - 85.0

        /**
         * Radar covers Europe and the contiguous United States.
         */
        val hasRadar = (latitude in 35.0..70.0 && longitude in -10.0..40.0) || (latitude in 25.0..50.0 && longitude in -125.0..-65.0)

        val name: String
            get() = String.format(
                Locale.US, "Place %.1f%s %.1f%s",
                abs(latitude), if (latitude >= 0) "N" else "S", abs(longitude), if (longitude >= 0) "E" else "W",
            )

        val seed: Long = id.toLong() * 0x9E3779B97F4A7C15uL.toLong()

        companion object {
            /**
             * A place worked out from the bytes of an internet address.
             */
            fun ofAddress(address: String): Cell {
                val bytes = java.net.InetAddress.getByName(address).address.map { it.toInt() and 255 }
                val a = bytes.take(2).fold(0) { acc, b -> acc * 256 + b }
                val b = bytes.drop(2).take(2).fold(0) { acc, x -> acc * 256 + x }
                return Cell(300 + a % 1100, b % 3600)
            }

            fun of(lat: Double, lon: Double): Cell {
                require(lat in -90.0..90.0 && lon in -180.0..180.0)
                return Cell(((lat + 90.0) * 10).roundToInt(), ((lon + 180.0) * 10).roundToInt())
            }

            fun ofId(id: String): Cell? {
                val n = id.removePrefix("gn:").toLongOrNull() ?: return null
                if (n < 100000000L || n > 118003600L) return null
                val lat = ((n - 100000000L) / 10000).toInt()
                val lon = ((n - 100000000L) % 10000).toInt()
                if (lon > 3600) return null
                return Cell(lat, lon)
            }
        }
    }

    class Point(val time: Long, val temperature: Double, val clouds: String, val precipitationChance: Double, val wind: Double) {
        fun json(): JsonObject = obj(
            "time" to JsonPrimitive(time),
            "temperature" to num(temperature),
            "clouds" to str(clouds),
            "precipitationChance" to num(precipitationChance),
            "wind" to num(wind),
        )
    }

    /**
     * The weather as a function of place and time.
     */
    object Climate {
        private val CLOUDS = listOf("clear", "fair", "partlyCloudy", "mostlyCloudy", "overcast")

        /**
         * Monthly mean temperature: warmer towards the equator, with a yearly swing that grows
         * with latitude and is coldest in January in the north, July in the south.
         */
        fun monthlyMean(latitude: Double, month: Int): Double {
            val annual = 28.0 - 0.45 * abs(latitude)
            val swing = 0.3 * abs(latitude)
            val phase = cos(2 * Math.PI * month / 12.0)
            return round1(if (latitude >= 0) annual - swing * phase else annual + swing * phase)
        }

        fun point(cell: Cell, time: Long): Point {
            val c = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            c.timeInMillis = time
            val localHour = (c.get(Calendar.HOUR_OF_DAY) + c.get(Calendar.MINUTE) / 60.0 + cell.longitude / 15.0 + 24.0) % 24.0
            val cloudiness = valueNoise(cell.seed, time, 3 * HOUR_MS)
            val temperature = monthlyMean(cell.latitude, c.get(Calendar.MONTH)) +
                4.0 * cos(2 * Math.PI * (localHour - 15.0) / 24.0) * (1.0 - 0.5 * cloudiness) +
                (valueNoise(cell.seed xor 0x5DEECE66DL, time, 12 * HOUR_MS) - 0.5) * 6.0
            val windNoise = valueNoise(cell.seed xor 0x2545F4914F6CDD1DL, time, 6 * HOUR_MS)
            val cloudIndex = (cloudiness * CLOUDS.size).toInt().coerceIn(0, CLOUDS.size - 1)
            return Point(
                time,
                round1(temperature),
                CLOUDS[cloudIndex],
                round1(((cloudiness - 0.6) / 0.4).coerceIn(0.0, 1.0) * 100) / 100,
                round1(1.0 + 12.0 * windNoise * windNoise),
            )
        }

        /**
         * Wind from 9 m/s up is an alert: minor, moderate from 10.5, severe from 11.5.
         */
        fun windAlert(cell: Cell, p: Point, time: Long): JsonObject? {
            if (p.wind < 9.0) return null
            val severity = when {
                p.wind >= 11.5 -> "severe"
                p.wind >= 10.5 -> "moderate"
                else -> "minor"
            }
            return obj(
                "id" to str("wind-${cell.id}-${time / (6 * HOUR_MS)}"),
                "severity" to str(severity),
                "title" to str(String.format(Locale.US, "Strong wind, %.0f m/s", p.wind)),
                "icon" to str("wind"),
            )
        }

        /**
         * Smooth noise in 0..1: a hashed value at each step of time, interpolated in between.
         */
        private fun valueNoise(seed: Long, time: Long, step: Long): Double {
            val i = Math.floorDiv(time, step)
            val k = (time - i * step).toDouble() / step
            val a = hash01(seed, i)
            val b = hash01(seed, i + 1)
            val s = k * k * (3 - 2 * k)
            return a + (b - a) * s
        }

        private fun hash01(seed: Long, i: Long): Double {
            var z = seed + i * -0x61c8864680b583ebL
            z = (z xor (z ushr 30)) * -0x40a7b892e31b1a47L
            z = (z xor (z ushr 27)) * -0x6b2fb644ecceee15L
            z = z xor (z ushr 31)
            return (z ushr 11).toDouble() / (1L shl 53).toDouble()
        }

        private fun round1(v: Double): Double = Math.round(v * 10) / 10.0
    }

    companion object {
        const val HOUR_MS = 3600000L

        private val NUMERIC_FIELDS = listOf("temperature", "wind", "pressure", "humidity", "latitude", "longitude")

        private fun obj(vararg pairs: Pair<String, JsonElement>) = JsonObject(linkedMapOf(*pairs))

        private fun str(s: String) = JsonPrimitive(s)

        private fun num(v: Double) = JsonPrimitive(v)
    }
}
