package com.lorrolor.util.async

object ApiConstants {
    /**
     * This has the same value as STATUS_USER_NOT_SIGNED_UP and STATUS_PROMO_CODE_INVALID, so a
     * code is read by the service that returned it.
     */
    const val HTTP_STATUS_NO_INTERNET = -1

    const val HTTP_STATUS_OK = 200

    /**
     * The status code that indicates an API call was successful.
     */
    const val STATUS_SUCCESS = 0

    /**
     * The client (i.e. this service) has made an error in calling the API.
     */
    const val STATUS_INVALID_ARG = -403
    /**
     * This shares -1 with STATUS_PROMO_CODE_INVALID and STATUS_NO_RSS_FEED_CONFIGURED, and -2 is
     * reused for an expired promo code.
     */
    const val STATUS_USER_NOT_SIGNED_UP = -1
    /**
     * Indicates the user has verified their email.
     */
    const val STATUS_USER_VERIFIED_EMAIL = -2
    const val STATUS_IMAGE_IS_TOO_LARGE = -424
    /**
     * Indicates the user provided the incorrect data.
     */
    const val STATUS_INVALID_VALUES = -50
    const val STATUS_INVALID_CLIENT_ID = -100

    /**
     * The token used is not valid (or no longer valid).
     */
    const val STATUS_INVALID_TOKEN = -200
    /**
     * Expired token.
     */
    const val STATUS_EXPIRED_TOKEN = -300

    /* Service error codes. */
    /**
     * The requested service is not active.
     */
    const val STATUS_SERVICE_NOT_ACTIVATED = -400

    const val STATUS_MESSAGE_SHOW_TO_USER = -80

    const val STATUS_REFERRAL_OPTION_REQUIRED = -61

    const val STATUS_TAX_CLASS_REQUIRED = -60

    const val STATUS_STRIPE_ERROR = -800

    const val STATUS_COMMENTS_REQUIRED = -62


    //PromoCode Services
    const val STATUS_PROMO_CODE_INVALID = -1

    //Indicates that the promotion code has expired
    const val STATUS_PROMO_CODE_EXPIRED = -2

    /**
     * Codes from different services overlap, so a match on the number alone does not tell which
     * condition happened.
     */
    const val STATUS_BLOG_ADDED_NOT_PUSHED = -3

    /**
     * Tells the client that the user still needs to finish setting up the account.
     */
    const val STATUS_SETUP_NEEDED = 4

    const val STATUS_NO_RSS_FEED_CONFIGURED = -1


    /**
     * These field names must match what the recording endpoint expects in the multipart form.
     */
    const val SUBMIT_RADIO_RECORDING_ENDPOINT_URL = "https://www.radio-api.example/api/api-submit-radio-recording.asp"
    const val USER_ID_INPUT_FIELD = "userid"
    const val USERNAME_INPUT_FIELD = "username"
    const val RID_INPUT_FIELD = "rid"
    const val STATION_NAME_INPUT_FIELD = "station_name"
    const val CLIENT_KEY_INPUT_FIELD = "client_key"
    const val CLIENT_SECRET_INPUT_FIELD = "client_secret"
    const val RECORDING_INPUT_FIELD = "recording"
}
