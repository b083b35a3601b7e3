/*
 * Runs a time-limited car impact detection trial as a foreground service. A start intent is
 * checked against the launch epoch, a bare HTTPS origin, the id and token formats, and the
 * permissions. It then feeds accelerometer, gyroscope and GPS data from a private HandlerThread
 * into CarImpactDetector. A detected or simulated candidate is queued and POSTed to the server,
 * and a one-second tick retries uploads, cancels and stops, polls state, and refreshes the
 * countdown notification. All mutable state is touched only on that handler thread, and network
 * calls run one at a time on a single executor whose results are posted back and dropped if the
 * epoch or session changed. The latest status is exposed as the companion's view map.
 */
package com.zaldevo.eronest

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.math.sqrt
import org.json.JSONObject

class CrashMonitorService : Service(), SensorEventListener, LocationListener {
  /**
   * Immutable start parameters for one session. The end value is an elapsedRealtime deadline, so
   * wall-clock changes do not move it. Responses are matched to it by reference identity in
   * request.
   */
  private data class Session(
      val origin: String,
      val id: String,
      val token: String,
      val workspace: String,
      val end: Long,
  )

  /**
   * Looper of the HandlerThread; sensor callbacks, location callbacks, tick and every action
   * handler run here, which serializes all state changes.
   */
  private lateinit var handler: Handler
  private lateinit var thread: HandlerThread
  private lateinit var sensors: SensorManager
  private lateinit var gps: LocationManager
  private lateinit var notices: NotificationManager
  /**
   * A single worker plus the networkBusy flag keeps at most one HTTP request in flight.
   */
  private val network = Executors.newSingleThreadExecutor()
  private val detector = CarImpactDetector()
  /**
   * Null means no session is running; tick stops rescheduling once it is null.
   */
  private var session: Session? = null
  private var wake: PowerManager.WakeLock? = null
  private var lastFix = 0L
  /**
   * elapsedRealtime of the last server sync started by tick, used to space syncs at least 5
   * seconds apart.
   */
  private var lastSync = 0L
  /**
   * Client-generated UUID of the current candidate, later replaced by the id the server returns in
   * updateCandidate.
   */
  private var eventId: String? = null
  /**
   * Candidate state; "uploading" and "pending" block new candidates and stop sensor and location
   * input from reaching the detector.
   */
  private var eventState = ""
  private var simulated = false
  /**
   * Set before a request is dispatched and cleared only when its matching result is handled on the
   * handler thread.
   */
  private var networkBusy = false
  /**
   * elapsedRealtime at which the pending countdown reaches zero.
   */
  private var pendingUntil = 0L
  /**
   * State at the last posted notification, so only the first transition into pending alerts the
   * user.
   */
  private var lastNoticeState = ""
  /**
   * Candidate body kept until the server accepts it; tick retries it for 30 seconds counted from
   * queuedAt.
   */
  private var queuedCandidate: JSONObject? = null
  private var queuedAt = 0L
  /**
   * Set once shutdown starts; from then on tick only sends stop, and no new candidate or sensor
   * input is accepted.
   */
  private var closing = false
  /**
   * User asked to cancel; stays set so tick retries the cancel until a non-pending server state or
   * a 409 clears it.
   */
  private var cancelRequested = false
  /**
   * Bumped for each new session and on destroy; requests capture it so stale answers are
   * discarded.
   */
  private var epoch = 0
  /**
   * Volatile because the executor thread reads it.
   */
  @Volatile private var destroyed = false
  private var message = "Menyiapkan deteksi percobaan"

  override fun onCreate() {
    super.onCreate()
    sensors = getSystemService(SENSOR_SERVICE) as SensorManager
    gps = getSystemService(LOCATION_SERVICE) as LocationManager
    notices = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    thread = HandlerThread("Eronest car trial").also { it.start() }
    handler = Handler(thread.looper)
    // Channels are required from API 26; allowed() later rejects the session if the user sets this
    // channel to no importance.
    if (Build.VERSION.SDK_INT >= 26) {
      notices.createNotificationChannel(
          NotificationChannel(
              CHANNEL,
              "Konfirmasi benturan percobaan",
              NotificationManager.IMPORTANCE_HIGH,
          )
      )
    }
  }

  /**
   * START is validated here on the calling thread and its setup is posted to the handler; every
   * other action is posted as well. The method always returns START_NOT_STICKY, so the system does
   * not restart the service with a null intent.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (intent?.action == START) {
      // Ignore start requests left over from an earlier launch.
      if (intent.getIntExtra(
          "launch_epoch",
          -1,
        ) != launchEpoch) {
        // A stale epoch still clears launchPending. The service stops itself only when no session
        // is running, which the handler thread alone can tell.
        launchPending = false
        handler.post { if (session == null) stopSelf() }
        return START_NOT_STICKY
      }
      launchPending = false
      // A malformed or missing origin gives null instead of throwing.
      val url =
          runCatching {
                URL(intent.getStringExtra("origin").orEmpty())
              }
              .getOrNull()
      if (url == null) {
        handler.post { if (session == null) stopSelf() }
        return START_NOT_STICKY
      }
      val safe =
          url.takeIf {
            it.protocol == "https" &&
                it.userInfo == null &&
                it.path in listOf("", "/") &&
                it.query == null &&
                it.ref == null
          }
      // The id must be 16 to 80 letters, digits or hyphens. The token must be exactly 43 letters,
      // digits, underscores or hyphens. remaining_ms must be between 1 second and 8 hours.
      val valid =
          safe != null &&
              Regex(
                      "[A-Za-z0-9-]{16,80}",
                  )
                  .matches(intent.getStringExtra("id").orEmpty()) &&
              Regex(
                      "[A-Za-z0-9_-]{43}",
                  )
                  .matches(intent.getStringExtra("token").orEmpty()) &&
              intent.getLongExtra("remaining_ms", 0) in 1_000L..28_800_000L &&
              allowed()
      if (!valid || !available(this)) {
        message = "Deteksi tidak dapat dimulai; periksa izin dan server HTTPS"
        view = mapOf("active" to false, "message" to message)
        handler.post { if (session == null) stopSelf() }
        return START_NOT_STICKY
      }
      // The service must call startForeground promptly after being started this way. API 29+
      // declares the location type because GPS keeps running.
      val notice = notification()
      try {
        if (Build.VERSION.SDK_INT >= 29) {
          startForeground(
              NOTICE,
              notice,
              ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
          )
        } else {
          startForeground(NOTICE, notice)
        }
      } catch (_: Exception) {
        message = "Buka aplikasi untuk memulai deteksi dan periksa izin lokasi"
        view = mapOf("active" to false, "message" to message)
        stopSelf()
        return START_NOT_STICKY
      }
      // A duplicate START that arrives while a session exists is ignored here after the
      // notification is already shown.
      handler.post {
        if (session != null || destroyed) return@post
        // Bumping epoch first makes any response still in flight from a previous session fail the
        // generation check.
        epoch += 1
        session =
            Session(
                intent.getStringExtra("origin").orEmpty().removeSuffix("/"),
                intent.getStringExtra("id").orEmpty(),
                intent.getStringExtra("token").orEmpty(),
                intent.getStringExtra("workspace").orEmpty(),
                SystemClock.elapsedRealtime() +
                    intent.getLongExtra(
                        "remaining_ms",
                        0,
                    ),
            )
        // The timeout equals the session length, so the wake lock releases itself at the deadline
        // even if onDestroy never runs.
        wake =
            (getSystemService(POWER_SERVICE) as PowerManager)
                .newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "Eronest:carTrial",
                )
                .apply {
                  acquire(
                      intent.getLongExtra(
                          "remaining_ms",
                          0,
                      ),
                  )
                }
        try {
          sensors
              .getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
              ?.let {
                // The 20,000 microsecond period asks for about 50 samples per second, delivered on
                // the handler. A device without a gyroscope simply skips that registration.
                sensors.registerListener(
                    this,
                    it,
                    20_000,
                    handler,
                )
              }
          sensors
              .getDefaultSensor(Sensor.TYPE_GYROSCOPE)
              ?.let {
                sensors.registerListener(
                    this,
                    it,
                    20_000,
                    handler,
                )
              }
          // Updates every 2 seconds at most, with no minimum distance, on the same looper. A
          // SecurityException here is caught and ends the session.
          gps.requestLocationUpdates(
              LocationManager.GPS_PROVIDER,
              2_000,
              0f,
              this,
              thread.looper,
          )
          message = "Menunggu bukti perjalanan mobil"
          publish()
          handler.post(tick)
        } catch (_: Exception) {
          message = "Sensor/lokasi tidak tersedia"
          // Because session is already set, stopSession goes on to send the stop request.
          stopSession()
        }
      }
      return START_NOT_STICKY
    }
    // Non-START actions are handled on the handler thread so they never race with sensor callbacks
    // or tick.
    handler.post {
      when (intent?.action) {
        STOP -> {
          stopSession()
          return@post
        }
        CANCEL -> {
          cancelRequested = true
          cancelCandidate()
          return@post
        }
        SEND -> {
          // Does nothing until a candidate id exists.
          eventId?.let {
            request(
                "candidates/$it/send",
                JSONObject(),
            ) { candidate ->
              updateCandidate(candidate)
            }
          }
          return@post
        }
        SIMULATE -> {
          // A simulation is refused while a candidate is active or the session is closing;
          // createCandidate repeats the same check.
          if (eventState !in
              listOf(
                  "pending",
                  "uploading",
              ) &&
              !closing
          ) {
            createCandidate(null, true)
          }
          return@post
        }
      }
      // Reached only for unknown or null actions; without a session the service has nothing to
      // run.
      if (session == null) {
        stopSelf()
      }
    }
    return START_NOT_STICKY
  }

  /**
   * Swiping the app away ends the session through the normal stop path.
   */
  override fun onTaskRemoved(rootIntent: Intent?) {
    handler.post { stopSession() }
  }

  /**
   * Runs every second while a session exists. Order matters: the deadline and permission checks
   * come first, then at most one server sync every 5 seconds, then the view and notification
   * refresh.
   */
  private val tick =
      object : Runnable {
        override fun run() {
          val current = session ?: return
          val now = SystemClock.elapsedRealtime()
          // The !closing guard keeps the loop from calling stopSession again on every tick after
          // shutdown has begun.
          if (now >= current.end && !closing) {
            stopSession()
            return
          }
          if (!allowed() && !closing) {
            message = "Izin lokasi/notifikasi berubah; deteksi dihentikan"
            stopSession()
            return
          }
          if (!networkBusy &&
              now - lastSync >=
              5_000
          ) {
            lastSync = now
            // While closing, stop is resent every 5 seconds until its success callback stops the
            // service.
            if (closing) {
              request(
                  "stop",
                  JSONObject(),
              ) { stopSelf() }
            } else if (cancelRequested &&
                eventId != null
            ) {
              cancelCandidate()
            } else {
              val queued = queuedCandidate
              if (queued != null) {
                // Example: with queuedAt at 100000, uploads are retried on each sync until 130000.
                // After that the body is dropped and the state becomes "unconfirmed", which lets
                // detection resume.
                if (now - queuedAt <= 30_000) {
                  uploadCandidate()
                } else {
                  queuedCandidate = null
                  eventState = "unconfirmed"
                  message = "Peringatan belum terkonfirmasi server. Gunakan SOS jika perlu bantuan."
                }
              } else {
                // A GET poll of the session. Only a candidate whose id equals eventId is applied,
                // so other candidates are ignored.
                request("", null) { polled ->
                  val updated = polled.optJSONObject("candidate")
                  if (updated != null && updated.optString("id") == eventId) updateCandidate(updated)
                }
              }
            }
          }
          publish()
          // The notification is re-posted every second only while pending, so its countdown text
          // stays current.
          if (eventState == "pending") {
            notifyUser()
          }
          handler.postDelayed(this, 1_000)
        }
      }

  /**
   * Requires fine location, enabled notifications, a channel that is not blocked on API 26+, and
   * an enabled GPS provider. It is checked at start and on every tick.
   */
  private fun allowed() =
      checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
          PackageManager.PERMISSION_GRANTED &&
          notices.areNotificationsEnabled() &&
          (Build.VERSION.SDK_INT < 26 ||
              notices.getNotificationChannel(
                  CHANNEL,
              )?.importance !=
                  NotificationManager.IMPORTANCE_NONE) &&
          gps.isProviderEnabled(LocationManager.GPS_PROVIDER)

  /**
   * Replaces view with a fresh map. The countdown rounds up: 12001 ms left gives 13, 1 ms gives 1,
   * and negative values clamp to 0.
   */
  private fun publish() {
    val current = session
    view =
        mapOf(
            "active" to (current != null && !closing),
            "workspace" to current?.workspace,
            "session_id" to current?.id,
            "message" to message,
            "candidate_state" to eventState,
            "simulated" to simulated,
            "countdown" to
                if (eventState == "pending")
                    maxOf(
                        0,
                        ((pendingUntil - SystemClock.elapsedRealtime() + 999) / 1_000).toInt(),
                    )
                else 0,
            "cancel_requested" to cancelRequested,
            "remaining_ms" to
                if (current != null) {
                  maxOf(
                      0L,
                      current.end -
                          SystemClock.elapsedRealtime(),
                  )
                } else 0L,
        )
  }

  /**
   * Built fresh each time from current state. "uploading" counts as pending, so the cancel button
   * shows before the server has answered.
   */
  private fun notification(): Notification {
    val pending = eventState in listOf("pending", "uploading")
    val builder =
        if (Build.VERSION.SDK_INT >= 26) {
          Notification.Builder(this, CHANNEL)
        } else {
          @Suppress(
              "DEPRECATION",
          )
          Notification.Builder(this)
        }
    val open =
        PendingIntent.getActivity(
            this,
            0,
            Intent(
                this,
                MainActivity::class.java,
            ),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    builder
        .setSmallIcon(
            R.drawable.eronest_notification,
        )
        .setOngoing(true)
        .setContentIntent(open)
        .setContentTitle(
            if (pending) {
              if (simulated) "Simulasi benturan Eronest" else "Dugaan benturan — apakah Anda aman?"
            } else {
              "Deteksi mobil Eronest · percobaan"
            },
        )
        .setContentText(
            if (pending) {
              if (cancelRequested) {
                "Pembatalan belum dikonfirmasi server"
              } else if (eventState ==
                  "uploading"
              ) {
                "Menghubungi server; hitung mundur belum dimulai"
              } else {
                "Konfirmasi dalam ${maxOf(0, ((pendingUntil - SystemClock.elapsedRealtime() + 999) / 1_000).toInt())} detik"
              }
            } else {
              message
            },
        )
        .setVisibility(Notification.VISIBILITY_PRIVATE)
        .setOnlyAlertOnce(
            eventState !=
                "pending" ||
                lastNoticeState ==
                "pending",
        )
    // The single button sends CANCEL while a candidate is active and STOP otherwise. Request code
    // 1 keeps it apart from the content intent's code 0.
    val action =
        if (pending) {
          CANCEL
        } else {
          STOP
        }
    val stop =
        PendingIntent.getService(
            this,
            1,
            Intent(
                    this,
                    CrashMonitorService::class.java,
                )
                .setAction(action),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    builder.addAction(
        Notification.Action.Builder(
                null,
                if (pending) "Saya aman" else "Hentikan",
                stop,
            )
            .build(),
    )
    return builder.build()
  }

  /**
   * lastNoticeState is recorded after posting so the next build compares against what was last
   * shown.
   */
  private fun notifyUser() {
    notices.notify(NOTICE, notification())
    lastNoticeState = eventState
  }

  /**
   * The path is relative to the session URL; an empty path means the session itself. A null body
   * sends GET, otherwise POST. The call is silently skipped when there is no session or a request
   * is in flight, and callers rely on tick to retry.
   */
  private fun request(
      path: String,
      body: JSONObject?,
      done: (JSONObject) -> Unit,
  ) {
    val current = session ?: return
    if (networkBusy) return
    networkBusy = true
    val generation = epoch
    val requestedAt = SystemClock.elapsedRealtime()
    network.execute {
      val result =
          runCatching {
                val connection =
                    URL(
                        "${current.origin}/api/crash-sessions/${current.id}${if (path.isEmpty()) {
                            ""
                          } else {
                            "/$path"
                          }}",
                    )
                        .openConnection() as
                        HttpURLConnection
                try {
                  // A redirect is not followed; its 3xx status falls into the non-2xx branch like
                  // any other failure.
                  connection.instanceFollowRedirects = false
                  connection.connectTimeout = 4_000
                  connection.readTimeout = 4_000
                  connection.requestMethod = if (body == null) "GET" else "POST"
                  connection.setRequestProperty(
                      "Authorization",
                      "Crash ${current.token}",
                  )
                  if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty(
                        "Content-Type",
                        "application/json",
                    )
                    connection.outputStream.use {
                      it.write(
                          body.toString().toByteArray(
                              Charsets.UTF_8,
                          ),
                      )
                    }
                  }
                  val response = connection.responseCode
                  if (response in
                      200..299
                  ) {
                    response to
                        connection.inputStream.use { stream ->
                          ByteArrayOutputStream()
                              .use { bytes ->
                                val buffer = ByteArray(4_096)
                                // The body is capped at 64 KiB. Exceeding it, invalid JSON,
                                // timeouts and I/O errors all become status 0 with no response.
                                while (true) {
                                  val read = stream.read(buffer)
                                  if (read < 0) break
                                  if (bytes.size() +
                                      read >
                                      64 *
                                      1_024
                                  ) {
                                    throw IllegalStateException("Response too large")
                                  }
                                  bytes.write(
                                      buffer,
                                      0,
                                      read,
                                  )
                                }
                                JSONObject(
                                    bytes.toString(Charsets.UTF_8.name()),
                                )
                              }
                        }
                  } else {
                    response to null
                  }
                } finally {
                  connection.disconnect()
                }
              }
              .getOrDefault(0 to null)
      // After destroy the handler is quitting, so the result is not posted.
      if (destroyed) return@execute
      handler.post {
        // Drop answers that belong to an earlier session.
        if (generation != epoch || session !== current) return@post
        // The busy flag is cleared only after the generation and session checks pass.
        networkBusy = false
        val (status, response) = result
        // Rejected credentials end the session locally and stop the service without sending the
        // stop request.
        if (status == 401 || status == 403) {
          message = "Sesi deteksi/lokasi berakhir"
          closing = true
          stopSensors()
          publish()
          stopSelf()
          return@post
        }
        if (response != null) {
          // Subtracting the round trip keeps the countdown aligned with the server. For example,
          // remaining_ms 30000 with 800 ms latency is stored as 29200, and it never goes below 0.
          val latency = SystemClock.elapsedRealtime() - requestedAt
          val candidate =
              response.optJSONObject(
                  "candidate",
              ) ?: response.takeIf { it.has("state") }
          candidate?.let {
            it.put(
                "remaining_ms",
                maxOf(
                    0,
                    it.optLong("remaining_ms") - latency,
                ),
            )
          }
          // done receives the whole response object, not the extracted candidate.
          done(response)
          publish()
          notifyUser()
        } else {
          // A 409 while cancelling clears the cancel flag and fetches the current candidate.
          // networkBusy was cleared above, so this follow-up GET can go out.
          if (status == 409 && cancelRequested) {
            cancelRequested = false
            message = "Peringatan mungkin sudah terkirim. Periksa insiden di aplikasi."
            publish()
            notifyUser()
            request("", null) { polled ->
              polled.optJSONObject("candidate")?.let {
                updateCandidate(
                    it,
                )
              }
            }
            return@post
          }
          // Other failures leave the flags and queue as they are, so tick retries later.
          message =
              if (cancelRequested || closing) {
                "Pembatalan belum diterima server; peringatan mungkin terkirim"
              } else {
                "Server belum terhubung; peringatan belum terkonfirmasi"
              }
          publish()
          notifyUser()
        }
      }
    }
  }

  /**
   * Ignored while closing or while a candidate is active. eventId is set before upload so a cancel
   * can name it even before the server answers.
   */
  private fun createCandidate(
      candidate: CarImpactDetector.Candidate?,
      test: Boolean,
  ) {
    if (closing ||
        eventState in
            listOf(
                "pending",
                "uploading",
            )
    ) {
      return
    }
    val id = UUID.randomUUID().toString()
    eventId = id
    simulated = test
    cancelRequested = false
    // Real candidates add peak g, prior speed, position, accuracy and a wall-clock millisecond
    // timestamp; simulations send only the id and the flag.
    val body = JSONObject().put("id", id).put("simulated", test)
    candidate?.let {
      body
          .put("peak_g", it.peakG)
          .put(
              "speed_before",
              it.speedBefore,
          )
          .put("lat", it.fix.lat)
          .put("lng", it.fix.lng)
          .put(
              "accuracy",
              it.fix.accuracy,
          )
          .put("observed_at", System.currentTimeMillis())
    }
    message =
        if (test) {
          "Menyiapkan simulasi; tidak mengirim peringatan anggota"
        } else {
          "Dugaan benturan; menghubungi server untuk konfirmasi"
        }
    queuedCandidate = body
    queuedAt = SystemClock.elapsedRealtime()
    eventState = "uploading"
    // This first attempt is skipped if a request is busy; tick then retries within the 30-second
    // window.
    uploadCandidate()
    publish()
    notifyUser()
  }

  /**
   * The queued body is cleared only in the success callback.
   */
  private fun uploadCandidate() {
    val body = queuedCandidate ?: return
    request("candidates", body) { candidate ->
      queuedCandidate = null
      updateCandidate(candidate)
    }
  }

  /**
   * Server state is treated as the source of truth. The countdown uses remaining_ms clamped to 0
   * to 30000, with 30000 as the default, so a value of 45000 still gives at most 30 seconds.
   */
  private fun updateCandidate(candidate: JSONObject) {
    eventId = candidate.optString("id")
    eventState = candidate.optString("state")
    simulated = candidate.optBoolean("simulated")
    if (eventState == "pending") {
      pendingUntil =
          SystemClock.elapsedRealtime() +
              candidate
                  .optLong(
                      "remaining_ms",
                      30_000,
                  )
                  .coerceIn(
                      0,
                      30_000,
                  )
      message =
          if (simulated) {
            "Simulasi: tekan Saya aman; anggota tidak diberi peringatan"
          } else {
            "Dugaan benturan: tekan Saya aman jika tidak memerlukan bantuan"
          }
    } else {
      // Any state other than pending clears the cancel flag; unknown states fall back to the
      // detection-waiting message.
      cancelRequested = false
      message =
          when (eventState) {
            "test_finished" ->
                "Simulasi selesai; tidak ada peringatan ke anggota"
            "cancelled" -> "Pembatalan diterima server"
            "escalated" -> "Peringatan masuk di aplikasi anggota ruang"
            else -> "Menunggu bukti perjalanan mobil"
          }
    }
  }

  /**
   * Drops the queued body so an unaccepted candidate is not uploaded after cancelling. Without an
   * eventId nothing is sent.
   */
  private fun cancelCandidate() {
    val id = eventId ?: return
    queuedCandidate = null
    request("candidates/$id/cancel", JSONObject()) { candidate ->
      updateCandidate(candidate)
    }
  }

  /**
   * Called from several paths, including twice during destroy. A SecurityException from
   * removeUpdates after a permission is revoked is ignored.
   */
  private fun stopSensors() {
    sensors.unregisterListener(this)
    try {
      gps.removeUpdates(this)
    } catch (
        _: SecurityException,
    ) {
    }
  }

  /**
   * Without a session the service stops at once. Otherwise it sends stop and restarts tick after 1
   * second, so a skipped or failed stop is retried every 5 seconds until the server acknowledges
   * it.
   */
  private fun stopSession() {
    closing = true
    stopSensors()
    message = "Deteksi dihentikan; memastikan pembatalan di server"
    publish()
    notifyUser()
    if (session == null) {
      stopSelf()
      return
    }
    request("stop", JSONObject()) { stopSelf() }
    // Removing first ensures only one tick loop is ever scheduled.
    handler.removeCallbacks(tick)
    handler.postDelayed(tick, 1_000)
  }

  override fun onSensorChanged(event: SensorEvent) {
    if (closing ||
        eventState in
            listOf(
                "pending",
                "uploading",
            )
    ) {
      return
    }
    val now = SystemClock.elapsedRealtime()
    // The event timestamp in nanoseconds is converted to milliseconds and compared with
    // elapsedRealtime. Samples more than 1 second old are dropped.
    val timestamp = event.timestamp / 1_000_000
    if (now - timestamp > 1_000) return
    // Euclidean norm of the first three axes. For acceleration it is converted to g, so 39.2 m/s²
    // becomes about 4 g. Gyroscope magnitude is passed on as reported.
    val magnitude =
        sqrt(
            event.values.take(3).sumOf {
              it.toDouble() * it
            },
        )
    if (event.sensor.type ==
        Sensor.TYPE_ACCELEROMETER
    ) {
      detector.acceleration(
          timestamp,
          magnitude / SensorManager.GRAVITY_EARTH,
      )
    } else {
      detector.gyro(timestamp, magnitude)
    }
  }

  override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

  override fun onLocationChanged(location: Location) {
    if (closing ||
        eventState in
            listOf(
                "pending",
                "uploading",
            )
    ) {
      return
    }
    val now = SystemClock.elapsedRealtime()
    // Locations older than 8 seconds, or lacking speed or accuracy, are ignored.
    val age = now - location.elapsedRealtimeNanos / 1_000_000
    if (age > 8_000 || !location.hasSpeed() || !location.hasAccuracy()) return
    lastFix = now
    // Uses 100.0 when the platform reports no speed accuracy.
    val uncertainty =
        if (Build.VERSION.SDK_INT >= 26 && location.hasSpeedAccuracy()) {
          location.speedAccuracyMetersPerSecond.toDouble()
        } else {
          100.0
        }
    val candidate =
        detector.location(
            CarImpactDetector.Fix(
                now,
                location.speed.toDouble(),
                location.latitude,
                location.longitude,
                location.accuracy.toDouble(),
            ),
            uncertainty,
        )
    if (candidate != null) {
      createCandidate(candidate, false)
    } else if (!networkBusy && !cancelRequested) {
      message = detector.stage
      publish()
    }
  }

  /**
   * Only GPS updates are requested, so turning GPS off ends the session.
   */
  override fun onProviderDisabled(
      provider: String,
  ) = stopSession()

  override fun onProviderEnabled(
      provider: String,
  ) = Unit

  @Deprecated(
      "Legacy LocationListener callback",
  )
  override fun onStatusChanged(
      provider: String?,
      status: Int,
      extras: Bundle?,
  ) = Unit

  /**
   * Binding is not supported.
   */
  override fun onBind(intent: Intent?): IBinder? = null

  /**
   * destroyed and the epoch bump come first so in-flight results are dropped. Pending callbacks,
   * including tick, are removed, then one cleanup message releases the wake lock and clears the
   * session. quitSafely lets that last message run before the thread ends.
   */
  override fun onDestroy() {
    destroyed = true
    epoch += 1
    launchPending = false
    stopSensors()
    handler.removeCallbacksAndMessages(null)
    // Interrupts any running request; its result is discarded because destroyed is already set.
    network.shutdownNow()
    handler.post {
      stopSensors()
      wake?.takeIf {
        it.isHeld
      }?.release()
      wake = null
      session = null
      thread.quitSafely()
    }
    view = mapOf("active" to false, "message" to message)
    stopForeground(STOP_FOREGROUND_REMOVE)
    super.onDestroy()
  }

  companion object {
    const val CHANNEL = "eronest_crash_trial"
    const val NOTICE = 7_304
    const val START = "com.zaldevo.eronest.CRASH_START"
    const val STOP = "com.zaldevo.eronest.CRASH_STOP"
    const val CANCEL = "com.zaldevo.eronest.CRASH_CANCEL"
    const val SEND = "com.zaldevo.eronest.CRASH_SEND"
    const val SIMULATE = "com.zaldevo.eronest.CRASH_SIMULATE"
    /**
     * onStartCommand accepts START only when its launch_epoch extra equals launchEpoch.
     * launchPending is cleared on every START and on destroy.
     */
    @Volatile var launchPending = false
    @Volatile var launchEpoch = 0
    /**
     * Volatile and always replaced as a whole map, so a reader never sees a partly updated status.
     */
    @Volatile
    var view: Map<String, Any?> =
        mapOf(
            "active" to false,
            "message" to "Deteksi benturan belum aktif",
        )

    /**
     * Requires an accelerometer whose maximum range is at least 4 g, about 39.2 m/s².
     */
    fun available(context: Context): Boolean {
      val sensor =
          (context.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
              .getDefaultSensor(
                  Sensor.TYPE_ACCELEROMETER,
              )
      return sensor != null && sensor.maximumRange >= (4 * SensorManager.GRAVITY_EARTH)
    }
  }
}
