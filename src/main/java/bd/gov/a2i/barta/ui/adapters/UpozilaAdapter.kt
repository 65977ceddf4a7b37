/*
 * Binds upazilas into the shared checkbox rows, showing each name and its isSelected flag. Each
 * tick is passed to UpozilaClickListener as the upazila's index in the unfiltered list.
 * setClickListener must be called before any tick, because the listener is lateinit.
 */
package bd.gov.a2i.barta.ui.adapters

import android.content.Context
import bd.gov.a2i.barta.model.UpozilaData

class UpozilaAdapter(
    internal var context: Context,
    mValues: List<UpozilaData>,
    mValuesFiltered: List<UpozilaData>) :
    CheckItemAdapter<UpozilaData>(mValues, mValuesFiltered) {

    internal lateinit var upozilaClickListener: UpozilaClickListener

    override fun nameOf(item: UpozilaData) = item.name

    override fun isSelected(item: UpozilaData) = item.isSelected

    override fun onItemChecked(position: Int, isChecked: Boolean) {
        upozilaClickListener.upozilaClicked(position, isChecked)
    }

    fun setClickListener(clickListener: UpozilaClickListener) {
        this.upozilaClickListener = clickListener
    }

    interface UpozilaClickListener {
        fun upozilaClicked(position: Int, isChecked: Boolean)
    }
}
