/*
 * Lists the selected upozilas by name, one row_item row each, and reports a tap on a row's delete
 * icon through SelectedUpozilaClickListener as that row's position. The adapter never modifies the
 * list it holds. getItemCount reads the list's live size, so a removal done elsewhere is shown
 * only after the adapter is told of it.
 */
package bd.gov.a2i.barta.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import bd.gov.a2i.barta.R
import bd.gov.a2i.barta.model.UpozilaData

class SelectedUpozilaAdapter(
    internal var context: Context,
    private val mValues:  List<UpozilaData>) :
    RecyclerView.Adapter<SelectedUpozilaAdapter.ViewHolder>() {

    /**
     * This is lateinit, so setClickListener must run before the first delete tap, or that tap
     * throws.
     */
    internal lateinit var selectedUpozilaClickListener:SelectedUpozilaClickListener
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.mItem = mValues[position]

        holder.itemTextView!!.text = holder.mItem!!.name
        // The position is captured when the row is bound; removing an earlier item leaves later
        // rows reporting their old positions until they are rebound.
        holder.deleteImageView.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                selectedUpozilaClickListener.selectedUpozilaClicked(position)
            }
        })
    }

    override fun getItemCount(): Int = mValues.size

    fun setClickListener(clickListener: SelectedUpozilaClickListener) {
        this.selectedUpozilaClickListener = clickListener
    }
    interface SelectedUpozilaClickListener {
        fun selectedUpozilaClicked(position: Int)
    }

    inner class ViewHolder(val mView: View): RecyclerView.ViewHolder(mView) {
        var mItem: UpozilaData? = null
        internal var itemTextView: TextView?
        internal var deleteImageView: ImageView



        init {
            itemTextView = mView.findViewById(R.id.itemTextView)
            deleteImageView = mView.findViewById(R.id.deleteImageView)

        }


    }


}
