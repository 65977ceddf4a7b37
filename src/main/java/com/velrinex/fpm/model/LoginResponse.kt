package com.velrinex.fpm.model

import bd.gov.a2i.barta.model.Data
import com.google.gson.annotations.Expose

/**
 * Reply of the login and of every write request: success, and for a login the user in data.
 */
class LoginResponse {
    @Expose
    var data: Data? = null
    @Expose
    var message: String? = null
    @Expose
    var success: Boolean? = null
}
