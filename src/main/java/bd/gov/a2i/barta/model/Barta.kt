package bd.gov.a2i.barta.model

import com.google.gson.annotations.Expose

/**
 * Response of the bartas list: the messages a user sent.
 */
class Barta {
    @Expose
    var data: List<BartaData>? = null
    @Expose
    var success: Boolean? = null
}
