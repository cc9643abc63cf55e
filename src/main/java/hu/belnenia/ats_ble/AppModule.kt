/*
 * Builds the Koin dependency module that the app framework reads through IApplicationModule,
 * binding each interactor, presenter and helper to one implementation. Every entry is a single
 * definition, so each object is created on first request and then shared by everything that
 * injects it.
 */
package hu.belnenia.ats_ble

import hu.belnenia.ats_ble.communication.BleCommunicationHelper
import hu.belnenia.ats_ble.communication.IBleCommunicationHelper
import hu.belnenia.ats_ble.interactor.CalibrationSettingsInteractor
import hu.belnenia.ats_ble.interactor.ICalibrationSettingsInteractor
import hu.belnenia.ats_ble.interactor.ISettingsInteractor
import hu.belnenia.ats_ble.interactor.SettingInteractor
import hu.belnenia.ats_ble.presentation.calibration.CalibrationPresenter
import hu.belnenia.ats_ble.presentation.calibration.ICalibrationPresenter
import hu.belnenia.ats_ble.presentation.calibrationsettings.CalibrationSettingsPresenter
import hu.belnenia.ats_ble.presentation.calibrationsettings.ICalibrationSettingsPresenter
import hu.belnenia.ats_ble.presentation.readerlist.IReaderListPresenter
import hu.belnenia.ats_ble.presentation.readerlist.ReaderListPresenter
import hu.belnenia.ats_ble.presentation.readersettings.IReaderSettingsPresenter
import hu.belnenia.ats_ble.presentation.readersettings.ReaderSettingsPresenter
import hu.belnenia.ats_ble.presentation.settings.ISettingsPresenter
import hu.belnenia.ats_ble.presentation.settings.SettingsPresenter
import hu.belnenia.ats_ble.presentation.splash.ISplashPresenter
import hu.belnenia.ats_ble.presentation.splash.SplashPresenter
import hu.belnenia.ats_ble.receivers.BootReceiver
import hu.belnenia.ats_ble.utility.AccelerometerCallback
import hu.belnenia.ats_ble.utility.ClientExceptionBuilder
import hu.belnenia.ats_ble.utility.EncryptionHelper
import hu.belnenia.ats_ble.utility.ILogWriter
import hu.belnenia.ats_ble.utility.LogWriter
import hu.belnenia.cvframeworklibrary.IApplicationModule
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module
import hu.belnenia.ats_ble.interactor.DeviceInteractor
import hu.belnenia.ats_ble.interactor.IDeviceInteractor

object AppModule: IApplicationModule {

    /**
     * The getter runs module { } on every read, so each access returns a newly built Module object
     * rather than a cached one.
     */
    override val modules: Module get() {
        return module {
            single<IDeviceInteractor> { DeviceInteractor() } // singleton - creates on first call
            single<ISettingsInteractor> { SettingInteractor() }
            single <ICalibrationSettingsInteractor> { CalibrationSettingsInteractor() }
            single <ILogWriter> { LogWriter() }
            // Presenters are singletons too, so any state a presenter keeps is shared by every
            // consumer that injects it and lasts for the life of the Koin container.
            single<IReaderListPresenter>{ ReaderListPresenter() }
            single<ISplashPresenter>{ SplashPresenter() }
            single<ISettingsPresenter>{ SettingsPresenter() }
            single<ICalibrationPresenter> { CalibrationPresenter() }
            single<IReaderSettingsPresenter>{ReaderSettingsPresenter()}
            single<ICalibrationSettingsPresenter>{CalibrationSettingsPresenter()}
            // androidContext() resolves the Context given when Koin was started; resolving this
            // definition fails if Koin was started without one.
            single<IBleCommunicationHelper>{BleCommunicationHelper(androidContext())}
            // These last four are registered by their concrete classes, so consumers must request
            // them by class, not by an interface.
            single{AccelerometerCallback()}
            single{EncryptionHelper(androidContext())}
            single{ClientExceptionBuilder(androidContext())}
            // Only code that resolves BootReceiver through Koin gets this shared instance.
            single{BootReceiver()}
        }
    }
}
