/*
 * Checks an app update before it is installed. The download URL must equal one fixed pattern for
 * the version, the metadata must fit fixed limits and the expected signer, and copyVerified
 * streams the file while checking its length and SHA-256. None of these checks keeps any state.
 */
package com.zaldevo.eronest

import java.io.InputStream
import java.io.OutputStream
import java.net.URI
import java.security.MessageDigest

internal object UpdateRules {
    const val origin = "https://app.pilot-updates.example"
    const val packageName = "com.zaldevo.eronest"
    const val signer = "344011c8f24ff5295d11cbc3b7824f9093146403b42b46212cbe2f95361ef98e"

    fun url(version: String, value: String): Boolean {
        // A version is three dot-separated numbers of up to four digits with no leading zeros, so
        // "1.2.30" passes and "01.2.3" fails.
        if (!Regex("(?:0|[1-9][0-9]{0,3})\\.(?:0|[1-9][0-9]{0,3})\\.(?:0|[1-9][0-9]{0,3})").matches(version)) return false
        return value == "$origin/download/eronest-pilot-$version-arm64-debug.apk" &&
            URI(value).rawUserInfo == null
    }

    fun metadata(
        version: String,
        url: String,
        code: Long,
        size: Long,
        hash: String,
        certificate: String,
        pkg: String,
        minSdk: Int,
        abi: String,
    ): Boolean =
        url(version, url) && code in 1L..Int.MAX_VALUE &&
            size in 1_000_000L..200_000_000L &&
            hash.matches(Regex("[a-f0-9]{64}")) &&
            certificate == signer &&
            pkg == packageName &&
            minSdk == 24 && abi == "arm64-v8a"

    /**
     * Both sets must be exactly the one signer, so an extra or missing certificate fails.
     */
    fun certificates(installed: Set<String>, candidate: Set<String>): Boolean =
        installed == setOf(signer) && candidate == installed

    fun copyVerified(
        input: InputStream,
        output: OutputStream,
        size: Long,
        hash: String,
        active: () -> Boolean,
        progress: (Long) -> Unit,
    ) {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(65_536)
        var total = 0L
        // active() is checked before every read, and once it turns false the copy ends with
        // "cancelled".
        while (active()) {
            val count = input.read(buffer)
            if (count < 0) {
                // Length is checked as data arrives and again at end of stream, so a longer file
                // fails early and a shorter one fails here. Bytes are already in output before the
                // hash is checked, so on any exception the caller must throw the output away.
                if (total != size) throw IllegalStateException("size")
                val actual = digest.digest().joinToString("") { "%02x".format(it) }
                if (actual != hash) throw IllegalStateException("checksum")
                return
            }
            total += count
            if (total > size) throw IllegalStateException("size")
            digest.update(buffer, 0, count)
            output.write(buffer, 0, count)
            progress(total)
        }
        throw IllegalStateException("cancelled")
    }
}
