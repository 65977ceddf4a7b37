package bd.gov.a2i.barta.ui.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import bd.gov.a2i.barta.R

/**
 * Checkbox rows of a pick dialog. Rows show mValuesFiltered, each ticked as its item is selected;
 * a tick reports the item's position in mValues, which the screen indexes.
 */
abstract class CheckItemAdapter<T>(
    private val mValues: List<T>,
    private val mValuesFiltered: List<T>) :
    RecyclerView.Adapter<CheckItemAdapter.ViewHolder>() {

    abstract fun nameOf(item: T): String?

    abstract fun isSelected(item: T): Boolean

    abstract fun onItemChecked(position: Int, isChecked: Boolean)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_check_item, parent, false)
        return ViewHolder(view as CheckBox)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mValuesFiltered[position]
        // The old listener goes first, so that showing the item's state reports nothing.
        holder.checkBox.setOnCheckedChangeListener(null)
        holder.checkBox.text = nameOf(item)
        holder.checkBox.isChecked = isSelected(item)
        holder.checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
            onItemChecked(mValues.indexOf(item), isChecked)
        }
    }

    override fun getItemCount(): Int = mValuesFiltered.size

    class ViewHolder(val checkBox: CheckBox) : RecyclerView.ViewHolder(checkBox)
}
