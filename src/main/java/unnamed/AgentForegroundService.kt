/*
 * Keep-alive foreground service: while it runs, an ongoing low-importance notification shows the
 * title and text that JS gave, and tapping it opens the app.
 */
package unnamed

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

class AgentForegroundService : Service() {

    /**
     * The service is only started, never bound, so binding returns no binder.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val open = PendingIntent.getActivity(
            this, 0, packageManager.getLaunchIntentForPackage(packageName), PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = notificationBuilder(this, CHANNEL_ID, "Keep alive", NotificationManager.IMPORTANCE_LOW)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(intent?.getStringExtra("title"))
            .setContentText(intent?.getStringExtra("text"))
            .setOngoing(true)
            .setContentIntent(open)
            .build()
        // On API 26+ a service begun with startForegroundService must call startForeground soon
        // after, so it is called on every start command; a second start replaces the notification,
        // since the id stays 4712.
        startForeground(NOTIFICATION_ID, notification)
        return START_STICKY
    }

    companion object {
        private const val CHANNEL_ID = "keep_alive"
        private const val NOTIFICATION_ID = 4712

        fun start(ctx: Context?, title: String, text: String) {
            // A null context makes start a no-op, and stop likewise does nothing.
            ctx ?: return
            val intent = Intent(ctx, AgentForegroundService::class.java)
                .putExtra("title", title)
                .putExtra("text", text)
            // From API 26 a background app must use startForegroundService, which obliges the
            // startForeground call in onStartCommand.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(intent)
            else ctx.startService(intent)
        }

        fun stop(ctx: Context?) {
            ctx?.stopService(Intent(ctx, AgentForegroundService::class.java))
        }
    }
}
