/*
 * Runs a full-screen USB (UVC) camera capture flow: it asks for the camera permission, previews
 * the camera onto a TextureView through one CameraUvcStrategy, and turns the latest NV21 preview
 * frame into a JPEG that the user can review before handing it over. Device callbacks and a
 * status-bus observer write Compose state, and keyed LaunchedEffects react to that state to start,
 * stop and resize the preview and to push image settings. When the camera rejects the requested
 * size, one negotiation pass picks a size from the camera's own list, stores it per vendor/product
 * pair and restarts the preview at that size. Image-control values are applied live and stored in
 * the same preferences file under "ctl_" keys.
 */
package com.gallazo.snapdragonlab.ui.camera

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.graphics.YuvImage
import android.hardware.usb.UsbDevice
import android.net.Uri
import android.provider.Settings
import android.view.TextureView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.jiangdg.ausbc.callback.IDeviceConnectCallBack
import com.jiangdg.ausbc.callback.IPreviewDataCallBack
import com.jiangdg.ausbc.camera.CameraUvcStrategy
import com.jiangdg.ausbc.camera.bean.CameraRequest
import com.jiangdg.ausbc.camera.bean.CameraStatus
import com.jiangdg.ausbc.utils.bus.EventBus
import com.serenegiant.usb.USBMonitor
import com.serenegiant.usb.UVCCamera
import com.gallazo.snapdragonlab.ui.theme.BrandTeal
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.delay

// Preview size requested before the camera's own sizes are known.
private const val START_WIDTH = 640
private const val START_HEIGHT = 480
// Upper bound when picking the largest preview size the camera reports.
private const val MAX_NEGOTIATED_WIDTH = 1920
private const val MAX_NEGOTIATED_HEIGHT = 1080

// Midpoint of the 0..100 control sliders, used when nothing is saved yet.
private const val CONTROL_DEFAULT = 50f

/**
 * Each entry pairs a key and a label with a lambda that writes an integer to the strategy. The key
 * names both the controlValues entry and the "ctl_" preference. This one list drives the
 * first-frame restore, the slider panel and Reset, so an added entry shows up in all three.
 */
private val UVC_CONTROLS = listOf(
    UvcControl("brightness", "Brightness") { s, v -> s.setBrightness(v) },
    UvcControl("contrast", "Contrast") { s, v -> s.setContrast(v) },
    UvcControl("saturation", "Saturation") { s, v -> s.setSaturation(v) },
    UvcControl("hue", "Hue") { s, v -> s.setHue(v) },
    UvcControl("sharpness", "Sharpness") { s, v -> s.setSharpness(v) },
    UvcControl("gamma", "Gamma") { s, v -> s.setGamma(v) },
    UvcControl("gain", "Gain / exposure") { s, v -> s.setGain(v) },
    UvcControl("zoom", "Zoom") { s, v -> s.setZoom(v) },
)

// There is no public setter for focus, so reach the active UVCCamera through
// the strategy's private field and change it directly.
private fun uvcCameraOf(strategy: CameraUvcStrategy): UVCCamera? = runCatching {
    // getDeclaredField only sees fields declared on CameraUvcStrategy itself. A missing field, a
    // failed access or a value that is not a UVCCamera all end as null, so every caller's
    // ?.setFocus silently does nothing.
    val field = CameraUvcStrategy::class.java.getDeclaredField("mUVCCamera")
    field.isAccessible = true
    field.get(strategy) as? UVCCamera
}.getOrNull()

/**
 * Full-screen capture from a USB (UVC) camera, with a review step before the
 * JPEG is handed to [onPhotoTaken].
 */
@Composable
fun TakePhotoScreen(
    onPhotoTaken: (fileName: String, jpegBytes: ByteArray) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Bound once so the same surface is reused across every preview restart.
    val textureView = remember { TextureView(context) }

    var previewActive by remember { mutableStateOf(false) }
    var statusText by remember { mutableStateOf("Waiting for USB camera…") }
    var busy by remember { mutableStateOf(false) }
    var errorText by remember { mutableStateOf<String?>(null) }
    // Non-null switches the screen to the review layout further down. Retake sets it back to null.
    var photo by remember { mutableStateOf<ByteArray?>(null) }
    // Set and cleared by the TextureView listener. Together with the preview size it keys the
    // effect that starts the preview, and while it is null that effect does nothing.
    var surfaceTexture by remember { mutableStateOf<SurfaceTexture?>(null) }
    // These are both the requested preview size and the dimensions used to encode the captured
    // frame, so they must describe the frames held in latestFrame.
    var previewWidth by remember { mutableStateOf(START_WIDTH) }
    var previewHeight by remember { mutableStateOf(START_HEIGHT) }
    // Set once a size has been picked from the camera's list, so a second
    // size error is reported instead of renegotiated.
    var triedNegotiation by remember { mutableStateOf(false) }
    // String form of UsbDevice.deviceId, passed to switchCamera by Try again. When it is null, Try
    // again unregisters and registers the strategy instead.
    var deviceId by remember { mutableStateOf<String?>(null) }
    // Set when USB access is refused. It hides the spinner and shows the Try again hint and
    // button.
    var awaitingUsbPermission by remember { mutableStateOf(false) }
    // True from the moment a negotiated size is queued until the resize effect finishes. While it
    // is set, the detach and disconnect callbacks return early and leave the frame, the device id
    // and the status untouched.
    var restartingForSize by remember { mutableStateOf(false) }
    var pendingSize by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    // One private file holds both the per-camera sizes, stored as "WxH" under sizeKey, and the
    // image-control values.
    val prefs = remember { context.getSharedPreferences("snap_uvc_camera", Context.MODE_PRIVATE) }
    // Preference key under which the negotiated size of the connected camera is stored.
    var sizeKey by remember { mutableStateOf<String?>(null) }

    var controlsOpen by remember { mutableStateOf(false) }
    // Seeded once from preferences, with 50 for any missing key. Example: a saved ctl_gain of 72.0
    // puts the Gain slider at 72 and sends 72 to the camera once the first frame arrives.
    val controlValues = remember {
        mutableStateMapOf<String, Float>().apply {
            UVC_CONTROLS.forEach { put(it.key, prefs.getFloat("ctl_${it.key}", CONTROL_DEFAULT)) }
        }
    }
    // Defaults are automatic white balance and automatic focus on, with manual focus held at the
    // midpoint until it is used.
    var autoWhiteBalance by remember { mutableStateOf(prefs.getBoolean("ctl_auto_wb", true)) }
    var autoFocus by remember { mutableStateOf(prefs.getBoolean("ctl_auto_focus", true)) }
    var focusValue by remember { mutableStateOf(prefs.getFloat("ctl_focus", CONTROL_DEFAULT)) }

    // Written from the camera callbacks, drawn on the main thread.
    val logs = remember { mutableStateListOf<String>() }
    // A one-slot array rather than Compose state, so overwriting it on every preview frame causes
    // no recomposition. Only the shutter reads it. It is cleared on each preview start, detach and
    // disconnect.
    val latestFrame = remember { arrayOfNulls<ByteArray>(1) }
    // Becomes true on the first non-null frame after each reset. It gates the shutter, the
    // settings button and panel, and the waiting overlay. The check before the assignment avoids a
    // state write on every frame.
    var hasFrame by remember { mutableStateOf(false) }

    // Keeps only the last 12 log lines.
    fun logEvent(message: String) {
        logs.add(message)
        // Example: a 13th message makes the size 13, so the entry at index 0 is removed and 12
        // remain.
        if (logs.size > 12) logs.removeAt(0)
    }

    // Checked once on the first composition. Later changes come only from the launcher result.
    var hasPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        )
    }
    // How many answers the prompt has given, so a "don't ask again" denial, where Android
    // suppresses the system prompt, can be told apart from a first refusal or a dismissed prompt.
    var requestCount by remember { mutableStateOf(0) }
    val activity = context as? Activity
    // Example: after the first denial requestCount is 1, so Grant permission is still offered even
    // if the rationale check is false. After a second denial it is 2, and if the rationale check
    // is false, Open Settings replaces it. A context that is not an Activity never counts as
    // blocked.
    val permanentlyDenied = requestCount > 1 &&
        !hasPermission &&
        activity != null &&
        !activity.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
    // Each result increments requestCount and sets hasPermission. A grant recomposes the screen
    // past the early return below.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        requestCount++
        hasPermission = granted
    }
    // Keyed on Unit, so the automatic prompt fires only when the screen enters composition. Later
    // prompts come from the Grant permission button.
    LaunchedEffect(Unit) {
        if (!hasPermission) {
            // Only answers are counted, so the first prompt and its answer never count as blocked.
            permissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }
    // Until permission is granted the function returns here, so the strategy, its listeners and
    // the preview effects are not created. They start on the recomposition that follows a grant.
    if (!hasPermission) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "Camera permission is needed to take a photo.",
                color = Color.White,
            )
            if (permanentlyDenied) {
                Text(
                    "Android is blocking the in-app prompt. Open Settings and allow Camera there.",
                    color = Color.White,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
            Row(modifier = Modifier.padding(top = 16.dp)) {
                if (permanentlyDenied) {
                    // Opens this app's system details page. The cast relies on permanentlyDenied,
                    // which is only true when the context is an Activity.
                    Button(onClick = {
                        val host = context as Activity
                        host.startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", host.packageName, null),
                            )
                        )
                    }) { Text("Open Settings") }
                } else {
                    Button(onClick = {
                        permissionLauncher.launch(Manifest.permission.CAMERA)
                    }) { Text("Grant permission") }
                }
                OutlinedButton(onClick = onDismiss, modifier = Modifier.padding(start = 8.dp)) { Text("Close") }
            }
        }
        return
    }

    // Created after the permission check and kept for the screen's lifetime. Every effect and
    // handler below uses this one instance.
    val strategy = remember { CameraUvcStrategy(context) }

    // Once frames arrive, push the saved image settings to the camera.
    LaunchedEffect(hasFrame) {
        // Because it is keyed on hasFrame, this reruns each time the flag goes false and back to
        // true, so settings are reapplied after every preview restart or reconnection. The false
        // pass returns at once.
        if (!hasFrame) return@LaunchedEffect
        runCatching {
            // All writes share one runCatching, so a throwing setter skips the ones after it.
            // Manual focus is sent only with auto focus off, through the reflected UVCCamera.
            for (c in UVC_CONTROLS) c.apply(strategy, (controlValues[c.key] ?: CONTROL_DEFAULT).toInt())
            strategy.setAutoWhiteBalance(autoWhiteBalance)
            strategy.setAutoFocus(autoFocus)
            if (!autoFocus) uvcCameraOf(strategy)?.setFocus(focusValue.toInt())
        }
    }

    // Both listeners are attached before register() is called. The returned UvcStrategyDisposable
    // is what Compose disposes when the screen leaves composition.
    DisposableEffect(Unit) {
        strategy.addPreviewDataCallBack(object : IPreviewDataCallBack {
            override fun onPreviewData(
                data: ByteArray?,
                width: Int,
                height: Int,
                format: IPreviewDataCallBack.DataFormat,
            ) {
                if (data == null) return
                // The buffer is stored as received, with no copy. The shutter later reads it
                // together with previewWidth and previewHeight.
                latestFrame[0] = data
                if (!hasFrame) hasFrame = true
            }
        })
        strategy.setDeviceConnectStatusListener(object : IDeviceConnectCallBack {
            override fun onAttachDev(device: UsbDevice?) {
                logEvent("attached ${device?.deviceName}")
                statusText = "Requesting USB access…"
            }

            override fun onDetachDec(device: UsbDevice?) {
                logEvent("detached ${device?.deviceName}")
                // While a size restart is pending, this event leaves the state untouched.
                // Otherwise it resets to the waiting state, and a null deviceId makes Try again
                // re-register rather than switch.
                if (restartingForSize) return
                previewActive = false
                hasFrame = false
                latestFrame[0] = null
                deviceId = null
                statusText = "Waiting for USB camera…"
            }

            override fun onConnectDev(device: UsbDevice?, ctrlBlock: USBMonitor.UsbControlBlock?) {
                if (device == null) return
                awaitingUsbPermission = false
                deviceId = device.deviceId.toString()
                // Keyed by vendor and product id, so the saved size follows the camera model and
                // not the port or deviceId. Example: vendor 10 and product 20 give "size_10_20".
                val key = "size_${device.vendorId}_${device.productId}"
                sizeKey = key
                // Reuse a size negotiated earlier for this camera.
                val saved = prefs.getString(key, null)?.split("x")?.mapNotNull { it.toIntOrNull() }
                // Example: "1280x720" sets the size to 1280x720 and marks negotiation done, so a
                // later rejection shows the supported list instead of renegotiating. A size change
                // also relaunches the start effect if the surface exists.
                if (saved != null && saved.size == 2) {
                    triedNegotiation = true
                    previewWidth = saved[0]
                    previewHeight = saved[1]
                } else {
                    // A camera with no saved size gets its own negotiation.
                    triedNegotiation = false
                }
                logEvent("connected ${device.deviceName}")
                statusText = "Starting camera…"
            }

            override fun onDisConnectDec(device: UsbDevice?, ctrlBlock: USBMonitor.UsbControlBlock?) {
                logEvent("disconnected ${device?.deviceName}")
                // Same guard as onDetachDec, but deviceId and the status text are kept, so Try
                // again can still target this device.
                if (restartingForSize) return
                previewActive = false
                hasFrame = false
                latestFrame[0] = null
            }

            override fun onCancelDev(device: UsbDevice?) {
                logEvent("USB access not granted")
                awaitingUsbPermission = true
                statusText = "USB access was not granted."
            }
        })
        strategy.register()
        UvcStrategyDisposable(strategy)
    }

    DisposableEffect(Unit) {
        // Every value on this key is cast to CameraStatus, and its code picks the branch. Codes
        // not listed here are ignored.
        val statusBus = EventBus.with<Any?>("camera-status")
        val statusObserver = Observer<Any?> { status ->
            when ((status as CameraStatus).code) {
                // The requested preview size was rejected.
                -2 -> {
                    previewActive = false
                    // This is the first rejection since connect for a camera with no saved size,
                    // so it negotiates once. A repeated rejection, or the rejection of a saved
                    // size, shows the camera's supported list instead.
                    if (!triedNegotiation) {
                        triedNegotiation = true
                        val sizes = runCatching { strategy.getAllPreviewSizes() }.getOrNull()?.filterNotNull()
                        // Largest size within the bound, or the smallest offered if none fits.
                        val best = sizes
                            ?.filter { it.width <= MAX_NEGOTIATED_WIDTH && it.height <= MAX_NEGOTIATED_HEIGHT }
                            ?.maxByOrNull { it.width.toLong() * it.height }
                            ?: sizes?.minByOrNull { it.width.toLong() * it.height }
                        // Example: 640x480, 1280x720 and 2592x1944 leave the first two within
                        // 1920x1080, and 1280x720 wins with 921,600 pixels. If only 2592x1944 and
                        // 3840x2160 were offered, the smaller 2592x1944 is chosen.
                        if (best != null) {
                            statusText = "Switching to ${best.width}x${best.height}…"
                            logEvent("negotiated ${best.width}x${best.height}")
                            // Saved before the restart so the next connection of this model skips
                            // negotiation. If sizeKey is null, nothing is stored.
                            sizeKey?.let { key ->
                                runCatching { prefs.edit().putString(key, "${best.width}x${best.height}").apply() }
                            }
                            // restartingForSize is set before pendingSize, so callbacks caused by
                            // the upcoming stop are ignored. The pendingSize change launches the
                            // resize effect.
                            restartingForSize = true
                            pendingSize = best.width to best.height
                        } else {
                            errorText = "This camera didn't report any usable preview size. " + (status.message ?: "")
                        }
                    } else {
                        val supported = runCatching { strategy.getAllPreviewSizes() }.getOrNull()
                            ?.filterNotNull()
                            ?.joinToString(", ") { "${it.width}x${it.height}" }
                        errorText = "Camera rejected ${previewWidth}x$previewHeight. Supported: ${supported ?: "unknown"}"
                    }
                }
                // Camera error.
                -1 -> {
                    previewActive = false
                    errorText = "Camera error: " + (status.message ?: "unknown")
                }
                // Preview started.
                1 -> {
                    previewActive = true
                    errorText = null
                    awaitingUsbPermission = false
                    logEvent("preview started ${previewWidth}x$previewHeight")
                    statusText = "Camera connected."
                }
                // Preview stopped.
                2 -> {
                    previewActive = false
                    logEvent("preview stopped")
                }
            }
        }
        // observeForever has no lifecycle owner, so the observer stays attached until it is
        // removed on dispose.
        statusBus.observeForever(statusObserver)
        LiveDataObserverDisposable(statusBus, statusObserver)
    }

    // Apply a negotiated size: stop the preview, give the camera time to settle,
    // then change the size, which restarts the preview below.
    LaunchedEffect(pendingSize) {
        // Keyed on pendingSize. Clearing it at the end relaunches this effect, which then returns
        // at once. A new pair set during the delay cancels the running block and starts over with
        // that pair.
        val pending = pendingSize ?: return@LaunchedEffect
        strategy.stopPreview()
        // A 1200 ms pause between stop and resize. restartingForSize stays true throughout, so a
        // detach or disconnect in this window is ignored.
        delay(1200)
        val (nw, nh) = pending
        // Writing the size relaunches the start effect below with the new dimensions.
        previewWidth = nw
        previewHeight = nh
        pendingSize = null
        restartingForSize = false
    }

    // (Re)start the preview once the surface exists and whenever the size changes.
    LaunchedEffect(surfaceTexture, previewWidth, previewHeight) {
        val texture = surfaceTexture ?: return@LaunchedEffect
        // The old frame is dropped because its byte length matches the previous size, and encoding
        // it with the new dimensions would fail or misread it.
        latestFrame[0] = null
        hasFrame = false
        // This is the only startPreview call. A new surface, a saved size on connect and a
        // negotiated size all pass through here. Before any of those, the request is 640x480.
        strategy.startPreview(
            CameraRequest.Builder()
                .setPreviewWidth(previewWidth)
                .setPreviewHeight(previewHeight)
                .create(),
            texture,
        )
    }

    // Review the captured photo before it is handed over, so a better one can be retaken.
    photo?.let { data ->
        val preview = remember(data) {
            // Remembered per byte array, so decoding runs once per capture. If decoding returns
            // null, the image area stays empty but both buttons still work.
            BitmapFactory.decodeByteArray(data, 0, data.size)
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),
        ) {
            Box(
                modifier = Modifier.weight(1f).fillMaxWidth(),
            ) {
                preview?.let {
                    Image(
                        bitmap = it.asImageBitmap(),
                        contentDescription = "Captured photo",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.Black)
                    .padding(16.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
            ) {
                // Clearing photo brings back the live layout. The remembered TextureView is
                // attached again, so its listener sets surfaceTexture once a surface exists.
                OutlinedButton(onClick = { photo = null }) { Text("Retake") }
                Button(
                    onClick = {
                        onPhotoTaken("photo_${System.currentTimeMillis()}.jpg", data)
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = BrandTeal),
                ) { Text("Use photo") }
            }
        }
        // The review layout replaces the live layout entirely.
        return
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        // The factory installs the listener on the remembered TextureView. The listener is the
        // only writer of surfaceTexture, which drives the preview start.
        AndroidView(
            factory = {
                textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
                        surfaceTexture = texture
                    }

                    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
                    }

                    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
                        surfaceTexture = null
                        // Returning true lets the TextureView release the SurfaceTexture itself.
                        // The state is cleared first, so the start effect never receives the
                        // released texture.
                        return true
                    }

                    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {
                    }
                }
                textureView
            },
            modifier = Modifier.fillMaxSize(),
        )

        IconButton(
            onClick = onDismiss,
            modifier = Modifier.align(Alignment.TopStart).padding(16.dp),
        ) {
            Text("✕", color = Color.White)
        }
        // Enabled only while hasFrame is true, matching the panel condition below.
        IconButton(
            onClick = { controlsOpen = !controlsOpen },
            modifier = Modifier.align(Alignment.TopEnd).padding(16.dp),
            enabled = hasFrame,
        ) {
            Icon(
                Icons.Filled.Tune,
                contentDescription = "Image settings",
                tint = if (hasFrame) Color.White else Color.White.copy(alpha = 0.4f),
            )
        }
        // If frames stop, the panel hides but controlsOpen is kept, so it reappears when frames
        // return.
        if (controlsOpen && hasFrame) {
            // Panel along the right edge so the live feed stays visible while adjusting.
            Column(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .fillMaxHeight()
                    .width(320.dp)
                    .background(Color.Black.copy(alpha = 0.82f))
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
            ) {
                Text("Image Settings", color = Color.White, style = MaterialTheme.typography.titleSmall)
                Text(
                    "Saved for this camera.",
                    color = Color.White.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
                // Applied live while dragging, saved when the drag ends.
                for (c in UVC_CONTROLS) {
                    val value = controlValues[c.key] ?: CONTROL_DEFAULT
                    Text("${c.label}: ${value.toInt()}",
                        color = Color.White, style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(top = 8.dp))
                    // Each drag step writes to the camera through the entry's lambda, truncated to
                    // an integer, so 63.8 becomes 63. Only the end of a drag writes the
                    // preference.
                    Slider(
                        value = value, valueRange = 0f..100f,
                        onValueChange = { nv ->
                            controlValues[c.key] = nv
                            runCatching { c.apply(strategy, nv.toInt()) }
                        },
                        onValueChangeFinished = {
                            runCatching {
                                prefs.edit().putFloat("ctl_${c.key}", controlValues[c.key] ?: CONTROL_DEFAULT).apply()
                            }
                        },
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
                    Text("Auto white balance", color = Color.White, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                    // The state changes even if the camera write throws. The preference write
                    // shares that runCatching, so a failed camera write also skips saving.
                    Switch(checked = autoWhiteBalance, onCheckedChange = { b ->
                        autoWhiteBalance = b; runCatching { strategy.setAutoWhiteBalance(b); prefs.edit().putBoolean("ctl_auto_wb", b).apply() }
                    })
                }
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    Text("Auto focus", color = Color.White, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                    // Turning auto focus off sends the stored manual focus value at once, so the
                    // camera matches the focus slider.
                    Switch(checked = autoFocus, onCheckedChange = { b ->
                        autoFocus = b; runCatching { strategy.setAutoFocus(b); prefs.edit().putBoolean("ctl_auto_focus", b).apply()
                            if (!b) uvcCameraOf(strategy)?.setFocus(focusValue.toInt()) }
                    })
                }
                Text(
                    if (autoFocus) "Focus (turn off auto focus to use)" else "Focus: ${focusValue.toInt()}",
                    color = if (autoFocus) Color.White.copy(alpha = 0.4f) else Color.White,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 8.dp),
                )
                // Disabled while auto focus is on. Writes go through the reflected UVCCamera, so
                // nothing is sent when that lookup returns null.
                Slider(
                    value = focusValue, valueRange = 0f..100f, enabled = !autoFocus,
                    onValueChange = { focusValue = it; runCatching { uvcCameraOf(strategy)?.setFocus(it.toInt()) } },
                    onValueChangeFinished = { runCatching { prefs.edit().putFloat("ctl_focus", focusValue).apply() } },
                )
                // Return every control and the focus to the midpoint.
                OutlinedButton(onClick = {
                    for (c in UVC_CONTROLS) { controlValues[c.key] = CONTROL_DEFAULT; runCatching { c.apply(strategy, CONTROL_DEFAULT.toInt()); prefs.edit().putFloat("ctl_${c.key}", CONTROL_DEFAULT).apply() } }
                    focusValue = CONTROL_DEFAULT; runCatching { if (!autoFocus) uvcCameraOf(strategy)?.setFocus(CONTROL_DEFAULT.toInt()); prefs.edit().putFloat("ctl_focus", CONTROL_DEFAULT).apply() }
                }, modifier = Modifier.padding(top = 12.dp)) { Text("Reset") }
            }
        }

        // Connection status while no frame has arrived and nothing has failed.
        if (!hasFrame && errorText == null) {
            Column(
                modifier = Modifier.align(Alignment.Center).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The spinner is shown while connecting and hidden while waiting on the user's USB
                // permission choice.
                if (!awaitingUsbPermission) {
                    CircularProgressIndicator(color = Color.White)
                }
                Text(statusText, color = Color.White, modifier = Modifier.padding(top = 12.dp))
                if (awaitingUsbPermission) {
                    Text(
                        "Tap below and choose OK on the USB permission prompt. " +
                            "Ticking \"use by default\" stops it asking again.",
                        color = Color.White,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                    // With a known deviceId, switchCamera asks for that device again. Without one,
                    // the strategy is unregistered and registered from scratch.
                    Button(
                        onClick = {
                            val id = deviceId
                            logEvent("re-requesting USB access")
                            awaitingUsbPermission = false
                            statusText = "Requesting USB access…"
                            if (id != null) {
                                strategy.switchCamera(id)
                            } else {
                                strategy.unRegister()
                                strategy.register()
                            }
                        },
                        modifier = Modifier.padding(top = 12.dp),
                    ) { Text("Try again") }
                }
                // Log lines appear only in this waiting overlay, so they disappear once a frame
                // arrives or an error is set.
                if (logs.isNotEmpty()) {
                    Text(
                        logs.joinToString("\n"),
                        color = Color.White.copy(alpha = 0.6f),
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(top = 16.dp),
                    )
                }
            }
        }

        // A local copy of errorText, so the null check below smart-casts it to String.
        val err = errorText
        if (err != null) {
            Text(
                err,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.align(Alignment.Center).padding(24.dp),
            )
        }

        if (busy) {
            CircularProgressIndicator(
                color = Color.White,
                modifier = Modifier.align(Alignment.Center),
            )
        }

        // Shutter, usable once a frame has arrived and no capture is running.
        val shootEnabled = hasFrame && !busy

        // Encoding runs inside the click handler with the current previewWidth and previewHeight.
        // This is why each preview restart clears latestFrame first. busy is set and cleared
        // within the same handler.
        IconButton(
            onClick = {
                val frame = latestFrame[0]
                if (frame == null) {
                    errorText = "No frame from the camera yet — give it a moment and try again."
                    return@IconButton
                }
                busy = true
                errorText = null
                val encoded = runCatching { nv21ToJpeg(frame, previewWidth, previewHeight) }
                busy = false
                encoded
                    .onSuccess { photo = it }
                    .onFailure {
                        // The frame length and size are in the message, so a mismatch shows up.
                        // Example: 460,800 bytes (a 640x480 frame) at 1280x720, which needs
                        // 1,382,400.
                        errorText = "Could not encode the photo (${frame.size} bytes at ${previewWidth}x$previewHeight). ${it.message.orEmpty()}"
                        logEvent("encode failed: ${frame.size} bytes @ ${previewWidth}x$previewHeight")
                    }
            },
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 32.dp)
                .size(72.dp)
                .background(if (hasFrame) BrandTeal else Color.Gray, CircleShape),
            enabled = shootEnabled,
        ) {
            Text("📷", color = Color.White)
        }
    }
}

// Encodes an NV21 frame of the given size as a JPEG.
private fun nv21ToJpeg(nv21: ByteArray, width: Int, height: Int): ByteArray {
    // NV21 is a full-resolution Y plane followed by interleaved V/U at quarter resolution, which
    // is 1.5 bytes per pixel, so 640x480 needs 460,800 bytes. Longer buffers pass. A shorter one
    // throws IllegalArgumentException, which the shutter's runCatching turns into error text.
    val expected = width * height * 3 / 2
    require(nv21.size >= expected) {
        "frame is ${nv21.size} bytes, expected >= $expected for ${width}x$height"
    }
    val out = ByteArrayOutputStream()
    // Null strides let YuvImage derive the row strides from the width. The Rect covers the whole
    // frame, and 90 is the JPEG quality on the 0 to 100 scale.
    YuvImage(nv21, ImageFormat.NV21, width, height, null)
        .compressToJpeg(Rect(0, 0, width, height), 90, out)
    return out.toByteArray()
}
