/*
 * Extension helpers that push, present modally, remove, find and list fragments across a standard
 * and a full-screen container. The file-level currentContainer is shared by every FragmentManager:
 * pushFragment writes it, modalFragment only reads it, and while it is 0 both use
 * fragment_container.
 */
package com.solmenix.cxr.utils

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.solmenix.cxr.R

fun FragmentManager.pushFragment(
    fragment: Fragment,
    tag: String,
    addToBackStack: Boolean = true,
    animate: Boolean = true,
    fullscreen: Boolean? = null
) {
    // A null fullscreen reuses the last pushed container, so after a full-screen push, later
    // default pushes stay full screen.
    val container = when (fullscreen) {
        true -> R.id.full_screen_fragment_container
        false -> R.id.fragment_container
        else -> currentContainer.takeIf { it != 0 } ?: R.id.fragment_container
    }

    val previous = currentContainer
    val current = container
    beginTransaction().apply {
        if (animate) {
            setCustomAnimations(
                R.anim.enter_from_right,
                R.anim.exit_to_left,
                R.anim.enter_from_left,
                R.anim.exit_to_right
            )
        }
        replace(current, fragment, tag)
        if (addToBackStack) {
            addToBackStack(tag)
        }

        // Check if we're changing the active container
        if (previous != 0 && previous != current) {
            // If we have a full-screen fragment, remove it before pushing the next
            val fullScreenFragment = findFragmentById(R.id.full_screen_fragment_container)
            // On a container switch, the full-screen fragment is removed in the same transaction
            // as the replace.
            fullScreenFragment?.let { remove(it) }
        }

        currentContainer = current

        commit()
    }
}

fun FragmentManager.modalFragment(fragment: Fragment, tag: String, addToBackStack: Boolean = true, animate: Boolean = true) {
    beginTransaction().apply {
        if (animate) {
            setCustomAnimations(
                R.anim.enter_from_bottom, 0, 0,
                R.anim.exit_to_bottom
            )
        }
        // Exit and pop-enter animations are 0, so only the incoming and popped fragments slide.
        replace(currentContainer.takeIf { it != 0 } ?: R.id.fragment_container, fragment, tag)
        if (addToBackStack) {
            addToBackStack(tag)
        }

        commit()
    }
}

fun FragmentManager.removeFragment(fragment: Fragment, fade: Boolean = true) {
    if (fade && fragment.view != null) {
        // The end action calls the private one-argument overload, so removal follows the 200 ms
        // fade without fading again.
        fragment.view?.animate()?.alpha(0f)?.setDuration(200L)?.withEndAction { removeFragment(fragment) }
    } else {
        removeFragment(fragment)
    }
}

fun FragmentManager.findVisibleFragment(stackDepth: Int = 0): Fragment? {
    // Depth 0 is the last visible fragment in the list; out-of-range depths give null.
    return fragments.filter { it.isVisible }.reversed().getOrNull(stackDepth)
}

private fun FragmentManager.removeFragment(fragment: Fragment) {
    beginTransaction().remove(fragment).commit()
}

fun FragmentManager.getStack() : List<FragmentManager.BackStackEntry> {
    return 0.until(backStackEntryCount).map {
        getBackStackEntryAt(it)
    }
}

/**
 * The active fragment container.
 * 0 means no container has been chosen yet.
 */
private var currentContainer = 0
