/*
 * Checks the cold start as a USER: Koin and AppCenter are ready once the Phone is built, and the
 * splash gives way to the reader list between 1900 and 2050 ms. That list is empty because no
 * reader is advertised, and exactly one service has been started.
 */
package hu.belnenia.ats_ble

import com.microsoft.appcenter.AppCenter
import hu.belnenia.ats_ble.model.Role
import hu.belnenia.ats_ble.presentation.readerlist.ReaderListActivity
import hu.belnenia.ats_ble.presentation.splash.SplashActivity
import hu.belnenia.ats_ble.service.AppForegroundService
import hu.belnenia.cvframeworklibrary.utility.CvNetworkHelper
import hu.belnenia.stubs.Phone
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import hu.belnenia.ats_ble.interactor.IDeviceInteractor

@RunWith(RobolectricTestRunner::class)
class StartTest {

    private lateinit var phone: Phone

    @After
    fun tearDown() = phone.close()

    @Test
    fun splashThenReaderListAfterTwoSeconds() {
        phone = Phone(Role.USER)
        val koin = GlobalContext.get().koin
        // Constructing the Phone alone must already have started Koin and configured AppCenter,
        // before any screen is launched.
        assertNotNull(koin.get<CvNetworkHelper>())
        assertNotNull(koin.get<IDeviceInteractor>())
        assertTrue(AppCenter.isConfigured())

        phone.launch()
        assertTrue(phone.top is SplashActivity)
        assertTrue(phone.screen().contains("ATS BLE"))
        phone.settle(1900)
        assertTrue(phone.top is SplashActivity)
        // 1900 plus 150 ms: the switch to the list must happen inside this window.
        phone.settle(150)
        assertTrue(phone.top is ReaderListActivity)
        assertTrue(phone.screen().contains(phone.top.getString(R.string.no_nearby_readers)))
        // single() asserts that exactly one service was started, and that it is the foreground
        // service.
        assertTrue(phone.services.single().get() is AppForegroundService)
    }
}
