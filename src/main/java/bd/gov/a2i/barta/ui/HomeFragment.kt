/*
 * Shows the newest message and its list of sub-questions on the home screen, and picks the data
 * source from the stored role. When the view is created it reads the uid and role from Hawk
 * storage and hides both create buttons for "officer". It then shows the cached "question" list if
 * that list is non-empty, and otherwise fetches from the network. Officers fetch question answers,
 * which are converted into QuestionData so both roles share one cache key and one display path.
 * Pull-to-refresh always runs the same role-based request again.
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
import bd.gov.a2i.barta.model.Question
import bd.gov.a2i.barta.model.QuestionAnswer
import bd.gov.a2i.barta.model.QuestionData
import bd.gov.a2i.barta.model.QuestionList
import bd.gov.a2i.barta.ui.adapters.SubQuestionRVAdapter
import bd.gov.a2i.barta.utils.Config
import bd.gov.a2i.barta.utils.Utility
import com.velrinex.fpm.utils.ApiService
import com.orhanobut.hawk.Hawk
import kotlinx.android.synthetic.main.fragment_home.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

class HomeFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Sent with every network request; filled from storage in onViewCreated.
     */
    var uid           = ""
    lateinit var role : String
    /**
     * Holds the cached or freshly loaded messages; only the entry at index 0 is ever displayed.
     */
    var questions     = mutableListOf<QuestionData>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        swipeRefresh.setOnRefreshListener(this)

        subQuestionRecyclerView.setHasFixedSize(true)
        val layoutManager= LinearLayoutManager(activity)
        subQuestionRecyclerView.layoutManager= layoutManager
        uid = Hawk.get("uid")
        role = Hawk.get("role")
        // Only the exact string "officer" hides the buttons; any other role keeps them.
        if (role == "officer") {
            newQuestionButton.visibility = View.GONE
            newBartaButton.visibility = View.GONE
        }

        questions = Hawk.get("question", mutableListOf<QuestionData>())

        // The network is used only when the cache is empty. For example, a cache with 2 entries
        // shows entry 0 and sends no request until the user pulls to refresh.
        if (questions.size < 1) {
            if (role == "officer") {
                requestQuestionAnswer()
            } else {
                requestQuestion()
            }
        } else {
            // If the first cached entry has a null or empty questionList, none of the views change
            // and no request is made.
            questions[0].run {
                if (questionList != null && questionList!!.size > 0) {
                    noDataTextView.visibility = View.GONE
                    dataLayout.visibility = View.VISIBLE
                    titleTextView.text = questions[0].messageTitle
                    dateTextView.text = Config.getViewDate(questions[0].createdAt!!)
                    detailsTextView.text = questions[0].messageBody
                    loadQuestion(questions[0].questionList)
                }
            }
        }


        newQuestionButton.setOnClickListener {
            activity!!.startActivity(Intent(context, CreateQuestionActivity::class.java))
        }

        newBartaButton.setOnClickListener {
            activity!!.startActivity(Intent(context, CreateBartaActivity::class.java))
        }

    }

    /**
     * Builds a new adapter on every call, so each load replaces the rows instead of appending to
     * them.
     */
    private fun loadQuestion(data: List<QuestionList>?) {
        // The adapter takes an ArrayList, so the list is cast rather than copied; a missing list
        // shows no rows.
        val adapter = SubQuestionRVAdapter(context!!, (data ?: ArrayList<QuestionList>()) as ArrayList<QuestionList>)
        subQuestionRecyclerView.adapter = adapter
    }

    private fun requestQuestion() {
        questionProgressBar.visibility = View.VISIBLE

        val apiService = ApiService.Factory.create()
        val call = apiService.getQuestions(uid)

        call.enqueue(object : Callback<Question> {

            override fun onFailure(call: Call<Question>, t: Throwable) {
                // The response can arrive after the fragment's view is destroyed, and the
                // synthetic view references would then be null, so the callback stops here.
                if (view == null) return
                questionProgressBar.visibility = View.GONE
                swipeRefresh.isRefreshing = false
                Timber.e("onFailure ---> " + t.toString())
                Utility.showShortToast(activity!!, "Network error!!!")
            }

            override fun onResponse(call: Call<Question>, response: Response<Question>) {
                if (view == null) return
                questionProgressBar.visibility = View.GONE
                swipeRefresh.isRefreshing = false
                Timber.e("RESPONSE" + response.raw().toString())
                // Only HTTP 200 with success true changes the screen; other codes and a false
                // success hide the spinner and show no message.
                if (response.raw().code() == 200) {
                    if (response.body()!!.success!!) {
                        if (response.body()!!.data != null && response.body()!!.data!!.size > 0) {
                            val data = response.body()!!.data
                            noDataTextView.visibility = View.GONE
                            dataLayout.visibility = View.VISIBLE
                            // Stores the whole list, which onViewCreated reads back on the next
                            // start before it decides whether to fetch.
                            Hawk.put("question", data)
                            titleTextView.text = data!![0].messageTitle
                            dateTextView.text = Config.getViewDate(data[0].createdAt!!)
                            detailsTextView.text = data[0].messageBody
                            loadQuestion(data[0].questionList)
                        } else {
                            noDataTextView.visibility = View.VISIBLE
                        }

                    }
                }

            }
        })
    }

    private fun requestQuestionAnswer() {
        questionProgressBar.visibility = View.VISIBLE

        val apiService = ApiService.Factory.create()
        val call = apiService.getQuestionAnswers(uid)

        call.enqueue(object : Callback<QuestionAnswer> {

            override fun onFailure(call: Call<QuestionAnswer>, t: Throwable) {
                if (view == null) return
                questionProgressBar.visibility = View.GONE
                swipeRefresh.isRefreshing = false
                Timber.e("onFailure ---> " + t.toString())
                Utility.showShortToast(activity!!, "Network error!!!")
            }

            override fun onResponse(call: Call<QuestionAnswer>, response: Response<QuestionAnswer>) {
                if (view == null) return
                questionProgressBar.visibility = View.GONE
                swipeRefresh.isRefreshing = false
                Timber.e("RESPONSE" + response.raw().toString())
                if (response.raw().code() == 200) {
                    if (response.body()!!.success!!) {
                        // Clearing first makes a refresh replace the shared list instead of adding
                        // duplicates to it.
                        questions.clear()
                        noDataTextView.visibility = View.GONE
                        dataLayout.visibility = View.VISIBLE
                        val data = response.body()!!.data

                        // Converting Question Answer data to Question Data(ques)
                        for (d in data!!) {
                            // Each answer item becomes one entry: title, date and body come from
                            // its query, and its answerList becomes the sub-question list. Three
                            // answer items give three entries.
                            val ques = QuestionData()
                            ques.id = d.id
                            ques.messageTitle = d.query!!.messageTitle
                            ques.createdAt = d.query!!.createdAt
                            ques.messageBody = d.query!!.messageBody
                            ques.questionList = d.answerList
                            questions.add(ques)
                        }

                        // Written even when the response is empty; an empty cached list has size
                        // 0, so the next start fetches again.
                        Hawk.put("question", questions)
                        if (data.isEmpty()) {
                            noDataTextView.visibility = View.VISIBLE
                            return
                        }
                        // These values come from the same first item that was copied into
                        // questions[0] above, so the screen matches the cache.
                        titleTextView.text = response.body()!!.data!![0].query!!.messageTitle
                        dateTextView.text = Config.getViewDate(response.body()!!.data!![0].query!!.createdAt!!)
                        detailsTextView.text = response.body()!!.data!![0].query!!.messageBody
                        loadQuestion(response.body()!!.data!![0].answerList)
                    } else {
                        // Reached when the body reports success as false.
                        Utility.showShortToast(activity!!, "Server error!!!")
                    }
                } else {
                    Utility.showShortToast(activity!!, "Server error!!!")
                }

            }
        })
    }

    /**
     * Ignores the cache and always requests, using the same role check as the first load.
     */
    override fun onRefresh() {
        if (role == "officer") {
            requestQuestionAnswer()
        } else {
            requestQuestion()
        }
    }

    companion object {
        /**
         * Takes no arguments; all state comes from Hawk once the view is created.
         */
        fun newInstance(): HomeFragment {
            return HomeFragment()
        }
    }

}
