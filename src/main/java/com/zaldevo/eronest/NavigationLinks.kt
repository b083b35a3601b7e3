package com.zaldevo.eronest

import java.net.URI
import java.net.URLDecoder

internal object NavigationLinks {
    fun allowed(value: String?): Boolean = try {
        require(value != null && value.length <= 500)
        val uri = URI(value)
        require(
            uri.scheme == "https" &&
                uri.host == "www.google.com" &&
                uri.port == -1 &&
                uri.userInfo == null &&
                uri.fragment == null &&
                uri.path == "/maps/dir/",
        )
        // A missing query makes rawQuery null, which throws and so returns false.
        val query = uri.rawQuery.split("&").map { pair ->
            val parts = pair.split("=", limit = 2)
            require(parts.size == 2)
            URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts[1], "UTF-8")
        }
        // Three pairs with three distinct keys means no key is repeated.
        if (query.size != 3 || query.map { it.first }.toSet() != setOf("api", "destination", "travelmode")) return false
        val params = query.toMap()
        require(params["api"] == "1" && params["travelmode"] in setOf("driving", "two-wheeler", "walking"))
        // For example "47.5,8.1" gives latitude 47.5 and longitude 8.1.
        val coordinates = params.getValue("destination").split(",").map { it.toDouble() }
        if (coordinates.size != 2 || !coordinates.all(Double::isFinite)) return false
        coordinates[0] in -90.0..90.0 && coordinates[1] in -180.0..180.0
    } catch (_: Exception) {
        false
    }
}
