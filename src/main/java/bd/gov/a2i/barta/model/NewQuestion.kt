package bd.gov.a2i.barta.model

/**
 * Plain holder with no Gson annotations, and both values stay reassignable.
 */
class NewQuestion(question: String, answer: String) {
    var question: String = ""
    var answer: String = ""

    init {
        this.question = question
        this.answer = answer
    }
}
