/*
 * Gson model for one query record, holding its answers, the nested query, sender and receiver
 * objects with their raw ids, string timestamps and a numeric seen status.
 */
package bd.gov.a2i.barta.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class QuestionAnswerData {
    /**
     * Maps the snake_case key answer_list; an absent key leaves null rather than an empty list, so
     * readers must check for null.
     */
    @SerializedName("answer_list")
    var answerList: List<QuestionList>? = null
    @SerializedName("created_at")
    var createdAt: String? = null
    @SerializedName("deleted_at")
    var deletedAt: String? = null
    @Expose
    var id: Long? = null
    @Expose
    var query: QuestionQuery? = null
    @SerializedName("query_id")
    var queryId: Long? = null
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
