/*
 * Declares the server endpoints the app calls as a Retrofit interface, whose suspend functions
 * become HTTP requests resolved against the configured base URL. Methods with a plain return type
 * throw an HttpException on a non-2xx status. Methods wrapped in Response hand the status code and
 * error body to the caller instead. Many catalog, course and voice endpoints take optional native
 * and learning language codes, and a null argument leaves that query parameter out. Endpoints
 * returning ResponseBody pass raw bytes or streamed text to the caller, who must read and close
 * them.
 */
package food.togo.mecora.net

import food.togo.mecora.data.BillingVerifyRequest
import food.togo.mecora.data.Category
import food.togo.mecora.data.Course
import food.togo.mecora.data.CourseDetail
import food.togo.mecora.data.FeedResponse
import food.togo.mecora.data.LinkingRequest
import food.togo.mecora.data.LinkingResp
import food.togo.mecora.data.Narration
import food.togo.mecora.data.Tutor
import food.togo.mecora.data.TutorReply
import food.togo.mecora.data.V2Catalog
import food.togo.mecora.data.V2CourseResp
import food.togo.mecora.data.V2MyCourse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

interface Api {
    /**
     * Both filters default to null, so courses() with no arguments sends a bare GET to courses
     * with no query string.
     */
    @GET("courses")
    suspend fun courses(
        @Query("native") native: String? = null,
        @Query("learning") learning: String? = null,
    ): List<Course>

    @GET("categories")
    suspend fun categories(
        @Query("native") native: String? = null,
        @Query("learning") learning: String? = null,
    ): List<Category>

    @GET("entitlement")
    suspend fun entitlement(): EntitlementDto

    @GET("guest-limits")
    suspend fun guestLimits(): GuestLimitsDto

    @GET("token-packs")
    suspend fun tokenPacks(): TokenPacksDto

    @GET("app-profile")
    suspend fun appProfile(): AppProfile

    @GET("paywall")
    suspend fun paywall(): PaywallDto

    @GET("app-version")
    suspend fun appVersion(): AppVersionDto

    @POST("email-login")
    suspend fun emailLogin(@Body body: EmailLoginRequest): AuthResponse

    /**
     * Wrapped in Response so a rejected request comes back as a status the caller checks, rather
     * than as an exception.
     */
    @POST("request-code")
    suspend fun requestCode(@Body body: RequestCodeRequest): Response<RequestCodeResponse>

    @POST("verify-code")
    suspend fun verifyCode(@Body body: VerifyCodeRequest): Response<AuthResponse>

    /**
     * The Response wrapper lets callers branch on the status, for example 401 versus 200, without
     * catching HttpException.
     */
    @GET("me")
    suspend fun me(): Response<MeResponse>

    @PUT("me")
    suspend fun updateProfile(@Body body: UpdateProfileRequest): Response<MeResponse>

    @DELETE("me")
    suspend fun deleteAccount(): Response<OkResponse>

    /**
     * The id is URL-encoded into the path, so an id of "a b" requests courses/a%20b.
     */
    @GET("courses/{id}")
    suspend fun course(
        @Path("id") id: String,
        @Query("native") native: String? = null,
    ): CourseDetail

    @GET("feed")
    suspend fun feed(@Query("learning") learning: String? = null): FeedResponse

    @POST("feedback")
    suspend fun feedback(@Body body: FeedbackRequest): FeedbackResponse

    @POST("linking")
    suspend fun linking(@Body body: LinkingRequest): LinkingResp

    @GET("courses/{id}/narration")
    suspend fun narration(
        @Path("id") id: String,
        @Query("native") native: String? = null,
    ): Narration

    @GET("courses/{id}/audio-clips")
    suspend fun audioClips(@Path("id") id: String): ClipsResponse

    @GET("available-languages")
    suspend fun availableLanguages(@Query("native") native: String? = null): AvailableLanguagesDto

    @GET("v2/catalog")
    suspend fun v2Catalog(
        @Query("native") native: String? = null,
        @Query("learning") learning: String? = null,
    ): V2Catalog

    /**
     * Unlike the nullable filters, id is a non-null Long defaulting to 0, so it is always sent:
     * v2Course() requests v2/course?id=0.
     */
    @GET("v2/course")
    suspend fun v2Course(
        @Query("native") native: String? = null,
        @Query("learning") learning: String? = null,
        @Query("id") id: Long = 0L,
    ): V2CourseResp

    @GET("narration-voice")
    suspend fun narrationVoice(@Query("native") native: String? = null): VoiceIdResponse

    @GET("voices-all")
    suspend fun voicesAll(@Query("native") native: String? = null): VoicesResponse

    @GET("dialogue-voice")
    suspend fun dialogueVoice(@Query("native") native: String? = null): VoiceIdResponse

    @GET("voice-default")
    suspend fun voiceDefault(@Query("native") native: String? = null): VoiceIdResponse

    @GET("tutors")
    suspend fun tutors(): List<Tutor>

    @Multipart
    @POST("upload")
    suspend fun upload(@Part file: MultipartBody.Part): UploadResponse

    @POST("tutor-reply")
    suspend fun tutorReply(@Body body: TutorReplyRequest): TutorReply

    // Streamed reply; the body is read incrementally by the caller.
    @POST("tutor-reply-stream")
    @Streaming
    suspend fun tutorReplyStream(
        @Body body: TutorReplyRequest,
    ): ResponseBody

    @POST("answer-narration")
    suspend fun answerNarration(@Body body: AnswerNarrationRequest): AnswerNarrationResponse

    /**
     * The map is serialised as a flat JSON object of string pairs.
     */
    @POST("realtime-token")
    suspend fun realtimeToken(@Body body: Map<String, String>): RealtimeTokenResponse

    @GET("v2/my-courses")
    suspend fun v2MyCourses(
        @Query("native") native: String? = null,
        @Query("learning") learning: String? = null,
    ): List<V2MyCourse>

    @POST("v2/my-courses")
    suspend fun v2CreateMyCourse(@Body body: V2CreateCourseRequest): V2CreatedCourse

    /**
     * With the default empty map the request still carries a body, an empty object, since POST
     * here always sends one.
     */
    @POST("v2/my-courses/{id}/audio")
    suspend fun v2MyCourseAudio(
        @Path("id") id: Long,
        @Body body: Map<String, String> = emptyMap(),
    ): ClipGenResponse

    @POST("word-sentences")
    suspend fun wordSentences(@Body body: WordSentencesRequest): WordSentencesResponse

    /**
     * The result is raw, and the caller must close the ResponseBody to release the connection.
     */
    @DELETE("v2/my-courses/{id}")
    suspend fun v2DeleteMyCourse(
        @Path("id") id: Long,
        @Query("native") native: String? = null,
        @Query("learning") learning: String? = null,
    ): ResponseBody

    // Returns the synthesised audio bytes.
    @POST("tts")
    suspend fun tts(@Body body: TtsRequest): ResponseBody

    @Multipart
    @POST("companion-voice")
    suspend fun companionVoice(
        @Part audio: MultipartBody.Part,
        @PartMap fields: Map<String, @JvmSuppressWildcards RequestBody>,
    ): TutorReply

    // ── Billing ──────────────────────────────────────────────────────────
    @POST("billing/verify")
    suspend fun billingVerify(@Body body: BillingVerifyRequest): Response<okhttp3.ResponseBody>

    /**
     * Takes the same request type as billingVerify, and its raw body is left for the caller to
     * parse or close.
     */
    @POST("billing/topup")
    suspend fun billingTopup(@Body body: BillingVerifyRequest): Response<okhttp3.ResponseBody>

    // ── Stripe ───────────────────────────────────────────────────────────
    @POST("billing/stripe/checkout")
    suspend fun stripeCheckout(
        @Body body: StripeCheckoutRequest,
    ): Response<StripeCheckoutResponse>

    /**
     * Reuses the checkout request and response types, so a plan change yields the same shape as a
     * new checkout.
     */
    @POST("billing/stripe/change-plan")
    suspend fun stripeChangePlan(
        @Body body: StripeCheckoutRequest,
    ): Response<StripeCheckoutResponse>

    /**
     * Sends no body, and the server result comes back in the checkout response shape.
     */
    @POST("billing/stripe/portal")
    suspend fun stripePortal(): Response<StripeCheckoutResponse>

    // ── Feed social ──────────────────────────────────────────────────────
    @POST("feed/{slug}/view")
    suspend fun feedView(@Path("slug") slug: String): Response<ResponseBody>

    /**
     * Liking and unliking are separate POSTs rather than one toggle, so sending the same call
     * twice repeats the same action.
     */
    @POST("feed/{slug}/like")
    suspend fun feedLike(@Path("slug") slug: String): Response<ResponseBody>

    @POST("feed/{slug}/unlike")
    suspend fun feedUnlike(@Path("slug") slug: String): Response<ResponseBody>

}
