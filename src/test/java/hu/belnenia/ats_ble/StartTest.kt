package hu.belnenia.ats_ble

import android.app.Activity
import com.microsoft.appcenter.AppCenter
import hu.belnenia.ats_ble.model.Role
import hu.belnenia.ats_ble.presentation.readerlist.ReaderListActivity
import hu.belnenia.ats_ble.presentation.splash.SplashActivity
import hu.belnenia.ats_ble.service.AppForegroundService
import hu.belnenia.cvframeworklibrary.utility.CvNetworkHelper
import hu.belnenia.stubs.AppHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.IDeviceInteractor

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @After
    fun tearDown() = stopKoin()

    @Test
    fun splashThenReaderListAfterTwoSeconds() {
        AppHost.preparePhone(Role.USER)
        val koin = GlobalContext.get().koin
        assertNotNull(koin.get<CvNetworkHelper>())
        assertNotNull(koin.get<IDeviceInteractor>())
        assertTrue(AppCenter.isConfigured())

        val splash = AppHost.open(SplashActivity::class.java)
        assertTrue(AppHost.visibleTexts(splash).contains("ATS BLE"))
        AppHost.idle(1900)
        assertEquals(null, shadowOf(splash).peekNextStartedActivity())
        AppHost.idle(100)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(ReaderListActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)

        val list = AppHost.open(ReaderListActivity::class.java, next)
        assertTrue(AppHost.visibleTexts(list).contains(list.getString(R.string.no_nearby_readers)))
        val service = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(AppForegroundService::class.java.name, service.component!!.className)
    }
}
