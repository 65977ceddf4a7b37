/*
 * Binds an editable list of NewQuestion rows, each with a question field and a delete icon. Typing
 * writes straight into the item objects of the list passed in, so the caller reads edits from its
 * own list rather than from the adapter. Delete taps go to the listener set through
 * setClickListener, which must be set before any tap or the lateinit field throws.
 */
package bd.gov.a2i.barta.ui.adapters

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import bd.gov.a2i.barta.R
import bd.gov.a2i.barta.model.NewQuestion
import timber.log.Timber

class AddExtraQuestionRVAdapter(
    private val mContext: Context,
    private val mValues: List<NewQuestion>
) : RecyclerView.Adapter<AddExtraQuestionRVAdapter.ViewHolder>() {

    internal lateinit var itemClickListener: ItemClickListener

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_new_question, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.mItem = mValues[position]

        Timber.e("onBindViewHolder......." + position)
        // The watcher of the row's previous item goes first, so showing this item's text writes
        // nothing back.
        holder.questionEditText.removeTextChangedListener(holder.questionWatcher)
        holder.questionEditText.setText(mValues[position].question)

        // The watcher looks up holder.adapterPosition when text changes, not the bound position,
        // so it edits whichever item the row shows at that moment.
        holder.questionWatcher = object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Both branches store the field's full text, so an emptied field stores an empty
                // string.
                if (s.toString().isNotEmpty()) {
                    mValues[holder.adapterPosition].question = s.toString()
                } else {
                    mValues[holder.adapterPosition].question = ""
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        }
        holder.questionEditText.addTextChangedListener(holder.questionWatcher)

        // Reports the position from this bind with type 0; the adapter itself removes nothing from
        // the list.
        holder.deleteImageView!!.setOnClickListener {
            itemClickListener.onItemClicked(position, 0)
        }


    }

    override fun getItemCount(): Int {
        return mValues.size
    }

    inner class ViewHolder internal constructor(mView: View) : RecyclerView.ViewHolder(mView) {
        val deleteImageView: ImageView? = mView.findViewById(R.id.deleteImageView)
        val questionEditText: EditText = mView.findViewById(R.id.questionEditText)
        /**
         * Kept so the next bind of this row can remove this watcher before showing another item.
         */
        var questionWatcher: TextWatcher? = null
        lateinit var mItem: NewQuestion

    }

    fun setClickListener(clickListener: ItemClickListener) {
        this.itemClickListener = clickListener
    }

    /**
     * Extending a function type means implementations must also supply invoke(NewQuestion), which
     * this adapter never calls.
     */
    interface ItemClickListener : (NewQuestion) -> Unit {
        fun onItemClicked(position: Int, type: Int)
    }


}
