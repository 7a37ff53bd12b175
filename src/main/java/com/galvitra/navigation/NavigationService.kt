package com.galvitra.navigation

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.galvitra.MainActivity
import com.galvitra.NavigatorApplication
import com.galvitra.R
import com.galvitra.domain.model.ActivityMode
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Foreground service that keeps a session running with the screen off. It attaches itself to the
 * controller, starts the session, shows an ongoing notification with the remaining distance and
 * stops itself once the session ends.
 */
class NavigationService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var controller: NavigationController
    private var sessionJob: Job? = null
    private var notificationJob: Job? = null
    private var lastStartId = 0

    override fun onCreate() {
        super.onCreate()
        controller = (application as NavigatorApplication).navigationController
        running = true
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.navigation_channel), NotificationManager.IMPORTANCE_LOW),
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastStartId = startId
        if (intent?.action == ACTION_STOP) stop(startId) else start(intent, startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        running = false
        scope.cancel()
        // A session still running becomes interrupted.
        controller.detachService()
        super.onDestroy()
    }

    private fun start(intent: Intent?, startId: Int) {
        try {
            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                notification(remainingText(controller.data.value)),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
            )
        } catch (exception: SecurityException) {
            // A location foreground service needs the location permission.
            controller.reportError(getString(R.string.navigation_permission_required))
            stopSelf()
            return
        } catch (exception: IllegalStateException) {
            controller.reportError(getString(R.string.navigation_start_failed))
            stopSelf()
            return
        }
        controller.attachService()
        val id = intent?.getStringExtra(EXTRA_TRACK_ID)
        val record = intent?.getBooleanExtra(EXTRA_RECORD, false) ?: false
        val recordingName = intent?.getStringExtra(EXTRA_RECORDING_NAME)
        val mode = ActivityMode.restored(intent?.getStringExtra(EXTRA_MODE), id)
        if (notificationJob == null) {
            notificationJob = scope.launch {
                controller.data
                    .map(::remainingText)
                    .distinctUntilChanged()
                    .collect { remaining ->
                        getSystemService(NotificationManager::class.java)!!.notify(NOTIFICATION_ID, notification(remaining))
                    }
            }
        }
        sessionJob = scope.launch {
            try {
                controller.startSession(id, record, recordingName, mode)
            } catch (_: IOException) {
                // startSession has already put the message on the session.
            }
            // Stays in the foreground while the session runs, then goes away.
            controller.session.first { !it.isRunning }
            finish(startId)
        }
    }

    private fun stop(startId: Int) {
        // A start still in progress is abandoned; its partial session is rolled back.
        sessionJob?.cancel()
        sessionJob = scope.launch {
            controller.stopSession()
            finish(startId)
        }
    }

    // Only the latest command ends the service, so a start or stop that arrived meanwhile keeps it.
    private fun finish(startId: Int) {
        if (startId != lastStartId) return
        // Stopped first, so no update posts the notification again once it is removed.
        notificationJob?.cancel()
        notificationJob = null
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        stopSelf(startId)
    }

    // Free recording and cockpit have no remaining distance and show the unavailable text.
    private fun remainingText(data: NavigationData): String {
        val distance = data.progress?.remainingDistanceMeters?.let { getString(R.string.metric_distance_value, it / 1_000.0) }
            ?: getString(R.string.metric_unavailable)
        return "${getString(R.string.notification_remaining)}: $distance"
    }

    private fun notification(text: String): Notification {
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java)
                .putExtra("open_navigation", true)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val stop = PendingIntent.getActivity(
            this,
            1,
            Intent(this, StopNavigationActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_navigation_notification)
            .setContentTitle(getString(R.string.notification_navigation_title))
            .setContentText(text)
            .setContentIntent(open)
            .addAction(R.drawable.ic_stop_navigation, getString(R.string.stop_navigation), stop)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "navigation"
        private const val NOTIFICATION_ID = 1
        private const val ACTION_STOP = "com.galvitra.navigation.STOP"
        private const val EXTRA_TRACK_ID = "track_id"
        private const val EXTRA_RECORD = "record"
        private const val EXTRA_RECORDING_NAME = "recording_name"
        private const val EXTRA_MODE = "mode"

        // Stops a session that has no service, such as an interrupted one after a restart.
        private val fallbackScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

        // True between onCreate and onDestroy of the service.
        private var running = false

        /**
         * Starts the service for a session. Returns false, with the message on the session, when
         * the permission is missing or the service cannot start.
         */
        fun requestStart(
            context: Context,
            id: String?,
            record: Boolean,
            recordingName: String?,
            mode: ActivityMode,
        ): Boolean {
            val controller = (context.applicationContext as NavigatorApplication).navigationController
            if (!controller.hasLocationPermission()) {
                controller.reportError(context.getString(R.string.navigation_permission_required))
                return false
            }
            return try {
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, NavigationService::class.java)
                        .putExtra(EXTRA_TRACK_ID, id)
                        .putExtra(EXTRA_RECORD, record)
                        .putExtra(EXTRA_RECORDING_NAME, recordingName)
                        .putExtra(EXTRA_MODE, mode.name),
                )
                true
            } catch (exception: RuntimeException) {
                controller.reportError(context.getString(R.string.navigation_start_failed))
                false
            }
        }

        /**
         * Asks the running service to stop the session, or stops it directly when no service runs.
         * Returns false, with the message on the session, when the request cannot be delivered.
         */
        fun requestStop(context: Context): Boolean {
            val controller = (context.applicationContext as NavigatorApplication).navigationController
            if (!running) {
                fallbackScope.launch { controller.stopSession() }
                return true
            }
            return try {
                context.startService(Intent(context, NavigationService::class.java).setAction(ACTION_STOP))
                true
            } catch (exception: RuntimeException) {
                controller.reportError(context.getString(R.string.navigation_stop_failed))
                false
            }
        }
    }
}
