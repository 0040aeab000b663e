/*
 * Supplies profile names to a selection panel and renders each one as a text row. A row's enabled
 * flag follows the effect's on/off state, and its selected flag and font mark the current profile.
 * State and selected index are read from the controller once, at construction. After that they
 * change only through setSelectedItem and updateDolbyState, and each of these asks the panel to
 * redraw.
 */
package com.zalsalin.daxappui2.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.zalsalin.daxappui2.R
import com.zalsalin.daxappui2.model.DolbyEffectController
import com.zalsalin.daxappui2.utils.IDsFragObserver
import com.zalsalin.daxappui2.utils.U
import com.zalsalin.daxappui2.widget.ProfileSelectionView

class ProfileSelectionAdapter(private val mContext: Context) : ProfileSelectionView.ProfileSelectionAdapter() {
    private val mProfileNames: Array<String>? = U.getProfileNames(mContext)
    /**
     * The cast throws ClassCastException unless the context implements IDsFragObserver.
     */
    private var mState: Boolean = DolbyEffectController.getState(mContext as IDsFragObserver)
    private var mSelectedItem: Int = DolbyEffectController.getProfile(mContext as IDsFragObserver)

    override fun getCount(): Int {
        // If the names are null the count is 0, so the panel has no rows.
        return mProfileNames?.size ?: 0
    }

    override fun getItem(position: Int): Any? {
        return mProfileNames?.get(position)
    }

    override fun getView(parent: View, convertView: View?, position: Int): View? {
        // A new row is inflated on every call, and convertView is never reused.
        val view = LayoutInflater.from(parent.context).inflate(
                R.layout.profile_name_item_layout, null, false)
        val tv = view.findViewById(R.id.profile_name) as TextView
        tv.text = mProfileNames!![position]
        val selected = (position == mSelectedItem)
        tv.isEnabled = mState
        tv.isSelected = selected
        // The selected row, say position 2 when mSelectedItem is 2, gets the heavy font. Every
        // other row gets the light one.
        if (selected) {
            tv.typeface = ResourcesCompat.getFont(mContext, R.font.avenir_heavy)
        } else {
            tv.typeface = ResourcesCompat.getFont(mContext, R.font.avenirltstd_light)
        }
        return view
    }

    fun setSelectedItem(position: Int) {
        mSelectedItem = position
        notifyDataSetChanged()
        if (selectedItem == position) {
            return
        }
        initSelectedItem = mSelectedItem
    }

    fun updateDolbyState(state: Boolean) {
        mState = state
        setState(state)
        notifyDataSetChanged()
    }
}
