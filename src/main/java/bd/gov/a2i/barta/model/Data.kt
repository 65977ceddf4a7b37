package bd.gov.a2i.barta.model

import com.google.gson.annotations.Expose

class Data {
    /**
     * Gson reads and writes the backing fields directly, so these pass-through accessors are
     * bypassed.
     */
    @Expose
    var payload: Payload? = null
        get() = field
        set(value) {
            field = value
        }

    @Expose
    var token: String? = null
        get() = field
        set(value) {
            field = value
        }

}
