/*
 * Splash screen that logs device parameters, shows its layout, then after two seconds opens the
 * reader list and finishes itself.
 */
package hu.belnenia.ats_ble.presentation.splash

import android.os.Handler
import hu.belnenia.ats_ble.R
import hu.belnenia.ats_ble.presentation.readerlist.ReaderListActivity
import hu.belnenia.ats_ble.utility.ILogWriter
import hu.belnenia.cvframeworklibrary.presentation.base.CvActivity
import hu.belnenia.cvframeworklibrary.presentation.base.ICvPresenter
import org.koin.android.ext.android.inject

class SplashActivity : CvActivity(), ISplashActivity {

	private val splashPresenter : ISplashPresenter by inject()
	private val logWriter: ILogWriter by inject()
	/**
	 * Handler tied to the creating thread's looper; it holds the delayed navigation.
	 */
	private val handler = Handler()

	override fun initContent() {
		logWriter.addDeviceParams()
		setContentView(R.layout.activity_splash)

		// Activity show DELAY, dropped if the splash is destroyed first
		handler.postDelayed({
			navigateWithFinish(ReaderListActivity::class.java)
		}, 2000)
	}

	override fun onDestroy() {
		// A null token clears all pending callbacks and messages.
		handler.removeCallbacksAndMessages(null)
		super.onDestroy()
	}

	/**
	 * Exposes the injected splash presenter to the base activity.
	 */
	override val presenter: ICvPresenter get() = splashPresenter
}
