/*
 * Pairs a token string with a payload object parsed by Gson.
 */
package bd.gov.a2i.barta.model

import com.google.gson.annotations.Expose

class Data {
    @Expose
    var payload: Payload? = null
    @Expose
    var token: String? = null
}
