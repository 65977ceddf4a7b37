/*
 * Holds a paginated JSON reply of answer records; every field is nullable, so any key missing from
 * the payload stays null after Gson parsing.
 */
package bd.gov.a2i.barta.model

import com.google.gson.annotations.Expose

class BartaAnswer {
    @Expose
    var data: List<BartaAnswerBartaData>? = null
    @Expose
    var limit: Any? = null
    @Expose
    var message: String? = null
    @Expose
    var page: Long? = null
    @Expose
    var skip: Long? = null
    @Expose
    var success: Boolean? = null
    @Expose
    var total: Long? = null
}
