/*
 * Gives camera tests a working YuvImage.compressToJpeg. It turns the real image's NV21 bytes into
 * RGB pixels in a BufferedImage, encodes them with ImageIO, and returns ImageIO's success flag.
 */
package com.gallazo.snapdragonlab.casedetail

import android.graphics.Rect
import android.graphics.YuvImage
import java.awt.image.BufferedImage
import java.io.OutputStream
import javax.imageio.ImageIO
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

// Robolectric has no YuvImage encoder (its native compress is a no-op returning false): encode NV21 with ImageIO.
@Implements(YuvImage::class)
class ShadowJpegYuvImage {
    @RealObject lateinit var real: YuvImage

    @Implementation
    fun compressToJpeg(rectangle: Rect, quality: Int, stream: OutputStream): Boolean {
        val w = real.width
        val h = real.height
        val data = real.yuvData
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until h) for (x in 0 until w) {
            val l = (data[y * w + x].toInt() and 0xFF).toDouble()
            // Each 2×2 block shares one V,U pair stored after the w*h luma bytes. For w = 4, h =
            // 2, pixel (3,1) gives i = 8 + 0*4 + 1*2 = 10, so V is byte 10 and U is byte 11.
            val i = w * h + (y / 2) * w + (x / 2) * 2
            val v = (data[i].toInt() and 0xFF) - 128.0
            val u = (data[i + 1].toInt() and 0xFF) - 128.0
            // Truncates and clamps each channel to 0..255 before packing it into the RGB int.
            fun c(d: Double) = d.toInt().coerceIn(0, 255)
            img.setRGB(x, y, (c(l + 1.402 * v) shl 16) or (c(l - 0.344 * u - 0.714 * v) shl 8) or c(l + 1.772 * u))
        }
        return ImageIO.write(img, "jpg", stream)
    }
}
