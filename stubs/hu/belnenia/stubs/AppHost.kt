// The host's part of the start: Robolectric stands in for the phone (Phone) and two reader
// stand-ins are in range. It starts the launcher activity, then runs the user's steps, printing
// the screen it reaches after each: the activity's name and the texts visible on it.
// -Drole=admin starts it in the admin role (Globals.ROLE). -Dsteps="step; step; ..." with steps
// "wait SECONDS", "tap TEXT", "tapId VIEW_ID [ROW_TEXT]", "longpress TEXT", "type VIEW_ID TEXT",
// "back", "reader NAME away|near|silent", "bluetooth on|off", "location on|off", "taps N [STRENGTH]",
// "activity walking|still", "idle MINUTES" (the Robolectric clock alone), "boot",
// "select SPINNER_ID POSITION", "slide SEEKBAR_ID PROGRESS", "open CLASS" (under ...ats_ble.presentation).
package hu.belnenia.stubs

import android.content.Intent
import android.os.Looper
import android.widget.SeekBar
import android.widget.Spinner
import com.google.android.gms.location.DetectedActivity
import hu.belnenia.ats_ble.communication.IBleCommunicationHelper
import hu.belnenia.ats_ble.model.Role
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppHost {

    private lateinit var phone: Phone

    @After
    fun tearDown() = phone.close()

    @Test
    fun start() {
        val role = if (System.getProperty("role") == "admin") Role.ADMIN else Role.USER
        println("== role: $role")
        val readers = listOf(
            ReaderStandIn("C0:FF:EE:00:00:01", "Gate", rssi = -55),
            ReaderStandIn("C0:FF:EE:00:00:02", "Door", rssi = -62)
        )
        ReaderStandIn.echo = true
        ReaderStandIn.advertise(*readers.toTypedArray())
        phone = Phone(role).launch().print()
        phone.settle(5000).print()
        for (step in System.getProperty("steps", "").split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
            println("-- $step")
            val words = step.split(" ", limit = 2)
            val arg = words.getOrElse(1) { "" }
            when (words[0]) {
                "wait" -> phone.settle((arg.toDouble() * 1000).toLong())
                "tap" -> phone.tap(arg)
                "tapId" -> arg.split(" ", limit = 2).let { phone.tapId(it[0], it.getOrNull(1)) }
                "longpress" -> phone.longPress(arg)
                "type" -> arg.split(" ", limit = 2).let { phone.type(it[0], it.getOrElse(1) { "" }) }
                "back" -> phone.back()
                "reader" -> arg.split(" ").let { (name, state) ->
                    readers.first { it.name == name }.apply {
                        inRange = state != "away"
                        answering = state != "silent"
                    }
                }
                "bluetooth" -> phone.bluetooth(arg == "on")
                "location" -> phone.location(arg == "on")
                "taps" -> arg.split(" ").let { phone.taps(it[0].toInt(), it.getOrNull(1)?.toFloat() ?: 1.5f) }
                "select" -> arg.split(" ").let { (id, position) -> (phone.view(id) as Spinner).setSelection(position.toInt()) }
                "slide" -> arg.split(" ").let { (id, progress) -> (phone.view(id) as SeekBar).progress = progress.toInt() }
                "open" -> phone.open(Intent().setClassName(phone.app, "hu.belnenia.ats_ble.presentation.$arg"))
                "activity" -> phone.detected(if (arg == "walking") DetectedActivity.WALKING else DetectedActivity.STILL)
                "idle" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(arg.toLong()))
                "boot" -> phone.broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
                else -> throw IllegalArgumentException("unknown step: $step")
            }
            phone.settle(200).print()
            val scanning = GlobalContext.get().koin.get<IBleCommunicationHelper>().scanIsRunning()
            println("   [phone] services: ${phone.services.map { it.get().javaClass.simpleName }}, scanning: $scanning")
        }
    }
}
