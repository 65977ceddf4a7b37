/*
 * Shows a list of BartaData items in a RecyclerView, taken from the Hawk cache under the key
 * "barta" or fetched over Retrofit when that cache is empty. onViewCreated reads uid and role from
 * Hawk first, and both fetch paths depend on them. Officers get answers, which are mapped into
 * BartaData. Everyone else gets bartas directly. Each successful fetch writes the list back to
 * Hawk and rebuilds the adapter through loadBarta. Swipe-to-refresh reruns the fetch for the role,
 * and tapping a row passes that item through Config to AnswerBartaActivity.
 */
package bd.gov.a2i.barta.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import bd.gov.a2i.barta.R
import bd.gov.a2i.barta.model.Barta
import bd.gov.a2i.barta.model.BartaAnswer
import bd.gov.a2i.barta.model.BartaData
import bd.gov.a2i.barta.ui.adapters.BartaRVAdapter
import bd.gov.a2i.barta.utils.Config
import bd.gov.a2i.barta.utils.Utility

import com.velrinex.fpm.utils.ApiService
import com.orhanobut.hawk.Hawk

import kotlinx.android.synthetic.main.fragment_barta.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

class FragmentBarta : Fragment(), BartaRVAdapter.ItemClickListener,SwipeRefreshLayout.OnRefreshListener {

    /**
     * Stays empty until onViewCreated reads it from Hawk, and it is sent as the only argument of
     * both requests.
     */
    var uid: String = ""
    lateinit var barta: Barta
    /**
     * Set only in onViewCreated, so onRefresh depends on that having run. The value "officer"
     * selects the answers request and hides the create button.
     */
    lateinit var role: String
    private var columnCount =  1
    /**
     * The list behind the current adapter. onItemClicked indexes it by adapter position, so it
     * must be the same list last given to loadBarta.
     */
    var bartas = mutableListOf<BartaData>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Bundle.getInt returns 0 when the key is absent, so a fragment built without
            // newInstance gets 0 here.
            columnCount = it.getInt(ARG_COLUMN_COUNT)
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_barta, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        swipeRefresh.setOnRefreshListener(this)
        bartaRecyclerView.setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(activity)
        bartaRecyclerView.layoutManager = layoutManager
       uid = Hawk.get("uid")
        role = Hawk.get("role")
        if(role=="officer"){
            fab.hide()
        }
       // The empty default means a first launch, with nothing stored, falls through to the network
       // branch below.
       bartas = Hawk.get("barta",mutableListOf())
        // Nothing cached yet: fetch from the server depending on the user's role
        if(bartas.size< 1 ){
            if(role=="officer"){
                requestReceiverBarta()
            }else{
                requestBarta()
            }
        }else{
           loadBarta(bartas)
        }
        fab.setOnClickListener {
            activity!!.startActivity(Intent(context, CreateBartaActivity::class.java))
        }
    }
    /**
     * Builds a fresh adapter on every call, replacing the previous one rather than updating it.
     * The list is cast to ArrayList for the adapter constructor.
     */
    private  fun loadBarta(data: List<BartaData>?){
        val adapter = BartaRVAdapter(context!!,data as ArrayList<BartaData>);
        adapter.setItemClickListener(this)
        bartaRecyclerView.adapter  = adapter;
    }

    private fun requestBarta(){
        bartaProgressBar.visibility =  View.VISIBLE
        ApiService.create()
            .getBartas(uid).enqueue(object : Callback<Barta> {
                override fun onResponse(call: Call<Barta>, response: Response<Barta>) {
                    // The callback can arrive after the fragment's view is destroyed. The
                    // synthetic view lookups below would find nothing then, so the callback
                    // returns early.
                    if (view == null) return
                    bartaProgressBar.visibility =  View.GONE
                    // Clears the pull-to-refresh spinner as well, because both the first load and
                    // onRefresh share this callback.
                    swipeRefresh.isRefreshing = false
                    Timber.e("RESPONSE"+ response.raw().toString())
                    // Only HTTP 200 counts. A 404, or even a 201, shows the server error toast
                    // instead.
                    if (response.raw().code() == 200) {
                        if(response.body()!!.success!!){
                            // Caching here means the next onViewCreated shows this list without
                            // making a request.
                            Hawk.put("barta",response.body()!!.data)
                            bartas = response.body()!!.data as ArrayList<BartaData>
                            loadBarta(bartas);

                        }else{
                            Utility.showShortToast(activity!!,"Server error!!!")
                        }
                }else{
                    Utility.showShortToast(activity!!,"Server error!!!")

                    }
                }
                override fun onFailure(call: Call<Barta>, t: Throwable) {
                    if (view == null) return
                    bartaProgressBar.visibility =  View.GONE
                    swipeRefresh.isRefreshing = false
                    Timber.e("onFailure ---> " + t.toString())
                    Utility.showShortToast(activity!!,"Network error!!!")

                }
            })

    }

    private fun requestReceiverBarta(){
        bartaProgressBar.visibility =  View.VISIBLE
        ApiService.create()
            .getBartaAnswers(uid).enqueue(object : Callback<BartaAnswer> {
                override fun onResponse(call: Call<BartaAnswer>, response: Response<BartaAnswer>) {
                    if (view == null) return
                    bartaProgressBar.visibility =  View.GONE
                    swipeRefresh.isRefreshing = false
                    Timber.e("RESPONSE"+ response.raw().toString())
                    if (response.raw().code() == 200) {
                        if(response.body()!!.success!!){
                            // Refilled in place. Each answer d becomes one BartaData with d's own
                            // id, and its title, date, body and media are copied from the nested
                            // barta.
                            bartas.clear()
                          val data =   response.body()!!.data
                            for(d in data!!){
                              val barta = BartaData()
                                barta.id = d.id
                                barta.messageTitle =d.barta!!.messageTitle
                                barta.createdAt = d.barta!!.createdAt
                                barta.messageBody = d.barta!!.messageBody
                                barta.pictureMessage = d.barta!!.pictureMessage
                                barta.voiceMessage = d.barta!!.voiceMessage
                                bartas.add(barta)
                            }
                            // Uses the same cache key as the non-officer path, so what is stored
                            // depends on the role at fetch time.
                            Hawk.put("barta",bartas)
                            loadBarta(bartas);

                        }else{
                            Utility.showShortToast(activity!!,"Server error!!!")
                        }
                    }else{
                        Utility.showShortToast(activity!!,"Server error!!!")
                    }
                }
                override fun onFailure(call: Call<BartaAnswer>, t: Throwable) {
                    if (view == null) return
                    bartaProgressBar.visibility =  View.GONE
                    swipeRefresh.isRefreshing = false
                    Timber.e("onFailure ---> " + t.toString())
                    Utility.showShortToast(activity!!,"Network error!!!")

                }
            })

    }
    /**
     * Ignores the cache and always goes to the network, choosing the request by role just as
     * onViewCreated does.
     */
    override fun onRefresh() {
     if(role=="officer"){
         requestReceiverBarta()
     }else{
         requestBarta()
     }
    }

    override fun onItemClicked(position: Int) {
        // Hands the tapped item to AnswerBartaActivity through a shared static field rather than
        // Intent extras.
        Config.cBartaData = bartas[position]
        activity!!.startActivity(Intent(context, AnswerBartaActivity::class.java))
    }

    companion object {

        const val ARG_COLUMN_COUNT = "column-count"

        private val isLastPage = false
        private val isLoading = false
        var itemCount = 0

        private const val totalPage = 10
        private const val currentPage = 1

        @JvmStatic
        fun newInstance(columnCount: Int) =
            FragmentBarta().apply {
                arguments = Bundle().apply {
                    putInt(ARG_COLUMN_COUNT, columnCount)
                }
            }
    }
}
