package com.torvitix.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.torvitix.ui.fragmenthost.HostFragment

class FragmentHostAdapter(fragmentManager: FragmentManager, lifecycle: Lifecycle): FragmentStateAdapter(fragmentManager, lifecycle) {
    /**
     * Built once per adapter, so createFragment returns the same instance for a position every
     * time; ids 0 to 4 match positions.
     */
    private val fragments: ArrayList<Fragment> = arrayListOf(
        HostFragment.newInstance(0),
        HostFragment.newInstance(1),
        HostFragment.newInstance(2),
        HostFragment.newInstance(3),
        HostFragment.newInstance(4)
    )

    override fun getItemCount(): Int {
        return fragments.size
    }

    override fun createFragment(position: Int): Fragment {
        return fragments[position]
    }

    /**
     * Returns null instead of throwing when position is outside 0 until 5.
     */
    fun getFragment(position: Int): Fragment? {
        return try {
            fragments[position]
        } catch (exInstCreation: Exception) {
            null
        }
    }
}
