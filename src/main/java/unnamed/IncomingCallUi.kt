/*
 * The native incoming-call UI: notification 4711 on a high-importance channel, with a full-screen
 * intent to the app and the Mute and End actions that come back to the activity as new intents
 * carrying "vc_call_action" (see CallAudioModule.onCallActionIntent). Also the looping default
 * ringtone and the fingerprint of the app's signing certificate.
 */
package unnamed

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import java.security.MessageDigest

object IncomingCallUi {

    private const val CHANNEL_ID = "incoming_call"

    // The ringtone that is playing, if any; one at a time.
    internal var ringtone: Ringtone? = null
        private set

    fun show(ctx: Context?, title: String, body: String, dataJson: String) {
        ctx ?: return
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val open = launchIntent(ctx, 0) { putExtra("vc_call_data", dataJson) }
        val builder = notificationBuilder(ctx, CHANNEL_ID, "Incoming calls", NotificationManager.IMPORTANCE_HIGH)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle(title)
            .setContentText(body)
            .setCategory(Notification.CATEGORY_CALL)
            .setOngoing(true)
            .setContentIntent(open)
            .setFullScreenIntent(open, true)
        // Request codes 1 and 2 keep the two actions' PendingIntents apart.
        listOf("Mute" to "mute", "End" to "end").forEachIndexed { i, (label, action) ->
            val pi = launchIntent(ctx, i + 1) { putExtra("vc_call_action", action) }
            @Suppress("DEPRECATION")
            builder.addAction(Notification.Action.Builder(null, label, pi).build())
        }
        nm.notify(4711, builder.build())
    }

    /** SHA-256 of the signing certificate as upper-case hex pairs joined by ':'. */
    fun signingCertHash(ctx: Context?): String? {
        ctx ?: return null
        val pm = ctx.packageManager
        val certs = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            pm.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNATURES).signatures
        }
        val cert = certs?.firstOrNull() ?: return null
        return MessageDigest.getInstance("SHA-256").digest(cert.toByteArray()).joinToString(":") { "%02X".format(it) }
    }

    fun startRinging(ctx: Context?) {
        if (ctx == null || ringtone != null) return
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        ringtone = RingtoneManager.getRingtone(ctx, uri)?.apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isLooping = true
            play()
        }
    }

    fun stopRinging() {
        ringtone?.stop()
        ringtone = null
    }

    fun cancel(ctx: Context?) {
        (ctx?.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.cancel(4711)
    }

    // An immutable PendingIntent that opens the app's launch activity, or brings the running one
    // a new intent.
    private fun launchIntent(ctx: Context, requestCode: Int, extras: Intent.() -> Unit): PendingIntent {
        val intent = (ctx.packageManager.getLaunchIntentForPackage(ctx.packageName) ?: Intent())
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .apply(extras)
        return PendingIntent.getActivity(
            ctx, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }
}

/** A notification builder on the channel [id], created first where channels exist (API 26+). */
internal fun notificationBuilder(
    ctx: Context, id: String, name: String, importance: Int,
): Notification.Builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .createNotificationChannel(NotificationChannel(id, name, importance))
    Notification.Builder(ctx, id)
} else {
    @Suppress("DEPRECATION")
    Notification.Builder(ctx)
}
