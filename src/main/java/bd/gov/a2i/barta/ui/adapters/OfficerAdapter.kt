/*
 * Binds officers into the shared checkbox rows, showing each name and its isSelected flag. Each
 * tick is passed to OfficerClickListener as the officer's index in the unfiltered list.
 * setClickListener must be called before any tick, because the listener is lateinit.
 */
package bd.gov.a2i.barta.ui.adapters

import android.content.Context
import bd.gov.a2i.barta.model.OfficerData

class OfficerAdapter(
    internal var context: Context,
    mValues: List<OfficerData>,
    mValuesFiltered: List<OfficerData>) :
    CheckItemAdapter<OfficerData>(mValues, mValuesFiltered) {

    internal lateinit var officerClickListener: OfficerClickListener

    override fun nameOf(item: OfficerData) = item.name

    override fun isSelected(item: OfficerData) = item.isSelected

    override fun onItemChecked(position: Int, isChecked: Boolean) {
        officerClickListener.officerClicked(position, isChecked)
    }

    fun setClickListener(clickListener: OfficerClickListener) {
        this.officerClickListener = clickListener
    }

    interface OfficerClickListener {
        fun officerClicked(position: Int, isChecked: Boolean)
    }
}
