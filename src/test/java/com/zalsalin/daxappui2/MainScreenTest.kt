/*
 * Launches the main screen over the shared engine and checks that the on/off button, the four
 * profile rows, the title and the panel pager all follow the engine's state and profile. Taps go
 * through performClick and idle, so listeners and animations have finished before the asserts run.
 */
package com.zalsalin.daxappui2

import android.view.View
import android.widget.TextView
import com.zalsalin.daxappui2.adapter.FragProfilePanelPageAdapter
import com.zalsalin.daxappui2.fragment.profile.MusicFragment
import com.zalsalin.daxappui2.widget.CustomViewPager
import com.zalsalin.daxappui2.widget.ProfileSelectionView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The main screen, the on/off button, the profile selector and the dynamic panel. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest : AppTestSupport() {
    /**
     * Rows are the selection panel's children in profile order, one per adapter item.
     */
    private fun row(position: Int): View = view<ProfileSelectionView>(R.id.profile_selection_panel).getChildAt(position)
    private fun name(position: Int): TextView = row(position).findViewById(R.id.profile_name)
    private fun names() = (0 until 4).map { name(it) }
    private fun title() = view<TextView>(R.id.profile_name_cap)
    private fun pager() = view<CustomViewPager>(R.id.profile_content)

    @Test
    fun startShowsToolbarButtonProfileNamesAndTheCurrentPanel() {
        // Profile 2 is Music in the row order asserted below, so only the third row is selected.
        engine.profile = 2
        launch()
        for (id in listOf(R.id.dsLogoText, R.id.dsLogoImage, R.id.settings_icon, R.id.btn_on_button)) {
            assertTrue(view<View>(id).isShown)
        }
        assertEquals(listOf("Dynamic", "Movie", "Music", "Custom"), names().map { it.text.toString() })
        assertEquals(listOf(false, false, true, false), names().map { it.isSelected })
        assertTrue(names().all { it.isEnabled })
        assertEquals("Music", title().text.toString())
        assertTrue((pager().adapter as FragProfilePanelPageAdapter).getItem(pager().currentItem) is MusicFragment)
        // While the effect is on, the off image is fully transparent.
        assertEquals(0f, view<View>(R.id.btn_off_button).alpha)
    }

    @Test
    fun onOffButtonSwitchesTheEffectAndTheScreenFollowsTheEngine() {
        launch()
        // Turning off disables every row name and the title as well as the engine.
        click(R.id.btn_on_button)
        assertFalse(engine.dsOn)
        assertEquals(1f, view<View>(R.id.btn_off_button).alpha)
        assertTrue(names().none { it.isEnabled })
        assertFalse(title().isEnabled)

        click(R.id.btn_on_button)
        assertTrue(engine.dsOn)
        assertEquals(0f, view<View>(R.id.btn_off_button).alpha)
        assertTrue(names().all { it.isEnabled })
        assertTrue(title().isEnabled)
    }

    @Test
    fun profileTapSetsTheEngineAndTitleSelectionAndPageFollow() {
        launch()
        // Row 1 sets engine profile 1 and pager page 1, because rows and pages share one index.
        row(1).performClick()
        idle()
        assertEquals(1, engine.profile)
        assertEquals("Movie", title().text.toString())
        assertEquals(listOf(false, true, false, false), names().map { it.isSelected })
        assertEquals(1, pager().currentItem)

        // A second tap on the row already selected sends no new broadcast; only the count of
        // broadcasts is compared.
        val sent = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.size
        row(1).performClick()
        idle()
        assertEquals(sent, shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.size)
    }

    @Test
    fun profileTapsAreIgnoredWhileTheEffectIsOff() {
        // With the effect off, ProfileSelectionView's click handler finds the adapter's state off
        // and drops the tap before selecting or telling the listener.
        engine.dsOn = false
        launch()
        row(3).performClick()
        idle()
        assertEquals(0, engine.profile)
        assertEquals("Dynamic", title().text.toString())
    }

    @Test
    fun dynamicPanelImagesFollowTheState() {
        launch()
        val on = listOf(R.id.dynamic_head_image, R.id.videoball_dynamic_on, R.id.musicball_dynamic_on,
            R.id.voiceball_dynamic_on, R.id.gameball_dynamic_on).map { view<View>(it) }
        val off = listOf(R.id.dynamic_off_head_image, R.id.videoball_dynamic_off, R.id.musicball_dynamic_off,
            R.id.voiceball_dynamic_off, R.id.gameball_dynamic_off).map { view<View>(it) }
        // Each image pair crossfades by alpha: on images at 1 and off images at 0, swapped after
        // the tap.
        assertTrue(on.all { it.alpha == 1f } && off.all { it.alpha == 0f })

        click(R.id.btn_on_button)
        assertTrue(on.all { it.alpha == 0f } && off.all { it.alpha == 1f })
        assertFalse(view<View>(R.id.dynamic_profile_desc).isEnabled)
    }
}
