package bd.gov.a2i.barta.ui.adapters

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Holder of a list row that remembers the position it was last bound to.
 */
abstract class BaseViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView!!) {
    var currentPosition = 0
        private set

    /**
     * Resets what the previous binding left in the row.
     */
    protected abstract fun clear()

    open fun onBind(position: Int) {
        currentPosition = position
        clear()
    }
}
