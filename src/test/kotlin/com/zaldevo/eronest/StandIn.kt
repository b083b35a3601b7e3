package com.zaldevo.eronest

import java.io.File
import java.io.IOException
import java.net.Socket

/** Starts the servers' stand-in (stubs/server) once for the test JVM, whose pom settings trust it. */
object StandIn {
    val dir = File(System.getProperty("standin.dir"))
    val releases = File(dir, "releases")

    private fun listening() = try { Socket("127.0.0.1", 443).close(); true } catch (_: IOException) { false }

    fun start() {
        if (listening()) return
        val server = ProcessBuilder("bash", "stubs/server/start", dir.path, releases.path)
            .redirectErrorStream(true).redirectOutput(File(dir.parentFile, "standin.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { server.destroy() })
        repeat(600) {
            if (listening()) return
            check(server.isAlive) { "the stand-in stopped, see target/standin.log" }
            Thread.sleep(100)
        }
        error("the stand-in did not start")
    }
}
