/*
 * The start: plays the host app's part for the module on a phone that Robolectric stands in for.
 * It loads the module that expo-module.config.json names, as Expo's autolinking does, runs the
 * calls in -Dcalls ("name:arg|arg;@tap:Title;@foreground;@destroy") and prints each result, each
 * event and the phone's state after each step. The tests reuse its phone and its loading.
 */
package unnamed

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.RingtoneManager
import android.os.PowerManager
import com.facebook.react.bridge.ReactApplicationContext
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    val app = RuntimeEnvironment.getApplication()
    val audio = app.getSystemService(AudioManager::class.java)!!
    val notifications = app.getSystemService(NotificationManager::class.java)!!
    lateinit var activity: Activity
    lateinit var js: ModuleDefinitionBuilder
    lateinit var module: Module
    val events = mutableListOf<Pair<String, Map<String, Any?>>>()
    var service: ServiceController<out Service>? = null
    private val log = mutableListOf<String>()
    private val deviceTypes = mapOf(
        "earpiece" to AudioDeviceInfo.TYPE_BUILTIN_EARPIECE,
        "speaker" to AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
        "wired" to AudioDeviceInfo.TYPE_WIRED_HEADSET,
        "bluetooth" to AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
    )

    /** The phone: earpiece, speaker and the [extra] devices, a ringtone, the app signed with the
     * bytes 01 02 03 04, its launcher activity running. */
    fun phone(vararg extra: String) {
        val devices = (listOf("earpiece", "speaker") + extra).mapIndexed { i, name ->
            AudioDeviceInfoBuilder.newBuilder().setType(deviceTypes.getValue(name)).build().also {
                // The builder gives every device id 0; the module tells devices apart by id.
                ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(it, "mPort").let { p ->
                    ReflectionHelpers.getField<Any>(p, "mHandle")
                }, "mId", i + 1)
            }
        }
        shadowOf(audio).setAvailableCommunicationDevices(devices)
        shadowOf(app.getSystemService(PowerManager::class.java))
            .setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true)
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0)
        val ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ringtone), ShadowMediaPlayer.MediaInfo(30_000, 0))
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo =
            SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("01020304"))) }
        val launcher = ComponentName(app, Activity::class.java)
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /** Loads the module from expo-module.config.json, gives it its context and fires OnCreate. */
    fun load(): ExampleHost {
        val config = JSONObject(File("expo-module.config.json").readText())
        module = Class.forName(config.getJSONObject("android").getJSONArray("modules").getString(0))
            .getDeclaredConstructor().newInstance() as Module
        module.appContext = AppContext(ReactApplicationContext(app), activity)
        js = module.definition()
        js.onEvent { name, body -> events += name to body; log += "event $name $body" }
        js.fire("create")
        return this
    }

    /** One step of -Dcalls: a JS call "name:arg|arg" or a host action "@tap:Title", "@foreground", "@destroy". */
    fun step(step: String): Any? {
        val name = step.substringBefore(':')
        val args = if (':' in step) step.substringAfter(':').split('|') else emptyList()
        val result = when (name) {
            "@tap" -> js.fire("newIntent", shadowOf(incomingCall()!!.actions.first { it.title == args[0] }.actionIntent).savedIntent)
            "@foreground", "@destroy" -> js.fire(name.drop(1))
            else -> js.call(name, *args.map<String, Any> { it.toBooleanStrictOrNull() ?: it }.toTypedArray())
        }
        // Robolectric only records the services that are started or stopped; the host runs them.
        generateSequence { shadowOf(app).nextStartedService }.forEach { intent ->
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Service>
            service = Robolectric.buildService(type, intent).create().startCommand(0, 1)
            log += "started service ${intent.component!!.shortClassName}"
        }
        generateSequence { shadowOf(app).nextStoppedService }.forEach { intent ->
            service?.destroy()
            service = null
            log += "stopped service ${intent.component!!.shortClassName}"
        }
        generateSequence { shadowOf(app).nextStartedActivity }.forEach { log += "started activity $it" }
        return result
    }

    fun incomingCall(): Notification? = shadowOf(notifications).getNotification(4711)

    /** The phone's state in one line, then what happened since the last one. */
    fun state(): String {
        val device = deviceTypes.entries.firstOrNull { it.value == audio.communicationDevice?.type }?.key
        val posted = shadowOf(notifications).allNotifications.joinToString(", ") { n ->
            "${n.extras.getString(Notification.EXTRA_TITLE)} ${n.actions.orEmpty().map { it.title }}"
        }
        val line = "mode=${audio.mode} device=$device wakeLock=${ShadowPowerManager.getLatestWakeLock()?.isHeld == true} " +
            "notifications=[$posted] ringing=${IncomingCallUi.ringtone?.isPlaying == true}"
        return (listOf(line) + log).joinToString("\n  ").also { log.clear() }
    }

    @Test
    fun start() {
        phone(*System.getProperty("devices", "").split(',').filter { it.isNotBlank() }.toTypedArray())
        load()
        println("loaded ${js.name}\n" + state())
        for (call in System.getProperty("calls", "").split(';').filter { it.isNotBlank() }) {
            println("> $call")
            println(try { "= ${step(call)}" } catch (e: Exception) { "! $e" })
            println(state())
        }
    }
}
