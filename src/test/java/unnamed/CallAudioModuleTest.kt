/*
 * Drives each module job through ExampleHost on a Robolectric phone. Each test calls start, which
 * builds the phone with any extra audio devices and then loads the module, before any step, since
 * step needs the loaded definition. Steps are either JS calls with '|'-split arguments or host
 * actions such as @foreground, @destroy and @tap. The tests then read the state the shadows
 * record: audio mode and device, wake lock, notifications, ringtone, services and started
 * activities.
 */
package unnamed

import android.app.Notification
import android.content.Intent
import android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO
import android.media.AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
import android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
import android.media.AudioManager
import android.os.PowerManager
import android.provider.Settings
import com.sun.net.httpserver.HttpsConfigurator
import expo.modules.kotlin.AppContext
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

/** Each job of shared/JOBS.md through the module, as ExampleHost loads and calls it. */
@RunWith(RobolectricTestRunner::class)
class CallAudioModuleTest {
    /**
     * JUnit makes a new test instance per method, so each test gets its own host and phone.
     */
    private val host = ExampleHost()
    /**
     * Null when no communication device is set; otherwise compared with the AudioDeviceInfo type
     * constants.
     */
    private val device get() = host.audio.communicationDevice?.type
    /**
     * Looks only at the most recently created wake lock, so it is false when none exists or that
     * one is released.
     */
    private val locked get() = ShadowPowerManager.getLatestWakeLock()?.isHeld == true

    private fun start(vararg devices: String) = host.apply { phone(*devices); load() }

    private fun assertReset() {
        assertEquals(AudioManager.MODE_NORMAL, host.audio.mode)
        assertNull(host.audio.communicationDevice)
        assertFalse(locked)
        assertEquals(AudioManager.USE_DEFAULT_STREAM_TYPE, host.activity.volumeControlStream)
    }

    @Test fun callAudioOnRoutesToTheEarpieceAndOffResetsEverything() {
        start().step("callAudio:true")
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, host.audio.mode)
        assertEquals(TYPE_BUILTIN_EARPIECE, device)
        assertTrue(locked)
        host.step("@foreground")
        host.step("callAudio:false")
        assertReset()
    }

    /**
     * A speaker choice made before a session is stored but not applied, so there is no device
     * until callAudio:true. On the speaker the wake lock is not held; back on the earpiece it is.
     */
    @Test fun setSpeakerIsKeptUntilASessionAndReroutesDuringOne() {
        start().step("setSpeaker:true")
        assertNull(host.audio.communicationDevice)
        host.step("callAudio:true")
        assertEquals(TYPE_BUILTIN_SPEAKER, device)
        assertFalse(locked)
        host.step("setSpeaker:false")
        assertEquals(TYPE_BUILTIN_EARPIECE, device)
        assertTrue(locked)
    }

    /**
     * "bluetooth" adds a SCO device after the earpiece and speaker. It takes the route from the
     * earpiece, so no wake lock is held, while setSpeaker:true still moves the route to the
     * speaker.
     */
    @Test fun aHeadsetWinsOverTheEarpieceButNotOverTheSpeaker() {
        start("bluetooth").step("callAudio:true")
        assertEquals(TYPE_BLUETOOTH_SCO, device)
        assertFalse(locked)
        host.step("setSpeaker:true")
        assertEquals(TYPE_BUILTIN_SPEAKER, device)
    }

    @Test fun setLiveCallDecidesTheWakeLock() {
        start().step("callAudio:true")
        host.step("setLiveCall:false")
        assertFalse(locked)
        host.step("setLiveCall:true")
        assertTrue(locked)
    }

    @Test fun audioRouteReportsTheCommunicationDevice() {
        start().step("callAudio:true")
        assertEquals(mapOf("route" to "EARPIECE"), host.step("audioRoute"))
        host.step("setSpeaker:true")
        assertEquals(mapOf("route" to "SPEAKER"), host.step("audioRoute"))
    }

    @Test fun volumeKeysControlTheCallOnlyDuringASession() {
        val before = start().activity.volumeControlStream
        host.step("@foreground")
        assertEquals(before, host.activity.volumeControlStream)
        host.step("callAudio:true")
        host.step("@foreground")
        assertEquals(AudioManager.STREAM_VOICE_CALL, host.activity.volumeControlStream)
    }

    @Test fun destroyResetsTheCallAudio() {
        start().step("callAudio:true")
        host.step("@foreground")
        host.step("@destroy")
        assertReset()
    }

    @Test fun destroyAfterTheReactContextIsGoneStillReleasesTheWakeLock() {
        start().step("callAudio:true")
        host.module.appContext = AppContext(null, host.activity)
        host.step("@destroy")
        assertFalse(locked)
    }

    /**
     * The arguments split on '|' into "Alice", "Calling" and the JSON, so an argument may not
     * itself contain '|'. The full-screen intent resolves to the launcher activity that phone()
     * registers.
     */
    @Test fun incomingCallNotificationOpensTheAppWithMuteAndEnd() {
        start().step("showIncomingCall:Alice|Calling|{\"id\":7}")
        val n = host.incomingCall()!!
        assertEquals(Notification.CATEGORY_CALL, n.category)
        assertEquals("Alice", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Calling", n.extras.getString(Notification.EXTRA_TEXT))
        val full = shadowOf(n.fullScreenIntent).savedIntent
        assertEquals(host.activity.componentName, full.component)
        assertEquals("{\"id\":7}", full.getStringExtra("vc_call_data"))
        assertEquals(listOf("Mute", "End"), n.actions.map { it.title })
    }

    @Test fun tappingMuteSendsTheActionOnceAndCancelsTheNotification() {
        start().step("showIncomingCall:Alice|Calling|{}")
        host.step("@tap:Mute")
        assertEquals(listOf("callAction" to mapOf("action" to "mute")), host.events)
        assertNull(host.incomingCall())
        assertEquals("mute", host.step("takeCallAction"))
        assertEquals("", host.step("takeCallAction"))
    }

    @Test fun cancelIncomingCallRemovesTheNotification() {
        start().step("showIncomingCall:Alice|Calling|{}")
        host.step("cancelIncomingCall")
        assertNull(host.incomingCall())
    }

    /**
     * The second startRinging must keep the same instance, because a ringtone is already set.
     */
    @Test fun ringingLoopsTheDefaultRingtoneOnceUntilStopped() {
        start().step("startRinging")
        val ringtone = IncomingCallUi.ringtone!!
        host.step("startRinging")
        assertTrue(ringtone === IncomingCallUi.ringtone && ringtone.isPlaying && ringtone.isLooping)
        host.step("stopRinging")
        assertFalse(ringtone.isPlaying)
    }

    /**
     * The expected value is the digest of the signature that phone() installs, as 32 colon-joined
     * upper-case pairs.
     */
    @Test fun signingCertIsTheSha256OfTheSigningCertificate() {
        assertEquals(
            "9F:64:A7:47:E1:B9:7F:13:1F:AB:B6:B4:47:29:6C:9B:6F:02:01:E7:9F:B3:C5:35:6E:6C:77:E8:9B:6A:80:6A",
            start().step("signingCert"),
        )
    }

    /**
     * step starts the service that Robolectric recorded and keeps its controller; stop makes step
     * destroy it and clear host.service.
     */
    @Test fun keepAliveServiceRunsInTheForegroundUntilStopped() {
        start().step("start:Agent|Running")
        val n = shadowOf(host.service!!.get()).lastForegroundNotification
        assertEquals("Agent", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Running", n.extras.getString(Notification.EXTRA_TEXT))
        assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
        host.step("stop")
        assertNull(host.service)
    }

    @Test fun setDiallerTlsTrustsTheCertificateUntilDisabled() {
        // Clearing the directory first keeps -genkeypair from failing on an existing alias.
        val dir = File("target/tls").apply { deleteRecursively(); mkdirs() }
        fun keytool(vararg args: String) =
            ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", *args, "-keystore", "$dir/ks.p12", "-storepass", "secret")
                .start().run { inputStream.readBytes().decodeToString().also { waitFor() } }
        keytool("-genkeypair", "-alias", "s", "-keyalg", "RSA", "-dname", "CN=dialler", "-ext", "SAN=ip:127.0.0.1")
        val pem = keytool("-exportcert", "-rfc", "-alias", "s")
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply {
            init(KeyStore.getInstance("PKCS12").apply { load(File(dir, "ks.p12").inputStream(), "secret".toCharArray()) }, "secret".toCharArray())
        }
        // Port 0 lets the system choose a free port.
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        server.createContext("/") { it.sendResponseHeaders(204, -1); it.close() }
        server.start()
        val url = URL("https://127.0.0.1:${server.address.port}/")
        // Any handshake failure counts as unreachable.
        fun reachable() = runCatching { (url.openConnection() as HttpsURLConnection).responseCode == 204 }.getOrDefault(false)
        try {
            start()
            // Before any install, the self-signed certificate is rejected.
            assertFalse(reachable())
            host.step("setDiallerTls:$pem|true")
            assertTrue(reachable())
            // A malformed PEM throws and leaves the trust from the previous install in place.
            assertThrows(Exception::class.java) { host.step("setDiallerTls:not a certificate|true") }
            assertTrue(reachable())
            // Passing false restores the defaults saved at the first install.
            host.step("setDiallerTls:$pem|false")
            assertFalse(reachable())
        } finally {
            server.stop(0)
        }
    }

    @Test fun restartAppStartsTheLaunchActivityInANewTask() {
        // js.call is used instead of step because step drains the started-activity queue that
        // nextStartedActivity reads.
        start().js.call("restartApp")
        val intent = shadowOf(host.app).nextStartedActivity
        assertEquals(host.activity.componentName, intent.component)
        // Only these two flags are compared; other flags may also be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }

    @Test fun isIgnoringBatteryOptimizationsAsksTheOs() {
        start()
        // The shadow reports false until a test sets the exemption.
        assertEquals(false, host.step("isIgnoringBatteryOptimizations"))
        shadowOf(host.app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(host.app.packageName, true)
        assertEquals(true, host.step("isIgnoringBatteryOptimizations"))
    }

    @Test fun openBatterySettingsRequestsTheExemptionForThisPackage() {
        // Called directly for the same reason as restartApp, so the started intent is still
        // queued.
        start().js.call("openBatterySettings")
        val intent = shadowOf(host.app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, intent.action)
        assertEquals("package:${host.app.packageName}", intent.dataString)
    }
}
