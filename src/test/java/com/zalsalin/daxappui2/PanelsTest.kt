/*
 * Drives the movie, music and custom panels with taps, drags and raw touches, and reads the
 * results back from the engine under the profile in use. drag flags each change as coming from the
 * user, so the panels write to the engine as they would on a device. Some checks read private
 * fields by reflection to reach the animator sets and the equaliser's bar edges.
 */
package com.zalsalin.daxappui2

import android.animation.AnimatorSet
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import com.zalsalin.dax.DsParams
import com.zalsalin.daxappui2.fragment.profile.MovieFragment
import com.zalsalin.daxappui2.utils.Constants
import com.zalsalin.daxappui2.widget.GeqView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The movie, music and custom panels. */
@RunWith(RobolectricTestRunner::class)
class PanelsTest : AppTestSupport() {
    @Test
    fun movieArrowExpandsTheBarWhoseDragSetsTheAmountAndZeroTurnsItOff() {
        engine.profile = Constants.PROFILE_MOVIE
        launch()
        // The arrow brings the dialogue enhancer bar in, fully visible.
        click(R.id.collapse_button)
        assertEquals(View.VISIBLE, view<View>(R.id.movie_de_view).visibility)
        assertEquals(1f, view<View>(R.id.movie_de_view).alpha)

        // Any amount above 0 turns the enhancer on and stores that amount in profile 1, Movie.
        drag(view(R.id.movie_de_seekbar), 8)
        assertEquals(1, engineValue(1, DsParams.DialogEnhancementEnable))
        assertEquals(8, engineValue(1, DsParams.DialogEnhancementAmount))
        // Dragging to 0 switches the enhancer off and stores 6 as the amount, not 0.
        drag(view(R.id.movie_de_seekbar), 0)
        assertEquals(0, engineValue(1, DsParams.DialogEnhancementEnable))
        assertEquals(6, engineValue(1, DsParams.DialogEnhancementAmount))

        click(R.id.collapse_button)
        assertEquals(0f, view<View>(R.id.movie_de_view).alpha)
        assertEquals(1f, view<View>(R.id.movie_profile_desc).alpha)

        // Later taps run fresh animators, not the earlier ones again beside them.
        click(R.id.collapse_button)
        click(R.id.collapse_button)
        // MovieFragment sits two child fragment managers below the activity's fragments.
        val movie = activity.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
            .flatMap { it.childFragmentManager.fragments }.filterIsInstance<MovieFragment>().single()
        // After four taps each set still holds three animations.
        assertEquals(listOf(3, 3), listOf("mAnimatorSetUp", "mAnimatorSetDown").map {
            (MovieFragment::class.java.getDeclaredField(it).apply { isAccessible = true }.get(movie) as AnimatorSet).childAnimations.size
        })
    }

    @Test
    fun musicArrowOpensAndClosesItsSettingsAndLeavingOrTurningOffClosesThem() {
        engine.profile = Constants.PROFILE_MUSIC
        launch()
        val content = view<View>(R.id.music_content)
        // The settings count as open while ieq_text is inside the music content.
        fun settingsOpen() = content.findViewById<View>(R.id.ieq_text) != null
        click(R.id.music_collapse_button)
        assertEquals(true, settingsOpen())
        click(R.id.music_collapse_button)
        assertEquals(false, settingsOpen())
        assertNotNull(content.findViewById(R.id.music_on_head_image))

        click(R.id.music_collapse_button)
        // A profile change from the engine closes the open settings.
        engine.profile = Constants.PROFILE_DYNAMIC
        idle()
        assertEquals(false, settingsOpen())

        engine.profile = Constants.PROFILE_MUSIC
        idle()
        click(R.id.music_collapse_button)
        // Turning the effect off with the button closes them too.
        click(R.id.btn_on_button)
        assertEquals(false, settingsOpen())

        // Leaving right after a profile update, before its delayed fade-in, must not crash.
        engine.dsOn = true
        idle()
        // Sent without idle() and run with plain idle, which skips delayed posts, so the fade-in
        // is still pending at destroy and the last idle() runs it after teardown.
        RuntimeEnvironment.getApplication().sendBroadcast(dapUpdate("profile_change", Constants.PROFILE_MUSIC))
        shadowOf(Looper.getMainLooper()).idle()
        controller.pause().stop().destroy()
        idle()
    }

    @Test
    fun customPanelButtonsAndBarsSetTheEngine() {
        engine.profile = Constants.PROFILE_CUSTOM
        launch()
        // A plugged headset moves the active port to the headphone port, and the port-bound
        // settings below are written there.
        send(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1))
        val headset = Constants.DEFAULT_HEADPHONE_PORT
        click(R.id.ieq_bright)
        // Bright stores preset 1 for the headset port only; the speaker port keeps 0.
        assertEquals(1, engine.getDapParameter(3, DsParams.IeqPreset.toInt(), headset)[0])
        assertEquals(0, engine.getDapParameter(3, DsParams.IeqPreset.toInt(), Constants.DEFAULT_SPEAKER_PORT)[0])

        // No effect turns the headphone virtualizer off; far turns it on and writes 103 as the
        // headset port's widening amount.
        click(R.id.stereo_widening_no_effect)
        assertEquals(0, engineValue(3, DsParams.HeadphoneVirtualizerEnable))
        click(R.id.stereo_widening_far)
        assertEquals(1, engineValue(3, DsParams.HeadphoneVirtualizerEnable))
        assertEquals(103, engine.getDapParameter(3, DsParams.StereoWideningAmount.toInt(), headset)[0])

        drag(view(R.id.de_seekbar), 7)
        assertEquals(listOf(1, 7), listOf(engineValue(3, DsParams.DialogEnhancementEnable), engineValue(3, DsParams.DialogEnhancementAmount)))
        // Back to 0 turns the enhancer off and stores 6, not 0, as the amount.
        drag(view(R.id.de_seekbar), 0)
        assertEquals(listOf(0, 6), listOf(engineValue(3, DsParams.DialogEnhancementEnable), engineValue(3, DsParams.DialogEnhancementAmount)))
        drag(view(R.id.reduce_reverb_seekbar), 9)
        assertEquals(listOf(1, 9), listOf(engineValue(3, DsParams.ReverbReductionEnable), engineValue(3, DsParams.ReverbReductionAmount)))
        // Reverb reduction works the same way, storing 4 on 0.
        drag(view(R.id.reduce_reverb_seekbar), 0)
        assertEquals(listOf(0, 4), listOf(engineValue(3, DsParams.ReverbReductionEnable), engineValue(3, DsParams.ReverbReductionAmount)))
    }

    @Test
    fun deviceModeLabelsShowTheModeDisabledMessageAndLearnMoreOpensItsHelp() {
        engine.profile = Constants.PROFILE_CUSTOM
        launch()
        // Tapping a label moves the switch; headset mode hides the equaliser group and shows the
        // mode-disabled text.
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
        // Laid out away from its parent's corner: the bars are still drawn inside the view.
        geq.offsetLeftAndRight(40)
        geq.offsetTopAndBottom(40)
        val rects = mutableListOf<Rect>()
        geq.draw(object : Canvas(Bitmap.createBitmap(geq.width, geq.height, Bitmap.Config.ARGB_8888)) {
            override fun drawRect(r: Rect, paint: Paint) { rects.add(Rect(r)) }
        })
        // Every drawn rectangle must lie within the view's own coordinates, not its parent's.
        assertTrue(rects.all { Rect(0, 0, geq.width, geq.height).contains(it) })
        val margin = activity.resources.getDimensionPixelSize(R.dimen.geq_border_vertical_margin)
        // Height left for the bars once the top and bottom margins are taken off.
        val drawn = geq.height - 2 * margin
        fun touch(bar: Int, gain: Float) {
            // The private per-bar left and right edges give the x of each bar's middle.
            val edges = listOf("mXLeftPosition", "mXRightPosition").map {
                GeqView::class.java.getDeclaredField(it).apply { isAccessible = true }.get(geq) as IntArray
            }
            // As drawn: 0 dB on the middle line, +-5 dB at the top and bottom of the drawn area.
            val x = (edges[0][bar] + edges[1][bar]) / 2f
            // Example: gain 5 gives y = margin, the top; -5 gives margin + drawn, the bottom; 0
            // gives the middle line.
            val y = margin + drawn / 2f - gain * drawn / 10
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                geq.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))
            }
            idle()
        }
        // A touch while the effect is released, after the panel found no gains to show.
        activity.onWindowFocusChanged(false)
        send(dapUpdate("ds_state_change", 1))
        // This touch lands while there is no effect and must not crash the panel.
        touch(4, 1f)
        activity.onWindowFocusChanged(true)
        idle()

        // 2.3 dB snaps to 2.5, the nearer half, which is 40 in sixteenths.
        touch(2, 2.3f)
        // -1.2 dB snaps to -1.0, which is -16.
        touch(5, -1.2f)
        // 9 dB is clamped to 5, which is 80.
        touch(9, 9f)
        touch(0, 0f)
        val gains = engine.getDapParameter(3, DsParams.GraphicEqualizerBandGains.toInt())
        // As asserted, bar b lands at gain index 2b and its two neighbours get half, so bar 2
        // gives 20, 40, 20 at indexes 3 to 5.
        assertEquals(listOf(20, 40, 20), gains.slice(3..5))
        assertEquals(listOf(-8, -16, -8), gains.slice(9..11))
        // Bar 9 gives 80 at index 18 and again at 19, the last index, with half at 17.
        assertEquals(listOf(40, 80, 80), gains.slice(17..19))
        assertEquals(0, gains[0])
    }
}
