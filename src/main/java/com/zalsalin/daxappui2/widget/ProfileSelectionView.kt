package com.zalsalin.daxappui2.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

/**
 * Shows one row per adapter item, built by the adapter's getView, and rebuilds the rows on
 * notifyDataSetChanged. A tap on a row, while the adapter's state is on, selects it and is passed
 * to the listener.
 */
class ProfileSelectionView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private var mAdapter: ProfileSelectionAdapter? = null
    private var mListener: OnMenuItemClickListener? = null

    interface OnMenuItemClickListener {
        fun onItemClick(view: View?, pos: Int)
    }

    abstract class ProfileSelectionAdapter {
        internal var mView: ProfileSelectionView? = null
        internal var mStateOn = true

        /** The row last tapped or selected by code. */
        var selectedItem = 0
            internal set

        /** The row that code selects. */
        var initSelectedItem: Int
            get() = selectedItem
            set(value) {
                selectedItem = value
            }

        abstract fun getCount(): Int
        abstract fun getItem(position: Int): Any?
        abstract fun getView(parent: View, convertView: View?, position: Int): View?

        fun setState(state: Boolean) {
            mStateOn = state
        }

        fun notifyDataSetChanged() {
            mView?.buildRows()
        }
    }

    fun setAdapter(adapter: ProfileSelectionAdapter) {
        mAdapter = adapter
        adapter.mView = this
        buildRows()
    }

    fun setOnMenuItemClickListener(listener: OnMenuItemClickListener) {
        mListener = listener
    }

    private fun buildRows() {
        val adapter = mAdapter ?: return
        removeAllViews()
        for (position in 0 until adapter.getCount()) {
            val row = adapter.getView(this, null, position) ?: continue
            row.setOnClickListener {
                if (adapter.mStateOn) {
                    adapter.selectedItem = position
                    mListener?.onItemClick(it, position)
                }
            }
            addView(row, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
    }
}
