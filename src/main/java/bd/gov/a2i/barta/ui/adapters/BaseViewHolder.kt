package bd.gov.a2i.barta.ui.adapters

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Holder of a list row that is reset each time it is bound.
 */
abstract class BaseViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView!!) {

    /**
     * Resets what the previous binding left in the row.
     */
    protected abstract fun clear()

    open fun onBind(position: Int) {
        clear()
    }
}
