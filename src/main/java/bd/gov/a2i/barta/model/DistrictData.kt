package bd.gov.a2i.barta.model

import com.google.gson.annotations.Expose

/**
 * One area (district or upazila). isSelected is the screen's own pick state, not server data.
 */
class DistrictData {
    @Expose
    var id: Long? = null
    @Expose
    var name: String? = null

    var isSelected: Boolean = false
}

/**
 * Upazilas come from the same areas endpoint in the same shape.
 */
typealias UpozilaData = DistrictData
