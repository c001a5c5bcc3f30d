/*
 * Exercises the case detail camera flow under Robolectric with a hand-built USB camera, a manually
 * signalled preview surface and the JPEG shadow encoder. The flow ends with the captured photo
 * stored as a case attachment. Camera permission is granted before each test. The permission test
 * revokes it to walk the prompt states, and the no-device test checks the waiting screen and its
 * close button. The main test registers the device before opening the screen, signals the preview
 * surface itself, and only then waits for the shutter to enable.
 */
package com.gallazo.snapdragonlab.casedetail

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.graphics.SurfaceTexture
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.gallazo.snapdragonlab.Account
import com.gallazo.snapdragonlab.eventually
import com.gallazo.snapdragonlab.signInAs
import com.gallazo.snapdragonlab.waitForText
import java.lang.reflect.Proxy
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = [ShadowJpegYuvImage::class])
class CaseDetailCameraTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun grantCamera() = shadowOf(app).grantPermissions(Manifest.permission.CAMERA)

    /** A simulated UVC camera (USB video class 239/2/1) that the app may use. */
    private fun attachUvcCamera() {
        // IUsbSerialReader is a hidden platform interface, so it is loaded by name; a proxy that
        // answers every call with null fills that constructor parameter.
        val reader = Class.forName("android.hardware.usb.IUsbSerialReader")
        // Calls the non-public UsbDevice constructor reflectively, so the argument types and their
        // order must match its parameters exactly; the device has no configurations.
        val device = ReflectionHelpers.callConstructor(
            UsbDevice::class.java, from(String::class.java, "/dev/bus/usb/001/002"),
            from(Int::class.javaPrimitiveType, 0x1234), from(Int::class.javaPrimitiveType, 0x5678),
            from(Int::class.javaPrimitiveType, 239), from(Int::class.javaPrimitiveType, 2), from(Int::class.javaPrimitiveType, 1),
            from(String::class.java, "Acme"), from(String::class.java, "Test UVC"), from(String::class.java, "1.0"),
            from(Array<UsbConfiguration>::class.java, arrayOf<UsbConfiguration>()),
            from(reader, Proxy.newProxyInstance(reader.classLoader, arrayOf(reader)) { _, _, _ -> null }),
            from(Boolean::class.javaPrimitiveType, false), from(Boolean::class.javaPrimitiveType, false),
            from(Boolean::class.javaPrimitiveType, false), from(Boolean::class.javaPrimitiveType, false),
            from(Boolean::class.javaPrimitiveType, true),
        )
        // The true flag registers the device as already permitted, so no USB permission request is
        // involved.
        shadowOf(app.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(device, true)
    }

    /**
     * Depth-first over the view tree, returning the first TextureView in child order, or null if
     * there is none.
     */
    private fun findTexture(v: View): TextureView? = when (v) {
        is TextureView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findTexture(v.getChildAt(it)) }
        else -> null
    }

    @Test
    fun takePhotoWithUsbCameraUploadsItToTheCase() {
        val case = newClientCase()
        signInAs(Account.STAFF)
        attachUvcCamera()
        rule.showCase(case)
        rule.onNodeWithText("Take Photo").performClick()
        rule.waitForIdle()
        // The double bang fails the test at once if no TextureView was inflated after the idle
        // wait.
        val texture = findTexture(rule.activity.window.decorView)!!
        // Robolectric delivers no surface to the TextureView, so its availability callback is
        // fired by hand on the UI thread at 640×480.
        rule.runOnUiThread { texture.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 640, 480) }
        // The shutter may still be disabled while the preview starts, so the enabled assertion is
        // retried until it passes.
        rule.waitUntil(20_000) { runCatching { rule.onNodeWithText("📷").assertIsEnabled() }.isSuccess }

        rule.onNodeWithContentDescription("Image settings").performClick()
        rule.onNodeWithText("Reset").performScrollTo().performClick()
        // Reset must store brightness 50 in the camera preferences; the default of -1 makes a
        // missing key fail.
        assertEquals(50f, app.getSharedPreferences("snap_uvc_camera", Context.MODE_PRIVATE).getFloat("ctl_brightness", -1f))
        rule.onNodeWithContentDescription("Image settings").performClick()

        rule.onNodeWithText("📷").performClick()
        rule.onNodeWithText("Retake").assertExists()
        rule.onNodeWithText("Use photo").performClick()
        // The attachment must be a JPEG of over 1000 bytes, showing that the shadow encoder
        // produced a real image.
        eventually { runBlocking { cases.loadAttachments(case.id) }.any { it.fileName.endsWith(".jpg") && it.fileSize > 1000 } }
        rule.waitForText(".jpg", substring = true)
    }

    @Test
    fun withoutPermissionOffersTheGrantButtonUntilAndroidBlocksThePrompt() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val case = newClientCase()
        signInAs(Account.STAFF)
        rule.showCase(case)
        rule.onNodeWithText("Take Photo").performClick()
        val activity = shadowOf(rule.activity)
        // Answers the latest recorded permission request as denied, handing its own request code
        // and permissions back to the activity.
        fun refuse() = activity.lastRequestedPermission!!.let {
            rule.activity.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, intArrayOf(PERMISSION_DENIED))
        }
        fun showsSettings(blocked: Boolean) {
            rule.waitForText("Camera permission is needed to take a photo.")
            rule.onNodeWithText("Open Settings").apply { if (blocked) assertExists() else assertDoesNotExist() }
            rule.onNodeWithText("Grant permission").apply { if (blocked) assertDoesNotExist() else assertExists() }
        }
        // The first prompt is showing, then dismissed without a choice, then refused once more.
        showsSettings(blocked = false)
        refuse()
        showsSettings(blocked = false)
        rule.onNodeWithText("Grant permission").performClick()
        refuse()
        // After the second refusal Open Settings replaces the grant button.
        showsSettings(blocked = true)
    }

    @Test
    fun withoutDeviceItWaits() {
        val case = newClientCase()
        signInAs(Account.STAFF)
        rule.showCase(case)
        rule.onNodeWithText("Take Photo").performClick()
        // With no USB device attached, the camera screen waits; the close button must return to
        // the detail header.
        rule.onNodeWithText("Waiting for USB camera…").assertExists()
        rule.onNodeWithText("✕").performClick()
        rule.onNodeWithText("Order #${case.orderNumber}").assertExists()
    }
}
