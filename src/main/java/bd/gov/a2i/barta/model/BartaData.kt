package bd.gov.a2i.barta.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * One barta (message). The picture and voice values are file names under Config.IMAGE_URL.
 */
class BartaData {
    @SerializedName("created_at")
    var createdAt: String? = null
    @Expose
    var id: Long? = null
    @SerializedName("message_body")
    var messageBody: String? = null
    @SerializedName("message_title")
    var messageTitle: String? = null
    @SerializedName("picture_message")
    var pictureMessage: String? = null
    @SerializedName("voice_message")
    var voiceMessage: String? = null
}

/**
 * The barta nested in a received answer row has the same fields as a sent one.
 */
typealias BartaAnswerBarta = BartaData
