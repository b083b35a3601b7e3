/*
 * Runs an in-app self-update flow for the Flutter side over a method channel: it fetches release
 * metadata, downloads the APK on a background thread, checks the file against that metadata and
 * the installed app's signers, and hands it to the system installer. Volatile fields such as
 * phase, message, received, expected and latest are written by the worker and read by the status
 * view. busy keeps a download and an install from running at the same time, and epoch lets cancel
 * invalidate a running download. Files live under filesDir/updates: candidate.part while
 * streaming, renamed to candidate.apk when complete, and candidate.json written only after
 * verification, so its presence marks a verified download. configure registers the channel, and
 * resume and pause drive the foreground flag that the install step requires.
 */
package com.zaldevo.eronest

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

object ApkUpdate {
  /**
   * A single worker thread, so background jobs run one after another in submission order.
   */
  private val executor = Executors.newSingleThreadExecutor()
  /**
   * Held for the whole of a download or install. compareAndSet(false, true) lets only one start,
   * and each path clears it in a finally block or on early exit.
   */
  private val busy = AtomicBoolean()
  /**
   * Generation counter. Each download takes a ticket from incrementAndGet and cancel bumps it, so
   * a ticket that no longer equals the current value marks a superseded download whose results are
   * discarded.
   */
  private val epoch = AtomicInteger()
  private val main = Handler(Looper.getMainLooper())
  /**
   * Kept so cancel, running on the main thread, can disconnect the APK stream the worker is
   * reading.
   */
  @Volatile private var connection: HttpsURLConnection? = null
  @Volatile private var phase = "idle"
  @Volatile private var message = ""
  /**
   * received is updated by the copy's progress callback, and expected holds the declared release
   * size.
   */
  @Volatile private var received = 0L
  @Volatile private var expected = 0L
  /**
   * Newest fetched metadata. view prefers it over the saved candidate and compares the two to
   * detect that the release changed after a download.
   */
  @Volatile private var latest: JSONObject? = null
  /**
   * Set from the activity lifecycle through resume and pause; install refuses to launch the
   * installer while it is false.
   */
  @Volatile private var foreground = false

  fun resume() { foreground = true }
  fun pause() { foreground = false }

  /**
   * Calls mkdirs on every access, so callers never see a missing directory.
   */
  private fun folder(c: Context) = File(c.filesDir, "updates").apply { mkdirs() }
  private fun file(c: Context, name: String) = File(folder(c), name)

  /**
   * On API 28 and later the long version code is read; older releases only expose the int, widened
   * so it compares with the metadata's long version_code.
   */
  @Suppress("DEPRECATION")
  private fun code(info: PackageInfo) =
    if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()

  private fun flags() =
    if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES
    else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES

  private fun own(c: Context) = c.packageManager.getPackageInfo(c.packageName, flags())

  /**
   * Each signer becomes the lowercase hex SHA-256 of its encoded bytes, a 64-character string. A
   * null signer array yields an empty set.
   */
  private fun certificates(info: PackageInfo): Set<String> {
    @Suppress("DEPRECATION")
    val signatures = if (Build.VERSION.SDK_INT >= 28) info.signingInfo?.apkContentsSigners else info.signatures
    return signatures.orEmpty()
      .map { signature ->
        MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
          .joinToString("") { "%02x".format(it) }
      }.toSet()
  }

  // Self-updates are offered only to debuggable builds that did not come from the Play Store.
  private fun allowed(c: Context): Boolean {
    val installer = c.packageManager.getInstallerPackageName(c.packageName)
    val debuggable = (c.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    return debuggable && installer != "com.android.vending"
  }

  /**
   * Accepts only schema 1 on the pilot channel, then passes every field to UpdateRules.metadata. A
   * missing key throws from getString or getLong and a false check throws IllegalStateException,
   * so callers treat any exception as invalid metadata.
   */
  private fun validate(m: JSONObject): JSONObject {
    check(m.optInt("schema") == 1 && m.optString("channel") == "pilot")
    check(
      UpdateRules.metadata(
        m.getString("version_name"), m.getString("url"), m.getLong("version_code"),
        m.getLong("bytes"), m.getString("sha256"), m.getString("signer_sha256"),
        m.getString("package_name"), m.getInt("min_sdk"), m.getString("abi"),
      ),
    )
    return m
  }

  /**
   * With redirects disabled, a 3xx response fails the status-200 checks. Identity encoding keeps
   * the body length equal to the byte count compared with expected.
   */
  private fun connect(url: String) = (URL(url).openConnection() as HttpsURLConnection).apply {
    instanceFollowRedirects = false
    connectTimeout = 10_000
    readTimeout = 15_000
    setRequestProperty("Accept-Encoding", "identity")
    setRequestProperty("Cache-Control", "no-cache")
  }

  private fun fetch(): JSONObject {
    val c = connect("https://updates.example/api/mobile-release")
    try {
      check(c.responseCode == 200)
      val raw = c.inputStream.use { input ->
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(1024)
        while (true) {
          val read = input.read(buffer)
          if (read < 0) break
          // Caps the body at 8192 bytes; the read that would take the total past the cap throws
          // before it is buffered.
          check(out.size() + read <= 8192)
          out.write(buffer, 0, read)
        }
        out.toByteArray()
      }
      val m = JSONObject(String(raw, Charsets.UTF_8))
      // An unavailable release is reduced to a bare available=false object, so none of its
      // unvalidated fields reach latest.
      return if (m.optBoolean("available")) validate(m) else JSONObject().put("available", false)
    } finally { c.disconnect() }
  }

  /**
   * A file over 8192 bytes, a missing file (readText throws) or any validation error all yield
   * null.
   */
  private fun saved(c: Context): JSONObject? = try {
    file(c, "candidate.json").let { if (it.length() > 8192) null else validate(JSONObject(it.readText())) }
  } catch (_: Exception) { null }

  /**
   * delete on a missing file just returns false, so this can reset to the no-candidate state at
   * any time.
   */
  private fun clear(c: Context) {
    listOf("candidate.part", "candidate.apk", "candidate.json").forEach { file(c, it).delete() }
  }

  /**
   * Version codes must be strictly greater: a release with code 12 is rejected when 12 is
   * installed.
   */
  private fun compatible(c: Context, m: JSONObject) =
    Build.VERSION.SDK_INT >= m.getInt("min_sdk") &&
      m.getString("abi") in Build.SUPPORTED_ABIS &&
      m.getLong("version_code") > code(own(c))

  private fun verify(c: Context, m: JSONObject) {
    val apk = file(c, "candidate.apk")
    // Size is checked first, so a truncated or padded file fails before hashing.
    check(apk.length() == m.getLong("bytes"))
    // Hash check only; the copied bytes are discarded.
    apk.inputStream().use {
      UpdateRules.copyVerified(
        it,
        object : OutputStream() {
          override fun write(b: Int) {}
        },
        m.getLong("bytes"),
        m.getString("sha256"),
        { true },
        {},
      )
    }
    // Reads the archive's manifest and signers without installing it. Each field must match the
    // metadata exactly, and the archive must still be newer than the installed app.
    val packageInfo = c.packageManager.getPackageArchiveInfo(apk.absolutePath, flags())
      ?: error("invalid APK")
    check(
      packageInfo.packageName == c.packageName &&
        code(packageInfo) == m.getLong("version_code") &&
        packageInfo.versionName == m.getString("version_name") &&
        packageInfo.applicationInfo?.minSdkVersion == m.getInt("min_sdk") &&
        code(packageInfo) > code(own(c)) && compatible(c, m),
    )
    check(UpdateRules.certificates(certificates(own(c)), certificates(packageInfo)))
  }

  /**
   * Reconciles the files on disk with the in-memory phase before reporting. Each cleanup branch is
   * guarded by !busy so it does not delete files a running job is using.
   */
  private fun view(c: Context): Map<String, Any?> {
    val current = own(c)
    val saved = saved(c)
    val cached = latest
    // An idle phase with no valid candidate.json means any remaining files, such as a partial
    // download, are stale.
    if (!busy.get() && phase == "idle" && saved == null) clear(c)
    // Once the candidate's version is installed, for example saved code 12 after installing 12, it
    // is discarded.
    if (!busy.get() && saved != null && saved.getLong("version_code") <= code(current)) {
      clear(c)
      phase = "idle"
    }
    // A saved download whose version code or hash differs from the latest fetched release is
    // obsolete.
    if (!busy.get() && saved != null && cached != null && cached.optBoolean("available") &&
      (saved.getLong("version_code") != cached.getLong("version_code") ||
        saved.getString("sha256") != cached.getString("sha256"))
    ) {
      clear(c)
      phase = "idle"
      message = "Rilis terbaru berubah. Unduh versi terbaru kembali."
    }
    // Restores ready after a restart, when phase starts idle but a verified candidate.apk is still
    // on disk.
    if (!busy.get() && phase == "idle" && saved != null && file(c, "candidate.apk").isFile &&
      saved.getLong("version_code") > code(current)
    ) phase = "ready"
    // Falls back to the saved candidate so release details are still shown before any fetch
    // succeeds.
    val m = cached ?: saved
    val compatible = m?.optBoolean("available") == true && Build.VERSION.SDK_INT >= m.getInt("min_sdk") &&
      m.getString("abi") in Build.SUPPORTED_ABIS
    // can_install is true below API 26, which has no per-app install permission. Notes are cut to
    // 8 entries of 300 characters each.
    return mapOf(
      "installed_version" to current.versionName,
      "installed_code" to code(current),
      "sdk" to Build.VERSION.SDK_INT,
      "pilot_allowed" to allowed(c),
      "can_install" to (Build.VERSION.SDK_INT < 26 || c.packageManager.canRequestPackageInstalls()),
      "phase" to phase,
      "received" to received,
      "bytes" to expected,
      "message" to message,
      "available" to (m?.optBoolean("available") == true),
      "newer" to (m?.optBoolean("available") == true && m.getLong("version_code") > code(current)),
      "compatible" to compatible,
      "version_name" to m?.optString("version_name"),
      "version_code" to m?.optLong("version_code"),
      "release_bytes" to m?.optLong("bytes"),
      "notes" to (m?.optJSONArray("notes")?.let { notes ->
        (0 until minOf(notes.length(), 8)).map { notes.optString(it).take(300) }
      } ?: emptyList<String>()),
    )
  }

  /**
   * Handlers run on the main thread. Network and file work goes to executor, and results are
   * posted back through main, because channel replies belong on the platform thread.
   */
  fun configure(activity: Activity, messenger: BinaryMessenger) {
    val context = activity.applicationContext
    MethodChannel(messenger, "eronest/update").setMethodCallHandler { call, result ->
      when (call.method) {
        "status" -> {
          // Foreground also requires the activity to be neither finishing nor destroyed.
          val values = view(context) + ("foreground" to (!activity.isFinishing && !activity.isDestroyed && foreground))
          result.success(values)
        }
        "check" -> if (busy.get()) result.success(view(context)) else executor.execute {
          // While busy, the current view is returned instead of queueing a fetch. A failed fetch
          // leaves latest unchanged.
          try { latest = fetch(); main.post { result.success(view(context)) } }
          catch (_: Exception) { main.post { result.error("network", "Informasi pembaruan belum dapat diperiksa. Coba lagi.", null) } }
        }
        "downloadPage" -> try {
          activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://updates.example/download")))
          result.success(true)
        } catch (_: Exception) {
          result.error("browser", "Buka https://updates.example/download di browser.", null)
        }
        "download" -> {
          // Replies immediately after claiming busy; progress is then read through status calls.
          if (!allowed(context) || !busy.compareAndSet(false, true)) {
            result.error("busy", "Pembaruan belum dapat dimulai.", null)
            return@setMethodCallHandler
          }
          // Any later cancel or download changes epoch, so every ticket check below then fails.
          val ticket = epoch.incrementAndGet()
          phase = "downloading"; received = 0; expected = 0
          message = "Mengunduh dari server resmi Eronest"
          result.success(true)
          executor.execute {
            try {
              val m = fetch()
              // Metadata is fetched again rather than taken from latest, so the download uses the
              // current release.
              check(m.optBoolean("available") && compatible(context, m))
              latest = m
              // Checked before clear, so a cancelled job does not delete files belonging to the
              // next one.
              check(ticket == epoch.get())
              clear(context)
              expected = m.getLong("bytes")
              // Requires 20 MB of headroom: a 50,000,000-byte release needs more than 70,000,000
              // usable bytes.
              check(folder(context).usableSpace > expected + 20_000_000L)
              val c = connect(m.getString("url"))
              connection = c
              try {
                // The declared Content-Length must equal the metadata size exactly.
                check(c.responseCode == 200 && c.contentLengthLong == expected)
                // A 15-minute cap on the monotonic clock, so wall-clock changes do not affect it.
                val streamDeadline = SystemClock.elapsedRealtime() + 15 * 60 * 1000L
                // The continue predicate ends the copy on cancel or timeout, and the progress
                // callback feeds received for status reports.
                c.inputStream.use { input ->
                  file(context, "candidate.part").outputStream().use { output ->
                    UpdateRules.copyVerified(
                      input,
                      output,
                      expected,
                      m.getString("sha256"),
                      { ticket == epoch.get() && SystemClock.elapsedRealtime() < streamDeadline },
                      { received = it },
                    )
                  }
                }
              } finally { c.disconnect(); connection = null }
              // Only a completed copy is renamed, so candidate.apk never holds a partial stream.
              check(ticket == epoch.get() && file(context, "candidate.part").renameTo(file(context, "candidate.apk")))
              phase = "verifying"
              verify(context, m)
              check(ticket == epoch.get())
              // Written last; saved and view treat this file as the marker of a verified download.
              file(context, "candidate.json").writeText(m.toString())
              phase = "ready"
              message = "APK terverifikasi. Pilih Pasang pembaruan."
            } catch (_: Exception) {
              // Any failure, including one set off by cancel's disconnect, removes all candidate
              // files. The ticket then tells a real failure from a cancellation.
              clear(context)
              phase = if (ticket == epoch.get()) "failed" else "cancelled"
              message = if (ticket == epoch.get())
                "Unduhan atau verifikasi gagal. Periksa koneksi, ruang kosong, lalu coba lagi."
              else "Unduhan dibatalkan."
            } finally { busy.set(false) }
          }
        }
        "cancel" -> { epoch.incrementAndGet(); connection?.disconnect(); result.success(true) }
        "settings" -> try {
          check(allowed(context))
          // Below API 26 there is no per-app settings screen to open, so success is reported
          // directly.
          if (Build.VERSION.SDK_INT >= 26) activity.startActivity(Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"),
          ))
          result.success(true)
        } catch (_: Exception) {
          result.error("settings", "Buka pengaturan Android untuk mengizinkan pemasangan dari Eronest.", null)
        }
        "install" -> run {
          if (!allowed(context) || !busy.compareAndSet(false, true)) {
            result.error("busy", "Pembaruan belum siap dipasang.", null); return@run
          }
          // busy is released here by hand because this early exit never reaches the worker's
          // finally blocks.
          if (Build.VERSION.SDK_INT >= 26 && !context.packageManager.canRequestPackageInstalls()) {
            busy.set(false); result.error("permission", "Izinkan pemasangan dari Eronest di pengaturan Android, lalu tekan Pasang lagi.", null)
            return@run
          }
          executor.execute {
            try {
              // Reloads and fully re-verifies the saved candidate right before installing, so a
              // file altered or superseded since the download is rejected.
              val m = saved(context) ?: error("missing")
              verify(context, m)
              // The activity is started on the main thread. step records progress so the error
              // code names the failing stage.
              main.post {
                var step = "foreground"
                try {
                  check(!activity.isFinishing && !activity.isDestroyed && foreground)
                  step = "provider"
                  // The authority is the package name plus .updates, which gives the installer a
                  // content URI instead of a raw file path.
                  val uri = FileProvider.getUriForFile(
                    activity, context.packageName + ".updates", file(context, "candidate.apk"),
                  )
                  val intent = Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                  // Setting clipData as well as the data URI lets the read grant travel with the
                  // intent to the installer.
                  intent.clipData = ClipData.newRawUri("Pembaruan Eronest", uri)
                  step = "launch"
                  activity.startActivity(intent)
                  message = "Konfirmasikan pemasangan di Android, lalu buka Eronest kembali."
                  result.success(true)
                } catch (error: Exception) {
                  // Only the exception class name is logged.
                  Log.w("EronestUpdate", "Installer stage $step: ${error.javaClass.simpleName}")
                  result.error("installer_$step", "Pemasang belum dapat dibuka. Tetap buka Eronest dan coba lagi.", null)
                } finally { busy.set(false) }
              }
            } catch (_: Exception) {
              // A failed re-verification discards the candidate, so the user must download again.
              clear(context)
              phase = "failed"
              message = "Rilis berubah atau APK tidak valid. Periksa dan unduh kembali."
              busy.set(false); main.post { result.error("verify", message, null) }
            }
          }
        }
        else -> result.notImplemented()
      }
    }
  }
}
