/*
 * Keeps Bluetooth device handling running as a foreground service with a persistent notification.
 * On the first start command it starts the scan timeout handler, starts the device interactor if
 * the adapter is already on, and registers receivers that stop or restart the interactor as
 * Bluetooth (and, on Android P and later, location providers) change. Creation also subscribes to
 * activity-recognition updates, which are delivered to DetectedActivitiesIntentService. On destroy
 * it releases the receivers and updates and, for any role other than ADMIN, starts itself again.
 */
package hu.belnenia.ats_ble.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.TaskStackBuilder
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.provider.Settings

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.android.gms.location.ActivityRecognitionClient

import de.greenrobot.event.EventBus

import hu.belnenia.ats_ble.R
import hu.belnenia.ats_ble.event.BluetoothStatusChangedEvent
import hu.belnenia.ats_ble.model.Role
import hu.belnenia.ats_ble.presentation.splash.SplashActivity
import hu.belnenia.ats_ble.utility.Globals
import hu.belnenia.ats_ble.utility.ILogWriter
import hu.belnenia.ats_ble.utility.LogWriter

import org.koin.android.ext.android.inject

import hu.belnenia.ats_ble.interactor.IDeviceInteractor

class AppForegroundService : Service() {

    /**
     * Injected lazily through Koin, so each dependency is resolved on its first access, not when
     * the service is constructed.
     */
    private val deviceInteractor: IDeviceInteractor by inject()
    private val logWriter: ILogWriter by inject()
    private val eventBus: EventBus by inject()
    private var TAG: String = AppForegroundService::class.java.simpleName

    /**
     * Notification id passed to startForeground, which must not be zero.
     */
    private val SERVICE_ID = 9635
    /**
     * Shared by the builder and, on Android O and later, the channel created in
     * createNotification, so both must stay equal.
     */
    private val NOTIFICATION_CHANNEL_ID: String = "10002"
    private val NOTIFICATION_CHANNEL_NAME = "ATS_BLE_BLUETOOTH_WATCHER_CHANNEL"
    private lateinit var mActivityRecognitionClient: ActivityRecognitionClient
    private lateinit var mPendingIntent: PendingIntent
    private lateinit var mIntentService: Intent
    /**
     * Set only after setup in onStartCommand and stays true for this instance, so later start
     * commands only log and return START_STICKY instead of registering receivers twice.
     */
    var running : Boolean = false
    /**
     * Held so onDestroy can unregister them; the GPS receiver stays null below Android P, and the
     * ?.let then skips it.
     */
    private var bluetoothStateReceiver: BroadcastReceiver? = null
    private var gpsStateReceiver: BroadcastReceiver? = null

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        logWriter.addToLog(TAG, LogWriter.CREATE_FORGROUND_SERVICE)
        mActivityRecognitionClient = ActivityRecognitionClient(this)
        mIntentService= Intent(this, DetectedActivitiesIntentService::class.java)
        // Request code 1 with FLAG_UPDATE_CURRENT; this same object is passed to
        // removeActivityUpdates, so removal targets the registration made here.
        mPendingIntent = PendingIntent.getService(this,1,mIntentService,PendingIntent.FLAG_UPDATE_CURRENT)
        requestActivityUpdates()
    }

    /**
     * The intent is not read, which matters because it arrives as null when the system recreates
     * this sticky service.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        logWriter.addToLog(TAG, LogWriter.START_FORGROUND_SERVICE)
        if(!running){
            // Going foreground first meets the requirement on services launched through
            // startForegroundService, including the self-restart in onDestroy.
            startForeground(SERVICE_ID, createNotification())
            deviceInteractor.startScanTimeoutHandler()
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            // If the adapter is off, starting is left to the Bluetooth receiver when it sees
            // STATE_ON.
            if (bluetoothAdapter.isEnabled) {
                deviceInteractor.start()
            }
            startBluetoothStateReceiver()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                startGpsStateReceiver()
            }
            running = true
         }

        return Service.START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        logWriter.addToLog(TAG, LogWriter.STOP_FORGROUND_SERVICE)
        removeActivityUpdates()
        bluetoothStateReceiver?.let { unregisterReceiver(it) }
        gpsStateReceiver?.let { unregisterReceiver(it) }
        // A non-ADMIN role relaunches the service; on O and later this needs
        // startForegroundService, which the new instance satisfies in onStartCommand.
        if(Globals.ROLE != Role.ADMIN) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                applicationContext.startForegroundService(Intent(this, AppForegroundService::class.java))
            } else {
                applicationContext.startService(Intent(this, AppForegroundService::class.java))
            }
        }
    }

    /**
     * Only STATE_OFF and STATE_ON act; TURNING_ON, TURNING_OFF and the ERROR default are ignored.
     * Both cases post the same stateless event, so listeners must read the adapter state
     * themselves.
     */
    private fun startBluetoothStateReceiver(){
        val receiver =  object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val action = intent.action
                if (action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                    val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                    when (state) {
                        BluetoothAdapter.STATE_OFF -> {
                                eventBus.post(BluetoothStatusChangedEvent())
                                deviceInteractor.stop()
                        }
                        BluetoothAdapter.STATE_ON   -> {
                                eventBus.post(BluetoothStatusChangedEvent())
                                deviceInteractor.start()
                        }
                    }
                }
            }
        }
        val intentFilter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        registerReceiver(receiver, intentFilter)
        bluetoothStateReceiver = receiver
    }

    /**
     * Each provider change re-checks both providers: with GPS off and network on, start is called;
     * only when both are off is stop called. Start can therefore run again while already started.
     */
    private fun startGpsStateReceiver(){
        val receiver =  object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if(LocationManager.PROVIDERS_CHANGED_ACTION == intent.getAction()) {

                    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                    var isGpsEnabled = false
                    var isNetworkEnabled = false
                    isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    if (!isGpsEnabled && !isNetworkEnabled) {
                        deviceInteractor.stop()
                    }else{
                        deviceInteractor.start()
                    }
                }
            }
        }
        val intentFilter = IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION)
        // Adds a second action to the same filter, so either broadcast triggers the check above.
        intentFilter.addAction("android.intent.action.PROVIDER_CHANGED")
        registerReceiver(receiver, intentFilter)
        gpsStateReceiver = receiver
    }

    private fun createNotification(): Notification {
        val pointedActivity = SplashActivity::class.java
        val resultIntent = Intent(this, pointedActivity)
        val stackBuilder = TaskStackBuilder.create(this)
        stackBuilder.addNextIntentWithParentStack(resultIntent)
        // The stack built from SplashActivity's parent chain makes back navigation from the
        // notification follow that chain.
        val resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)

        val mBuilder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
        mBuilder.setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.search_for_devices)) // the message to display.
            .setAutoCancel(false)
            .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(resultPendingIntent)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and later the channel's importance, lights and vibration apply rather than the
            // builder's priority, and a channel's importance is fixed once it has been created.
            val importance = NotificationManager.IMPORTANCE_HIGH
            // Configure the notification channel.
            val notificationChannel = NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, importance)
            notificationChannel.enableLights(true)
            notificationChannel.lightColor = Color.RED
            notificationChannel.enableVibration(true)
            // Waits 100 ms and then vibrates for 100 ms.
            notificationChannel.vibrationPattern = longArrayOf(100, 100)

            mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID)
            // Created before build and before startForeground, so the channel exists when the
            // notification is posted.
            NotificationManagerCompat.from(this).createNotificationChannel(notificationChannel)
        }
        return mBuilder.build()
    }

    /**
     * Asks for detection results about every 1000 ms; they are sent through mPendingIntent to
     * DetectedActivitiesIntentService.
     */
    fun requestActivityUpdates(){
        mActivityRecognitionClient.requestActivityUpdates(1000, mPendingIntent)
    }

    fun removeActivityUpdates(){
        mActivityRecognitionClient.removeActivityUpdates(mPendingIntent)
    }
}
