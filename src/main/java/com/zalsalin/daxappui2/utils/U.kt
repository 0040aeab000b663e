package com.zalsalin.daxappui2.utils

import android.content.Context
import com.zalsalin.daxappui2.R

object U {
    /**
     * This function returns the Profile names as a string array
     *
     * @param context Accepts application or activity context to access string resources.
     * @return        Array of profile names
     */
    fun getProfileNames(context: Context): Array<String> {
        // Order must follow PROFILE_DYNAMIC to PROFILE_CUSTOM, so the array holds PROFILE_NUM (4)
        // names indexed by profile.
        return arrayOf(
            context.getString(R.string.dynamic),
            context.getString(R.string.movie),
            context.getString(R.string.music),
            context.getString(R.string.custom)
        )
    }
}
