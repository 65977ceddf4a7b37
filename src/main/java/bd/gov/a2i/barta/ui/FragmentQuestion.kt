/*
 * Shows a list of questions in a pull-to-refresh RecyclerView, keyed to the user id and role kept
 * in Hawk storage. On view creation it shows the list cached under the "question" key if that list
 * is non-empty; otherwise, and on every pull-to-refresh, it fetches from the server. Officers get
 * answered items through requestQuestionAnswer, and other roles get questions through
 * requestQuestion. Both requests overwrite the cache and the `questions` field, then rebuild the
 * adapter. A tapped item is put in `Config` before AnswerQuestionActivity starts.
 */
package bd.gov.a2i.barta.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import bd.gov.a2i.barta.R
import bd.gov.a2i.barta.model.Question
import bd.gov.a2i.barta.model.QuestionAnswer
import bd.gov.a2i.barta.model.QuestionData
import bd.gov.a2i.barta.ui.adapters.QuestionRVAdapter
import bd.gov.a2i.barta.utils.Config
import bd.gov.a2i.barta.utils.Utility
import bd.gov.a2i.barta.viewModel.QuestionViewModel

import com.velrinex.fpm.utils.ApiService
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.orhanobut.hawk.Hawk

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

class FragmentQuestion : Fragment(), QuestionRVAdapter.ItemClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Sent as the only argument of both API requests; it is read from Hawk in onViewCreated, so
     * requests made before that would send an empty string.
     */
    var uid: String = ""
    /**
     * Must be set before onRefresh runs; it is assigned in onViewCreated, which runs before the
     * refresh listener can fire.
     */
    lateinit var role: String
    /**
     * The list the adapter last received and that onItemClicked indexes into, so it must stay in
     * step with what is on screen.
     */
    var questions: MutableList<QuestionData> = mutableListOf()

    private var viewModel: QuestionViewModel? = null

    companion object {
        fun newInstance() = FragmentQuestion()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_question, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The fragment itself handles pull-to-refresh, which leads to onRefresh.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener(this)

        requireView().findViewById<RecyclerView>(R.id.questionRecyclerView).setHasFixedSize(true)
        val manager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.questionRecyclerView)!!.layoutManager = manager
        uid = Hawk.get("uid")
        role = Hawk.get("role")
        // Officers cannot open CreateQuestionActivity from here because the button that starts it
        // is hidden for them.
        if (role == "officer") {
            requireView().findViewById<FloatingActionButton>(R.id.fab).hide()
        }
        // The cache is shared by both roles' requests, so whichever request ran last decides what
        // shows here; an empty or missing entry yields the empty default and triggers a fetch.
        questions = Hawk.get("question", mutableListOf())!!
        if (questions.size < 1) {
            if (role == "officer")
                requestQuestionAnswer()
            else
                requestQuestion()
        } else {
            loadQuestion(questions)
        }

        requireView().findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            activity!!.startActivity(Intent(context, CreateQuestionActivity::class.java))
        }
    }

    private fun loadQuestion(data: List<QuestionData>?) {
        // A new adapter is built on every load, replacing the old one, and the click listener is
        // attached to each new adapter.
        val adapter = QuestionRVAdapter(context!!, data as ArrayList<QuestionData>)
        requireView().findViewById<RecyclerView>(R.id.questionRecyclerView).adapter = adapter
        adapter.setItemClickListener(this)
    }

    lateinit var registerCall: Call<Question>

    private fun requestQuestion() {
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        val apiService = ApiService.create()
        // The call is asynchronous, and the progress bar shown above stays visible until one of
        // the two callbacks hides it.
        apiService.getQuestions(uid).enqueue(object : Callback<Question> {
            override fun onFailure(call: Call<Question>, t: Throwable) {
                // The reply can arrive after the view is destroyed; returning early stops
                // requireView from throwing.
                if (view == null) return
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
                Timber.e("onFailure ---> $t")
                Utility.showShortToast(activity!!, "Network error!!!")
            }

            override fun onResponse(call: Call<Question>, response: Response<Question>) {
                if (view == null) return
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
                Timber.e("RESPONSE${response.raw()}")
                // The list changes only when the HTTP code is 200 and the body's success flag is
                // true. In any other case a toast is shown and both the cache and `questions` keep
                // their old contents.
                if (response.raw().code() == 200) {
                    if (response.body()!!.success!!) {
                        // The cache is written before the field is replaced, so reopening the
                        // screen shows this list without a fetch.
                        Hawk.put("question", response.body()!!.data)
                        questions = response.body()!!.data as MutableList<QuestionData>
                        loadQuestion(questions)
                    } else {
                        Utility.showShortToast(activity!!, "Server error!!!")
                    }
                } else {
                    Utility.showShortToast(activity!!, "Server error!!!")
                }
            }
        })
    }

    private fun requestQuestionAnswer() {
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        val apiService = ApiService.create()
        // Same flow as requestQuestion, but the response items wrap a nested query that has to be
        // converted.
        apiService.getQuestionAnswers(uid).enqueue(object : Callback<QuestionAnswer> {
            override fun onFailure(call: Call<QuestionAnswer>, t: Throwable) {
                if (view == null) return
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
                Timber.e("onFailure ---> $t")
                Utility.showShortToast(activity!!, "Network error!!!")
            }

            override fun onResponse(call: Call<QuestionAnswer>, response: Response<QuestionAnswer>) {
                if (view == null) return
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
                Timber.e("RESPONSE${response.raw()}")
                if (response.raw().code() == 200) {
                    if (response.body()!!.success!!) {
                        // The list is emptied in place and then refilled, so the same list object
                        // is cached and passed to the adapter.
                        questions.clear()
                        // Answered items are flattened into the plain question list
                        for (data in response.body()!!.data!!) {
                            val q = QuestionData()
                            // Only the id comes from the answer item itself. The title, date, body
                            // and question list all come from its nested query, which must not be
                            // null.
                            q.id = data.id
                            q.messageTitle = data.query!!.messageTitle
                            q.createdAt = data.query!!.createdAt
                            q.messageBody = data.query!!.messageBody
                            q.questionList = data.query!!.questionList
                            questions.add(q)
                        }
                        Hawk.put("question", questions)
                        loadQuestion(questions)
                    } else {
                        Utility.showShortToast(activity!!, "Server error!!!")
                    }
                } else {
                    Utility.showShortToast(activity!!, "Server error!!!")
                }
            }
        })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    /**
     * Uses the same role split as the first load, but always fetches from the server and never
     * reads the cache.
     */
    override fun onRefresh() {
        if (role == "officer")
            requestQuestionAnswer()
        else
            requestQuestion()
    }

    override fun onItemClicked(position: Int) {
        // Clicks index into the `questions` field, which is filled from the cache or by either
        // request. The selected item is handed to the next screen through `Config`.
        Config.cQuestionData = questions[position]
        // The next screen reads its item from `Config`, which is set just above, so that
        // assignment has to come before this start.
        activity!!.startActivity(Intent(context, AnswerQuestionActivity::class.java))
    }

}
