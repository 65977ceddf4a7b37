package bd.gov.a2i.barta.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * The logged-in user. The area ids are Strings, as they are read back from Hawk into Strings.
 */
class Payload {
    @Expose
    var address: String? = null
    @Expose
    var avatar: String? = null
    @Expose
    var designation: String? = null
    @SerializedName("district_id")
    var districtId: String? = null
    @SerializedName("division_id")
    var divisionId: String? = null
    @Expose
    var email: String? = null
    @Expose
    var id: Long? = null
    @Expose
    var name: String? = null
    @Expose
    var role: String? = null
    @SerializedName("upazilla_id")
    var upazillaId: String? = null
}
