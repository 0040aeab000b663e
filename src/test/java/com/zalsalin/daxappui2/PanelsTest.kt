package com.zalsalin.daxappui2

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import com.zalsalin.dax.DsParams
import com.zalsalin.daxappui2.utils.Constants
import com.zalsalin.daxappui2.widget.GeqView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 5 to 7: the movie, music and custom panels. */
@RunWith(RobolectricTestRunner::class)
class PanelsTest : AppTestSupport() {
    @Test
    fun movieArrowExpandsTheBarWhoseDragSetsTheAmountAndZeroTurnsItOff() {
        engine.profile = Constants.PROFILE_MOVIE
        launch()
        click(R.id.collapse_button)
        assertEquals(View.VISIBLE, view<View>(R.id.movie_de_view).visibility)
        assertEquals(1f, view<View>(R.id.movie_de_view).alpha)

        drag(view(R.id.movie_de_seekbar), 8)
        assertEquals(1, engineValue(1, DsParams.DialogEnhancementEnable))
        assertEquals(8, engineValue(1, DsParams.DialogEnhancementAmount))
        drag(view(R.id.movie_de_seekbar), 0)
        assertEquals(0, engineValue(1, DsParams.DialogEnhancementEnable))
        assertEquals(6, engineValue(1, DsParams.DialogEnhancementAmount))

        click(R.id.collapse_button)
        assertEquals(0f, view<View>(R.id.movie_de_view).alpha)
        assertEquals(1f, view<View>(R.id.movie_profile_desc).alpha)
    }

    @Test
    fun musicArrowOpensAndClosesItsSettingsAndLeavingOrTurningOffClosesThem() {
        engine.profile = Constants.PROFILE_MUSIC
        launch()
        val content = view<View>(R.id.music_content)
        fun settingsOpen() = content.findViewById<View>(R.id.ieq_text) != null
        click(R.id.music_collapse_button)
        assertEquals(true, settingsOpen())
        click(R.id.music_collapse_button)
        assertEquals(false, settingsOpen())
        assertNotNull(content.findViewById(R.id.music_on_head_image))

        click(R.id.music_collapse_button)
        engine.profile = Constants.PROFILE_DYNAMIC
        idle()
        assertEquals(false, settingsOpen())

        engine.profile = Constants.PROFILE_MUSIC
        idle()
        click(R.id.music_collapse_button)
        click(R.id.btn_on_button)
        assertEquals(false, settingsOpen())
    }

    @Test
    fun customPanelButtonsAndBarsSetTheEngine() {
        engine.profile = Constants.PROFILE_CUSTOM
        launch()
        send(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1))
        val headset = Constants.DEFAULT_HEADPHONE_PORT
        click(R.id.ieq_bright)
        assertEquals(1, engine.getDapParameter(3, DsParams.IeqPreset.toInt(), headset)[0])
        assertEquals(0, engine.getDapParameter(3, DsParams.IeqPreset.toInt(), Constants.DEFAULT_SPEAKER_PORT)[0])

        click(R.id.stereo_widening_no_effect)
        assertEquals(0, engineValue(3, DsParams.HeadphoneVirtualizerEnable))
        click(R.id.stereo_widening_far)
        assertEquals(1, engineValue(3, DsParams.HeadphoneVirtualizerEnable))
        assertEquals(103, engine.getDapParameter(3, DsParams.StereoWideningAmount.toInt(), headset)[0])

        drag(view(R.id.de_seekbar), 7)
        assertEquals(listOf(1, 7), listOf(engineValue(3, DsParams.DialogEnhancementEnable), engineValue(3, DsParams.DialogEnhancementAmount)))
        drag(view(R.id.de_seekbar), 0)
        assertEquals(listOf(0, 6), listOf(engineValue(3, DsParams.DialogEnhancementEnable), engineValue(3, DsParams.DialogEnhancementAmount)))
        drag(view(R.id.reduce_reverb_seekbar), 9)
        assertEquals(listOf(1, 9), listOf(engineValue(3, DsParams.ReverbReductionEnable), engineValue(3, DsParams.ReverbReductionAmount)))
        drag(view(R.id.reduce_reverb_seekbar), 0)
        assertEquals(listOf(0, 4), listOf(engineValue(3, DsParams.ReverbReductionEnable), engineValue(3, DsParams.ReverbReductionAmount)))
    }

    @Test
    fun deviceModeLabelsShowTheModeDisabledMessageAndLearnMoreOpensItsHelp() {
        engine.profile = Constants.PROFILE_CUSTOM
        launch()
        click(R.id.headset_text)
        assertEquals(true, view<Switch>(R.id.device_mode_switch).isChecked)
        assertEquals(View.VISIBLE, view<Group>(R.id.device_mode_disable_group).visibility)
        assertEquals(View.GONE, view<Group>(R.id.intelligent_equalizer_group).visibility)
        assertEquals(activity.getString(R.string.headphone_mode_disable_text), view<TextView>(R.id.device_mode_disable_text).text.toString())

        click(R.id.phone_text)
        assertEquals(View.GONE, view<Group>(R.id.device_mode_disable_group).visibility)
        assertEquals(View.VISIBLE, view<Group>(R.id.intelligent_equalizer_group).visibility)

        click(R.id.device_mode_learn_more)
        assertNotNull(view<View>(R.id.help_close))
        click(R.id.help_close)
        assertNull(activity.findViewById(R.id.help_content))
    }

    @Test
    fun equaliserBarsSnapToHalfDecibelsClampAtFiveAndReachTheEngineInSixteenths() {
        engine.profile = Constants.PROFILE_CUSTOM
        launch()
        val geq = view<GeqView>(R.id.geqView)
        geq.draw(Canvas(Bitmap.createBitmap(geq.width, geq.height, Bitmap.Config.ARGB_8888)))
        val drawn = geq.height - 2 * activity.resources.getDimensionPixelSize(R.dimen.geq_border_vertical_margin)
        fun touch(bar: Int, gain: Float) {
            val edges = listOf("mXLeftPosition", "mXRightPosition").map {
                GeqView::class.java.getDeclaredField(it).apply { isAccessible = true }.get(geq) as IntArray
            }
            val x = (edges[0][bar] + edges[1][bar]) / 2f
            val y = drawn / 2f - gain * drawn / 24
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                geq.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))
            }
            idle()
        }
        touch(2, 2.3f)
        touch(5, -1.2f)
        touch(9, 9f)
        val gains = engine.getDapParameter(3, DsParams.GraphicEqualizerBandGains.toInt())
        assertEquals(listOf(20, 40, 20), gains.slice(3..5))
        assertEquals(listOf(-8, -16, -8), gains.slice(9..11))
        assertEquals(listOf(40, 80, 80), gains.slice(17..19))
        assertEquals(0, gains[0])
    }
}
