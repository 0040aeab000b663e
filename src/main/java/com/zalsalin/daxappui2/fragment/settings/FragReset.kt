package com.zalsalin.daxappui2.fragment.settings

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.zalsalin.daxappui2.R
import com.zalsalin.daxappui2.model.DolbyEffectController
import com.zalsalin.daxappui2.utils.Constants.PROFILE_NUM
import com.zalsalin.daxappui2.utils.IDsFragObserver

/**
 * The settings menu's Reset page: its button resets every profile's settings to the defaults.
 */
class FragReset : Fragment() {
    private lateinit var mFragObserver: IDsFragObserver

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement IDsFragObserver, or this cast throws.
        mFragObserver = context as IDsFragObserver
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.reset_page, container, false)
        view.findViewById<View>(R.id.reset_button).setOnClickListener {
            for (profile in 0 until PROFILE_NUM) {
                DolbyEffectController.resetProfileSpecificSettings(mFragObserver, profile)
            }
        }
        return view
    }
}
