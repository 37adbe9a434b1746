/*
 * A fragment that only inflates a fixed placeholder layout, without attaching it to the container;
 * its companion supplies a fresh instance and a constant tag string.
 */
package com.solmenix.cxr.common

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.solmenix.cxr.R

class NotImplementedFragment : Fragment() {

    companion object {

        val tag: String
            get() = Tag

        fun newInstance(): NotImplementedFragment = NotImplementedFragment()

        private val Tag = "NotImplementedFragment"

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_not_implemented, container, false)

}
