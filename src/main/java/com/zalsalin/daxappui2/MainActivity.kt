/*
 * Hosts the Dolby sound screen: it owns a DolbyAudioEffect handle, pushes effect and output-device
 * state into DolbyLiveDataViewModel for the fragments, and swaps settings fragments into
 * containerView. The handle is created in onCreate, dropped in onPause or when window focus is
 * lost, and recreated in onResume or when focus returns, so every use of dolbyAudioEffect has to
 * cope with null. Two receivers registered in onCreate and unregistered in onDestroy feed the
 * model: one handles effect parameter broadcasts, the other tracks the output route as headsets,
 * USB, Bluetooth and HDMI come and go. The route is kept in mDevice as a device code and read
 * through activePort as a port constant.
 */
package com.zalsalin.daxappui2

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.TypefaceSpan
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.zalsalin.dax.DolbyAudioEffect
import com.zalsalin.dax.DsParams
import com.zalsalin.daxappui2.fragment.FragMainContent
import com.zalsalin.daxappui2.fragment.FragProfileContent
import com.zalsalin.daxappui2.fragment.settings.FragExploreDolbyAtmos
import com.zalsalin.daxappui2.fragment.settings.FragReset
import com.zalsalin.daxappui2.model.DolbyLiveDataViewModel
import com.zalsalin.daxappui2.utils.Constants.DEFAULT_BLUETOOTH_PORT
import com.zalsalin.daxappui2.utils.Constants.DEFAULT_HDMI_PORT
import com.zalsalin.daxappui2.utils.Constants.DEFAULT_HEADPHONE_PORT
import com.zalsalin.daxappui2.utils.Constants.DEFAULT_MIRACAST_PORT
import com.zalsalin.daxappui2.utils.Constants.DEFAULT_SPEAKER_PORT
import com.zalsalin.daxappui2.utils.Constants.DEFAULT_USB_PORT
import com.zalsalin.daxappui2.utils.Constants.PROFILE_CUSTOM
import com.zalsalin.daxappui2.utils.Constants.PROFILE_DYNAMIC
import com.zalsalin.daxappui2.utils.Constants.PROFILE_MOVIE
import com.zalsalin.daxappui2.utils.Constants.PROFILE_NUM
import com.zalsalin.daxappui2.utils.Constants.SettingsMenu
import com.zalsalin.daxappui2.utils.IDsFragObserver
import java.lang.reflect.Constructor
import java.lang.reflect.Method

class MainActivity : AppCompatActivity(), IDsFragObserver {

    /**
     * Null between onPause and the next onResume or focus gain, and after onDestroy; the receiver
     * branches that depend on it return early or skip work while it is null.
     */
    override var dolbyAudioEffect: DolbyAudioEffect? = null
    private var mDolbyLiveDataViewModel: DolbyLiveDataViewModel? = null

    /**
     * Device code of the current output route, compared against the DEVICE_OUT_* constants; set
     * directly by mDeviceReceiver or re-read from activeDevices.
     */
    private var mDevice = 0
    /**
     * Full-screen overlay inflated in onCreate, attached to main_content while HDMI audio is
     * plugged in and detached again when it is unplugged.
     */
    private var mHdmiLayout: ConstraintLayout? = null
    private var mSettingsPopupWindow: PopupWindow? = null

    /**
     * The AudioManager instance and its reflected method live in the companion, so they are shared
     * by all instances of the activity and are reassigned by each onCreate.
     */
    companion object {
        private const val TAG = "MainActivity"

        /**
         * Device codes matched against the value stored in mDevice and returned by activeDevices.
         */
        private const val DEVICE_OUT_SPEAKER = 2
        private const val DEVICE_OUT_WIRED_HEADSET = 4
        private const val DEVICE_OUT_WIRED_HEADPHONE = 8
        private const val DEVICE_OUT_BLUETOOTH_A2DP = 128
        private const val DEVICE_OUT_REMOTE_SUBMIX = 32768
        private const val DEVICE_OUT_USB_DEVICE = 16384
        private const val DEVICE_OUT_AUX_DIGITAL = 1024

        private var mAudioManager: AudioManager? = null
        private var methodGetDevicesForStream: Method? = null
    }

    /**
     * Maps mDevice to a port constant; the headset and headphone codes share one port, and any
     * unmatched value, including 0 from a failed query or a combined value such as 2 or 128 added
     * together (130), falls to the speaker port.
     */
    override val activePort: Int
        get() {
            return when (mDevice) {
                DEVICE_OUT_SPEAKER -> DEFAULT_SPEAKER_PORT
                DEVICE_OUT_WIRED_HEADSET, DEVICE_OUT_WIRED_HEADPHONE -> DEFAULT_HEADPHONE_PORT
                DEVICE_OUT_BLUETOOTH_A2DP -> DEFAULT_BLUETOOTH_PORT
                DEVICE_OUT_AUX_DIGITAL -> DEFAULT_HDMI_PORT
                DEVICE_OUT_USB_DEVICE -> DEFAULT_USB_PORT
                DEVICE_OUT_REMOTE_SUBMIX -> DEFAULT_MIRACAST_PORT
                else -> DEFAULT_SPEAKER_PORT
            }
        }

    /**
     * Walks two fragment levels, containerView to FragMainContent and then its child
     * fragProfileContent to FragProfileContent, and does nothing when either level is empty; a
     * null type throws at the !! below.
     */
    override fun showHelpView(type: String?) {
        var frag: Fragment? = supportFragmentManager.findFragmentById(R.id.containerView) as FragMainContent?
        if (frag != null) {
            frag =
                frag.childFragmentManager.findFragmentById(R.id.fragProfileContent) as FragProfileContent?
            if (frag != null) {
                frag.showHelpView(type!!)
            }
        }
    }

    /**
     * Handles effect broadcasts: profile and state changes are forwarded to the view model, and a
     * restarted audio server triggers a new effect handle; any exception inside is logged and
     * swallowed so one bad intent cannot crash the activity.
     */
    private val mDolbyIntentReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                val action = intent.action!!
                Log.d(TAG, "mDolbyIntentReceiver, action = $action")
                if (action == "com.zalsalin.intent.action.DAP_PARAMS_UPDATE") {
                    val event = intent.getStringExtra("event name")
                    Log.d(TAG, "mDolbyIntentReceiver, event = $event")
                    if (event != null) {
                        when (event) {
                            "profile_change" -> {
                                // A missing extra reads as 0, and the event is dropped unless it
                                // names the profile the effect currently has selected, so changes
                                // to other profiles never reach the UI.
                                val profileIdx = intent.getIntExtra("Integer Value", 0)
                                if (dolbyAudioEffect == null || dolbyAudioEffect!!.profile != profileIdx) {
                                    return
                                }
                                // Only indices from 0 up to PROFILE_NUM minus 1 are forwarded;
                                // anything else is logged and ignored.
                                if (profileIdx in 0 until PROFILE_NUM) mDolbyLiveDataViewModel!!.setDolbyProfileLiveData(
                                    profileIdx
                                ) else Log.d(TAG, "profile index is out of 0~3")
                            }
                            "ds_state_change" -> {
                                // A missing extra reads as 0 and so reports the effect as off; any
                                // positive value reports it as on.
                                val state = intent.getIntExtra("Integer Value", 0)
                                mDolbyLiveDataViewModel!!.setDolbyStateLiveData(
                                    state > 0
                                )
                            }
                            "reset_profile_setting", "profile_setting_change" -> {
                                val profileIdx = intent.getIntExtra("Integer Value", 0)
                                if (dolbyAudioEffect == null || dolbyAudioEffect!!.profile != profileIdx) {
                                    return
                                }
                                // On a reset, the effect's current dialog enhancement value (and
                                // for the custom profile also reverb reduction) is copied into
                                // dax_settings_default, but only where it differs from the stored
                                // value; profiles other than movie and custom write nothing.
                                if (event == "reset_profile_setting") {
                                    val sp = getSharedPreferences(
                                        "dax_settings_default",
                                        MODE_PRIVATE
                                    )
                                    val editor = sp.edit()
                                    // getDapParameter returns an array; only its first element is
                                    // compared and stored.
                                    val deAmount = dolbyAudioEffect!!.getDapParameter(
                                        profileIdx, DsParams.DialogEnhancementAmount.toInt()
                                    )
                                    when (profileIdx) {
                                        PROFILE_MOVIE -> {
                                            val deaDefault = sp.getInt("DialogEnhancerAmountForMovie", 0)
                                            if (deaDefault != deAmount[0]) {
                                                editor.putInt("DialogEnhancerAmountForMovie", deAmount[0])
                                                editor.apply()
                                            }
                                        }
                                        // Both puts are staged on one editor and committed
                                        // together by the single apply below.
                                        PROFILE_CUSTOM -> {
                                            val deaDefault = sp.getInt("DialogEnhancerAmountForCustom", 0)
                                            if (deaDefault != deAmount[0]) {
                                                editor.putInt("DialogEnhancerAmountForCustom", deAmount[0])
                                            }
                                            val rrAmount = dolbyAudioEffect!!.getDapParameter(
                                                profileIdx, DsParams.ReverbReductionAmount.toInt()
                                            )
                                            val rraDefault = sp.getInt("ReverbReductionAmountForCustom", 0)
                                            if (rraDefault != rrAmount[0]) {
                                                editor.putInt("ReverbReductionAmountForCustom", rrAmount[0])
                                            }
                                            editor.apply()
                                        }
                                    }
                                }
                                // Both the reset and the setting-change events end here, telling
                                // observers to reload this profile's settings.
                                if (profileIdx in 0 until PROFILE_NUM) mDolbyLiveDataViewModel!!.setDolbyProfileSettingsLiveData(
                                    profileIdx
                                ) else Log.d(TAG, "profile index is out of 0~3")
                            }
                        }
                    }
                } else if (action == "audio_server_restarted") {
                    // The handle is replaced only while one exists, so a restart seen while paused
                    // leaves it null for onResume to recreate.
                    if (dolbyAudioEffect != null) {
                        dolbyAudioEffect?.release()
                        dolbyAudioEffect = DolbyAudioEffect(0, 0)
                    }
                    Log.d(TAG, "Dax effect recreate successfully")
                }
            } catch (ex: Exception) {
                Log.e(TAG, "Exception found in MainActivity::onReceive()")
                ex.printStackTrace()
            }
        }
    }

    /**
     * Updates mDevice from connection broadcasts; a connect event sets the code directly, while a
     * disconnect event clears isActiveDeviceFound so the route is re-read, and needUpdate gates
     * the single view model update at the end.
     */
    private val mDeviceReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            val extras = intent.extras
            var needUpdate = false
            // Cleared when the device that triggered the change went away, so the active route is queried again
            var isActiveDeviceFound = true
            Log.d(TAG, "mDeviceReceiver, action = $action")
            if (Intent.ACTION_HEADSET_PLUG == action) {
                // Any non-zero plug state is recorded as wired headphones, whether or not the
                // headset has a microphone.
                val plugged = extras!!.getInt("state")
                needUpdate = true
                if (plugged != 0) {
                    mDevice = DEVICE_OUT_WIRED_HEADPHONE
                } else {
                    isActiveDeviceFound = false
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED == action) {
                val usbDevice = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                if (usbDevice != null) {
                    val interfaceCount = usbDevice.interfaceCount
                    // Counts the device as audio when at least one interface reports the USB audio
                    // class; other devices leave needUpdate false and change nothing.
                    val isUsbAudio =
                        (0 until interfaceCount).any { usbDevice.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_AUDIO }
                    if (isUsbAudio) {
                        needUpdate = true
                        mDevice = DEVICE_OUT_USB_DEVICE
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED == action) {
                // The detach intent is not checked for an audio class, so every USB removal
                // triggers a route re-read.
                needUpdate = true
                isActiveDeviceFound = false
                try {
                    // Blocks the receiver for 1000 ms before the route is re-read at the end of
                    // onReceive.
                    Thread.sleep(1000)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

            } else if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED == action) {
                // A missing state reads as Int.MIN_VALUE, which matches neither branch;
                // intermediate states such as connecting are ignored.
                when (intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, Int.MIN_VALUE)) {
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        needUpdate = true
                        isActiveDeviceFound = false
                        try {
                            // Waits 200 ms before the route is re-read below.
                            Thread.sleep(200)
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }

                    }
                    BluetoothProfile.STATE_CONNECTED -> {
                        needUpdate = true
                        mDevice = DEVICE_OUT_BLUETOOTH_A2DP
                    }
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED == action) {
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)
                // Only the adapter turning off matters; turning on or intermediate states leave
                // needUpdate false.
                if (BluetoothAdapter.STATE_OFF == state) {
                    needUpdate = true
                    isActiveDeviceFound = false
                    try {
                        Thread.sleep(1000)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }

                }
            } else if (AudioManager.ACTION_HDMI_AUDIO_PLUG == action) {
                needUpdate = true
                // Plugged only when the extra equals exactly 1; a missing extra reads as 0 and is
                // treated as unplugged.
                val plugged = intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0) == 1
                if (plugged) {
                    mDevice = DEVICE_OUT_AUX_DIGITAL
                    val mainFrag = findViewById<CoordinatorLayout>(R.id.main_content)
                    if (mainFrag != null) {
                        // A view can have only one parent, so the overlay is detached from
                        // wherever it sits before being added to main_content; addView would throw
                        // otherwise.
                        if (mHdmiLayout!!.parent is ViewGroup) {
                            (mHdmiLayout!!.parent as ViewGroup).removeView(
                                mHdmiLayout
                            )
                        }
                        mainFrag.addView(mHdmiLayout)
                    }
                } else {
                    isActiveDeviceFound = false
                    if (mHdmiLayout != null) {
                        // Unplugging removes the overlay from its current parent, if any, before
                        // the route is re-read.
                        if (mHdmiLayout!!.parent is ViewGroup)
                            (mHdmiLayout!!.parent as ViewGroup).removeView(
                                mHdmiLayout
                            )
                    }
                }
            }

            if (needUpdate) {
                // Only disconnect paths re-query the system; connect paths keep the code they set
                // above.
                if (!isActiveDeviceFound) {
                    mDevice = activeDevices
                }
                mDolbyLiveDataViewModel!!.setDeviceChangedLiveData(mDevice)
            }
        }
    }

    /**
     * Calls the hidden getDevicesForStream for the music stream through reflection; if onCreate
     * could not set up the method, or the call fails, the exception is printed and 0 is returned,
     * which activePort maps to the speaker port.
     */
    private val activeDevices: Int
        get() {
            var active = 0

            try {
                val devices = methodGetDevicesForStream!!.invoke(
                    mAudioManager, AudioManager.STREAM_MUSIC
                )
                active = devices as Int
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            return active
        }

    /**
     * Shows a settings fragment on the back stack and switches the toolbar from logo mode to title
     * mode with an up arrow; onBackPressed undoes both changes.
     */
    private fun menuItemClick(item: SettingsMenu) {
        // Used as the title only if the item is neither of the two handled values.
        var toolbarTitle: SpannableStringBuilder = SpannableStringBuilder("Dolby Sound")
        val trxn = supportFragmentManager.beginTransaction()
        if (item == SettingsMenu.EXPLORE_DOLBY) {
            // addToBackStack lets onBackPressed see a non-zero back stack count and return to the
            // main content.
            trxn.replace(R.id.containerView, FragExploreDolbyAtmos()).addToBackStack(null).commit()
            toolbarTitle = SpannableStringBuilder(resources.getString(R.string.explore_dolby))
        } else if (item == SettingsMenu.RESET) {
            trxn.replace(R.id.containerView, FragReset()).addToBackStack(null).commit()
            toolbarTitle = SpannableStringBuilder(resources.getString(R.string.reset))
        }

        // The logo views and settings icon are hidden while a settings page is shown and restored
        // in onBackPressed.
        val dsLogoText = findViewById<TextView>(R.id.dsLogoText)
        if (dsLogoText != null) dsLogoText.visibility = View.GONE

        val dsLogoImage = findViewById<ImageView>(R.id.dsLogoImage)
        if (dsLogoImage != null) dsLogoImage.visibility = View.GONE

        val settingIcon = findViewById<ImageView>(R.id.settings_icon)
        if (settingIcon != null) settingIcon.visibility = View.GONE

        val actionBar = supportActionBar
        if (actionBar != null) {
            toolbarTitle.setSpan(
                TypefaceSpan("font/avenirltstd_book.otf"),
                0,
                toolbarTitle.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            actionBar.title = toolbarTitle
            actionBar.setDisplayShowTitleEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
    }

    /**
     * Builds the settings popup once; it must run before the settings icon is tapped, because that
     * click handler dereferences mSettingsPopupWindow with !!.
     */
    private fun setSettingsPanel() {
        val inflater = applicationContext.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE
        ) as LayoutInflater
        // Inflated with no parent, so the popup supplies the size through its wrap-content
        // arguments.
        val layout = inflater.inflate(R.layout.actionbar_menu_item, null)
        layout.background = resources.getDrawable(R.drawable.actionbar_menu_bg, theme)

        mSettingsPopupWindow = PopupWindow(
            layout,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true
        )

        mSettingsPopupWindow!!.contentView.findViewById<View>(R.id.action_explore)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Each item dismisses the popup first, so it is not left open over the
                    // settings page.
                    mSettingsPopupWindow!!.dismiss()
                    menuItemClick(SettingsMenu.EXPLORE_DOLBY)
                }
            })

        mSettingsPopupWindow!!.contentView.findViewById<View>(R.id.action_reset)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    mSettingsPopupWindow!!.dismiss()
                    menuItemClick(SettingsMenu.RESET)
                }
            })

    }

    /**
     * Order matters here: the toolbar is installed before supportActionBar is used, the popup is
     * built before its button listener, and the reflected method is looked up for activeDevices,
     * which onStart calls right after onCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The navigation icon is routed through onBackPressed, so it pops settings pages
                // the same way the back key does.
                this@MainActivity.onBackPressed()
            }
        })
        setSupportActionBar(toolbar)

        if (supportActionBar != null) {
            // The main screen starts in logo mode, with no title and no up arrow.
            supportActionBar!!.setDisplayShowTitleEnabled(false)
            supportActionBar!!.setDisplayShowHomeEnabled(false)
            supportActionBar!!.setDisplayHomeAsUpEnabled(false)
        }

        dolbyAudioEffect = DolbyAudioEffect(0, 0)

        mDolbyLiveDataViewModel = ViewModelProvider(this).get(
            DolbyLiveDataViewModel::class.java
        )

        setSettingsPanel()
        val settingsBtn = findViewById<ImageView>(R.id.settings_icon)
        settingsBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val contentView = mSettingsPopupWindow!!.contentView
                // The popup has not been laid out yet, so it is measured with unspecified bounds
                // to get its natural width.
                contentView.measure(
                    View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED
                )
                // Example: a popup 250 px wide gives offsetX 200 and a 60 px icon gives offsetY
                // 12, so the popup opens 200 px to the left and 12 px up from the icon.
                val offsetX = contentView.measuredWidth * 4 / 5
                val offsetY = settingsBtn.measuredWidth / 5
                mSettingsPopupWindow!!.showAsDropDown(
                    view, -offsetX, -offsetY, Gravity.START
                )
            }
        })

        val commandFilter = IntentFilter().apply {
            addAction("com.zalsalin.intent.action.DAP_PARAMS_UPDATE")
            addAction("audio_server_restarted")
        }
        registerReceiver(mDolbyIntentReceiver, commandFilter)

        try {
            // Takes the first declared AudioManager constructor with no parameters and makes it
            // accessible; if none exists or a step fails, both companion fields stay null and
            // activeDevices returns 0.
            val c: Constructor<*> = AudioManager::class.java.declaredConstructors.first {
                it.genericParameterTypes.isEmpty()
            }
            c.isAccessible = true
            mAudioManager = c.newInstance() as AudioManager
            methodGetDevicesForStream = mAudioManager!!.javaClass.getDeclaredMethod(
                "getDevicesForStream",
                Integer.TYPE
            )
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        val intentFilter = IntentFilter().apply {
            addAction(Intent.ACTION_HEADSET_PLUG)
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(AudioManager.ACTION_HDMI_AUDIO_PLUG)
        }
        registerReceiver(mDeviceReceiver, intentFilter)

        //Handle HDMI layouts
        val inflatedView = layoutInflater.inflate(R.layout.hdmi_page, null)
        mHdmiLayout = inflatedView.findViewById(R.id.hdmi_layout)
        val params = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        if (mHdmiLayout != null) mHdmiLayout!!.layoutParams = params
        if (mHdmiLayout != null) {
            // hdmi_layout is a child of the inflated root, so it is detached here to be free for
            // the addView in mDeviceReceiver.
            if (mHdmiLayout!!.parent is ViewGroup) {
                (mHdmiLayout!!.parent as ViewGroup).removeView(mHdmiLayout)
            }
        }

        // On recreation the fragment manager restores the existing FragMainContent, so it is only
        // added on a first launch.
        if (savedInstanceState == null) {
            val mainContent: FragMainContent = FragMainContent()
            supportFragmentManager.beginTransaction().replace(R.id.containerView, mainContent)
                .commit()
        }
    }

    /**
     * With an empty back stack, back closes an open help view (present when help_content is in the
     * layout) or otherwise falls through to the default behaviour; with settings pages stacked, it
     * pops one and restores logo mode.
     */
    override fun onBackPressed() {
        val fragMgr = supportFragmentManager
        val cnt = fragMgr.backStackEntryCount
        if (cnt == 0) {
            var frag: Fragment? = if (findViewById<ConstraintLayout>(R.id.help_content) != null) {
                supportFragmentManager.findFragmentById(R.id.containerView) as FragMainContent?
            } else {
                super.onBackPressed()
                return
            }
            if (frag != null) {
                frag = frag.childFragmentManager.findFragmentById(R.id.fragProfileContent) as FragProfileContent?
                if (frag != null) frag.releaseHelpView()
            }
        } else {
            // Flushes pending transactions first so the pop acts on the fragment just committed by
            // menuItemClick.
            fragMgr.executePendingTransactions()
            fragMgr.popBackStackImmediate()

            val dsLogoText = findViewById<TextView>(R.id.dsLogoText)
            if (dsLogoText != null) dsLogoText.visibility = View.VISIBLE

            val dsLogoImage = findViewById<ImageView>(R.id.dsLogoImage)
            if (dsLogoImage != null) dsLogoImage.visibility = View.VISIBLE

            val settingIcon = findViewById<ImageView>(R.id.settings_icon)
            if (settingIcon != null) settingIcon.visibility = View.VISIBLE

            if (supportActionBar != null) {
                supportActionBar!!.setDisplayShowTitleEnabled(false)
                supportActionBar!!.setDisplayShowHomeEnabled(false)
                supportActionBar!!.setDisplayHomeAsUpEnabled(false)
            }

            // Back at the main content, the view model is refreshed from the effect so the main
            // screen shows current values.
            if (supportFragmentManager.backStackEntryCount == 0) setInitUIState()
        }
    }

    /**
     * Republishes the effect's on state, the profile and mDevice to the view model; a profile
     * index from PROFILE_NUM up to but not including numOfProfiles is reported as PROFILE_DYNAMIC,
     * and nothing happens while the handle is null.
     */
    private fun setInitUIState() {
        if (supportFragmentManager.backStackEntryCount == 0) {
            dolbyAudioEffect?.let {
                mDolbyLiveDataViewModel!!.setDolbyStateLiveData(
                    it.dsOn
                )
                val profileCount = it.numOfProfiles
                val currentProfile = it.profile
                val profileType = if (currentProfile in PROFILE_NUM until profileCount) {
                    PROFILE_DYNAMIC
                } else currentProfile
                mDolbyLiveDataViewModel!!.setDolbyProfileLiveData(profileType)
                mDolbyLiveDataViewModel!!.setDeviceChangedLiveData(mDevice)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Re-reads the active route each time the activity becomes visible.
        mDevice = activeDevices
    }

    override fun onResume() {
        Log.i(TAG, "onResume()")
        super.onResume()
        // onPause always nulls the handle, so it is created again here.
        if (dolbyAudioEffect == null) {
            dolbyAudioEffect = DolbyAudioEffect(0, 0)
            if (!dolbyAudioEffect!!.hasControl()) {
                Log.w(TAG, "Dolby audio effect is out of control")
            }
        }

        if (supportFragmentManager.backStackEntryCount == 0) setInitUIState()

        val inflater = LayoutInflater
            .from(this@MainActivity)
        val layout = inflater.inflate(R.layout.notification_layout, null)
        val notificationWindow = PopupWindow(
            layout, ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, true
        )

        if (dolbyAudioEffect != null) {
            val profile = dolbyAudioEffect!!.profile
            // A profile outside 0 to PROFILE_NUM minus 1 is replaced by PROFILE_DYNAMIC, and a
            // notification with a link to the system sound settings is shown for 3000 ms.
            if (profile < 0 || profile >= PROFILE_NUM) {
                dolbyAudioEffect!!.profile = PROFILE_DYNAMIC
                // The popup is posted to the view's queue instead of shown directly, so
                // showAtLocation runs once main_content is attached to a window.
                findViewById<View>(R.id.main_content).post(object : Runnable {
                    override fun run() {
                        notificationWindow.showAtLocation(
                            findViewById<View>(R.id.main_content),
                            Gravity.TOP or Gravity.START, 0, 0
                        )
                    }
                })

                notificationWindow.contentView.findViewById<View>(R.id.goto_settings)
                    .setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            val intent = Intent(Settings.ACTION_SOUND_SETTINGS)
                            startActivity(intent)
                        }

                    })

                // Dismisses the notification 3000 ms later, whether or not the user tapped the
                // settings link.
                Handler(Looper.getMainLooper()).postDelayed(
                    object : Runnable {
                        override fun run() {
                            notificationWindow.dismiss()
                        }
                    }, 3000
                )
            }
        }
    }

    override fun onPause() {
        Log.i(TAG, "onPause()")
        super.onPause()
        if (dolbyAudioEffect != null) {
            // The handle is released whenever the activity leaves the foreground and is rebuilt in
            // onResume.
            dolbyAudioEffect!!.release()
            dolbyAudioEffect = null
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        Log.i(TAG, "onWindowFocusChanged($hasFocus)")
        super.onWindowFocusChanged(hasFocus)

        // Focus changes mirror the pause and resume handling: the handle is rebuilt and the UI
        // refreshed when focus returns, and released when focus is lost.
        if (hasFocus && dolbyAudioEffect == null) {
            dolbyAudioEffect = DolbyAudioEffect(0, 0)
            if (!dolbyAudioEffect!!.hasControl()) {
                Log.w(TAG, "Dolby audio effect is out of control")
            }

            if (supportFragmentManager.backStackEntryCount == 0) setInitUIState()
        } else if (!hasFocus && dolbyAudioEffect != null) {
            dolbyAudioEffect!!.release()
            dolbyAudioEffect = null
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (dolbyAudioEffect != null) {
            dolbyAudioEffect!!.release()
            dolbyAudioEffect = null
        }
        // Both receivers were registered in onCreate, so they are unregistered here.
        unregisterReceiver(mDolbyIntentReceiver)
        unregisterReceiver(mDeviceReceiver)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home button reuses onBackPressed, and the event is still passed on to the
        // superclass.
        if (item.itemId == android.R.id.home) onBackPressed()
        return super.onOptionsItemSelected(item)
    }
}
