/*
 * Tests CvBackendService against a MockWebServer, through a subclass that exposes its protected
 * helpers. These cover base URL choice by build type, the request headers, storing the JWT, and
 * turning error bodies and DNS failures into typed exceptions. An EventRecorder registered on
 * EventBus captures the show and hide loader events around each call. setUp starts the server
 * before building the AppCenter log URL from its port, and it resets the static debug flag, which
 * one test changes. tearDown undoes each step and stops Koin.
 */
package hu.belnenia.cvframeworklibrary

import com.microsoft.appcenter.AppCenter
import de.greenrobot.event.EventBus
import hu.belnenia.cvframeworklibrary.communication.CvBackendService
import hu.belnenia.cvframeworklibrary.communication.event.EventHideLoader
import hu.belnenia.cvframeworklibrary.communication.event.EventShowLoader
import hu.belnenia.cvframeworklibrary.communication.exception.BadRequestException
import hu.belnenia.cvframeworklibrary.communication.exception.JsonParseException
import hu.belnenia.cvframeworklibrary.communication.exception.MobileAppException
import hu.belnenia.cvframeworklibrary.communication.exception.NoInternetConnectionException
import hu.belnenia.cvframeworklibrary.utility.LanguageHelper
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.GET
import java.net.UnknownHostException

@RunWith(RobolectricTestRunner::class)
class BackendServiceTest {

    /**
     * One endpoint; the JSON body is read as a string map, such as {"name":"first"}.
     */
    interface Api {
        @GET("item")
        fun item(): Call<Map<String, String>>
    }

    /**
     * Public wrappers around the protected helpers; api passes an empty production URL, so it
     * depends on the debug flag picking the development URL.
     */
    class TestService : CvBackendService() {
        fun retrofit(development: String, production: String) = buildRetrofitForService(development, production)
        fun api(development: String) = retrofit(development, "").create(Api::class.java)
        fun <T> run(call: Call<T>) = execute(call)
        fun <T> saveToken(response: Response<T>) = saveJwtToken(response)
        fun <T> error(response: Response<T>, inlineErrorCodes: ArrayList<Int>) = getResponseErrorObject(response, inlineErrorCodes)
    }

    private val server = MockWebServer()
    private val events = EventRecorder()

    @Before
    fun setUp() {
        server.start()
        // the real AppCenter SDK gets the request / response events: its ingestion stays on loopback
        AppCenter.setLogUrl("http://127.0.0.1:${server.port + 1}")
        // The flag is static and one test sets it to false, so it is set back to true before each
        // test.
        CvApplication.buildTypeIsDebug = true
        EventBus.getDefault().register(events)
    }

    @After
    fun tearDown() {
        EventBus.getDefault().unregister(events)
        server.shutdown()
        stopKoin()
    }

    @Test
    fun baseUrlFollowsTheBuildType() {
        val service = TestService()
        // A blank development URL with no production URL is rejected as BAD_BASE_URL.
        val blank = assertThrows(MobileAppException::class.java) { service.retrofit(" ", "") }
        assertEquals("BAD_BASE_URL", blank.fault)
        assertEquals("http://dev/", service.retrofit("http://dev/", "http://prod/").baseUrl().toString())
        // In debug mode an empty development URL falls back to the production one.
        assertEquals("http://prod/", service.retrofit("", "http://prod/").baseUrl().toString())

        CvApplication.buildTypeIsDebug = false
        // Outside debug the development URL is ignored, and an empty production URL fails.
        assertEquals("http://prod/", service.retrofit("http://dev/", "http://prod/").baseUrl().toString())
        assertEquals("BAD_BASE_URL", assertThrows(MobileAppException::class.java) { service.retrofit("http://dev/", "") }.fault)
    }

    @Test
    fun headersCarryVersionLanguageAndTheStoredJwtWhileLoaderEventsWrapTheCall() {
        // The first response carries a "Bearer" header, which saveJwtToken later reads.
        server.enqueue(MockResponse().setBody("{\"name\":\"first\"}").addHeader("Bearer", "jwt-1"))
        server.enqueue(MockResponse().setBody("{\"name\":\"second\"}"))
        val service = TestService()
        val api = service.api(server.url("/").toString())

        val first = service.run(api.item())
        assertEquals("first", first.body()!!["name"])
        val firstRequest = server.takeRequest()
        // Only the first three characters of the version are sent; "1.2.3" would become "1.2".
        assertEquals(CvApplication.appVersion.substring(0, 3), firstRequest.getHeader("x-app-version"))
        assertEquals(LanguageHelper.getActualLanguage(), firstRequest.getHeader("Accept-Language"))
        // No token has been saved yet, so the first request carries no Authorization header.
        assertNull(firstRequest.getHeader("Authorization"))

        service.saveToken(first)
        assertEquals("second", service.run(api.item()).body()!!["name"])
        // The saved token is sent back with a "Bearer " prefix.
        assertEquals("Bearer jwt-1", server.takeRequest().getHeader("Authorization"))
        service.deleteJwtToken()
        assertNull(service.getJwtToken())

        val loaderEvents = events.events.filter { it is EventShowLoader || it is EventHideLoader }.map { it.javaClass }
        // Each of the two calls is wrapped by its own show and hide pair, giving Show, Hide, Show,
        // Hide.
        assertEquals(listOf(EventShowLoader::class.java, EventHideLoader::class.java).let { it + it }, loaderEvents)
    }

    @Test
    fun errorBodiesBecomeTypedExceptions() {
        // Because 400 is listed as an inline error code, the parsed BadRequestException is flagged
        // as an input field error.
        server.enqueue(MockResponse().setResponseCode(400)
            .setBody("{\"fault\":\"BAD_REQUEST\",\"userMessage\":\"Wrong name\",\"technicalMessage\":\"name\"}"))
        server.enqueue(MockResponse().setResponseCode(500).setBody("not json"))
        val service = TestService()
        val api = service.api(server.url("/").toString())

        val badRequest = service.error(service.run(api.item()), arrayListOf(400))
        assertTrue(badRequest is BadRequestException)
        assertEquals("Wrong name", badRequest.userMessage)
        assertTrue(badRequest.inputFieldInlineError)

        // run returns the 500 response without throwing; only the error parser fails, on the
        // non-JSON body.
        val unreadable = service.run(api.item())
        assertEquals("JSON_PARSE", assertThrows(JsonParseException::class.java) { service.error(unreadable, arrayListOf()) }.fault)
    }

    @Test
    fun unknownHostBecomesNoInternetConnectionRequest() {
        val service = TestService()
        // The host uses the reserved .invalid domain.
        val retrofit = service.retrofit("http://backend.invalid/", "")
        // the service's own client, with a resolver that finds no host (no name is looked up)
        val client = (retrofit.callFactory() as OkHttpClient).newBuilder()
            .dns { throw UnknownHostException(it) }
            .build()
        // Rebuilding from the service's Retrofit keeps its converters and swaps in only the
        // client.
        val api = retrofit.newBuilder().client(client).build().create(Api::class.java)

        // execute turns the UnknownHostException into a NoInternetConnectionException, and the
        // loader is hidden again.
        val exception = assertThrows(NoInternetConnectionException::class.java) { service.run(api.item()) }
        assertEquals("NO_INTERNET_CONNECTION_REQUEST", exception.fault)
        // the loader it showed is hidden again
        assertEquals(listOf(EventShowLoader::class.java, EventHideLoader::class.java),
            events.events.filter { it is EventShowLoader || it is EventHideLoader }.map { it.javaClass })
    }
}
