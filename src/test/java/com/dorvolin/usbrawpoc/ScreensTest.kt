/*
 * Drives the capture launcher and the hand screen under Robolectric, finding controls by their
 * visible labels, clicking them, then checking runtime singletons, toasts and dialogs. The tests
 * share the fields of HandRuntime, SpatialRuntime and SlamRuntime, so release stops and clears
 * them after each test. Work the screens start runs on other threads while the main looper is
 * paused, so until alternates real sleeps with virtual looper time. A USB device exists only once
 * a test adds it to the shadow UsbManager, with or without permission.
 */
package com.dorvolin.usbrawpoc

import android.app.Activity
import android.hardware.usb.UsbManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import com.dorvolin.usbrawpoc.hand.HandRuntime
import com.dorvolin.usbrawpoc.hand.SpatialRuntime
import com.dorvolin.usbrawpoc.slam.SlamRuntime
import com.dorvolin.usbrawpoc.stubs.AvcCodecStandIn
import com.dorvolin.usbrawpoc.stubs.OtoDeviceStandIn
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Installs AvcCodecStandIn before each test, so every session a screen starts finds it in
     * place.
     */
    @Before
    fun codec() = AvcCodecStandIn.install()

    /**
     * Waits for the spatial session to stop before clearing the fields, so the next test starts
     * with all four runtime slots empty.
     */
    @After
    fun release() {
        SpatialRuntime.stop("测试结束")
        SpatialRuntime.session?.awaitStopped()
        HandRuntime.stop("测试结束")
        SlamRuntime.capture?.stop("测试结束")
        SlamRuntime.capture = null
        SpatialRuntime.session = null
        HandRuntime.session = null
        SlamRuntime.session = null
    }

    /**
     * Depth-first listing of a view and all its descendants, parents before children; the order
     * decides which index texts and status pick.
     */
    private fun views(view: View): List<View> = listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /**
     * Buttons and Switches extend TextView, so this list also holds every clickable label.
     */
    private fun texts(root: View) = views(root).filterIsInstance<TextView>()

    /**
     * Throws NoSuchElementException when no view shows the label. Idling the main looper
     * afterwards runs whatever the click posted before the test asserts.
     */
    private fun click(root: View, label: String) {
        texts(root).first { it.text.toString() == label }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Lets the setup thread and the main looper run until done, for up to ten seconds. */
    private fun until(done: () -> Boolean) {
        // Ten seconds, counted in nanoseconds.
        val end = System.nanoTime() + 10_000_000_000L
        // Each round sleeps 20 ms of real time for background threads, then advances the paused
        // main looper by 250 ms of virtual time so their posted results land.
        while (!done() && System.nanoTime() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        }
        // Fails the test when the deadline passed and the condition still does not hold.
        assertTrue(done())
    }

    /**
     * Relies on the status line being the third TextView in tree order; a layout change that adds
     * or moves a text ahead of it breaks every use.
     */
    private fun status(activity: Activity) = texts(activity.window.decorView)[2]

    @Test
    fun theLauncherStartsAndStopsTheCaptureOfTheAttachedOto() {
        val launcher = Robolectric.buildActivity(CaptureActivity::class.java).setup().get()
        // No USB device is registered yet, so starting only puts a message into the second text.
        click(launcher.window.decorView, "开始采集")
        assertEquals("未发现 OTO，请连接设备", texts(launcher.window.decorView)[1].text)

        val usb = shadowOf(app.getSystemService(UsbManager::class.java))
        // The device is present but permission is not granted (false), so no capture engine may be
        // created.
        usb.addOrUpdateUsbDevice(OtoDeviceStandIn.usbDevice(), false)
        click(launcher.window.decorView, "开始采集")
        assertNull(SlamRuntime.capture)
        assertEquals("请允许访问 OTO 后再点开始采集", texts(launcher.window.decorView)[1].text)

        usb.addOrUpdateUsbDevice(OtoDeviceStandIn.usbDevice(), true)
        // With permission granted on the re-added device, starting creates a running engine in
        // SlamRuntime.capture.
        click(launcher.window.decorView, "开始采集")
        val engine = SlamRuntime.capture
        assertNotNull(engine)
        engine!!
        assertTrue(engine.isRunning)
        click(launcher.window.decorView, "空间与双手")
        // Opening the hand screen is checked through the next started intent, since Robolectric
        // does not launch it.
        assertEquals(HandActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component!!.className)
        // Stopping must clear the runtime slot, stop the engine and leave its metadata file on
        // disk.
        click(launcher.window.decorView, "停止采集")
        assertNull(SlamRuntime.capture)
        assertFalse(engine.isRunning)
        assertTrue(File(engine.recording.metadataFilePath).exists())
        assertTrue(texts(launcher.window.decorView)[1].text.startsWith("已停止 · 会话 "))
    }

    @Test
    fun startWithoutACaptureSendsTheUserBack() {
        // No capture is registered in SlamRuntime, so starting here must refuse and create no hand
        // session.
        val activity = Robolectric.buildActivity(HandActivity::class.java).setup().get()
        click(activity.window.decorView, "开始")
        assertEquals("请先返回采集页连接并启动 OTO", status(activity).text)
        assertNull(HandRuntime.session)
    }

    @Test
    fun startRunsPauseStopsAndLeavingPausesRecognitionOnly() {
        // Built directly and placed in SlamRuntime.capture, bypassing the launcher and its USB
        // permission path.
        val engine = com.dorvolin.usbrawpoc.capture.UsbRawCaptureEngine(app, OtoDeviceStandIn.usbDevice())
        SlamRuntime.capture = engine
        val controller = Robolectric.buildActivity(HandActivity::class.java).setup()
        val activity = controller.get()
        val root = activity.window.decorView
        click(root, "开始")
        // The session starts on another thread; it counts as up once hand recognition runs and the
        // spatial session's SLAM input is attached to the engine.
        until { HandRuntime.session?.isRunning == true && engine.slamInput != null }
        assertEquals(SpatialRuntime.session!!.slam, engine.slamInput)

        // The details dialog.
        status(activity).performClick()
        // Clicking the status text opens the details dialog checked here.
        val details = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("运行详情", shadowOf(details).title)
        assertTrue(shadowOf(details).message.toString().startsWith("定位："))
        details.dismiss()

        // Bone lengths are not reset while recognition runs.
        click(root, "设置")
        // The settings view is kept so the same dialog can be clicked again after pausing.
        val settings = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view
        click(settings, "重置骨长")
        assertEquals("请先暂停识别", ShadowToast.getTextOfLatestToast())

        // The button label changes asynchronously, so wait for it before clicking.
        until { texts(root).any { it.text == "暂停" } }
        click(root, "暂停")
        assertFalse(HandRuntime.session!!.isRunning)
        click(settings, "重置骨长")
        // The reset completes off the main thread; its toast signals completion.
        until { ShadowToast.getTextOfLatestToast() == "骨长已重置" }

        until { texts(root).any { it.text == "开始" } }
        click(root, "开始")
        until { HandRuntime.session?.isRunning == true && engine.slamInput != null }
        // Pausing and stopping the activity must stop recognition and detach the SLAM input, while
        // the capture engine keeps recording.
        controller.pause().stop()
        assertFalse(HandRuntime.session!!.isRunning)
        assertFalse(SpatialRuntime.session!!.isRunning)
        assertNull(engine.slamInput)
        // Capture and its recording go on.
        assertTrue(engine.isRunning && engine.recording.isWriting)
    }

    @Test
    fun theGpuChoiceIsKept() {
        // single() fails unless the settings dialog holds exactly one Switch.
        fun gpu(activity: Activity): Switch {
            click(activity.window.decorView, "设置")
            return views(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view).filterIsInstance<Switch>().single()
        }
        val first = Robolectric.buildActivity(HandActivity::class.java).setup()
        val choice = gpu(first.get())
        // The choice defaults to on.
        assertTrue(choice.isChecked)
        choice.isChecked = false
        // Destroying the first activity and building a fresh one shows the unchecked state is read
        // back from storage, not kept in memory.
        first.pause().stop().destroy()
        assertFalse(gpu(Robolectric.buildActivity(HandActivity::class.java).setup().get()).isChecked)
    }
}
