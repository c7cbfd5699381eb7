/*
 * Exposes call-audio control to JavaScript as an Expo module. The JS side toggles a voice-call
 * session, the speaker and a live-call flag, and each change re-runs routing, the proximity
 * wake-lock decision, or both. applyAudioRoute switches the AudioManager into communication mode,
 * picks the speaker, a headset or the earpiece, and then calls updateWakeLock, which acquires or
 * releases the lock from the same flags. resetAudioState undoes routing, focus, mode and the
 * volume stream, then calls updateWakeLock again. Actions from the call notification arrive as new
 * intents, are stored for polling and are also sent as an event.
 */
package unnamed

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import com.facebook.react.bridge.ReactApplicationContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * All call state lives in instance fields that the JS functions change; the companion functions
 * take the module explicitly and reach its private members, which Kotlin allows from a companion.
 */
class CallAudioModule : Module() {

    // Whether a voice-call session is active; routing is only applied while
    // one is.
    private var sessionActive: Boolean = false
    /**
     * Requested speaker state. It is kept even while no session is active, so the next
     * callAudio(true) applies it.
     */
    private var speakerOn: Boolean = false

    // Set while the call is live. Together with speakerOn/sessionActive this
    // drives the proximity wake lock.
    private var liveCall: Boolean = false

    // Audio focus request and communication-device listener (API 31+),
    // released again in resetAudioState.
    private var focusRequest: AudioFocusRequest? = null
    private var deviceChangedListener: AudioManager.OnCommunicationDeviceChangedListener? = null

    // Proximity wake lock: turns the screen off while the call is on the
    // earpiece and the phone is held to the ear.
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * Main-looper handler; resetAudioState removes all of its pending callbacks and messages.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // Headset-type devices preferred over the earpiece when the speaker is off.
    private val headsetTypes = setOf(
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_USB_HEADSET,
        AudioDeviceInfo.TYPE_BLE_HEADSET,
    )

    // Last action taken from the call notification.
    private var lastCallAction: String = ""

    /**
     * Resolved again on every access from the current React context, so it is null whenever that
     * context is gone. Every caller then returns early or treats the result as no device.
     */
    private val audioManager: AudioManager?
        get() = reactContext?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

    /**
     * A null React context passes through the nullable cast as null.
     */
    private val reactContext: ReactApplicationContext? get() = appContext.reactContext as ReactApplicationContext?

    override fun definition() = ModuleDefinition {
        // JS looks the module up by this name, not by the class name.
        Name("AgentKeepAlive")

        // Fired when the user taps an action button on the call notification.
        Events("callAction")

        OnCreate { }

        Function("setDiallerTls") { certPem: String, enabled: Boolean ->
            DiallerTls.install(certPem, enabled)
            true
        }

        // Capture a call action (Mute/End) carried by onNewIntent while the
        // activity is alive.
        OnNewIntent { intent: Intent ->
            onCallActionIntent(this@CallAudioModule, intent)
        }

        // Re-assert the in-call stream whenever the call UI comes back to the
        // foreground, so the hardware volume keys control the call audio.
        OnActivityEntersForeground {
            val activity = appContext.currentActivity
            // Only while a session is active; otherwise the activity keeps whatever stream it
            // already had.
            if (activity != null && sessionActive) activity.volumeControlStream = AudioManager.STREAM_VOICE_CALL
        }

        // ── Native incoming-call UI ───
        Function("showIncomingCall") { title: String, body: String, dataJson: String ->
            IncomingCallUi.show(reactContext, title, body, dataJson)
            true
        }
        Function("signingCert") { IncomingCallUi.signingCertHash(reactContext) }
        Function("startRinging") { IncomingCallUi.startRinging(reactContext) }
        Function("stopRinging") { IncomingCallUi.stopRinging() }
        Function("cancelIncomingCall") { IncomingCallUi.cancel(reactContext) }
        // Poll-style read: returns the stored action and clears it, so each notification action is
        // handed out once even if the event was missed.
        Function("takeCallAction") {
            val action = lastCallAction
            lastCallAction = ""
            action
        }

        Function("start") { title: String, text: String ->
            AgentForegroundService.start(reactContext, title, text)
            true
        }

        // sessionActive is set before applyAudioRoute because that method returns early when it is
        // false. Turning off runs the full reset, which also clears liveCall and recomputes
        // the wake lock.
        Function("callAudio") { enabled: Boolean ->
            sessionActive = enabled
            if (enabled) {
                liveCall = true
                applyAudioRoute()
            } else {
                resetAudioState(this@CallAudioModule)
            }
            true
        }

        // Without an active session this only stores the preference; routing waits until
        // callAudio(true) runs applyAudioRoute.
        Function("setSpeaker") { enabled: Boolean ->
            speakerOn = enabled
            if (sessionActive) applyAudioRoute()
            true
        }

        // Marks the call as live; this decides whether the proximity wake
        // lock may be held.
        Function("setLiveCall") { live: Boolean ->
            liveCall = live
            // Routing is not re-applied here; only the wake-lock decision changes.
            updateWakeLock()
            true
        }

        // Returns the current audio-output route (SPEAKER vs EARPIECE) as
        // seen from this process.
        Function("audioRoute") {
            val am = audioManager
            // On API 31+ only the built-in speaker counts as SPEAKER, so a Bluetooth headset or a
            // null communication device reports EARPIECE. Older versions read the speakerphone
            // flag instead.
            val route = if (am != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (am.communicationDevice?.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) "SPEAKER" else "EARPIECE"
            } else {
                @Suppress("DEPRECATION")
                if (am?.isSpeakerphoneOn == true) "SPEAKER" else "EARPIECE"
            }
            // Wrapped in a map so JS receives an object with a route field.
            mapOf<String, Any?>("route" to route)
        }

        // Clear the call audio state when the module is torn down.
        OnDestroy { resetAudioState(this@CallAudioModule) }

        Function("restartApp") {
            // Returns with no result if the context or the launch intent is missing. NEW_TASK with
            // CLEAR_TASK discards the current task so the app starts over.
            val ctx = reactContext ?: return@Function
            val intent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName) ?: return@Function
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            ctx.startActivity(intent)
        }

        Function("stop") { AgentForegroundService.stop(reactContext) }

        // Whether the OS exempts the app from battery optimisation (Doze).
        Function("isIgnoringBatteryOptimizations") {
            val ctx = reactContext
            // Below API 23 there is no Doze, so the answer is true; a missing PowerManager also
            // reads as true.
            if (ctx != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val pm = ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager
                pm?.isIgnoringBatteryOptimizations(ctx.packageName) ?: true
            } else true
        }

        Function("openBatterySettings") {
            val ctx = reactContext ?: return@Function
            // API 23+ opens the exemption prompt for this package; older versions only get the
            // general settings screen.
            val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Intent(
                    android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    android.net.Uri.parse("package:${ctx.packageName}"),
                )
            } else {
                Intent(android.provider.Settings.ACTION_SETTINGS)
            }
            // With an activity the screen opens in the current task; from the application context
            // NEW_TASK is needed, because a non-activity context cannot start an activity without
            // it.
            val activity = appContext.currentActivity
            try {
                if (activity != null) activity.startActivity(intent)
                else {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    ctx.startActivity(intent)
                }
            } catch (_: Exception) {
                // no settings activity available — silently ignore
            }
            Unit
        }
    }

    /**
     * Applies the route chosen by [speakerOn] while a call session is active:
     * speaker, else a headset if present, else the earpiece.
     */
    private fun applyAudioRoute() {
        // Returns without changes if there is no AudioManager or no session; the mode is written
        // only when it differs.
        val am = audioManager ?: return
        if (!sessionActive) return
        if (am.mode != AudioManager.MODE_IN_COMMUNICATION) {
            am.mode = AudioManager.MODE_IN_COMMUNICATION
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12+ routing API.
            val devices: List<AudioDeviceInfo> = am.availableCommunicationDevices
            // Example: with the speaker off and devices [earpiece, Bluetooth SCO], the headset
            // match wins and SCO is chosen; with only [speaker, earpiece] the earpiece is chosen.
            // If nothing matches, target is null and the current routing stays.
            val target: AudioDeviceInfo? = if (speakerOn) {
                devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
            } else {
                // Prefer headset/bluetooth if present, else earpiece.
                devices.firstOrNull { dev -> dev.type in headsetTypes }
                    ?: devices.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
            }
            if (target != null) {
                // Compared by id so a device that is already selected is not set again.
                if (am.communicationDevice?.id != target.id) {
                    am.setCommunicationDevice(target)
                }
            }
        } else {
            // Pre-Android 12 fallback. setSpeakerphoneOn is deprecated but is
            // the only available lever there.
            @Suppress("DEPRECATION")
            if (am.isSpeakerphoneOn != speakerOn) {
                am.isSpeakerphoneOn = speakerOn
            }
        }
        // Runs last so the wake-lock check sees the device just selected, since on API 31+ it
        // reads the communication device.
        updateWakeLock()
    }

    /**
     * Holds the proximity wake lock only while all of these are true:
     *   1. a call session is active
     *   2. the call is live
     *   3. the speaker is OFF (on API 31+ the earpiece must also be the
     *      current communication device)
     * Otherwise the lock is released.
     */
    private fun updateWakeLock() {
        val am = audioManager
        // Example: a live call on the speaker gives false and releases the lock; a live, active
        // call with the speaker off gives true.
        val shouldHold = sessionActive && liveCall && !speakerOn
        if (shouldHold) {
            // On API 31+ a headset selected while the speaker is off fails this check, so the lock
            // is released and the screen stays on for headset calls.
            val isEarpiece = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                am?.communicationDevice?.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
            } else {
                // !speakerOn already implies the earpiece here.
                true
            }
            if (!isEarpiece) {
                releaseWakeLock()
                return
            }
            try {
                // Created once and reused. If the proximity level is unsupported, wakeLock stays
                // null and the null-aware calls below do nothing.
                if (wakeLock == null) {
                    val pm = reactContext?.getSystemService(Context.POWER_SERVICE) as? PowerManager
                    if (pm != null && pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                        wakeLock = pm.newWakeLock(
                            PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                            "callapp:call",
                        )
                    }
                }
                // isHeld == false is false for a null lock, so acquire only runs on an existing
                // lock that is not held. The timeout is 4 * 60 * 60 * 1000 = 14,400,000 ms.
                if (wakeLock?.isHeld == false) {
                    // 4-hour cap.
                    @Suppress("WakelockUse")
                    wakeLock?.acquire(4 * 60 * 60 * 1000L)
                }
            } catch (_: Exception) {
                // Never fail the call flow over the wake lock.
            }
        } else {
            releaseWakeLock()
        }
    }

    /**
     * Keeps the lock object for reuse; RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY keeps the screen off
     * until the phone moves away from the ear.
     */
    private fun releaseWakeLock() {
        try {
            if (wakeLock?.isHeld == true) {
                @Suppress("WakelockRelease")
                wakeLock?.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
            }
        } catch (_: Exception) {
            // Ignore.
        }
    }

    companion object {

        /**
         * Consumes a call action carried by an intent from the call
         * notification's action buttons. The extra is removed so it is only
         * handled once.
         */
        fun onCallActionIntent(module: CallAudioModule, intent: Intent?) {
            // Intents without the extra return at once, so ordinary launches pass through
            // untouched.
            val action = intent?.getStringExtra("vc_call_action") ?: return
            intent.removeExtra("vc_call_action")
            // Dismiss the call notification now that the user acted on it.
            val context = module.reactContext
            if (context != null) {
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(4711)
            }
            // Store the last action and dispatch a "callAction" event to JS.
            module.lastCallAction = action
            // Stored before the event is sent, so takeCallAction can still return the action if JS
            // was not listening.
            module.sendEvent("callAction", mapOf("action" to action))
        }

        /**
         * Clears the call audio state: session flags, routing, audio focus,
         * audio mode, volume stream and the wake lock.
         */
        fun resetAudioState(module: CallAudioModule) {
            module.sessionActive = false
            module.liveCall = false
            // With no AudioManager (the React context is gone) only the wake lock is released.
            val am = module.audioManager ?: return module.updateWakeLock()
            // Drop anything still posted to the main handler.
            module.mainHandler.removeCallbacksAndMessages(null)
            // API 31+ drops the chosen communication device; older versions turn the speakerphone
            // off.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                module.deviceChangedListener?.let { am.removeOnCommunicationDeviceChangedListener(it) }
                module.deviceChangedListener = null
                am.clearCommunicationDevice()
            } else {
                @Suppress("DEPRECATION")
                am.isSpeakerphoneOn = false
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                module.focusRequest?.let { am.abandonAudioFocusRequest(it) }
            }
            module.focusRequest = null
            // The mode returns to normal only after the device and focus have been released.
            am.mode = AudioManager.MODE_NORMAL
            // Hand the volume keys back to the default stream.
            module.appContext.currentActivity?.volumeControlStream = AudioManager.USE_DEFAULT_STREAM_TYPE
            // With sessionActive and liveCall now false, this always takes the release
            // branch.
            module.updateWakeLock()
        }
    }
}
