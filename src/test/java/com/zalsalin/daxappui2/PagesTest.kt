/*
 * Opens the pages that sit over or replace the main content: profile help, the reset confirmation,
 * and the settings menu's Explore and Reset pages. Each test works through real clicks and back
 * presses and checks what is attached to the view tree, since closed pages are removed, not
 * hidden.
 */
package com.zalsalin.daxappui2

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.constraintlayout.widget.Group
import com.zalsalin.dax.DsParams
import com.zalsalin.daxappui2.fragment.FragMainContent
import com.zalsalin.daxappui2.fragment.settings.FragExploreDolbyAtmos
import com.zalsalin.daxappui2.fragment.settings.FragReset
import com.zalsalin.daxappui2.utils.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Help pages, resetting a profile and the settings menu. */
@RunWith(RobolectricTestRunner::class)
class PagesTest : AppTestSupport() {
    /**
     * Help counts as shown only while its content is in the tree.
     */
    private fun helpShown() = activity.findViewById<View>(R.id.help_content) != null

    @Test
    fun helpButtonOpensTheProfilesSectionsAndCloseOrBackClosesIt() {
        engine.profile = Constants.PROFILE_MOVIE
        launch()
        click(R.id.help_btn)
        assertTrue(helpShown())
        // Movie help shows the dialogue enhancer section and leaves the equaliser section out.
        assertEquals(View.VISIBLE, view<Group>(R.id.help_de_group).visibility)
        assertEquals(View.GONE, view<Group>(R.id.help_ieq_group).visibility)
        click(R.id.help_close)
        assertFalse(helpShown())

        click(R.id.help_btn)
        // Back closes the help first and does not finish the activity.
        activity.onBackPressed()
        assertFalse(helpShown())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun customHelpShowsEverySection() {
        engine.profile = Constants.PROFILE_CUSTOM
        launch()
        click(R.id.help_btn)
        for (id in listOf(R.id.help_ieq_group, R.id.help_stereo_widening_group, R.id.help_reverb_reduction_group,
            R.id.help_de_group, R.id.help_geq_group)) {
            assertEquals(View.VISIBLE, view<Group>(id).visibility)
        }
    }

    @Test
    fun undoIconIsActiveWhenModifiedAndTheFirstTapAsksLaterTapsResetAtOnce() {
        engine.profile = Constants.PROFILE_CUSTOM
        launch()
        val undo = view<ImageView>(R.id.profile_reset_btn)
        // The drawable's resource id tells the enabled and disabled undo icons apart.
        fun undoIcon() = shadowOf(undo.drawable).createdFromResId
        assertEquals(R.drawable.ic_undo_disabled, undoIcon())
        drag(view(R.id.de_seekbar), 7)
        assertEquals(R.drawable.ic_undo, undoIcon())

        // The first tap only opens the confirmation, and the engine stays modified until its
        // button is pressed.
        click(R.id.profile_reset_btn)
        assertNotNull(activity.findViewById(R.id.reset_help_content))
        assertTrue(engine.isProfileSpecificSettingsModified(3))
        click(R.id.help_reset_button)
        // Confirming closes the page, clears the change and turns the icon back to disabled.
        assertNull(activity.findViewById(R.id.reset_help_content))
        assertFalse(engine.isProfileSpecificSettingsModified(3))
        assertEquals(R.drawable.ic_undo_disabled, undoIcon())

        // Once confirmed, a later tap resets at once and no confirmation appears.
        drag(view(R.id.de_seekbar), 7)
        click(R.id.profile_reset_btn)
        assertNull(activity.findViewById(R.id.reset_help_content))
        assertFalse(engine.isProfileSpecificSettingsModified(3))
    }

    @Test
    fun settingsMenuOpensExploreAndResetPagesAndBackReturnsToTheMainScreen() {
        launch()
        for ((item, page, title) in listOf(Triple(R.id.action_explore, FragExploreDolbyAtmos::class.java, "Explore"),
            Triple(R.id.action_reset, FragReset::class.java, "Reset"))) {
            click(R.id.settings_icon)
            val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
            assertTrue(popup.isShowing)
            popup.contentView.findViewById<View>(item).performClick()
            idle()
            assertTrue(page.isInstance(activity.supportFragmentManager.findFragmentById(R.id.containerView)))
            // Each page sets its title, shows the up arrow and hides the logo text; back reverses
            // all three.
            assertEquals(title, activity.supportActionBar!!.title.toString())
            assertTrue(activity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
            assertEquals(View.GONE, view<TextView>(R.id.dsLogoText).visibility)

            activity.onBackPressed()
            idle()
            assertTrue(activity.supportFragmentManager.findFragmentById(R.id.containerView) is FragMainContent)
            assertEquals(View.VISIBLE, view<TextView>(R.id.dsLogoText).visibility)
            assertEquals(0, activity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP)
        }
    }

    @Test
    fun resetPageResetsEveryProfile() {
        launch()
        // Each profile gets a change on port 0 for the Reset page to clear.
        for (profile in 0 until Constants.PROFILE_NUM) engine.setDapParameter(profile, DsParams.IeqPreset.toInt(), intArrayOf(2), 0)
        click(R.id.settings_icon)
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(R.id.action_reset).performClick()
        idle()
        // FragReset resets the profiles from 0 until PROFILE_NUM one by one.
        click(R.id.reset_button)
        assertTrue((0 until Constants.PROFILE_NUM).none { engine.isProfileSpecificSettingsModified(it) })
    }
}
