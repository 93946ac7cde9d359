package app.vpn

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

object TunnelStartGate {
    /**
     * Guards generation, startLatch and startResult, so nextGeneration and awaitStart always see
     * these three fields change together.
     */
    val lock = Any()
    var generation: Long = 0
    var startLatch: CountDownLatch? = null
    var startResult: ConnectionOutcome? = null

    @JvmStatic
    fun nextGeneration(): Long = synchronized(lock) {
        generation += 1
        startLatch = CountDownLatch(1)
        startResult = null
        generation
    }

    @JvmStatic
    fun awaitStart(gen: Long): ConnectionOutcome {
        // Reads the latch under the lock but waits outside it, so the code that completes the
        // start can still take the lock.
        val latch = synchronized(lock) {
            if (gen != generation) {
                return ConnectionOutcome("tunnel start was superseded", false)
            }
            // Null here means nextGeneration has never run.
            startLatch
        } ?: return ConnectionOutcome("tunnel start was not initiated", false)

        return try {
            if (!latch.await(15_000, TimeUnit.MILLISECONDS)) {
                ConnectionOutcome("timed out waiting for xray-core to start", false)
            } else {
                // Checks the generation again after waking, because nextGeneration may have
                // started a newer attempt during the wait.
                synchronized(lock) {
                    if (gen != generation) {
                        ConnectionOutcome("tunnel start was superseded", false)
                    } else {
                        startResult ?: ConnectionOutcome("tunnel start reported no outcome", false)
                    }
                }
            }
        } catch (e: InterruptedException) {
            // Restores the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt()
            ConnectionOutcome("interrupted while waiting for xray-core to start", false)
        }
    }

    @JvmStatic
    fun parseRealityConfig(payload: Any?): RealityTunnelConfig {
        // A Number port is truncated, so 443.0 gives 443. A String port must parse exactly, so
        // "443" is accepted and "443.0" throws. Blank optional keys fall back to the defaults
        // shown.
        val map = payload as? Map<*, *>
            ?: throw IllegalArgumentException("Reality config payload is required.")
        return RealityTunnelConfig(
            requiredString(map, "address"),
            when (val raw = map["port"]) {
                is Number -> raw.toInt()
                is String -> raw.toIntOrNull()
                    ?: throw IllegalArgumentException("port must be an integer")
                else -> throw IllegalArgumentException("port is required")
            },
            requiredString(map, "uuid"),
            optionalString(map, "flow").orEmpty(),
            optionalString(map, "encryption") ?: "none",
            optionalString(map, "network") ?: "tcp",
            optionalString(map, "security") ?: "reality",
            requiredString(map, "sni"),
            requiredString(map, "public_key"),
            optionalString(map, "short_id").orEmpty(),
            optionalString(map, "fingerprint") ?: "chrome",
            optionalString(map, "remark") ?: "reality",
            RoutingMode.fromWire(optionalString(map, "routing_mode")),
            parseVideoRouting(map),
        )
    }

    // Returns null when the video routing block is absent or any part of it fails validation.
    private fun parseVideoRouting(map: Map<*, *>): VideoRoutingConfig? {
        // Any invalid part returns null, which drops the whole video block but keeps the main
        // config.
        val video = map["video_routing"] as? Map<*, *> ?: return null
        val version = video["version"]
        // Only the integer 1 counts, so 1.0 is rejected.
        if (version != 1 && version != 1L) return null
        val domainEntries = video["domains"] as? List<*> ?: return null
        val outboundEntries = video["outbounds"] as? List<*> ?: return null
        // Allows 1 to 32 domains and 1 or 2 outbounds.
        if (domainEntries.size !in 1..32 || outboundEntries.size !in 1..2) return null
        if (domainEntries.any { it !is String || it.length > 253 || !VideoRoutingConfig.DOMAIN_REGEX.matches(it) }) return null
        val outbounds = outboundEntries.map { entry ->
            val raw = entry as? Map<*, *> ?: return null
            // Rejecting a nested block means the parseRealityConfig call below finds no
            // video_routing key in raw and stops there.
            if (raw.containsKey("video_routing")) return null
            val port = raw["port"]
            // Requires an integer-typed port from 1 to 65535, so the string "443" fails here even
            // though the top-level parser accepts it.
            if ((port !is Int && port !is Long) || (port as Number).toLong() !in 1..65_535) return null
            listOf("address", "uuid", "sni", "public_key").forEach { key ->
                val value = raw[key]
                if (value !is String || value.isBlank() || value.length > 255) return null
            }
            if (!Pattern.compile("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$").matcher(raw["uuid"] as String).matches()) return null
            if (!Pattern.compile("^[A-Za-z0-9_-]{42}[AEIMQUYcgkosw048]$").matcher(raw["public_key"] as String).matches()) return null
            // A missing short_id becomes "", which passes with zero pairs. Up to 8 hex pairs, or
            // 16 characters, are allowed.
            val shortId = raw["short_id"] ?: ""
            if (shortId !is String || !Pattern.compile("^(?:[0-9a-fA-F]{2}){0,8}$").matcher(shortId).matches()) return null
            val fingerprint = raw["fingerprint"] ?: "chrome"
            if (fingerprint !in listOf("chrome", "firefox", "safari", "ios", "android", "edge", "360", "qq", "random", "randomized")) return null
            // A missing key takes the same default parseRealityConfig would use, so only the
            // defaults are accepted.
            if ((raw["network"] ?: "tcp") != "tcp") return null
            if ((raw["security"] ?: "reality") != "reality") return null
            if ((raw["encryption"] ?: "none") != "none") return null
            if ((raw["flow"] ?: "") !in listOf("", "xtls-rprx-vision")) return null
            try {
                // The value of this try becomes the mapped element. Its IllegalArgumentException
                // is turned into a null block.
                parseRealityConfig(raw)
            } catch (_: IllegalArgumentException) {
                return null
            }
        }
        // Every domain has already been checked as a String, so the filter only changes the type.
        return VideoRoutingConfig(ArrayList(outbounds), domainEntries.filterIsInstance<String>())
    }

    /**
     * Blank values count as absent, so callers fall back to their defaults.
     */
    private fun optionalString(map: Map<*, *>, key: String): String? =
        (map[key] as? String)?.takeIf { it.isNotBlank() }

    private fun requiredString(map: Map<*, *>, key: String): String =
        (map[key] as? String)?.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("$key is required")
}
