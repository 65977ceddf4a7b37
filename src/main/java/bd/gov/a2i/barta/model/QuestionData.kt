package bd.gov.a2i.barta.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * One questionnaire (query) with its questions.
 */
class QuestionData {
    @SerializedName("created_at")
    var createdAt: String? = null
    @Expose
    var id: Long? = null
    @SerializedName("message_body")
    var messageBody: String? = null
    @SerializedName("message_title")
    var messageTitle: String? = null
    @SerializedName("question_list")
    var questionList: List<QuestionList>? = null
}

/**
 * The query nested in a received answer row has the same fields as a sent one.
 */
typealias QuestionQuery = QuestionData
