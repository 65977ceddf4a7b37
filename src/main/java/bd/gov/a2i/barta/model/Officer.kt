/*
 * Gson model for a paginated officer list; the JSON key "data" maps to officerData, and Gson sets
 * the val fields reflectively despite their null initializers.
 */
package bd.gov.a2i.barta.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class Officer {
    @Expose
    val limit: Long? = null
    @Expose
    val message: String? = null
    @SerializedName("data")
    val officerData: List<OfficerData>? = null
    @Expose
    val page: Long? = null
    @Expose
    val skip: Long? = null
    @Expose
    val success: Boolean? = null
    @Expose
    var total: Long? = null
}
