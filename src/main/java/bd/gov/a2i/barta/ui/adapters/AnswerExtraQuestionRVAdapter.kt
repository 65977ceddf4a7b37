/*
 * Binds a list of QuestionList items as a fixed question label above an answer field. Typed
 * answers go straight into the items of the list passed in, so the caller collects answers from
 * its own list once the user is done. The rows are recycled, so each bind swaps the field's
 * watcher to keep one row from writing into another item.
 */
package bd.gov.a2i.barta.ui.adapters

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import bd.gov.a2i.barta.R
import bd.gov.a2i.barta.model.QuestionList
import timber.log.Timber

class AnswerExtraQuestionRVAdapter(
    private val mContext: Context,
    private val mValues: List<QuestionList>
) : RecyclerView.Adapter<AnswerExtraQuestionRVAdapter.ViewHolder>() {

    internal lateinit var itemClickListener: ItemClickListener

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_sub_question_answer, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // mItem keeps the bound item on the holder, while the watcher indexes mValues instead.
        holder.mItem = mValues[position]

        Timber.e("onBindViewHolder......." + position)

        // The question is shown read-only; only the answer is edited.
        holder.questionTextView.text = mValues[position].question
        // The watcher of the row's previous item goes first, so showing this item's answer
        // writes nothing back.
        holder.answerEditText.removeTextChangedListener(holder.answerWatcher)
        holder.answerEditText.setText(mValues[position].answer)

        // Each change writes the field's text, empty or not, to the answer of the item at
        // holder.adapterPosition, the row's current position, so a recycled row updates the item
        // it now shows.
        holder.answerWatcher = object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.toString().isNotEmpty()) {
                    mValues[holder.adapterPosition].answer = s.toString()
                } else {
                    mValues[holder.adapterPosition].answer = ""
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        }
        holder.answerEditText.addTextChangedListener(holder.answerWatcher)
    }

    override fun getItemCount(): Int {
        return mValues.size
    }

    inner class ViewHolder internal constructor(mView: View) : RecyclerView.ViewHolder(mView) {
        val questionTextView: TextView = mView.findViewById(R.id.questionTextView)
        val answerEditText: EditText = mView.findViewById(R.id.answerEditText)
        /**
         * Remembered so the next bind can detach it before setting another item's answer.
         */
        var answerWatcher: TextWatcher? = null
        lateinit var mItem: QuestionList

    }

    fun setClickListener(clickListener: ItemClickListener) {
        this.itemClickListener = clickListener
    }

    /**
     * Implementations must also provide invoke(QuestionList), as the interface extends that
     * function type.
     */
    interface ItemClickListener : (QuestionList) -> Unit {
        fun onItemClicked(position: Int, type: Int)
    }


}
