package bd.gov.a2i.barta.model

import com.google.gson.annotations.Expose

/**
 * Response of the queryanswers list: the questionnaires a user received.
 */
class QuestionAnswer {
    @Expose
    var data: List<QuestionAnswerData>? = null
    @Expose
    var success: Boolean? = null
}
