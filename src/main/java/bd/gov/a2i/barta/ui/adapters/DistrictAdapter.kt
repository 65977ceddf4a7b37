/*
 * Binds districts into the shared checkbox rows, showing each name and its isSelected flag. Each
 * tick is passed to the screen's DistrictClickListener as the district's index in the full list.
 * setClickListener must run before the first tick, because the listener is lateinit.
 */
package bd.gov.a2i.barta.ui.adapters

import android.content.Context
import bd.gov.a2i.barta.model.DistrictData

class DistrictAdapter(
    internal var context: Context,
    mValues: List<DistrictData>,
    mValuesFiltered: List<DistrictData>) :
    CheckItemAdapter<DistrictData>(mValues, mValuesFiltered) {

    internal lateinit var districtClickListener: DistrictClickListener

    override fun nameOf(item: DistrictData) = item.name

    override fun isSelected(item: DistrictData) = item.isSelected

    override fun onItemChecked(position: Int, isChecked: Boolean) {
        districtClickListener.districtClicked(position, isChecked)
    }

    fun setClickListener(clickListener: DistrictClickListener) {
        this.districtClickListener = clickListener
    }

    interface DistrictClickListener {
        fun districtClicked(position: Int, isChecked: Boolean)
    }
}
