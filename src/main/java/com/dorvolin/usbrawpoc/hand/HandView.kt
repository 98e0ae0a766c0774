/*
 * Draws a live stereo hand-tracking display. The top 36% of the height holds two camera tiles with
 * 2D keypoint overlays. Below them is a 3D panel where HandViewport projects 21-joint hand poses
 * over a reference grid, either in a local frame or, in worldMode, around an anchored world origin
 * with a camera marker. Values arrive through property setters that arm an expiry timer and
 * request a redraw, and onDraw reads whatever is current. Hold, quality and calibration labels are
 * derived at draw time from received timestamps against a 500 ms threshold, while touches in the
 * panel rotate, pan and zoom the viewport.
 */
package com.dorvolin.usbrawpoc.hand

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import com.dorvolin.usbrawpoc.ui.ThemePalette
import java.util.Locale
import kotlin.math.hypot
import kotlin.math.min

/**
 * All drawing shares one Paint and the scratch array xy, so each drawing step sets the paint
 * fields it relies on and consumes xy before the next projection overwrites it.
 */
class HandView(context: Context) : View(context) {
    var state: HandDisplay? = null
        set(value) {
            // Reassigning the same object does nothing. A non-null value that HandRealtime.fresh
            // rejects on arrival is ignored and the old value stays, while null is always
            // accepted.
            if (field === value) return
            if (value != null && !HandRealtime.fresh(value.received, System.nanoTime())) return
            field = value; scheduleExpiry(); postInvalidateOnAnimation()
        }
    var preview: HandPreview? = null
        set(value) {
            if (field === value) return
            if (value != null && !HandRealtime.fresh(value.received, System.nanoTime())) return
            // Preview only re-arms the timer and redraws when no state is held, because onDraw
            // takes images from state first and a preview would change nothing on screen.
            field = value; if (state == null) { scheduleExpiry(); postInvalidateOnAnimation() }
        }
    var world: WorldHands? = null
        set(value) {
            if (field === value) return
            field = value
            // Builds one label per side from the first joint of that side's first pose, formatted
            // with Locale.US so decimals use a dot; a wrist at (0.123, -0.5, 1.0) gives "左腕  X
            // 0.12  Y -0.50  Z 1.00 m". A missing pose or null world yields the name followed by a
            // dash.
            wristLabels = listOf("Left", "Right").map { side ->
                val wrist = value?.poses?.firstOrNull { it.side == side }?.joints?.firstOrNull()
                val name = if (side == "Left") "左腕" else "右腕"
                wrist?.let { "$name  X %.2f  Y %.2f  Z %.2f m".format(Locale.US, it.x, it.y, it.z) }
                    ?: "$name —"
            }
            value?.let { viewport.anchorWorld(it) }
            scheduleExpiry()
            postInvalidateOnAnimation()
        }
    private var touchX = 0f
    private var touchY = 0f
    private var span = 0f
    private var rotating = false
    private var fingers = 0
    /**
     * Each hook receives the frame's received time and the draw time, both System.nanoTime values,
     * and fires once per new frame, tracked by the matching last* field below.
     */
    internal var onFrameDrawn: ((Long, Long) -> Unit)? = null
    internal var onPreviewDrawn: ((Long, Long) -> Unit)? = null
    internal var onWorldDrawn: ((Long, Long) -> Unit)? = null
    private var lastDrawn = 0L
    private var lastPreviewDrawn = 0L
    private var lastWorldDrawn = 0L
    private var wristLabels = listOf("左腕 —", "右腕 —")
    /**
     * Timer body: re-arms for the next pending deadline, then redraws so a hold notice can appear
     * once its threshold has passed.
     */
    private val expiry = Runnable { scheduleExpiry(); invalidate() }
    // Pauses shorter than this produce no hold notice.
    private val holdNoticeNs = 500_000_000L

    /**
     * Arms one delayed redraw at the earliest moment a displayed timestamp turns 500 ms old. The
     * first deadline comes from state, else preview; the second follows world in world mode and
     * state otherwise. Passed deadlines are dropped, and nanoseconds become milliseconds plus 1 so
     * the redraw lands just after the threshold: a state received 200 ms ago gives 300_000_000 ns
     * and a 301 ms delay. With both deadlines past nothing is posted, which ends the cycle.
     */
    private fun scheduleExpiry() {
        removeCallbacks(expiry)
        val now = System.nanoTime()
        val skeletonFresh = state?.received
            ?: preview?.received
            ?: 0L
        var next = skeletonFresh + holdNoticeNs - now
        val worldFresh = if (worldMode) world?.received ?: 0L else state?.received ?: 0L
        val worldNext = worldFresh + holdNoticeNs - now
        if (next <= 0L) next = Long.MAX_VALUE
        if (worldNext > 0L) next = minOf(next, worldNext)
        if (next != Long.MAX_VALUE) postDelayed(expiry, next / 1_000_000L + 1L)
    }
    private val colors = ThemePalette.resolve(context)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val box = RectF()
    /**
     * Screen coordinates for 21 joints as (x, y) pairs; worldLine and single projections also
     * write into its first slots.
     */
    private val xy = FloatArray(42)
    private val grid = buildList {
        for (i in -4..4) {
            val o = i * 0.1
            add(V3(-0.15, o + 0.15, 0.05)); add(V3(-0.15, o + 0.15, 0.85))
            add(V3(-0.15, -0.25, o + 0.45)); add(V3(-0.15, 0.55, o + 0.45))
        }
    }
    private val density = resources.displayMetrics.density
    private fun dp(value: Float) = value * density
    internal val viewport = HandViewport()
    var worldMode = false

    // Touches below this line drive the 3-D stage and keep the parent from intercepting.
    private fun imageBottom() = height * 0.36f

    /**
     * Always returns true so the rest of the gesture keeps arriving. The GestureDetector sees
     * every event first, so double taps are detected independently of the manual handling below.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        gestures.onTouchEvent(event)

        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            // The region is chosen once per gesture at ACTION_DOWN: only touches starting below
            // the image tiles steer the viewport, and only then is the parent told not to
            // intercept.
            rotating = event.y > imageBottom()
            fingers = 0
            parent?.requestDisallowInterceptTouchEvent(rotating)
        }
        if (rotating) {
            val count = event.pointerCount
            val centerX = if (count > 1) (event.getX(0) + event.getX(1)) / 2f else event.x
            val centerY = if (count > 1) (event.getY(0) + event.getY(1)) / 2f else event.y
            val distance = if (count > 1) hypot((event.getX(1) - event.getX(0)).toDouble(),
                                               (event.getY(1) - event.getY(0)).toDouble()).toFloat() else 0f
            // Movement is applied only when the pointer count matches the previous event, so a
            // finger landing or lifting resets the baseline instead of causing a jump from the
            // centroid shift.
            if (event.actionMasked == MotionEvent.ACTION_MOVE && fingers == count) {
                if (count > 1) {
                    // Two fingers pan by the centroid shift as a fraction of the view width and
                    // panel height. They zoom by the ratio of the new finger distance to the
                    // previous one, e.g. 200 px to 250 px gives 1.25; a previous span of 1 px or
                    // less passes 1.0.
                    viewport.navigate((centerX - touchX).toDouble() / width.coerceAtLeast(1),
                                      (centerY - touchY).toDouble() / (height - imageBottom()).coerceAtLeast(1f),
                                      if (span > 1f) (distance / span).toDouble() else 1.0)
                } else {
                    // One finger rotates by 0.006 per dp moved, so a 100 dp drag passes 0.6
                    // whatever the screen density.
                    viewport.rotate((centerX - touchX) / density * 0.006, (centerY - touchY) / density * 0.006)
                }
                postInvalidateOnAnimation()
            }
            touchX = centerX; touchY = centerY; span = distance
            fingers = count
            // The lifting pointer is still counted in this event, so fingers is cleared to make
            // the next move only re-baseline.
            if (event.actionMasked == MotionEvent.ACTION_POINTER_UP) fingers = 0
        }
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            rotating = false
            fingers = 0
            parent?.requestDisallowInterceptTouchEvent(false)
        }
        return true
    }

    override fun performClick(): Boolean { super.performClick(); return true }

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true
        // Double taps on the image tiles return false and change nothing. In the panel the
        // viewport is reset, and in world mode the anchor is cleared and re-applied from the
        // current world value, if any.
        override fun onDoubleTap(e: MotionEvent): Boolean {
            if (e.y <= imageBottom()) return false
            viewport.reset()
            if (worldMode) {
                viewport.clearWorldAnchor()
                world?.let(viewport::anchorWorld)
            }
            invalidate()
            performClick()
            return true
        }
    })

    override fun onDetachedFromWindow() {
        // Drop display state and pending expiry so a detached view schedules no more work.
        removeCallbacks(expiry)
        state = null
        preview = null
        world = null
        // The setters above call scheduleExpiry, which can post the timer again, so it is removed
        // once more after clearing.
        removeCallbacks(expiry)
        super.onDetachedFromWindow()
    }

    /**
     * Projects both endpoints into xy[0..3] for a panel of height h and draws with the current
     * paint.
     */
    private fun worldLine(canvas: Canvas, a: V3, b: V3, h: Float) {
        viewport.project(a, width.toFloat(), h, xy, 0)
        viewport.project(b, width.toFloat(), h, xy, 2)
        canvas.drawLine(xy[0], xy[1], xy[2], xy[3], paint)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas); canvas.drawColor(colors.previewBg)
        val now = System.nanoTime()
        val s = state
        // freshState gates the frame callback, while recent (no older than 500 ms) drives the pose
        // hold notice and the bone labels.
        val freshState = s != null && HandRealtime.fresh(s.received, now)
        val recent = s != null && now - s.received <= holdNoticeNs
        val p = preview
        val images = s?.images ?: p?.images
        val shownReceived = s?.received ?: p?.received
        // The preview callback fires only while no state exists, matching which source supplies
        // the images.
        if (s == null && p != null && p.ns != lastPreviewDrawn && HandRealtime.fresh(p.received, now)) {
            lastPreviewDrawn = p.ns
            onPreviewDrawn?.invoke(p.received, now)
        }
        if (s != null && freshState && s.updated != lastDrawn) { lastDrawn = s.updated; onFrameDrawn?.invoke(s.received, now) }
        // Two tiles share the width with three gaps: width 1000 px with a 16 px gap gives half =
        // (1000 - 48) / 2 = 476 px.
        val gap = dp(8f); val half = (width - gap * 3) / 2f; val top = dp(30f); val bottom = imageBottom()
        for (eye in 0..1) {
            // The left slot draws tile 1 and the right slot draws tile 0; tile 1 carries the
            // left-eye label.
            val tile = 1 - eye
            val x0 = gap + eye * (half + gap)
            box.set(x0, top, x0 + half, bottom)
            paint.color = 0xFF18232F.toInt()
            canvas.drawRoundRect(box, dp(10f), dp(10f), paint)
            label(canvas, if (tile == 1) "左目 · 2D 检测" else "右目 · 2D 检测", x0 + dp(6f), dp(20f))
            val bitmap = images?.get(tile)
            if (bitmap != null && !bitmap.isRecycled) {
                // Fit-inside scale, centered in the slot: a 640×480 bitmap in a 476×300 slot gives
                // min(0.744, 0.625) = 0.625, so a 400×300 image offset 38 px horizontally.
                val scale = min(half / bitmap.width, (bottom - top) / bitmap.height)
                val x = x0 + (half - bitmap.width * scale) / 2f
                val y = top + (bottom - top - bitmap.height * scale) / 2f
                box.set(x, y, x + bitmap.width * scale, y + bitmap.height * scale)
                paint.alpha = 255
                canvas.drawBitmap(bitmap, null, box, paint)
                if (s != null) {
                    // Without a raw size for this tile, continue skips the overlay before
                    // canvas.save, so save and restore stay paired.
                    val (sourceWidth, sourceHeight) = s.rawSizes[tile] ?: continue
                    // Detection coordinates are source-image coordinates, rotated into the tile;
                    // the clip keeps them inside the drawn image.
                    canvas.save(); canvas.clipRect(box)
                    for (detection in s.detections[tile]) {
                        for (i in 0 until 21) {
                            val pt = detection.points[i]
                            // Turns each source point a quarter turn into bitmap space, in
                            // opposite directions for the two tiles. For a 640×480 source, point
                            // (0, 0) lands at the right edge of tile 0 (x = 479/480 of the width)
                            // and at the bottom of tile 1 (y = 639/640 of the height).
                            val tileX = (if (tile == 0) sourceHeight - 1 - pt.y else pt.y).toDouble() / sourceHeight * bitmap.width
                            val tileY = (if (tile == 0) pt.x else sourceWidth - 1 - pt.x).toDouble() / sourceWidth * bitmap.height
                            xy[i * 2] = (x + tileX * scale).toFloat(); xy[i * 2 + 1] = (y + tileY * scale).toFloat()
                        }
                        paint.color = handColor(detection.side)
                        paint.strokeWidth = dp(0.75f); paint.strokeCap = Paint.Cap.ROUND
                        for ((a, b) in HAND_BONES) canvas.drawLine(xy[a * 2], xy[a * 2 + 1], xy[b * 2], xy[b * 2 + 1], paint)
                        for (i in 0 until 21) canvas.drawCircle(xy[i * 2], xy[i * 2 + 1], dp(0.95f), paint)
                    }
                    canvas.restore()
                }
            } else label(canvas, "等待画面", x0 + dp(12f), (top + bottom) / 2f, 12f)
        }
        // Shown when the displayed frame, from state or preview, is older than 500 ms.
        if (shownReceived != null && now - shownReceived > holdNoticeNs) label(canvas, "画面保持", width - dp(74f), dp(20f), 10f)

        val footerTop = bottom + dp(12f)
        // World mode reserves more bottom space for the two wrist lines.
        val panelBottom = height - dp(if (worldMode) 62f else 28f)
        label(canvas, if (worldMode) "世界坐标 · 双手 3D" else "双手 3D",
              gap, footerTop + dp(16f))
        val world = this.world
        val worldHold = world != null && now - world.received > holdNoticeNs
        if (worldMode && world != null && worldHold) label(canvas, "姿态保持", width - dp(74f), footerTop + dp(16f), 10f)
        if (!worldMode && s != null && !recent) label(canvas, "姿态保持", width - dp(74f), footerTop + dp(16f), 10f)
        // This notice shares the hold notice's position and appears only when no hold is shown;
        // any quality other than tracking or imu_only gets the degraded label.
        if (worldMode && world != null && !worldHold && world.quality != "tracking") {
            label(canvas, if (world.quality == "imu_only") "惯性外推" else "定位退化",
                  width - dp(74f), footerTop + dp(16f), 10f, 0xFFCBA76B.toInt())
        }
        val poses = if (worldMode) world?.poses.orEmpty() else s?.poses.orEmpty()
        if (worldMode && world != null && HandRealtime.fresh(world.received, now) && world.ns != lastWorldDrawn) {
            lastWorldDrawn = world.ns; onWorldDrawn?.invoke(world.received, now)
        }
        // Bone labels always read the state's poses, in world mode too, and use recency rather
        // than freshness.
        val leftPose = s?.poses.orEmpty().firstOrNull { it.side == "Left" }
        label(canvas, boneLabel("Left", leftPose, recent), gap, footerTop + dp(35f),
              color = handColor("Left"))
        val rightPose = s?.poses.orEmpty().firstOrNull { it.side == "Right" }
        label(canvas, boneLabel("Right", rightPose, recent), width * 0.5f, footerTop + dp(35f),
              color = handColor("Right"))
        // Clips to the 3D panel and moves the origin to its top, so projections use panel-local
        // coordinates; h is kept at least 1 px.
        canvas.save(); canvas.clipRect(0f, footerTop + dp(43f), width.toFloat(), panelBottom)
        canvas.translate(0f, footerTop + dp(43f))
        val h = (panelBottom - footerTop - dp(43f)).coerceAtLeast(1f)
        paint.color = 0xFF243340.toInt(); paint.strokeWidth = dp(0.6f)
        if (worldMode && world == null)
            label(canvas, "等待同帧定位 · RGB 识别继续", gap, h * 0.5f, 12f)
        val anchor = viewport.worldOrigin
        if (worldMode && anchor != null) {
            // 13 lines each way, 0.1 apart, spanning ±0.6 around the anchor in a plane offset 0.8
            // below it in z.
            for (i in -6..6) {
                val o = i * 0.1
                worldLine(canvas, V3(anchor.x + o, anchor.y - 0.6, anchor.z - 0.8),
                          V3(anchor.x + o, anchor.y + 0.6, anchor.z - 0.8), h)
                worldLine(canvas, V3(anchor.x - 0.6, anchor.y + o, anchor.z - 0.8),
                          V3(anchor.x + 0.6, anchor.y + o, anchor.z - 0.8), h)
            }
            // Three 0.15-long axes start from a corner point, and each is labelled at its tip. The
            // tip is projected again because worldLine leaves it in xy[2..3] while the label reads
            // xy[0..1].
            val origin = V3(anchor.x - 0.35, anchor.y - 0.35, anchor.z - 0.8)
            for ((i, axis) in listOf(V3(0.15, 0.0, 0.0), V3(0.0, 0.15, 0.0),
                                     V3(0.0, 0.0, 0.15)).withIndex()) {
                paint.color = intArrayOf(0xFFB35B63.toInt(), 0xFF69A38A.toInt(), 0xFF397FA8.toInt())[i]
                paint.strokeWidth = dp(1.2f)
                worldLine(canvas, origin, origin + axis, h)
                viewport.project(origin + axis, width.toFloat(), h, xy, 0)
                label(canvas, listOf("X", "Y", "Z")[i], xy[0] + dp(3f), xy[1],
                      10f, paint.color)
            }
            if (world != null) {
                // Camera marker: a dot at the camera position and a short line along world.forward
                // scaled by 0.1.
                viewport.project(world.camera, width.toFloat(), h, xy, 0)
                paint.color = 0xFF8AA0B2.toInt(); canvas.drawCircle(xy[0], xy[1], dp(4f), paint)
                paint.strokeWidth = dp(1f); worldLine(canvas, world.camera,
                    world.camera + world.forward * 0.1, h)
            }
        }
        if (!worldMode) for (i in 0 until grid.size step 2) {
            viewport.project(grid[i], width.toFloat(), h, xy, 0); viewport.project(grid[i + 1], width.toFloat(), h, xy, 2)
            canvas.drawLine(xy[0], xy[1], xy[2], xy[3], paint)
        }
        for (pose in poses) {
            for (i in 0 until 21) viewport.project(pose.joints[i], width.toFloat(), h, xy, i * 2)
            for ((a, b) in HAND_BONES) {
                // A bone gets the side color only when the pose is not predicted and both of its
                // joints were observed; otherwise it is drawn in neutral gray. Joints always use
                // the side color.
                paint.color = if (!pose.predicted && pose.observed[a] && pose.observed[b]) {
                    handColor(pose.side)
                } else 0xFF758696.toInt()
                paint.strokeWidth = dp(1.6f)
                canvas.drawLine(xy[a * 2], xy[a * 2 + 1], xy[b * 2], xy[b * 2 + 1], paint)
            }
            paint.color = handColor(pose.side)
            for (i in 0 until 21) canvas.drawCircle(xy[i * 2], xy[i * 2 + 1], dp(2f), paint)
        }
        canvas.restore()
        if (worldMode) {
            label(canvas, wristLabels[0], gap, height - dp(43f),
                  color = handColor("Left"), size = 10f)
            label(canvas, wristLabels[1], gap, height - dp(27f),
                  color = handColor("Right"), size = 10f)
        }
        label(canvas, if (worldMode) "世界系 · 米 · 网格 10 cm · 双击回到设备" else "单指旋转 · 双指平移/缩放 · 双击复位",
              gap, height - dp(10f), size = 10f)
    }

    /**
     * Unknown sides get the same neutral gray used for unconfirmed bones.
     */
    private fun handColor(side: String) = when (side) {
        "Left" -> 0xFF397FA8.toInt()
        "Right" -> 0xFFB35B63.toInt()
        else -> 0xFF758696.toInt()
    }

    /**
     * Checks run in order: no pose; then a rejected observation, which wins even when fresh; then
     * a fresh observed pose, reporting calibration progress out of 8 or bone updates out of 20.
     * Otherwise the pose is stale or predicted and is labelled as held when any constraint is set,
     * or as waiting when uncalibrated.
     */
    private fun boneLabel(side: String, pose: HandPose?, fresh: Boolean): String {
        val name = if (side == "Left") "左手" else "右手"
        val state = when {
            pose == null -> "未检测到"
            pose.constraint == HandConstraint.REJECTED_HOLD -> "异常观测 · 姿态保持"
            fresh && !pose.predicted -> when {
                !pose.templateReady && pose.constraint == HandConstraint.APPLIED ->
                    "骨长约束 · 校准 ${pose.calibrationSamples}/8"
                !pose.templateReady -> "等待骨长样本 · 未约束"
                pose.updatedBones > 0 -> "骨长更新中 ${pose.updatedBones}/20"
                else -> "骨长约束生效"
            }
            pose.constraint != HandConstraint.UNCALIBRATED -> "约束姿态保持"
            else -> "等待样本 · 未约束"
        }
        return "$name · $state"
    }

    /**
     * Sets color, text size and style on the shared paint, so later shape drawing must set its own
     * color. Size is in sp, scaled by scaledDensity so it follows the user's font scale.
     */
    private fun label(canvas: Canvas, text: String, x: Float, y: Float, size: Float = 11f, color: Int = 0xFFA4B4C4.toInt()) {
        paint.color = color; paint.textSize = size * resources.displayMetrics.scaledDensity; paint.style = Paint.Style.FILL
        canvas.drawText(text, x, y, paint)
    }
}
