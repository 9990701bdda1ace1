/*
 * Home-list row wrapping a SectionHeroView. Binding hands the view the activity and the hero list,
 * routes hero taps to `itemClick`, and starts the view's switch timer.
 */
package com.sollavo.v2.viewholder.hero

import android.view.View

import androidx.fragment.app.FragmentActivity

import com.sollavo.core.models.section.HeroItem
import com.sollavo.v2.adapter.home.HomeViewHolder
import com.sollavo.v2.view.hero.SectionHeroView

import java.util.ArrayList

class ScrollHeroViewHolder(itemView: View, private val fragmentActivity: FragmentActivity, private val heroesList: ArrayList<HeroItem>?, private var itemClick: (SectionHeroView, position: Int) -> Unit) : HomeViewHolder(itemView) {

    var heroView: SectionHeroView = itemView as SectionHeroView

    override fun handleClick(v: View) {
        // The position is read when the click happens, so it reflects the row's current place in
        // the adapter.
        itemClick(heroView, absoluteAdapterPosition)
    }

    override fun onBindView(position: Int) {
        heroView.setFragmentActivity(fragmentActivity)
        // With a null list, no heroes are set, but the timer below still starts.
        heroesList?.let {
            heroView.setHeroesList(it) {
                itemClick(heroView, absoluteAdapterPosition)
            }
        }
        heroView.startHeroSwitchTimer(0)
    }
}
