/*
 * Drives MainActivity through changes made on the shared engine and through system broadcasts,
 * then checks the screen, the saved preferences and the active port. Engine changes reach the
 * activity only through what it receives, never through a direct call, so each step idles the main
 * looper before asserting. The preferences file dax_settings_default keeps per-profile default
 * amounts that first run and engine resets write, and several tests plant 0 there to see whether
 * it gets rewritten.
 */
package com.zalsalin.daxappui2

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.media.AudioManager
import android.provider.Settings
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import com.zalsalin.dax.DsParams
import com.zalsalin.daxappui2.utils.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Engine broadcasts, audio routes, the life cycle and the first run. */
@RunWith(RobolectricTestRunner::class)
class EngineAndRoutesTest : AppTestSupport() {
    private fun prefs() = activity.getSharedPreferences("dax_settings_default", Context.MODE_PRIVATE)
    private fun title() = view<TextView>(R.id.profile_name_cap).text.toString()

    @Test
    fun engineBroadcastsUpdateTheScreen() {
        launch()
        engine.profile = Constants.PROFILE_MOVIE
        // Planting 0 first shows that the reset, not the earlier launch, writes the 6 asserted
        // below.
        prefs().edit().putInt("DialogEnhancerAmountForMovie", 0).commit()
        engine.resetProfileSpecificSettings(Constants.PROFILE_MOVIE)
        idle()
        assertEquals(6, prefs().getInt("DialogEnhancerAmountForMovie", 0))
        engine.profile = Constants.PROFILE_CUSTOM
        idle()
        assertEquals("Custom", title())
        // Turning the engine off from outside leaves the off button fully opaque.
        engine.dsOn = false
        idle()
        assertEquals(1f, view<View>(R.id.btn_off_button).alpha)
        engine.dsOn = true
        // Profile 3 is Custom, the current profile here, so these writes belong to the page on
        // screen.
        engine.setDapParameter(3, DsParams.DialogEnhancementEnable.toInt(), intArrayOf(1))
        engine.setDapParameter(3, DsParams.DialogEnhancementAmount.toInt(), intArrayOf(9))
        idle()
        assertEquals("9", view<TextView>(R.id.de_value).text.toString())

        prefs().edit().putInt("DialogEnhancerAmountForCustom", 0).putInt("ReverbReductionAmountForCustom", 0).commit()
        // After this reset the amount text reads 0 while the file receives 6 and 4, so the text
        // does not show the stored amounts.
        engine.resetProfileSpecificSettings(3)
        idle()
        assertEquals("0", view<TextView>(R.id.de_value).text.toString())
        assertEquals(listOf(6, 4), listOf(prefs().getInt("DialogEnhancerAmountForCustom", 0), prefs().getInt("ReverbReductionAmountForCustom", 0)))

        val effect = activity.dolbyAudioEffect
        // A restart notice makes the activity drop its effect object and build a new one.
        send(Intent("audio_server_restarted"))
        assertNotNull(activity.dolbyAudioEffect)
        assertNotSame(effect, activity.dolbyAudioEffect)
    }

    @Test
    fun broadcastForAnotherProfileIsIgnored() {
        engine.profile = Constants.PROFILE_MOVIE
        launch()
        // The broadcast names Music while the engine holds Movie, so the title stays.
        send(dapUpdate("profile_change", Constants.PROFILE_MUSIC))
        assertEquals("Movie", title())
        prefs().edit().putInt("DialogEnhancerAmountForMovie", 0).commit()
        // A reset for Custom must leave Movie's planted 0 in place; the -1 fallback would also
        // catch a removed key.
        send(dapUpdate("reset_profile_setting", Constants.PROFILE_CUSTOM))
        assertEquals(0, prefs().getInt("DialogEnhancerAmountForMovie", -1))
    }

    @Test
    fun audioRoutesMoveTheActivePortAndTheSettingsPanelFollows() {
        engine.profile = Constants.PROFILE_CUSTOM
        launch()
        // The speaker port as found at launch, which every unplug below must return to.
        val speaker = activity.activePort
        val switch = view<Switch>(R.id.device_mode_switch)
        fun routeTo(intent: Intent, port: Int) {
            send(intent)
            assertEquals(port, activity.activePort)
            val headset = port != Constants.DEFAULT_SPEAKER_PORT
            assertEquals(headset, switch.isChecked)
            // The stereo widening group shows only when the route is not the speaker port.
            assertEquals(if (headset) View.VISIBLE else View.GONE, view<Group>(R.id.stereo_widening_group).visibility)
        }
        routeTo(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1), Constants.DEFAULT_HEADPHONE_PORT)
        routeTo(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0), speaker)
        // Attach needs a device with an audio interface, while detach is sent with no device at
        // all and still returns to the speaker.
        routeTo(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, usbAudioDevice()), Constants.DEFAULT_USB_PORT)
        routeTo(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED), speaker)
        // Each route copies this base intent, so the extras of one step do not carry into the
        // next.
        val a2dp = Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
        routeTo(Intent(a2dp).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED), Constants.DEFAULT_BLUETOOTH_PORT)
        routeTo(Intent(a2dp).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED), speaker)
        routeTo(Intent(a2dp).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED), Constants.DEFAULT_BLUETOOTH_PORT)
        // Switching Bluetooth off returns to the speaker without any A2DP disconnect being sent.
        routeTo(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF), speaker)
    }

    @Test
    fun hdmiPlugShowsTheHdmiPageOverTheMainContentAndUnplugRemovesIt() {
        launch()
        send(Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG).putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 1))
        // The HDMI page is added straight into main_content and is taken out of the tree on
        // unplug.
        assertSame(view<View>(R.id.main_content), view<View>(R.id.hdmi_layout).parent)
        assertEquals(Constants.DEFAULT_HDMI_PORT, activity.activePort)
        send(Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG).putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0))
        assertNull(activity.findViewById(R.id.hdmi_layout))
        assertEquals(Constants.DEFAULT_SPEAKER_PORT, activity.activePort)
    }

    @Test
    fun effectIsReleasedOnPauseAndFocusLossAndRecreatedOnResumeAndFocusGain() {
        launch()
        controller.pause()
        assertNull(activity.dolbyAudioEffect)
        controller.resume()
        assertNotNull(activity.dolbyAudioEffect)
        activity.onWindowFocusChanged(false)
        assertNull(activity.dolbyAudioEffect)
        activity.onWindowFocusChanged(true)
        assertNotNull(activity.dolbyAudioEffect)
    }

    @Test
    fun profileOutOfRangeOnResumeIsResetWithANoticeThatOpensSoundSettings() {
        launch()
        controller.pause()
        // 5 lies outside the profiles, so resume puts the engine back to profile 0 and shows a
        // notice.
        engine.profile = 5
        controller.resume()
        // Plain idle runs only tasks already due, without moving the clock the two seconds that
        // idle() would.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(0, engine.profile)
        val notice = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertTrue(notice.isShowing)
        // The notice's button opens the system sound settings.
        notice.contentView.findViewById<View>(R.id.goto_settings).performClick()
        assertEquals(Settings.ACTION_SOUND_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun firstRunSavesTheEnginesAmountsAsDefaults() {
        // The engine is changed before launch, so the saved values can only have been read from
        // the engine.
        engine.setDapParameter(1, DsParams.DialogEnhancementAmount.toInt(), intArrayOf(8))
        engine.setDapParameter(3, DsParams.DialogEnhancementAmount.toInt(), intArrayOf(3))
        engine.setDapParameter(3, DsParams.ReverbReductionAmount.toInt(), intArrayOf(2))
        launch()
        assertEquals(listOf(8, 3, 2), listOf("DialogEnhancerAmountForMovie", "DialogEnhancerAmountForCustom",
            "ReverbReductionAmountForCustom").map { prefs().getInt(it, -1) })
    }

    /** A USB device with one audio interface (class 1), as the system reports it. */
    private fun usbAudioDevice(): UsbDevice {
        val configuration = UsbConfiguration(1, "audio", 0, 0)
        configuration.setInterfaces(arrayOf(UsbInterface(0, 0, "audio", 1, 0, 0)))
        // The 16-argument constructor is not public API, so it is found by its parameter count and
        // opened by reflection.
        val constructor = UsbDevice::class.java.declaredConstructors.first { it.parameterCount == 16 }
        constructor.isAccessible = true
        return constructor.newInstance("/dev/bus/usb/001/002", 1, 2, 0, 0, 0, "maker", "dac", "1.0",
            arrayOf(configuration), android.hardware.usb.IUsbSerialReader.Default(), true, false, false, false, false) as UsbDevice
    }
}
