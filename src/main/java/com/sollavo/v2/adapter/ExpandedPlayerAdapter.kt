/*
 * Serves a ViewPager one or two pages from views the caller has already built: the top view at
 * position 0 and, once set, the description view at position 1. Each View is also its own page
 * key, and a Context that implements the nested listener is told when either page is added.
 */
package com.sollavo.v2.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

class ExpandedPlayerAdapter(
    private val _context: Context,
    private val topView: View,
    descriptionView: View? = null
) : PagerAdapter() {

    private var playerAboutView: View? = descriptionView

    /**
     * This only swaps the reference. The page count changes the next time the pager reads
     * getCount, for example after notifyDataSetChanged.
     */
    fun attachDescriptionView(descriptionView: View?) {
        playerAboutView = descriptionView
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view == `object`

    override fun getCount(): Int {
        return if (playerAboutView == null) {
            1
        } else {
            2
        }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        when (position) {
            0 -> {
                container.addView(topView)
                if (_context is ExpandedAdapterViewCreatedListener) {
                    _context.onMiniPLayerCreated()
                }
                return topView
            }
            1 -> {
                container.addView(playerAboutView)
                if (_context is ExpandedAdapterViewCreatedListener) {
                    _context.onDescriptionCreated()
                }
                // Position 1 is only reached when getCount returned 2, and that needs a non-null
                // description view.
                return playerAboutView!!
            }
        }
        return super.instantiateItem(container, position)
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    interface ExpandedAdapterViewCreatedListener {
        fun onDescriptionCreated()
        fun onMiniPLayerCreated()
    }
}
