/*
 * Shows BartaData rows with title, date, body and optional image, and supports paging: the caller
 * shows a loading row with addLoading, removes it with removeLoading, then appends the next page
 * with addItems. The loading row is an empty BartaData placed at the end of the caller's list,
 * which this adapter changes in place. Row taps report the bound position to the listener set by
 * setItemClickListener.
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
import bd.gov.a2i.barta.model.BartaData
import bd.gov.a2i.barta.utils.Config
import com.bumptech.glide.Glide

class BartaRVAdapter(
    private val mContext: Context,
    private val mValues: ArrayList<BartaData>
) : RecyclerView.Adapter<BartaRVAdapter.ViewHolder>() {

    internal lateinit var itemClickListener: ItemClickListener

    // Sets the View Types
    private var VIEW_TYPE_LOADING = 0
    private val VIEW_TYPE_NORMAL = 1
    /**
     * True from addLoading until removeLoading; while true the last position counts as the loading
     * row.
     */
    private var isLoaderVisible = false

    /**
     * viewType is not read, so the loading row also inflates row_barta and shows empty text.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_barta, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.mItem = mValues[position]

        holder.titleTextView!!.text = holder.mItem!!.messageTitle
        // The loading placeholder has no createdAt and shows no date.
        holder.dateTextView!!.text = holder.mItem!!.createdAt?.let { Config.getViewDate(it) }
        holder.descriptionTextView!!.text = holder.mItem!!.messageBody

        // The image URL is IMAGE_URL followed by the stored path. No image is requested when
        // pictureMessage is null, and a recycled row drops the picture it showed before.
        if (holder.mItem!!.pictureMessage != null) {
            Glide.with(mContext).load(Config.IMAGE_URL + holder.mItem!!.pictureMessage)
                .into(holder.bartaImageView)
        } else {
            Glide.with(mContext).clear(holder.bartaImageView)
        }

        // The position captured at bind time is sent, not adapterPosition.
        holder.mView!!.setOnClickListener(View.OnClickListener {
            itemClickListener.onItemClicked(position)
        })
        holder.onBind(position)
    }

    override fun getItemCount(): Int {
        return if (mValues != null) mValues.size else 0
    }

    /**
     * With 5 items and the loader showing, position 4 gives VIEW_TYPE_LOADING (0) and positions 0
     * to 3 give VIEW_TYPE_NORMAL (1).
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

    inner class ViewHolder internal constructor(val mView: View?) : BaseViewHolder(mView) {
        internal var bartaImageView = mView!!.findViewById<ImageView>(R.id.imageView)
        internal var titleTextView = mView!!.findViewById<TextView>(R.id.titleTextView)
        internal var dateTextView = mView!!.findViewById<TextView>(R.id.dateTextView)
        internal var descriptionTextView = mView!!.findViewById<TextView>(R.id.descriptionTextView)

        var mItem: BartaData? = null


        override fun clear() {

        }

    }


    /**
     * Appends after the current last item, so removeLoading must run first or the placeholder
     * stays between pages.
     */
    fun addItems(postItems: ArrayList<BartaData>) {
        mValues.addAll(postItems)
        notifyDataSetChanged()
    }

    fun addLoading() {
        isLoaderVisible = true
        mValues.add(BartaData())
        notifyItemInserted(mValues.size - 1)
    }

    /**
     * Call only after addLoading: it removes whatever item is last, and on an empty list position
     * is -1 and getItem throws IndexOutOfBoundsException.
     */
    fun removeLoading() {
        isLoaderVisible = false
        val position = mValues.size - 1
        val item: BartaData? = getItem(position)
        if (item != null) {
            mValues.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    fun getItem(position: Int): BartaData {
        return mValues.get(position)
    }
    /**
     * Empties the caller's list too, since the adapter holds that same list.
     */
    fun clear() {
        mValues.clear()
        notifyDataSetChanged()
    }

    fun setItemClickListener(clickListener: ItemClickListener) {
        this.itemClickListener = clickListener
    }

    public interface ItemClickListener{
        fun onItemClicked(position: Int)
    }
}
