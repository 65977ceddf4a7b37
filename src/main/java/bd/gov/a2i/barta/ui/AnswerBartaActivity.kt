/*
 * Shows one message stored in Config.cBartaData and lets the user post a typed answer to it.
 * onCreate reads the shared Config.cBartaData and fills the title, the formatted creation date,
 * the body and an optional picture. A send click checks the text field and passes non-empty text
 * to sendBartaAnswer. sendBartaAnswer shows a progress bar and queues a request carrying the
 * message id and the answer. Its callback hides the bar, then either closes the screen or shows an
 * error toast.
 */
package bd.gov.a2i.barta.ui

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import bd.gov.a2i.barta.R
import bd.gov.a2i.barta.utils.Config
import bd.gov.a2i.barta.utils.Utility
import com.velrinex.fpm.model.LoginResponse
import com.velrinex.fpm.utils.ApiService
import com.bumptech.glide.Glide
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

class AnswerBartaActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_barta_answer)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        // This shows the up arrow. Its clicks arrive as android.R.id.home in
        // onOptionsItemSelected, which closes the screen.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val titleTextView = findViewById<TextView>(R.id.titleTextView)
        titleTextView.text = Config.cBartaData.messageTitle

        val dateTextView = findViewById<TextView>(R.id.dateTextView)
        dateTextView.text = Config.getViewDate(Config.cBartaData.createdAt!!)

        val descriptionTextView = findViewById<TextView>(R.id.descriptionTextView)
        descriptionTextView.text = Config.cBartaData.messageBody

        // The picture loads only when pictureMessage is non-null and non-empty. Its value is added
        // to the end of Config.IMAGE_URL to form the full address. Otherwise the image view keeps
        // its layout default.
        if (Config.cBartaData.pictureMessage != null && Config.cBartaData.pictureMessage!!.isNotEmpty()) {
            Glide.with(this).load(Config.IMAGE_URL + Config.cBartaData.pictureMessage).into(findViewById<ImageView>(R.id.displayImageView))
        }

        val sendButton = findViewById<Button>(R.id.sendButton)
        sendButton.setOnClickListener {
            val answerEditText = findViewById<EditText>(R.id.answerEditText)

            val answer = answerEditText.text.toString()
            // This only checks length, so text made only of spaces counts as non-empty and is
            // sent.
            if (answer.isNotEmpty()) {
                sendBartaAnswer(answer)
            } else {
                Utility.showShortToast(this, "উত্তর লিখুন")
            }
        }
    }

    private fun sendBartaAnswer(answer: String) {
        // Both callbacks below hide this bar again, so every finished request clears it.
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE

        // enqueue runs the call in the background, and Retrofit on Android delivers the callbacks
        // on the main thread, where touching views is allowed.
        ApiService.create().postAnswerBarta(Config.cBartaData.id.toString(), answer)
            .enqueue(object : Callback<LoginResponse> {
                override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE

                    Timber.e("RESPONSE" + response.raw().toString())

                    // Success needs both an HTTP code of exactly 200 and a true success flag in
                    // the body. A 200 with success false, or any other code such as 500, shows the
                    // error toast and leaves the screen open for another try.
                    if (response.raw().code() == 200 && response.body()!!.success!!) {
                        Utility.showShortToast(this@AnswerBartaActivity, "উত্তর পাঠানো সফল হয়েছে")
                        finish()
                    } else {
                        Utility.showShortToast(this@AnswerBartaActivity, "Server error!!!")
                    }
                }

                // Retrofit calls this when no usable response came back, for example when the
                // device has no connection.
                override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE

                    Timber.e("onFailure ---> " + t.toString())
                    Utility.showShortToast(this@AnswerBartaActivity, "Network error!!!")
                }
            }
            )
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        // Home is finished above and still handed to the superclass, so its result decides the
        // return value.
        return super.onOptionsItemSelected(item)
    }
}
