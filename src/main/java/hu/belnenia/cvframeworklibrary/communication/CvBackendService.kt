/*
 * Base class for backend services: it builds a Retrofit instance on an OkHttp client that adds
 * app-version, language and, when a JWT is stored, authorization headers to every request.
 * Subclasses run calls through execute, which posts loader show/hide events on the EventBus, logs
 * the request and response to App Center and turns transport failures into builder-made
 * exceptions. They then check the response with isResponseSuccess and read it with
 * getResponseObject or getResponseErrorObject. The JWT token and device ID persist in the injected
 * preferences, and buildRetrofitForService should run before execute so logged URLs can be
 * shortened.
 */
package hu.belnenia.cvframeworklibrary.communication

import com.fasterxml.jackson.databind.ObjectMapper
import com.microsoft.appcenter.Flags
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.analytics.EventProperties

import de.greenrobot.event.EventBus

import hu.belnenia.cvframeworklibrary.CvApplication
import hu.belnenia.cvframeworklibrary.communication.event.EventHideLoader
import hu.belnenia.cvframeworklibrary.communication.event.EventShowLoader
import hu.belnenia.cvframeworklibrary.communication.exception.MobileAppException
import hu.belnenia.cvframeworklibrary.interactor.BackendExceptionBuilder
import hu.belnenia.cvframeworklibrary.repository.IPreferences
import hu.belnenia.cvframeworklibrary.utility.CvLogger
import hu.belnenia.cvframeworklibrary.utility.CvNetworkHelper
import hu.belnenia.cvframeworklibrary.utility.LanguageHelper

import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Calendar
import java.util.UUID
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor

import org.json.JSONException
import org.json.JSONObject
import org.koin.core.KoinComponent
import org.koin.core.inject

import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.jackson.JacksonConverterFactory

@Suppress("MemberVisibilityCanBePrivate")
/**
 * Super class of all backend service
 */
open class CvBackendService : KoinComponent {

    companion object {
        const val HEADER_PARAM_PLATFORM = "x-os-type"
        const val HEADER_PARAM_OS_VERSION = "x-os-version"
        const val HEADER_PARAM_DEVICE_MODEL = "x-device-model"
    }

    /**
     * Dependencies are resolved lazily through Koin, so a Koin graph that provides these types
     * must be started before any of them is first read.
     */
    protected val objectMapper by inject<ObjectMapper>()
    protected val backendExceptionBuilder by inject<BackendExceptionBuilder>()
    protected val networkHelper by inject<CvNetworkHelper>()
    protected val eventBus by inject<EventBus>()
    protected val preferences by inject<IPreferences>()

    /**
     * Read once from CvApplication when the service is constructed, not per request.
     */
    protected val OS_VERSION = CvApplication.osVersion
    protected val DEVICE_MODEL = CvApplication.deviceModel
    protected val PLATFORM_NAME = "Android"

    // Request
    protected open val requestTimeoutSec: Long = 20

    private val HEADER_PARAM_TOKEN_KEY = "Authorization"
    private val HEADER_PARAM_APP_VERSION = "x-app-version"
    private val HEADER_PARAM_LANGUAGE = "Accept-Language"

    // Token
    private val BEARER = "Bearer"
    /**
     * The prefixed form goes into the outgoing Authorization header, while the bare BEARER is the
     * name of the response header read in saveJwtToken.
     */
    private val HEADER_TOKEN_PARAMETER_PREFIX = "$BEARER "
    private val JWT_TOKEN = "JWT_TOKEN"
    private val DEVICE_ID = "DEVICE_ID"

    /**
     * Holds Retrofit's normalized form of the chosen base URL, which the App Center helpers strip
     * from logged URLs.
     */
    private var baseUrl = ""

    /**
     * Built on first use, after any subclass has finished constructing, so an overridden
     * requestTimeoutSec takes effect; every call made through one service instance shares this
     * client.
     */
    private val client: OkHttpClient by lazy {
        createHttpClient()
    }

    /**
     * In debug builds the development URL wins and production is the fallback, so ("", prod) uses
     * prod; in release builds only the production URL is allowed, so (dev, "") throws
     * BAD_BASE_URL.
     */
    protected fun buildRetrofitForService(baseUrlDevelopment: String = "", baseUrlProduction: String = ""): Retrofit {
        val badBaseUrlException = MobileAppException().apply { fault = BackendExceptionBuilder.BAD_BASE_URL }

        if (baseUrlDevelopment.isBlank() && baseUrlProduction.isBlank()) {
            badBaseUrlException.technicalMessage = "Both production and development base url is empty"
            throw badBaseUrlException
        }

        createHttpClient()

        val baseUrl: String
        if (CvApplication.buildTypeIsDebug) {
            baseUrl = if (baseUrlDevelopment.isBlank()) baseUrlProduction else baseUrlDevelopment
        } else {
            if (baseUrlProduction.isBlank()) {
                badBaseUrlException.technicalMessage = "The version is release but the base url is development"
                throw badBaseUrlException
            }
            baseUrl = baseUrlProduction
        }

        // Retrofit rejects a base URL that cannot be parsed or whose path does not end in a slash,
        // so the build step can still throw after the blank checks.
        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(JacksonConverterFactory.create(objectMapper))
            .build()

        // Stored after the build so it matches the prefix of the request URLs that OkHttp reports
        // later.
        this.baseUrl = retrofit.baseUrl().toString()

        return retrofit
    }

    protected fun <T> getResponseObjectNullable(response: Response<T>): T? =
        response.body()

    /**
     * Throws when the body is absent, for example on a 204 or on an error response whose payload
     * sits in errorBody.
     */
    protected fun <T> getResponseObject(response: Response<T>): T {
        return response.body() ?: throw NullPointerException()
    }

    protected fun <T> getResponseErrorObjectNullable(response: Response<T>, inlineErrorCodes: ArrayList<Int> = ArrayList()): MobileAppException? =
        if (response.errorBody() == null) {
            null
        } else {
            getResponseErrorObject(response, inlineErrorCodes)
        }

    /**
     * Expects a JSON error body with string keys fault, userMessage and technicalMessage; a
     * missing key or invalid JSON becomes a JSON_PARSE exception, while an absent error body
     * raises a NullPointerException that the JSONException handler does not catch.
     */
    protected fun <T> getResponseErrorObject(response: Response<T>, inlineErrorCodes: ArrayList<Int> = ArrayList()): MobileAppException {
        var exception = MobileAppException()
        var bodyString: String? = null

        try {
            bodyString = response.errorBody()?.string() ?: throw NullPointerException()
            val json = JSONObject(bodyString)

            exception.fault = json.getString("fault")
            exception.userMessage = json.getString("userMessage")
            exception.technicalMessage = json.getString("technicalMessage")
        } catch (pe: JSONException) {
            CvLogger.log("Unable to parse response: $bodyString")
            throw backendExceptionBuilder.build(BackendExceptionBuilder.JSON_PARSE, "")
        }

        CvLogger.log("Fault: ${exception.fault ?: "-"}, User message: ${exception.userMessage ?: "-"}, Technical message: ${exception.technicalMessage ?: "-"}")

        // Only fault and userMessage reach the builder; the inline flag is true only when the
        // status is listed, e.g. a 409 with inlineErrorCodes [409].
        return backendExceptionBuilder.build(exception.fault ?: "", exception.userMessage ?: "", inlineErrorCodes.isNotEmpty() && inlineErrorCodes.contains(response.code()))
    }

    /**
     * Runs the call synchronously on the calling thread, so it must not be used on Android's main
     * thread. Non-2xx responses are returned rather than thrown, and when showLoader is set every
     * exit path posts EventHideLoader to match the earlier EventShowLoader.
     */
    protected open fun <T> execute(call: Call<T>, showLoader: Boolean = true): Response<T> {
        if (showLoader) {
            eventBus.post(EventShowLoader())
        }
        val request = call.request()
        sendRequestToAppCenter(request)

        val response: Response<T>
        try {
            response = call.execute()
            sendResponseToAppCenter(response)
        } catch (uhe: UnknownHostException) {
            if (showLoader) {
                eventBus.post(EventHideLoader())
            }
            throw backendExceptionBuilder.build(BackendExceptionBuilder.NO_INTERNET_CONNECTION_REQUEST)

        } catch (e: Exception) {
            if (showLoader) {
                eventBus.post(EventHideLoader())
            }

            if (e is SocketTimeoutException) {
                CvLogger.log("SocketTimeout: ${call.request().url()}")
            }
            CvLogger.log(exp = e)
            throw backendExceptionBuilder.build(BackendExceptionBuilder.REQUEST_ERROR, "")
        }

        if (showLoader) {
            eventBus.post(EventHideLoader())
        }
        return response
    }

    /**
     * Interceptors run in the order added, so the logger sees the request before the header
     * interceptor changes it.
     */
    private fun createHttpClient(): OkHttpClient {

        val logging = HttpLoggingInterceptor()
        logging.level = if (CvApplication.buildTypeIsDebug) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE

        val specs = ArrayList<Protocol>()
        specs.add(Protocol.HTTP_2)
        specs.add(Protocol.HTTP_1_1)

        return OkHttpClient.Builder()
            .connectTimeout(requestTimeoutSec, TimeUnit.SECONDS)
            .readTimeout(requestTimeoutSec, TimeUnit.SECONDS)
            .writeTimeout(requestTimeoutSec, TimeUnit.SECONDS)
            .followRedirects(false)  // Don't follow redirects.
            .followSslRedirects(false)
            .addInterceptor(logging)
            .addInterceptor { chain ->
                val original = chain.request()

                val jwtToken = getJwtToken()
                // Takes the first three characters, so "1.4.7" is sent as "1.4"; a version string
                // shorter than three characters throws here on every request.
                val appVersionParameter = CvApplication.appVersion.substring(IntRange(0, 2))
                // header() replaces any same-named header already present, so a service cannot
                // send its own Authorization, version or language value.
                val newRequest = if (jwtToken != null) {
                    original.newBuilder()
                        .header(HEADER_PARAM_TOKEN_KEY, jwtToken)
                        .header(HEADER_PARAM_APP_VERSION, appVersionParameter)
                        .header(HEADER_PARAM_LANGUAGE, LanguageHelper.getActualLanguage())
                        .method(original.method(), original.body())
                        .build()
                } else {
                    original.newBuilder()
                        .header(HEADER_PARAM_APP_VERSION, appVersionParameter)
                        .header(HEADER_PARAM_LANGUAGE, LanguageHelper.getActualLanguage())
                        .method(original.method(), original.body())
                        .build()
                }
                chain.proceed(newRequest)
            }
            .protocols(specs)
            .build()
    }

    /***
     * Extract token from headers and save it to preferences
     */
    protected open fun <T> saveJwtToken(response: Response<T>) {
        // The token comes from a response header literally named "Bearer" and is stored without
        // the prefix; a response without that header throws.
        preferences.saveString(JWT_TOKEN, response.headers().get(BEARER) ?: throw NullPointerException())
    }

    // Returns null if there is no JWT token stored.
    fun getJwtToken(): String? {
        // A stored value "abc" is returned as "Bearer abc", ready for the Authorization header.
        return if (preferences.getString(JWT_TOKEN) != null) {
            "$HEADER_TOKEN_PARAMETER_PREFIX${preferences.getString(JWT_TOKEN)}"
        } else {
            null
        }
    }

    fun deleteJwtToken() {
        preferences.deleteKey(JWT_TOKEN)
    }

    protected fun getDeviceID(): String {
        // The UUID is generated on the first call and persisted, so the same ID is reported until
        // the preferences are cleared.
        if (preferences.getString(DEVICE_ID) == null) {
            preferences.saveString(DEVICE_ID, UUID.randomUUID().toString())
        }
        return preferences.getString(DEVICE_ID) ?: throw NullPointerException()
    }

    /**
     * 200 and 201 always count as success; callers add others, e.g. isResponseSuccess(response,
     * 204).
     */
    protected fun <T> isResponseSuccess(response: Response<T>, vararg additionalSuccessCodes: Int) =
        response.code() == HttpURLConnection.HTTP_OK ||
                response.code() == HttpURLConnection.HTTP_CREATED ||
                additionalSuccessCodes.contains(response.code())

    private fun sendRequestToAppCenter(request: Request) {
        val eventName = CvApplication.analyticsEventLogName
        val properties = EventProperties()

        val requestUrl = request.url().uri().toString()
        // The key marks the build type and the value has the form "deviceId | shortened URL |
        // formatted timestamp".
        val shortUrl = requestUrl.replace(baseUrl, "")

        properties.set(
            "${if (CvApplication.buildTypeIsDebug) "DEBUG" else "RELEASE"} REQUEST",
            "${getDeviceID()} | $shortUrl | ${CvApplication.defaultDateFormat.format(Calendar.getInstance().time)}"
        )
        Analytics.trackEvent(eventName, properties, Flags.CRITICAL)
    }

    private fun <T> sendResponseToAppCenter(response: Response<T>) {
        val eventName = CvApplication.analyticsEventLogName
        val properties = EventProperties()

        val responseUrl = response.raw().request().url().toString()
        // The response entry also carries the HTTP status code between the device ID and the URL.
        val shortUrl = responseUrl.replace(baseUrl, "")

        properties.set(
            "${if (CvApplication.buildTypeIsDebug) "DEBUG" else "RELEASE"} RESPONSE",
            "${getDeviceID()} | ${response.code()} | $shortUrl | ${CvApplication.defaultDateFormat.format(Calendar.getInstance().time)}"
        )
        Analytics.trackEvent(eventName, properties, Flags.CRITICAL)
    }
}
