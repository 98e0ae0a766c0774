/*
 * Runs the combined hand and world tracking screen. It builds its layout in code, and when the
 * start button is tapped it starts a spatial session on a background executor, then publishes that
 * session to the shared runtime holders. Redraws come from two sources. The session's
 * onDisplayChanged callback queues at most one main-thread redraw at a time. A 250 ms refresh loop
 * also redraws and, about once a second, recomputes the status line and rates. The visible,
 * destroyed and generation fields let background start-up work notice that the screen went away
 * and stop what it created.
 */
package com.dorvolin.usbrawpoc

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import com.dorvolin.usbrawpoc.hand.HandCalibration
import com.dorvolin.usbrawpoc.hand.HandRealtime
import com.dorvolin.usbrawpoc.hand.HandRuntime
import com.dorvolin.usbrawpoc.hand.HandView
import com.dorvolin.usbrawpoc.hand.SpatialRuntime
import com.dorvolin.usbrawpoc.hand.SpatialSession
import com.dorvolin.usbrawpoc.slam.SlamRuntime
import com.dorvolin.usbrawpoc.ui.AppUi
import com.dorvolin.usbrawpoc.ui.ThemePalette
import com.dorvolin.usbrawpoc.video.CameraSessionTransition
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class HandActivity : Activity() {
    private lateinit var colors: ThemePalette
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single thread makes start and bone-length reset jobs run one at a time, in submission
     * order, off the main thread.
     */
    private val setup = Executors.newSingleThreadExecutor()
    /**
     * True while a showLatest post is queued, so a burst of session notifications collapses into
     * one main-thread redraw.
     */
    private val displayPending = AtomicBoolean()
    /**
     * The flag is cleared before rendering, so a notification arriving mid-render queues another
     * pass instead of being dropped.
     */
    private val showLatest = Runnable {
        displayPending.set(false)
        renderLatest()
    }
    /**
     * May be called from session threads. compareAndSet lets only the first caller after a render
     * post, and nothing is posted while the screen is hidden.
     */
    private val notifyDisplay: () -> Unit = {
        if (visible && displayPending.compareAndSet(false, true)) handler.post(showLatest)
    }
    private lateinit var view: HandView
    private lateinit var status: TextView
    private lateinit var metrics: TextView
    private lateinit var start: Button
    private lateinit var gpu: Switch
    /**
     * Stays null when the calibration asset fails to load, and toggle then returns without
     * starting.
     */
    private var calibration: HandCalibration? = null

    /**
     * Volatile because the setup executor and notifying threads read it as well as the main
     * thread.
     */
    @Volatile private var visible = false

    @Volatile private var destroyed = false
    /**
     * Main-thread only. It is true from the start tap until the posted result is handled, which
     * blocks a second start, GPU switching and bone reset.
     */
    private var starting = false

    /**
     * Bumped in every onStop. A start job captures it and aborts on mismatch: a job that captured
     * 3 fails its check once leaving the screen makes it 4.
     */
    @Volatile private var generation = 0L
    /**
     * Matched world count at the previous once-per-second sample, used with lastAt as the rate
     * baseline.
     */
    private var lastWorldCompleted = 0L
    private var lastAt = 0L
    /**
     * The updated stamp of the last state handed to the view, so the same frame is not assigned
     * twice.
     */
    private var lastShown = 0L
    /**
     * Reschedules itself every 250 ms while visible. It ends when onStop removes it or when it
     * finds visible false.
     */
    private val refresh = object : Runnable {
        override fun run() {
            if (!visible) return
            val session = HandRuntime.session
            if (session != null) {
                renderLatest()
                val now = System.nanoTime()
                // Rate is the change in matched count over the elapsed seconds: 120 to 150 over
                // 1.5 s gives 20 Hz. Right after attach, lastAt is 0, so the rate shows 0 and only
                // the baseline is recorded.
                if (now - lastAt >= 1_000_000_000L) {
                    val seconds = (now - lastAt) / 1_000_000_000.0
                    val world = SpatialRuntime.session
                    val worldMatched = world?.world?.matched ?: 0L
                    val rate = if (lastAt == 0L) 0.0
                        else (worldMatched - lastWorldCompleted) / seconds
                    metrics.text = String.format(
                        Locale.US,
                        "定位 %.0f · 骨架 %.0f Hz",
                        world?.slam?.display?.visualUpdateHz ?: 0.0,
                        rate
                    )
                    // Checked in order: paused, then stale input, then a status mentioning key
                    // frames, then the tracking mode reported by the world session.
                    status.text = when {
                        !session.isRunning -> "已暂停 · 点此查看原因"
                        !session.freshInput() -> "等待设备"
                        session.status.contains("关键帧") -> "等待关键帧"
                        else -> when (world?.slam?.display?.trackingMode) {
                            "tracking" -> "世界定位正常"
                            "recovering" -> "定位恢复中"
                            "weak", "imu_only" -> "定位退化 · 位置可能漂移"
                            else -> "定位初始化 · 静止或缓慢转动"
                        }
                    }
                    lastAt = now
                    lastWorldCompleted = worldMatched
                    val action = if (session.isRunning) "暂停" else "开始"
                    // The text is compared first so the button is only rewritten when the label
                    // actually changes.
                    if (start.text.toString() != action) start.text = action
                }
                // The GPU choice is read only at start, so the switch is usable only while paused
                // with no start pending.
                gpu.isEnabled = !session.isRunning && !starting
                // Lets the screen sleep again once the session is no longer running, including
                // when it stopped without a user tap.
                if (!session.isRunning) window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            handler.postDelayed(this, 250)
        }
    }

    /**
     * The world snapshot is always replaced, with null when there is no spatial session. Preview
     * and skeleton state are assigned only when HandRealtime.fresh accepts their received time, so
     * a stale frame leaves the previous one on screen. State is also skipped when its stamp equals
     * lastShown.
     */
    private fun renderLatest() {
        if (!visible) return
        view.world = SpatialRuntime.session?.worldSnapshot()
        val session = HandRuntime.session ?: return
        session.previewSnapshot()?.takeIf { HandRealtime.fresh(it.received, System.nanoTime()) }
            ?.let { view.preview = it }
        val state = session.snapshot()
        if (state != null && state.updated != lastShown &&
            HandRealtime.fresh(state.received, System.nanoTime())
        ) {
            lastShown = state.updated
            view.state = state
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Resolved first because every view below takes its colors.
        colors = ThemePalette.resolve(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(colors.bg)
        }
        val top = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        top.addView(
            AppUi.text(this, "空间与双手", 20f, colors.text)
                .apply { typeface = Typeface.DEFAULT_BOLD },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        )
        top.addView(AppUi.button(this, "返回", colors) { finish() })
        root.addView(top)
        val meta = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        status = AppUi.text(this, "先连接设备", 12f, colors.muted).apply {
            isSingleLine = true
            setOnClickListener { showDetails() }
        }
        metrics = AppUi.text(this, "定位 — · 手部 — Hz", 12f, colors.muted)
        meta.addView(status, LinearLayout.LayoutParams(0, AppUi.dp(this, 28), 1f))
        meta.addView(metrics)
        root.addView(meta)
        view = HandView(this).apply {
            tag = "hand-scene"
            worldMode = true
            background = AppUi.panel(context, colors.previewBg, 16)
            clipToOutline = true
            contentDescription = "双目骨架叠加；世界坐标三维窗口，单指旋转、双指平移缩放、双击回到设备"
        }
        // Zero height with weight 1 gives the scene view all vertical space left over by the other
        // rows.
        root.addView(view, LinearLayout.LayoutParams(-1, 0, 1f))
        gpu = Switch(this).apply {
            // The GPU choice persists in this activity's preferences under "gpu", defaulting to
            // true.
            isChecked = getPreferences(MODE_PRIVATE).getBoolean("gpu", true)
            setOnCheckedChangeListener { _, checked ->
                getPreferences(MODE_PRIVATE).edit().putBoolean("gpu", checked).apply()
            }
        }
        root.addView(LinearLayout(this).apply {
            start = AppUi.button(this@HandActivity, "开始", colors, true) { toggle() }
            addView(start, LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = AppUi.dp(this@HandActivity, 8) })
            addView(
                AppUi.button(this@HandActivity, "设置", colors) { showSettings() },
                LinearLayout.LayoutParams(0, -2, 1f)
            )
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = AppUi.dp(this@HandActivity, 8) })
        setContentView(root)
        AppUi.window(this, root, colors)
        // Loaded synchronously. On failure the error is shown and the start button disabled, so
        // toggle never reaches a start without calibration.
        runCatching {
            assets.open("slam/oto_011.json").bufferedReader().use {
                HandCalibration(it.readText())
            }
        }.onSuccess { calibration = it }.onFailure {
            status.text = "标定加载失败：${it.message}"
            start.isEnabled = false
        }
    }

    /**
     * Shows a connection hint when there is no hand session. Otherwise it lists the world and hand
     * counters, with conversion and compute times at one decimal.
     */
    private fun showDetails() {
        val session = HandRuntime.session
        val text = if (session == null) {
            "先连接 OTO 并启动采集。离开本页暂停识别，原始录制继续。"
        } else {
            val world = SpatialRuntime.session
            val message = world?.slam?.display?.message ?: "尚未启动"
            ("定位：$message\n世界骨架 ${world?.world?.matched ?: 0L} · 同帧超时 ${world?.world?.late ?: 0L}\n${session.status}\n输入 ${session.inputs.get()} · 完成 ${session.completed.get()}\n丢弃 ${session.dropped.get()} · 过期 ${session.expired.get()}\n等待关键帧 ${session.startupSkipped.get()} · 恢复 ${session.recoveries.get()}\n转色 %.1f ms · 计算 %.1f ms")
                .format(session.conversionMs, session.lastComputeMs)
        }
        AlertDialog.Builder(this).setTitle("运行详情").setMessage(text)
            .setPositiveButton("关闭", null).show()
    }

    /**
     * The dialog's switch mirrors the main GPU switch and writes through to it, so that switch's
     * listener saves the preference.
     */
    private fun showSettings() {
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 16, 32, 16)
        }
        val gpuSetting = Switch(this).apply {
            text = "GPU 加速（暂停后可切换）"
            isChecked = gpu.isChecked
            isEnabled = HandRuntime.session?.isRunning != true && !starting
            setOnCheckedChangeListener { _, checked -> gpu.isChecked = checked }
        }
        layout.addView(gpuSetting)
        layout.addView(AppUi.button(this, "重置骨长", colors) {
            // Refused on the main thread while running or starting, and checked again under the
            // lock on the executor, since state can change before the job runs.
            val active = HandRuntime.session?.isRunning == true || starting
            if (active) {
                Toast.makeText(this, "请先暂停识别", Toast.LENGTH_SHORT).show()
            } else {
                setup.execute {
                    val result = runCatching {
                        // Holding CameraSessionTransition.lock keeps the reset from interleaving
                        // with the start job in toggle.
                        synchronized(CameraSessionTransition.lock) {
                            check(HandRuntime.session?.isRunning != true)
                            HandRuntime.session?.awaitStopped()
                            HandRuntime.tracking.resetPerson()
                        }
                    }
                    // The outcome is reported on the main thread and dropped once the activity is
                    // destroyed.
                    handler.post {
                        if (destroyed) return@post
                        Toast.makeText(
                            this,
                            result.exceptionOrNull()?.let { "重置失败：${it.message}" } ?: "骨长已重置",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        })
        AlertDialog.Builder(this).setTitle("设置").setView(layout)
            .setPositiveButton("完成", null).show()
    }

    /**
     * Pauses a running session. Otherwise it requires a running capture and loaded calibration,
     * then builds a new spatial session on the executor.
     */
    private fun toggle() {
        if (starting) return
        val running = HandRuntime.session
        if (running?.isRunning == true) {
            SpatialRuntime.stop("用户暂停联合定位")
            HandRuntime.stop("用户暂停识别"); view.world = null; view.state = null; view.preview = null; return
        }
        val capture = SlamRuntime.capture
        if (capture == null || !capture.isRunning) {
            status.text = "请先返回采集页连接并启动 OTO"
            return
        }
        val calibration = this.calibration ?: return
        // These stops are requested at once on the main thread. They are repeated under the lock,
        // where the job also waits for each session to finish stopping.
        SpatialRuntime.stop("重新启动联合定位")
        SlamRuntime.stop("重新启动联合定位")
        val attempt = generation
        val gpuEnabled = gpu.isChecked
        starting = true
        start.isEnabled = false; gpu.isEnabled = false
        status.text = "正在准备…"
        setup.execute {
            val result = runCatching {
                synchronized(CameraSessionTransition.lock) {
                    // Checked before and after the waits, because the SLAM wait alone can take up
                    // to 2000 ms, during which the screen may stop.
                    check(visible && generation == attempt) { "窗口已关闭" }
                    SpatialRuntime.stop("重新启动联合定位")
                    SpatialRuntime.session?.awaitStopped()
                    SlamRuntime.stop("重新启动联合定位")
                    HandRuntime.stop("重新启动手部识别")
                    HandRuntime.session?.awaitStopped()
                    // A false result fails the start with a retry message. With no SLAM session
                    // the call yields null and the check is skipped.
                    SlamRuntime.session?.awaitStopped(2_000L)?.also {
                        check(it) { "SLAM 仍在退出，请稍后重试" }
                    }
                    check(visible && generation == attempt) { "窗口已关闭" }
                    SpatialSession.start(
                        applicationContext, calibration, gpuEnabled, SlamRuntime.log
                    )
                }
            }
            // If destroyed while on the executor, the new session is stopped here, because
            // onDestroy has cleared the handler queue.
            if (destroyed) {
                result.getOrNull()?.stop("窗口已关闭")
                return@execute
            }
            handler.post {
                // Checked again because destroyed can be set after the check above, and this post
                // may have been queued after the queue was cleared.
                if (destroyed) {
                    result.getOrNull()?.stop("窗口已关闭")
                    return@post
                }
                starting = false
                start.isEnabled = true
                result.onSuccess { session ->
                    if (visible && generation == attempt && capture.isRunning) {
                        attachSpatial(session)
                        capture.cameraInput = null
                        capture.slamInput = session.slam
                    } else {
                        session.stop("窗口已关闭或采集停止")
                    }
                }.onFailure { status.text = "启动失败：${it.message}"; gpu.isEnabled = true }
            }
        }
    }

    /**
     * Publishes the session and its hand and SLAM parts to the three runtime holders. It clears
     * the view and viewport, registers the redraw callback, zeroes the rate baselines so the next
     * refresh starts a new sample, and keeps the screen on.
     */
    internal fun attachSpatial(session: SpatialSession) {
        SpatialRuntime.session = session
        HandRuntime.session = session.hands
        SlamRuntime.session = session.slam
        view.world = null
        view.state = null
        view.preview = null
        view.viewport.clearWorldAnchor()
        view.viewport.reset()
        session.onDisplayChanged = notifyDisplay
        lastAt = 0; lastWorldCompleted = 0; lastShown = 0L
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onStart() {
        super.onStart()
        // Set before posting refresh, since refresh exits at once while not visible.
        visible = true
        handler.post(refresh)
    }

    override fun onStop() {
        // Cleared and generation bumped first, so any start job still on the executor fails its
        // checks. Resetting displayPending lets the next notification post again.
        visible = false
        generation += 1L
        handler.removeCallbacks(refresh)
        HandRuntime.session?.onDisplayChanged = null
        handler.removeCallbacks(showLatest)
        displayPending.set(false)
        SpatialRuntime.stop("离开联合窗口，定位与识别已暂停；录制继续")
        HandRuntime.stop("离开识别窗口，已暂停")
        view.world = null
        view.state = null
        view.preview = null
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onStop()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Covers running-low, running-critical and any level from background upward. Only hand
        // recognition is stopped here, and the view is emptied.
        if (level == TRIM_MEMORY_RUNNING_LOW || level == TRIM_MEMORY_RUNNING_CRITICAL ||
            level >= TRIM_MEMORY_BACKGROUND) {
            HandRuntime.stop("系统内存紧张，识别已暂停；原始采集继续")
            view.state = null; view.preview = null; view.world = null
        }
    }

    override fun onDestroy() {
        // Set before clearing the queue. After shutdown, already-submitted jobs still run but no
        // new ones are accepted, and those jobs see destroyed and stop their results.
        destroyed = true
        handler.removeCallbacksAndMessages(null)
        setup.shutdown()
        super.onDestroy()
    }
}
