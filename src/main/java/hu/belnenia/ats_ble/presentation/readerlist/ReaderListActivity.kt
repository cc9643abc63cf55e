/*
 * Shows the nearby readers found by scanning, and first takes the user through the runtime
 * permissions and the Bluetooth and GPS prompts that scanning needs. The presenter drives the
 * screen through the IReaderListActivity methods: list refreshes, item moves, popups and the auth
 * dialog. checkLocationAndPhoneStatePermission guards all of it. It asks for one missing
 * permission per call, and when none is missing it starts scanning and attaches the adapter.
 * Admins scan through deviceInteractor, which follows onResume and onPause; other roles run
 * AppForegroundService. A denied permission opens a dialog whose retry button runs the same check
 * again, so the chain picks up where it stopped.
 */
package hu.belnenia.ats_ble.presentation.readerlist

import android.Manifest
import android.app.ActivityManager
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager

import hu.belnenia.ats_ble.BuildConfig
import hu.belnenia.ats_ble.R
import hu.belnenia.ats_ble.model.Role
import hu.belnenia.ats_ble.model.ScannedDevice
import hu.belnenia.ats_ble.presentation.base.BaseActivity
import hu.belnenia.ats_ble.presentation.base.IBasePresenter
import hu.belnenia.ats_ble.presentation.components.ImageAnimationView
import hu.belnenia.ats_ble.service.AppForegroundService
import hu.belnenia.ats_ble.utility.Globals

import kotlinx.android.synthetic.main.activity_reader_list.*

import org.koin.android.ext.android.inject

import hu.belnenia.ats_ble.interactor.IDeviceInteractor

class ReaderListActivity : BaseActivity(), IReaderListActivity {

    /**
     * Holds the auth dialog so that hideAuthDialog and onPause can dismiss it; each showAuthDialog
     * call replaces it.
     */
    private var dialog: Dialog? = null
    private val readerListPresenter: IReaderListPresenter by inject()
    /**
     * Used here only on the admin path; other roles scan through the foreground service instead.
     */
    private val deviceInteractor: IDeviceInteractor by inject()
    /**
     * Built on first access, which happens only when the permission check passes and attaches the
     * list; it receives the presenter so that rows can report back to it.
     */
    val readerListAdapter: ReaderListAdapter by lazy {
        ReaderListAdapter(this, readerListPresenter)
    }
    /**
     * Null until CheckGpsStatus runs; that method assigns it again on every call.
     */
    var locationManager: LocationManager? = null

    override fun initContent() {
        setContentView(R.layout.activity_reader_list)
    }


    /**
     * The only button is exit, which dismisses the dialog and calls onBackPressed, so the user
     * leaves this screen.
     */
    override fun showNotAvailableBluetoothDialog() {

        val alertDialog = buildDialog(
            title = getString(R.string.error_title),
            message = getString(R.string.device_bluetooth_error),
            isCancelable = true
        ) as AlertDialog
        alertDialog.setButton(
            AlertDialog.BUTTON_POSITIVE,
            getString(R.string.exit),
            DialogInterface.OnClickListener { dialogInterface, i ->
                alertDialog.dismiss()
                onBackPressed()
            })
        alertDialog.show()
    }


    /**
     * Each when chain returns at the first requestPermissionIfNeeded call that returns true, so
     * one call asks for at most one permission. Only when every check returns false does it start
     * scanning and attach the list. For example, a non-admin on API 29 with WRITE_LOG off is asked
     * for fine location, coarse location, background location and activity recognition in that
     * order, each on a separate call. The ADMIN and non-ADMIN branches hold the same steps; the
     * role matters only later, in startMyService.
     */
    override fun checkLocationAndPhoneStatePermission() {
        if (Globals.ROLE == Role.ADMIN) {

            // Builds that write logs ask for external storage write access first, before any
            // location permission.
            if (BuildConfig.WRITE_LOG) {
                when {
                    requestPermissionIfNeeded(
                        REQUEST_CODE_NEED_WRITE,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    ) -> return
                    requestPermissionIfNeeded(
                        REQUEST_CODE_FINE_LOCATION,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
                    ) -> return
                    requestPermissionIfNeeded(
                        REQUEST_CODE_COARSE_LOCATION,
                        arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION)
                    ) -> return
                    // Background location and activity recognition are requested only from API 29
                    // (Q) on; older versions go straight to the else branch and start.
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                        when {
                            requestPermissionIfNeeded(
                                REQUEST_CODE_BACKGROUND_LOCATION,
                                arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                            ) -> return
                            requestPermissionIfNeeded(
                                REQUEST_CODE_ACTIVITY_RECOGNITION,
                                arrayOf(Manifest.permission.ACTIVITY_RECOGNITION)
                            ) -> return
                            else -> {

                                // The lazy adapter is created here on its first access, after
                                // scanning has been started.
                                startMyService()
                                rvDeviceList.layoutManager =
                                    LinearLayoutManager(this)
                                rvDeviceList.adapter = readerListAdapter


                            }
                        }
                    }
                    else -> {

                        startMyService()
                        rvDeviceList.layoutManager =
                            LinearLayoutManager(this)
                        rvDeviceList.adapter = readerListAdapter

                    }
                }
            } else {
                when {
                    requestPermissionIfNeeded(
                        REQUEST_CODE_FINE_LOCATION,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
                    ) -> return
                    requestPermissionIfNeeded(
                        REQUEST_CODE_COARSE_LOCATION,
                        arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION)
                    ) -> return
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                        when {
                            requestPermissionIfNeeded(
                                REQUEST_CODE_BACKGROUND_LOCATION,
                                arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                            ) -> return
                            requestPermissionIfNeeded(
                                REQUEST_CODE_ACTIVITY_RECOGNITION,
                                arrayOf(Manifest.permission.ACTIVITY_RECOGNITION)
                            ) -> return
                            else -> {

                                startMyService()
                                rvDeviceList.layoutManager =
                                    LinearLayoutManager(this)
                                rvDeviceList.adapter = readerListAdapter


                            }
                        }
                    }
                    else -> {

                        startMyService()
                        rvDeviceList.layoutManager =
                            LinearLayoutManager(this)
                        rvDeviceList.adapter = readerListAdapter

                    }
                }
            }

        } else {

            // Non-admin path: the permission order is the same as on the admin path above.
            if (BuildConfig.WRITE_LOG) {
                when {
                    requestPermissionIfNeeded(
                        REQUEST_CODE_NEED_WRITE,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    ) -> return
                    requestPermissionIfNeeded(
                        REQUEST_CODE_FINE_LOCATION,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
                    ) -> return
                    requestPermissionIfNeeded(
                        REQUEST_CODE_COARSE_LOCATION,
                        arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION)
                    ) -> return
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                        when {
                            requestPermissionIfNeeded(
                                REQUEST_CODE_BACKGROUND_LOCATION,
                                arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                            ) -> return
                            requestPermissionIfNeeded(
                                REQUEST_CODE_ACTIVITY_RECOGNITION,
                                arrayOf(Manifest.permission.ACTIVITY_RECOGNITION)
                            ) -> return
                            else -> {

                                startMyService()
                                rvDeviceList.layoutManager =
                                    LinearLayoutManager(this)
                                rvDeviceList.adapter = readerListAdapter

                            }
                        }
                    }
                    else -> {

                        startMyService()
                        rvDeviceList.layoutManager =
                            LinearLayoutManager(this)
                        rvDeviceList.adapter = readerListAdapter

                    }
                }
            } else {
                when {
                    requestPermissionIfNeeded(
                        REQUEST_CODE_FINE_LOCATION,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
                    ) -> return
                    requestPermissionIfNeeded(
                        REQUEST_CODE_COARSE_LOCATION,
                        arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION)
                    ) -> return
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                        when {
                            requestPermissionIfNeeded(
                                REQUEST_CODE_BACKGROUND_LOCATION,
                                arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                            ) -> return
                            requestPermissionIfNeeded(
                                REQUEST_CODE_ACTIVITY_RECOGNITION,
                                arrayOf(Manifest.permission.ACTIVITY_RECOGNITION)
                            ) -> return
                            else -> {

                                startMyService()
                                rvDeviceList.layoutManager =
                                    LinearLayoutManager(this)
                                rvDeviceList.adapter = readerListAdapter

                            }
                        }
                    }
                    else -> {

                        startMyService()
                        rvDeviceList.layoutManager =
                            LinearLayoutManager(this)
                        rvDeviceList.adapter = readerListAdapter

                    }
                }
            }



        }
    }


    /**
     * Admins scan inside the activity through deviceInteractor, so scanning follows the activity's
     * resume and pause. Other roles hand scanning to AppForegroundService, which onPause does not
     * stop.
     */
    private fun startMyService() {
        if (Globals.ROLE != Role.ADMIN) {
            // An already listed service is not started again, so it gets no further start command.
            if (!isMyServiceRunning(AppForegroundService::class.java)) {
                val intent = Intent(applicationContext, AppForegroundService::class.java)
                // From API 26 (O) this kind of start must go through startForegroundService, which
                // requires the service to call startForeground itself soon after it starts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent)
                } else {
                    startService(intent)
                }
            }
        } else {
            // The timeout handler is armed before the scan starts, in the same order as onResume.
            deviceInteractor.startScanTimeoutHandler()
            deviceInteractor.start()
        }

    }

    /**
     * Each block pairs a request code with its permission. On any denial it shows a dialog whose
     * retry runs checkLocationAndPhoneStatePermission again; a grant shows nothing here.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)


        // Only the first permission is checked because each request asks for exactly one
        // permission; a cancelled request delivers empty arrays and matches none of the checks.
        if (requestCode == REQUEST_CODE_NEED_WRITE && permissions.firstOrNull() == Manifest.permission.WRITE_EXTERNAL_STORAGE) {
            if (grantResults.contains(PackageManager.PERMISSION_DENIED)) {
                showNotAcceptedDialog(getString(R.string.error_title), getString(R.string.need_write))
            }
        }
        if (requestCode == REQUEST_CODE_FINE_LOCATION && permissions.firstOrNull() == Manifest.permission.ACCESS_FINE_LOCATION) {
            if (grantResults.contains(PackageManager.PERMISSION_DENIED)) {
                showNotAcceptedDialog(
                    getString(R.string.error_title),
                    getString(R.string.need_position)
                )
            }
        }

        // Fine, coarse and background location all use the same need_position message; only
        // activity recognition has its own text.
        if (requestCode == REQUEST_CODE_COARSE_LOCATION && permissions.firstOrNull() == Manifest.permission.ACCESS_COARSE_LOCATION) {
            if (grantResults.contains(PackageManager.PERMISSION_DENIED)) {
                showNotAcceptedDialog(
                    getString(R.string.error_title),
                    getString(R.string.need_position)
                )
            }
        }


        if (requestCode == REQUEST_CODE_BACKGROUND_LOCATION && permissions.firstOrNull() == Manifest.permission.ACCESS_BACKGROUND_LOCATION) {
            if (grantResults.contains(PackageManager.PERMISSION_DENIED)) {
                showNotAcceptedDialog(
                    getString(R.string.error_title),
                    getString(R.string.need_position)
                )
            }
        }

        if (requestCode == REQUEST_CODE_ACTIVITY_RECOGNITION && permissions.firstOrNull() == Manifest.permission.ACTIVITY_RECOGNITION) {
            if (grantResults.contains(PackageManager.PERMISSION_DENIED)) {
                showNotAcceptedDialog(
                    getString(R.string.error_title),
                    getString(R.string.need_recognition)
                )
            }

            return
        }
    }

    /**
     * Retry runs the whole permission check again, which resumes at the first permission still
     * missing; exit leaves the screen through onBackPressed. The isFinishing guard keeps the
     * dialog from being shown on an activity being torn down, where showing a window can throw.
     */
    private fun showNotAcceptedDialog(title: String, message: String) {
        val alertDialog = buildDialog(
            title = title,
            message = message,
            isCancelable = true
        ) as AlertDialog
        alertDialog.setButton(
            AlertDialog.BUTTON_POSITIVE,
            getString(R.string.again),
            DialogInterface.OnClickListener { dialogInterface, i ->
                checkLocationAndPhoneStatePermission()
                alertDialog.dismiss()
            })
        alertDialog.setButton(
            AlertDialog.BUTTON_NEGATIVE,
            getString(R.string.exit),
            DialogInterface.OnClickListener { dialogInterface, i ->
                alertDialog.dismiss()
                onBackPressed()
            })
        if (!this.isFinishing) {
            alertDialog.show()
        }

    }


    /**
     * The turn-on button takes the activity's own launching intent, points its component at the
     * system Bluetooth settings screen and starts it in a new task. Only the dialog closes; this
     * activity is not finished.
     */
    override fun showBluetoothPopUp() {
        val alertDialog = buildDialog(
            title = getString(R.string.error_title),
            message = getString(R.string.need_bluetooth),
            isCancelable = true
        ) as AlertDialog
        alertDialog.setButton(
            AlertDialog.BUTTON_POSITIVE,
            getString(R.string.turn_on),
            DialogInterface.OnClickListener { dialogInterface, i ->
                val cn = ComponentName(
                    "com.android.settings",
                    "com.android.settings.bluetooth.BluetoothSettings"
                )
                intent.component = cn
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)

                alertDialog.dismiss()
            })
        alertDialog.setButton(
            AlertDialog.BUTTON_NEGATIVE,
            getString(R.string.exit),
            DialogInterface.OnClickListener { dialogInterface, i ->
                alertDialog.dismiss()
                onBackPressed()
            })
        if (!this.isFinishing) {
            alertDialog.show()
        }
    }

    /**
     * Opens the system location source settings in a new task. As in the Bluetooth popup, exit
     * leaves the screen through onBackPressed.
     */
    override fun showGpsPopup() {
        val alertDialog = buildDialog(
            title = getString(R.string.error_title),
            message = getString(R.string.need_gps_hardware),
            isCancelable = true
        ) as AlertDialog
        alertDialog.setButton(
            AlertDialog.BUTTON_POSITIVE,
            getString(R.string.turn_on),
            DialogInterface.OnClickListener { dialogInterface, i ->
                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK;
                startActivity(intent)
                alertDialog.dismiss()
            })
        alertDialog.setButton(
            AlertDialog.BUTTON_NEGATIVE,
            getString(R.string.exit),
            DialogInterface.OnClickListener { dialogInterface, i ->
                alertDialog.dismiss()
                onBackPressed()
            })
        if (!this.isFinishing) {
            alertDialog.show()
        }
    }

    /**
     * When the list is not empty, the adapter gets a new ArrayList copy of showableList, so later
     * changes to the caller's list reach the adapter only on the next refresh;
     * notifyDataSetChanged then rebinds every row. When it is empty, only visibility changes to
     * the empty-state icon and title, and the adapter keeps its previous items while hidden.
     */
    override fun refreshList(isListNotEmpty: Boolean, showableList: ArrayList<ScannedDevice>) {
        if (isListNotEmpty) {
            rvDeviceList.visibility = View.VISIBLE
            ivNoNearbyReadersIcon.visibility = View.GONE
            tvNoNearbyReadersTitle.visibility = View.GONE
            readerListAdapter.list = ArrayList(showableList)
            readerListAdapter.notifyDataSetChanged()

        } else {
            rvDeviceList.visibility = View.GONE
            ivNoNearbyReadersIcon.visibility = View.VISIBLE
            tvNoNearbyReadersTitle.visibility = View.VISIBLE

        }
    }

    /**
     * Only tells the RecyclerView to animate a move between the two positions; the adapter's list
     * is not reordered here.
     */
    override fun moveItemTo(currentPosition: Int, targetPosition: Int) {
        rvDeviceList.adapter?.notifyItemMoved(currentPosition, targetPosition)
    }

    /**
     * Builds a non-cancelable dialog from the auth layout with widthPercent 0.8, replacing any
     * earlier reference in dialog. When identify is false, the description is replaced by a fixed
     * message. The title comes from the caller, and the animation is given the four authenticate
     * drawables.
     */
    override fun showAuthDialog(title: String,identify: Boolean) {
        dialog = buildDialog(
            customLayout = R.layout.component_auth_dialog,
            widthPercent = 0.8,
            isCancelable = false
        )
        if(!identify){
            dialog!!.findViewById<TextView>(R.id.tvDescription).text = "Kommunikáció folyamatban"
        }
        dialog!!.findViewById<TextView>(R.id.tvAuthDialogTitle).text = title
        dialog!!.findViewById<ImageAnimationView>(R.id.authAnimation).setImages(
            R.drawable.authenticate_1, R.drawable.authenticate_2,
            R.drawable.authenticate_3, R.drawable.authenticate_4
        )
        dialog!!.show()
        isNeedToReAttachScreen = true
    }

    /**
     * Dismissing does nothing when no auth dialog exists. Clearing FLAG_NOT_TOUCHABLE lets the
     * window accept touches again if that flag was set while the dialog was up.
     */
    override fun hideAuthDialog() {
        dialog?.dismiss()
        window.clearFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
    }


    /**
     * Gives BaseActivity the injected reader-list presenter as its generic presenter.
     */
    override val presenter: IBasePresenter get() = readerListPresenter

    /**
     * Returns true only when the GPS provider is enabled; a network-only location setting returns
     * false.
     */
    override fun CheckGpsStatus(): Boolean {
        locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        return locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    /**
     * Compares the fully qualified class name with every service that ActivityManager reports as
     * running; Integer.MAX_VALUE asks for the whole list.
     */
    private fun isMyServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * Every pause logs settings and dismisses the auth dialog. For admins it also stops the scan
     * timeout handler and the scan, which onResume restarts.
     */
    override fun onPause() {
        super.onPause()
        readerListPresenter.logSettings()

        dialog?.dismiss()

        if (Globals.ROLE == Role.ADMIN) {
            deviceInteractor.stopScanTimeoutHandler()
            deviceInteractor.stop()
        }
    }

    /**
     * Mirrors onPause for admins: on every resume the timeout handler starts first, then scanning.
     */
    override fun onResume() {
        super.onResume()
        if (Globals.ROLE == Role.ADMIN) {
            deviceInteractor.startScanTimeoutHandler()
            deviceInteractor.start()
        }
    }

    companion object {
        // Permission request codes, matched again in onRequestPermissionsResult
        private const val REQUEST_CODE_NEED_WRITE = 8
        private const val REQUEST_CODE_FINE_LOCATION = 9
        private const val REQUEST_CODE_COARSE_LOCATION = 10
        private const val REQUEST_CODE_BACKGROUND_LOCATION = 11
        private const val REQUEST_CODE_ACTIVITY_RECOGNITION = 12
    }

}
