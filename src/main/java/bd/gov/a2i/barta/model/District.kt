/*
 * Gson model for a paginated district list reply; the Upozila alias reuses this exact class, so
 * upazila responses must share the same shape.
 */
package bd.gov.a2i.barta.model

import com.google.gson.annotations.Expose

class District {
    @Expose
    var data: List<DistrictData>? = null
    @Expose
    var limit: Any? = null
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

typealias Upozila = District
