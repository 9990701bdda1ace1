package com.sollavo.v2.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.bralevio.v2.rc.R
import com.google.android.material.tabs.TabLayout
import com.sollavo.v2.fragments.GamesFragment
import com.sollavo.v2.fragments.HomeFragment

class TabsBaseActivity : AppCompatActivity() {

    /** The app's pages: a title and the fragment that shows it. Each area adds its page here. */
    private val pages: List<Pair<Int, () -> Fragment>> = listOf(
        R.string.home_title to { HomeFragment() },
        R.string.games_title to { GamesFragment() }
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tabs_base)
        val tabs: TabLayout = findViewById(R.id.tabs)
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = showPage(tab.position)
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        pages.forEach { tabs.addTab(tabs.newTab().setText(it.first)) }
    }

    private fun showPage(position: Int) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.page_container, pages[position].second())
            .commit()
    }
}
