/*
 * Status reply model; message and success default to an empty string and 0 when the JSON omits
 * them.
 */
package bd.gov.a2i.barta.model

import com.google.gson.annotations.SerializedName

class GeneralResponse {
    @SerializedName("attendancetype")
    var attendancetype: String? = null
    @SerializedName("message")
    var message: String = ""
    @SerializedName("success")
    var success: Int = 0
}
