/*
 * Shows a question item stored in Config.cQuestionData, with its list of sub-questions in a
 * RecyclerView, and posts the user's answers. The adapter gets the same questionList object that
 * the send check and the JSON step read later. Because of this, answers only count if they are
 * stored on those item objects. A send click requires at least one non-empty answer. It then turns
 * the whole list into JSON and passes it to sendQuestionAnswer, which posts it with the item id.
 * The callback hides the progress bar, then closes the screen or shows an error toast.
 */
package bd.gov.a2i.barta.ui

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import bd.gov.a2i.barta.R
import bd.gov.a2i.barta.model.NewQuestion
import bd.gov.a2i.barta.ui.adapters.AnswerExtraQuestionRVAdapter
import bd.gov.a2i.barta.utils.Config
import bd.gov.a2i.barta.utils.Utility
import com.velrinex.fpm.model.LoginResponse
import com.velrinex.fpm.utils.ApiService
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

class AnswerQuestionActivity : AppCompatActivity() {

    /**
     * This is assigned in onCreate before the list is shown, and it must not be read earlier.
     */
    internal lateinit var questionRVAdapter: AnswerExtraQuestionRVAdapter

    var questionsList: String? = null
    private var newQuestions: ArrayList<NewQuestion> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_question_answer)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val titleTextView = findViewById<TextView>(R.id.titleTextView)
        titleTextView.text = Config.cQuestionData.messageTitle

        val dateTextView = findViewById<TextView>(R.id.dateTextView)
        dateTextView.text = Config.getViewDate(Config.cQuestionData.createdAt!!)

        val descriptionTextView = findViewById<TextView>(R.id.descriptionTextView)
        descriptionTextView.text = Config.cQuestionData.messageBody

        //---------recyclerview-------
        // Nested scrolling is off, so the list does not run its own nested scroll inside the
        // surrounding layout.
        findViewById<RecyclerView>(R.id.questionsRecyclerView).isNestedScrollingEnabled = false
        // Items stack vertically in a single column.
        findViewById<RecyclerView>(R.id.questionsRecyclerView).layoutManager = LinearLayoutManager(this)

        // The list object itself is passed, not a copy made here, so the adapter and the send
        // check share the same items.
        questionRVAdapter = AnswerExtraQuestionRVAdapter(
            this,
            Config.cQuestionData.questionList!!
        )
        findViewById<RecyclerView>(R.id.questionsRecyclerView).adapter = questionRVAdapter

        val sendButton = findViewById<Button>(R.id.sendButton)
        sendButton.setOnClickListener {

            // any stops at the first item whose answer is non-null and non-empty. For example,
            // with three questions where only the second is answered, this gives true. If every
            // answer is null or empty, it gives false and the toast is shown.
            val answered = Config.cQuestionData.questionList!!.any {
                it.answer != null && it.answer!!.isNotEmpty()
            }

            if (answered) {
                // Every item is serialized, not just the answered ones. Default Gson leaves out
                // null fields, so unanswered items with a null answer reach the server without
                // that field.
                val list = Gson().toJson(Config.cQuestionData.questionList!!)
                sendQuestionAnswer(list)
            } else {
                Utility.showShortToast(this, "উত্তর লিখুন")
            }

        }
    }

    /**
     * answer holds the JSON text of the whole question list, not a single reply.
     */
    private fun sendQuestionAnswer(answer: String) {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE

        ApiService.create().postAnswerQuestion(Config.cQuestionData.id.toString(), answer)
            .enqueue(object : Callback<LoginResponse> {
                override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE

                    Timber.e("RESPONSE" + response.raw().toString())

                    // The result needs HTTP 200 and success true together. Any other code, or a
                    // false flag, keeps the screen open with the error toast so the answers can be
                    // sent again.
                    if (response.raw().code() == 200 && response.body()!!.success!!) {
                        Utility.showShortToast(this@AnswerQuestionActivity, "উত্তর পাঠানো সফল হয়েছে")
                        finish()
                    } else {
                        Utility.showShortToast(this@AnswerQuestionActivity, "Server error!!!")
                    }
                }

                // Retrofit calls this when no usable response arrived, such as a lost connection.
                // The bar is hidden here too, so a failed send never leaves it spinning.
                override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE

                    Timber.e("onFailure ---> " + t.toString())
                    Utility.showShortToast(this@AnswerQuestionActivity, "Network error!!!")
                }
            }
            )
    }


    /**
     * The up arrow enabled in onCreate ends the screen here without sending anything.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
