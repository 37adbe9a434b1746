/*
 * Shows the top-up amount step for one meter product. The activity reads the product from its
 * launch intent, places the amount fragment in the container on first creation, and gives that
 * fragment a listener whenever it attaches.
 */
package com.solmenix.cxr.payments.spayg

import android.os.Bundle
import android.os.Parcelable
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.solmenix.cxr.R
import com.solmenix.cxr.business.model.TopUpMeterProduct
import com.solmenix.cxr.payments.spayg.amount.SpaygTopUpAmountFragment

class SpaygTopUpActivity : AppCompatActivity() {
    companion object {
        const val ARG_METER_POINT = "ARG_METER_POINT"
    }

    lateinit var meterPoint: TopUpMeterProduct

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_spayg_top_up)

        // The launching intent must carry a TopUpMeterProduct under ARG_METER_POINT, or this line
        // throws.
        meterPoint = intent.getParcelableExtra<Parcelable>(ARG_METER_POINT)!! as TopUpMeterProduct

        // After recreation the fragment manager restores the fragment itself, so replacing it
        // again would discard its saved state.
        if (savedInstanceState == null) supportFragmentManager
            .beginTransaction()
            .replace(
                R.id.fragment_container,
                SpaygTopUpAmountFragment.newInstance(meterPoint)
            )
            .commit()
    }

    /**
     * This also runs for restored fragments, so the listener is set again after recreation.
     */
    override fun onAttachFragment(fragment: Fragment) {
        super.onAttachFragment(fragment)
        if (fragment is SpaygTopUpAmountFragment) {
            fragment.setListener(object : SpaygTopUpAmountFragment.Listener {
                override fun topUpAmount(amount: Int, product: TopUpMeterProduct?) {

                }
            })
        }
    }
}
