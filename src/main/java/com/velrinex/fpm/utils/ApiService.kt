/*
 * Declares the Retrofit endpoints the app uses to log in, fetch bartas, queries and their answers,
 * load area and officer lists, post messages and answers, and update user and FCM token data. Each
 * method returns a Call that has not run yet, and Gson parses the response body into the named
 * model type. Many of the write endpoints reuse LoginResponse as their reply type. The companion
 * Factory builds the implementation from the base URL, HTTP client and Gson instance held in
 * Config. Callers get an ApiService from create() and then execute or enqueue the returned calls.
 */
package com.velrinex.fpm.utils

import bd.gov.a2i.barta.model.Barta
import bd.gov.a2i.barta.model.BartaAnswer
import bd.gov.a2i.barta.model.District
import bd.gov.a2i.barta.model.Officer
import bd.gov.a2i.barta.model.Question
import bd.gov.a2i.barta.model.QuestionAnswer
import bd.gov.a2i.barta.model.Upozila
import bd.gov.a2i.barta.utils.Config

import com.velrinex.fpm.model.LoginResponse

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {

    /**
     * Sends the phone number and password as form fields in a URL-encoded POST body.
     */
    @FormUrlEncoded
    @POST("auth/login")
    fun userLogin(@Field("phone") userid: String,
                  @Field("password") password: String): Call<LoginResponse>

    @GET("bartas?limit=all")
    fun getBartas(@Query("sender_id") userid: String): Call<Barta>

    @GET("queries?limit=all")
    fun getQuestions(@Query("sender_id") userid: String): Call<Question>

    @GET("bartaanswers?limit=all")
    fun getBartaAnswers(@Query("receiver_id") userid: String): Call<BartaAnswer>

    @GET("queryanswers?limit=all")
    fun getQuestionAnswers(@Query("receiver_id") userid: String): Call<QuestionAnswer>

    /**
     * The type_id filter is fixed in the path, and only the parent_id comes from the caller.
     */
    @GET("areas?limit=all&type_id=5")
    fun getDistricts(@Query("parent_id") id: String): Call<District>

    @GET("areas?limit=all&type_id=6")
    fun getUpazilas(@Query("parent_id") id: List<String>): Call<Upozila>

    /**
     * Takes the same repeated-parameter form as getUpazilas, with one upazilla_id for each list
     * entry.
     */
    @GET("users?limit=all&role=officer")
    fun getOfficers(@Query("upazilla_id") id: List<String>): Call<Officer>

    /**
     * The path id selects the record, so qid "15" sends PUT bartaanswers/15 with answer_body in
     * the form body.
     */
    @FormUrlEncoded
    @PUT("bartaanswers/{id}")
    fun postAnswerBarta(@Path("id") qid: String,
                        @Field("answer_body") answerBody: String): Call<LoginResponse>

    /**
     * answer_list is sent as one form string, so the caller must encode any list into it.
     */
    @FormUrlEncoded
    @PUT("queryanswers/{id}")
    fun postAnswerQuestion(@Path("id") qid: String,
                           @Field("answer_list") answerList: String): Call<LoginResponse>

    /**
     * Every field is a plain string, so question_list, parent_id_list and officer_id_list must
     * already be encoded by the caller.
     */
    @FormUrlEncoded
    @POST("queries")
    fun postQuestion(@Field("sender_id") userid: String,
                     @Field("message_title") title: String,
                     @Field("message_body") description: String,
                     @Field("message_type") messageType: String,
                     @Field("question_list") questions: String,
                     @Field("status") status: String,
                     @Field("date") date: String,
                     @Field("parent_id_list") parentid: String,
                     @Field("officer_id_list") officerid: String): Call<LoginResponse>

    /**
     * Text fields are RequestBody parts, so the caller chooses their media type. Retrofit leaves
     * out the image or voice part when it is null, so both attachments are optional.
     */
    @Multipart
    @POST("bartas")
    fun postBarta(@Part("sender_id") userid: RequestBody,
                  @Part("message_title") title: RequestBody,
                  @Part("message_body") description: RequestBody,
                  @Part("status") status: RequestBody,
                  @Part("date") date: RequestBody,
                  @Part("select_all") selectall: RequestBody,
                  @Part("message_type") messageType: RequestBody,
                  @Part("parent_id_list") parentid: RequestBody,
                  @Part("officer_id_list") officerid: RequestBody,
                  @Part imageFile: MultipartBody.Part?,
                  @Part voicePart: MultipartBody.Part?): Call<LoginResponse>

    //update
    @Multipart
    @PUT("users/{id}")
    fun postAvatar(@Path("id") userid: String,
                   @Part imageFile: MultipartBody.Part): Call<LoginResponse>

    //update
    @FormUrlEncoded
    @PUT("users/{id}")
    fun postProfileData(@Path("id") userid: String,
                        @Field("name") name: String,
                        @Field("phone") phone: String,
                        @Field("email") email: String,
                        @Field("address") address: String): Call<LoginResponse>

    //register
    @FormUrlEncoded
    @POST("fcmtokens")
    fun postFCMid(@Field("user_id") userid: String,
                  @Field("fcm_token") token: String): Call<LoginResponse>

    //update
    @FormUrlEncoded
    @POST("auth/passwordchange")
    fun postChangePassword(@Field("id") userid: String,
                           @Field("new_password") newPassword: String,
                           @Field("old_password") oldPassword: String): Call<LoginResponse>

    companion object Factory {
        // Each call builds a new Retrofit instance and a new ApiService. The settings are shared
        // only through Config.
        fun create(): ApiService {
            // Uses the Gson instance from Config, so every response model is parsed with the same
            // settings.
            val converterFactory = GsonConverterFactory.create(Config.gson)

            val retrofit = Retrofit.Builder()
                    .addConverterFactory(converterFactory)
                    .baseUrl(Config.BASE_URL_LOGIN)
                    .client(Config.client)
                    .build()
            // Retrofit returns a proxy that turns each annotated method into an HTTP request when
            // its Call is executed.
            return retrofit.create(ApiService::class.java)
        }
    }
}
