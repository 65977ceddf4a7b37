package bd.gov.a2i.barta.model

import com.google.gson.annotations.Expose

/**
 * One question of a questionnaire and its answer, null until answered.
 */
class QuestionList {
    @Expose
    var question: String? = null
    @Expose
    var answer: String? = null
}
