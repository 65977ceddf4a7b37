/*
 * Gson model for one answer record that links a sender and a receiver to a barta by id, alongside
 * the nested objects, string timestamps and a numeric seen status.
 */
package bd.gov.a2i.barta.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class BartaAnswerBartaData {
    /**
     * Typed Any?, so Gson fills it with whatever JSON shape arrives: a String, a Double for
     * numbers, or a map for objects.
     */
    @SerializedName("answer_body")
    var answerBody: Any? = null
    @Expose
    var barta: BartaAnswerBarta? = null
    @SerializedName("barta_id")
    var bartaId: Long? = null
    @SerializedName("created_at")
    var createdAt: String? = null
    @SerializedName("deleted_at")
    var deletedAt: String? = null
    @Expose
    var id: Long? = null
    @Expose
    var receiver: Receiver? = null
    @SerializedName("receiver_id")
    var receiverId: Long? = null
    @SerializedName("seen_status")
    var seenStatus: Long? = null
    @Expose
    var sender: Sender? = null
    @SerializedName("sender_id")
    var senderId: Long? = null
    @SerializedName("updated_at")
    var updatedAt: String? = null
}
