package bd.gov.a2i.barta.utils

import bd.gov.a2i.barta.model.BartaData
import bd.gov.a2i.barta.model.QuestionData
import com.google.gson.Gson
import okhttp3.OkHttpClient
import java.text.SimpleDateFormat
import java.util.Locale

object Config {
    /**
     * The REST server's address, a setting: the start and the tests point it at the stub server.
     */
    var BASE_URL_LOGIN = "http://127.0.0.1:8080/"

    /**
     * Uploaded pictures, voice clips and avatars are served under this folder of the server.
     */
    val IMAGE_URL: String
        get() = BASE_URL_LOGIN + "uploads/"

    val client = OkHttpClient()
    val gson = Gson()

    val serverDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    private val viewDateFormat = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US)

    /**
     * The item a list hands to its answer screen.
     */
    lateinit var cBartaData: BartaData
    lateinit var cQuestionData: QuestionData

    fun getViewDate(serverDate: String): String {
        return viewDateFormat.format(serverDateFormat.parse(serverDate)!!)
    }
}
