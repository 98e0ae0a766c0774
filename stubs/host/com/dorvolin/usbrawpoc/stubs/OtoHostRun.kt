/*
 * HOST RUN, not a test: starts the app under Robolectric with the stand-ins, the way a person
 * would use it. The OTO device stand-in is attached over UsbManager; the run goes launcher, start
 * capture, HandActivity, 开始, a few seconds live, 暂停, leave, stop capture. It prints what each
 * screen shows and saves a PNG of each under target/screens/. Run it with the README's command.
 */
package com.dorvolin.usbrawpoc.stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.usb.UsbManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dorvolin.usbrawpoc.CaptureActivity
import com.dorvolin.usbrawpoc.HandActivity
import com.dorvolin.usbrawpoc.slam.SlamRuntime
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp-mdpi")
class OtoHostRun {
    private val screens = File("target/screens").apply { mkdirs() }

    @Test
    fun run() {
        AvcCodecStandIn.install()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(OtoDeviceStandIn.usbDevice(), true)
        val launcher = Robolectric.buildActivity(CaptureActivity::class.java).setup()
        show("1-launcher", launcher.get())

        click(launcher.get(), "开始采集")
        val engine = checkNotNull(SlamRuntime.capture) { "capture did not start" }
        val json = app.assets.open("slam/oto_011.json").bufferedReader().use { it.readText() }
        // Eyes at 10 Hz: the software codec cannot encode 2 × 120 per second beside everything else.
        val device = OtoDeviceStandIn(json, engine, eyeHz = 10.0).apply { start() }
        show("2-capturing", launcher.get())

        click(launcher.get(), "空间与双手")
        val hands = Robolectric.buildActivity(HandActivity::class.java, shadowOf(launcher.get()).nextStartedActivity).setup()
        show("3-hands-idle", hands.get())
        click(hands.get(), "开始")
        run(hands.get(), 6) { text(hands.get(), 1).startsWith("世界定位正常") }
        run(hands.get(), 3) { false }
        show("4-hands-live", hands.get())
        details(hands.get())
        click(hands.get(), "暂停")
        run(hands.get(), 1) { false }
        show("5-hands-paused", hands.get())
        hands.pause().stop().destroy()

        launcher.resume()
        click(launcher.get(), "停止采集")
        device.stop()
        show("6-launcher-stopped", launcher.get())
        val meta = File(engine.recording.metadataFilePath)
        println("会话目录 ${meta.parentFile}:")
        meta.parentFile.walk().filter { it.isFile }.forEach { println("  ${it.relativeTo(meta.parentFile)} ${it.length()} B") }
        println(meta.readText())
    }

    /** Lets the app run for up to `seconds`, its main looper following the clock, until done. */
    private fun run(activity: Activity, seconds: Int, done: () -> Boolean) {
        val end = System.nanoTime() + seconds * 1_000_000_000L
        while (System.nanoTime() < end && !done()) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    private fun views(view: View): List<View> = listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun text(activity: Activity, index: Int) =
        views(activity.window.decorView).filterIsInstance<TextView>().getOrNull(index)?.text?.toString().orEmpty()

    private fun click(activity: Activity, label: String) {
        views(activity.window.decorView).filterIsInstance<TextView>().first { it.text.toString() == label }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Opens the run details from the status line and prints them. */
    private fun details(activity: Activity) {
        views(activity.window.decorView).filterIsInstance<TextView>()[2].performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
        println("== 运行详情: " + shadowOf(dialog).message.toString().replace("\n", " ⏎ "))
        dialog.dismiss()
    }

    /** Prints the screen's texts and saves it as a PNG. */
    private fun show(name: String, activity: Activity) {
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        println("== $name: " + views(root).filterIsInstance<TextView>().joinToString(" | ") { it.text.toString().replace("\n", " ⏎ ") })
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File(screens, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
