/*
 * Shows a questionnaire's questions as a list, inflating one row_sub_question per entry of
 * mValues, in list order and without any editing.
 */
package bd.gov.a2i.barta.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import bd.gov.a2i.barta.R
import bd.gov.a2i.barta.model.QuestionList

/**
 * Read-only rows of a questionnaire: each question with its answer, if it has one.
 */
class SubQuestionRVAdapter(
    private val mContext: Context,
    private val mValues: ArrayList<QuestionList>
) : RecyclerView.Adapter<SubQuestionRVAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_sub_question, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.questionTextView.text = mValues[position].question
        holder.answerTextView.text = mValues[position].answer
        // A null or empty answer hides its view, so an unanswered question leaves no blank line.
        // Visibility is set on every bind because a recycled row still carries the state of the
        // previous question.
        holder.answerTextView.visibility = if (mValues[position].answer.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    override fun getItemCount(): Int = mValues.size

    /**
     * The holder looks up its two text views once, when the row is inflated, so binding does no
     * view searches.
     */
    inner class ViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        val questionTextView: TextView = mView.findViewById(R.id.questionTextView)
        val answerTextView: TextView = mView.findViewById(R.id.answerTextView)
    }
}
