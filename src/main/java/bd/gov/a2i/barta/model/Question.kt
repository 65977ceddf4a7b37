/*
 * Gson model for a paginated question list reply; limit is typed Long here rather than Any, so a
 * non-numeric limit value makes Gson throw.
 */
package bd.gov.a2i.barta.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Question {
    @SerializedName("data")
    var data: List<QuestionData>? = null
    @Expose
    var limit: Long? = null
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
