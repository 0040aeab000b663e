package com.zalsalin.daxappui2

import android.content.Intent
import android.os.Looper
import android.widget.ProgressBar
import android.widget.SeekBar
import com.zalsalin.dax.DolbyAudioEffect
import com.zalsalin.dax.DsParams
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * Starts MainActivity as Android does, over the engine stand-in, whose state lives for the whole
 * process and is put back to its defaults before each test.
 */
abstract class AppTestSupport {
    /** Another client of the engine, as another app or the system would be. */
    protected val engine = DolbyAudioEffect(0, 0)
    protected lateinit var controller: ActivityController<MainActivity>
    protected val activity: MainActivity get() = controller.get()

    @Before
    fun resetEngine() {
        ShadowAudioRouting.device = ShadowAudioRouting.SPEAKER
        engine.dsOn = true
        engine.profile = 0
        for (profile in 0 until engine.numOfProfiles) engine.resetProfileSpecificSettings(profile)
    }

    protected fun launch(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return activity
    }

    /** Runs what is queued on the main thread, animations and delayed posts included. */
    protected fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    protected fun send(intent: Intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent)
        idle()
    }

    protected fun dapUpdate(event: String, value: Int) = Intent("com.zalsalin.intent.action.DAP_PARAMS_UPDATE")
        .putExtra("event name", event).putExtra("Integer Value", value)

    protected inline fun <reified T : android.view.View> view(id: Int): T = activity.findViewById<T>(id)!!

    protected fun click(id: Int) {
        view<android.view.View>(id).performClick()
        idle()
    }

    /** Moves the bar as a user's drag does: the listener is told fromUser = true. */
    protected fun drag(seekBar: SeekBar, progress: Int) {
        ProgressBar::class.java.getDeclaredMethod(
            "setProgressInternal", Int::class.java, Boolean::class.java, Boolean::class.java
        ).apply { isAccessible = true }.invoke(seekBar, progress, true, false)
        idle()
    }

    protected fun engineValue(profile: Int, param: DsParams) = engine.getDapParameter(profile, param.toInt())[0]
}
