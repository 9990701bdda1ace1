package com.sollavo.v2.view.hero

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.sollavo.core.models.section.HeroItem
import com.sollavo.v2.view.HeroViewV2

/**
 * The hero row of the home page: one hero banner that shows the row's heroes in turn.
 */
class SectionHeroView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private val heroView = HeroViewV2(context)
    private val handler = Handler(Looper.getMainLooper())
    private var heroes: List<HeroItem> = emptyList()
    private var shown = 0
    /**
     * Wraps around: with 3 heroes it shows 0, 1, 2, 0. An empty list ends the loop without
     * reposting.
     */
    private val nextHero = object : Runnable {
        override fun run() {
            if (heroes.isEmpty()) return
            shown = (shown + 1) % heroes.size
            showHero()
            handler.postDelayed(this, HERO_INTERVAL)
        }
    }

    init {
        addView(heroView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    /** The row stops switching when the activity is gone. */
    fun setFragmentActivity(activity: FragmentActivity) {
        // Reacts only to ON_DESTROY, so switching keeps running while the activity is paused or
        // stopped.
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                handler.removeCallbacks(nextHero)
                heroView.clearSwitchTimer()
            }
        })
    }

    fun setHeroesList(heroes: ArrayList<HeroItem>, onHeroClick: () -> Unit) {
        // Kept by reference, not copied, so later changes to the caller's list show up here.
        this.heroes = heroes
        // Reset so the index fits the new list; the switch timer is left as it is.
        shown = 0
        heroView.setOnClickListener { onHeroClick() }
        showHero()
    }

    /** Lets the hero banner load its ads, or stops it. */
    fun setAllowAdRequest(allow: Boolean) {
        heroView.setAllowAdRequest(allow)
    }

    /** The hero shown now, or null when the row has none. */
    fun currentHero(): HeroItem? = heroes.getOrNull(shown)

    /** Shows the next hero after the delay (ms), and so on every few seconds. */
    fun startHeroSwitchTimer(delay: Long) {
        handler.removeCallbacks(nextHero)
        // The first switch comes at delay + 7000 ms (delay 3000 gives 10 s), then every 7 s.
        handler.postDelayed(nextHero, delay + HERO_INTERVAL)
    }

    private fun showHero() {
        currentHero()?.let {
            heroView.setTitle(it.title)
            heroView.setSubtitle(it.subtitle)
            heroView.setImage(it.imageUrl)
        }
    }

    companion object {
        const val HERO_INTERVAL = 7000L
    }
}
