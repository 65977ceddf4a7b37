/*
 * Shows a paged list of QuestionData messages, using the caller's ArrayList as the backing store,
 * which the adapter appends to and clears in place. Each row shows a title, a formatted date and a
 * body, with its image hidden. A tap reports the row's position to the ItemClickListener set
 * through setItemClickListener. While more data loads, addLoading appends an empty placeholder
 * item and removeLoading takes it off again, so the two calls must be paired around each page
 * load.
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
import bd.gov.a2i.barta.model.QuestionData
import bd.gov.a2i.barta.utils.Config

class QuestionRVAdapter(private val mContext: Context,
                        private val mValues: ArrayList<QuestionData>) : RecyclerView.Adapter<QuestionRVAdapter.ViewHolder>() {


    /**
     * True between addLoading and removeLoading; getItemViewType reads it to mark the last row as
     * the loader.
     */
    private var isLoaderVisible = false
    private val VIEW_TYPE_NORMAL = 1
    private var VIEW_TYPE_LOADING = 0

    internal lateinit var itemClickListener:ItemClickListener
    /**
     * Every row inflates row_barta, whatever viewType says, and that includes the placeholder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.row_barta, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.mItem = mValues[position];

        holder.titleTextView!!.text = holder.mItem!!.messageTitle
        // The loading placeholder has no createdAt and shows no date.
        val date = holder.mItem!!.createdAt
        holder.dateTextView!!.text = date?.let { Config.getViewDate(it) }
        holder.descriptionTextView!!.text = holder.mItem!!.messageBody
        holder.bartaImageView!!.visibility = View.GONE

        // The listener captures the position from bind time. Because itemClickListener is
        // lateinit, a tap before setItemClickListener has run throws.
        holder.mView!!.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                itemClickListener.onItemClicked(position)
            }
        })
        holder.onBind(position)

    }

    override fun getItemCount(): Int = mValues.size

    /**
     * With the loader on and five items, position 4 gives VIEW_TYPE_LOADING (0) and positions 0 to
     * 3 give VIEW_TYPE_NORMAL (1).
     */
    override fun getItemViewType(position: Int): Int {
        return if (isLoaderVisible) {
            if (position == mValues.size - 1) {
                VIEW_TYPE_LOADING
            } else {
                VIEW_TYPE_NORMAL
            }
        } else {
            VIEW_TYPE_NORMAL
        }
    }

    fun addItems(postItems: ArrayList<QuestionData>) {
        mValues.addAll(postItems)
        // Everything is rebound, which also refreshes the bind-time positions held by the click
        // listeners.
        notifyDataSetChanged()
    }

    fun addLoading() {
        isLoaderVisible = true
        mValues.add(QuestionData())
        notifyItemInserted(mValues.size - 1)
    }

    /**
     * Removes whatever item is last, so it relies on the placeholder from addLoading still being
     * the final item.
     */
    fun removeLoading() {
        isLoaderVisible = false
        val position = mValues.size - 1
        val item = getItem(position)
        if (item != null) {
            mValues.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    fun getItem(position: Int): QuestionData {
        return mValues[position]
    }

    fun clear() {
        mValues.clear()
        notifyDataSetChanged();
    }
    fun setItemClickListener(clickListener: ItemClickListener) {
        this.itemClickListener = clickListener
    }
    interface ItemClickListener {
        fun onItemClicked(position: Int)
    }

    inner class ViewHolder(val mView: View?): BaseViewHolder(mView) {
        var mItem: QuestionData? = null
        internal var bartaImageView: ImageView?
        internal var titleTextView: TextView?
        internal var dateTextView: TextView?
        internal var descriptionTextView: TextView?
        init {
            bartaImageView = mView!!.findViewById(R.id.imageView)
            titleTextView = mView!!.findViewById(R.id.titleTextView)
            dateTextView = mView!!.findViewById(R.id.dateTextView)
            descriptionTextView = mView!!.findViewById(R.id.descriptionTextView)
        }

        override fun clear() {

        }
    }


}
