package com.dorvolin.usbrawpoc

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.graphics.Typeface
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.dorvolin.usbrawpoc.capture.UsbRawCaptureEngine
import com.dorvolin.usbrawpoc.slam.SlamRuntime
import com.dorvolin.usbrawpoc.ui.AppUi
import com.dorvolin.usbrawpoc.ui.ThemePalette

/** The capture page: finds the attached OTO, starts and stops its recorded capture, opens HandActivity. */
class CaptureActivity : Activity() {
    private lateinit var colors: ThemePalette
    private lateinit var status: TextView
    private lateinit var capture: Button
    private var result = ""
    private val usb by lazy { getSystemService(USB_SERVICE) as UsbManager }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        colors = ThemePalette.resolve(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(colors.bg)
        }
        root.addView(AppUi.text(this, "OTO 采集", 20f, colors.text).apply { typeface = Typeface.DEFAULT_BOLD })
        status = AppUi.text(this, "", 13f, colors.muted)
        root.addView(status, LinearLayout.LayoutParams(-1, -2).apply { topMargin = AppUi.dp(this@CaptureActivity, 8) })
        capture = AppUi.button(this, "开始采集", colors, true) { toggle() }
        root.addView(capture, LinearLayout.LayoutParams(-1, -2).apply { topMargin = AppUi.dp(this@CaptureActivity, 16) })
        root.addView(AppUi.button(this, "空间与双手", colors) { startActivity(Intent(this, HandActivity::class.java)) },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = AppUi.dp(this@CaptureActivity, 8) })
        setContentView(root)
        AppUi.window(this, root, colors)
    }

    override fun onResume() {
        super.onResume()
        show()
    }

    /** The OTO streams its cameras as USB video, so the first device with a video interface is it. */
    private fun device(): UsbDevice? = usb.deviceList.values.firstOrNull { device ->
        (0 until device.interfaceCount).any { device.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_VIDEO }
    }

    private fun toggle() {
        val running = SlamRuntime.capture
        if (running != null) {
            SlamRuntime.capture = null
            val stats = running.stop("用户停止采集")
            result = "已停止 · 会话 ${stats.sessionId}\n${running.recording.metadataFilePath}"
            show()
            return
        }
        val device = device()
        result = when {
            device == null -> "未发现 OTO，请连接设备"
            !usb.hasPermission(device) -> {
                val intent = Intent("$packageName.USB_PERMISSION").setPackage(packageName)
                usb.requestPermission(device, PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE))
                "请允许访问 OTO 后再点开始采集"
            }
            else -> runCatching { SlamRuntime.capture = UsbRawCaptureEngine(applicationContext, device); "" }
                .getOrElse { "启动失败：${it.message}" }
        }
        show()
    }

    private fun show() {
        val running = SlamRuntime.capture?.takeIf { it.isRunning }
        capture.text = if (running != null) "停止采集" else "开始采集"
        status.text = when {
            running != null -> "采集中 · 会话 ${running.recording.sessionId}\n${running.recording.rawFilePath}"
            result.isNotEmpty() -> result
            device() != null -> "已连接 OTO，可以开始采集"
            else -> "未发现 OTO，请连接设备"
        }
    }
}
