package bd.gov.a2i.barta.model

import com.google.gson.annotations.Expose

/**
 * One user from the users endpoint. isSelected is the screen's own pick state, not server data.
 */
class OfficerData {
    @Expose
    var id: Long? = null
    @Expose
    var name: String? = null

    var isSelected: Boolean = false
}

/**
 * The sender and receiver nested in answer rows are user records too.
 */
typealias Sender = OfficerData
typealias Receiver = OfficerData
