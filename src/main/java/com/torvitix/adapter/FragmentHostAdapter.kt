package com.torvitix.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.torvitix.ui.fragmenthost.HostFragment

class FragmentHostAdapter(private val fragmentManager: FragmentManager, lifecycle: Lifecycle): FragmentStateAdapter(fragmentManager, lifecycle) {
    /**
     * One page a position, ids 0 to 4 matching positions; createFragment puts a new instance in
     * its place each time the pager asks.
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
        fragments[position] = HostFragment.newInstance(position)
        return fragments[position]
    }

    /**
     * The page the pager holds, tagged "f" and its item id, which after recreation is the one it
     * restored. Returns null instead of throwing when position is outside 0 until 5.
     */
    fun getFragment(position: Int): Fragment? {
        return try {
            fragmentManager.findFragmentByTag("f${getItemId(position)}") ?: fragments[position]
        } catch (_: Exception) {
            null
        }
    }
}
