package com.solmenix.cxr.meterread

import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import com.solmenix.cxr.R
import com.solmenix.cxr.network.model.MeterReadSubmission
import com.solmenix.cxr.network.model.MeterRegister

class MeterReadingsAdapter(private val meterReadingsListener: MeterReadingsListener) : RecyclerView.Adapter<MeterReadViewHolder>() {

    /**
     * Setting true redraws every row. Each row clears its readings as it is bound, and the last one
     * sets this back to false.
     */
    var clearReadings: Boolean = false
        set(value) {
            field = value
            if (value) {
                notifyDataSetChanged()
            }
        }

    /**
     * Keyed by meter industryId. Rows with no entry bind with a null submission.
     */
    var submittedMeterReads = HashMap<String, MeterReadSubmission>()

    /**
     * Replacing the list redraws every row.
     */
    var detailedMeters = listOf<DetailedMeter>()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    // Allows us to know when the view has been created and bound to the adapter
    var hasBoundView: MutableLiveData<Boolean> = MutableLiveData(false)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MeterReadViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_meter_read, parent, false)
        return MeterReadViewHolder(view, meterReadingsListener)
    }

    override fun getItemCount(): Int = detailedMeters.size

    override fun onBindViewHolder(holder: MeterReadViewHolder, position: Int) {
        val detailedMeter = detailedMeters[position]
        val viewModel = MeterReadViewHolderViewModel(
                detailedMeter = detailedMeter,
                meterReadSubmission = submittedMeterReads[detailedMeter.industryId],
                listener = holder
        )
        holder.updateView(viewModel)
        if (clearReadings) {
            holder.clearReadings()
            // Writing false through the setter skips notifyDataSetChanged, so this reset does not
            // trigger another full rebind.
            if (position == itemCount - 1) clearReadings = false
        }
        // Signal once the bound card has been laid out
        val view = holder.view!!
        val observer = view.viewTreeObserver
        // The listener removes itself on its first layout pass, so each bind posts at most once.
        // postValue delivers on the main thread, and repeated posts before delivery collapse into
        // one.
        observer.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                } else {
                    @Suppress("DEPRECATION")
                    view.viewTreeObserver.removeGlobalOnLayoutListener(this)
                }
                hasBoundView.postValue(true)
            }
        })
    }

    // region Meter read submission handling

    fun meterReadSubmitted(meterReadSubmission: MeterReadSubmission) {
        // Submissions without an industryId are dropped, because both the map and the row lookup
        // key on it.
        val meterIndustryId = meterReadSubmission.detailedMeter.industryId ?: return
        this.submittedMeterReads[meterIndustryId] = meterReadSubmission
        notifyItemChanged(detailedMeters.indexOfFirst { it.industryId == meterReadSubmission.detailedMeter.industryId })
    }

    /**
     * @param rejectedReadsMeterRegister Meter registers that are invalid for the read date
     */
    fun clearReadings(rejectedReadsMeterRegister: List<MeterRegister>) {
        val meterRegisters = detailedMeters.map { it.registers }
        rejectedReadsMeterRegister.intersect(meterRegisters)
    }

    // endregion

}
