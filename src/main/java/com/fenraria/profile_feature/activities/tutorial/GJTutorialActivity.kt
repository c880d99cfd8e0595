/*
 * Shows a six-page tutorial in a ViewPager, one GJTutorialPageFragment per page. The adapter
 * builds each page on first request and caches it in pageFragments by index. Every page it builds
 * gets a callback that finishes this activity.
 */
package com.fenraria.profile_feature.activities.tutorial

import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import com.fenraria.common.activities.GJBaseActivity
import com.fenraria.profile_feature.R

class GJTutorialActivity: GJBaseActivity() {


    companion object {

        const val kIsStartButtonNeeded = "kIsStartButtonNeeded"

        private const val numberOfPages = 6
    }


    private lateinit var viewPager: ViewPager

    /**
     * Keyed by page index, which equals the adapter position, so getItem hands back the same
     * instance for a position.
     */
    private val pageFragments: MutableMap<Int, GJTutorialPageFragment> = mutableMapOf()


    override val layoutId: Int? get() = R.layout.activity_tutorial

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewPager = findViewById(R.id.pager)

        viewPager.adapter = fragmentStatePagerAdapter

        reloadData()
    }

    /**
     * Adds nothing beyond the base class's reload.
     */
    override fun reloadData() {
        super.reloadData()


    }

    /**
     * Property initializers run at construction, so this adapter exists before onCreate assigns
     * it. With this behavior, only the page currently shown is moved to the resumed state.
     */
    private val fragmentStatePagerAdapter = object : FragmentStatePagerAdapter(supportFragmentManager,
        FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
    ) {
        // This gives positions 0 to 5. The page fragment shows its buttons only on pages 0 and 5.
        override fun getCount() = numberOfPages

        override fun getItem(position: Int): Fragment {

            var fragment = pageFragments[position]

            if (fragment == null) {
                fragment = GJTutorialPageFragment(position) {
                    finish()
                }

                pageFragments[fragment.pageIndex] = fragment

            }

            return fragment

        }
    }

}
