package com.zaldevo.eronest

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs that encode real images (native graphics, see robolectric.properties). */
@RunWith(RobolectricTestRunner::class)
class MediaJobsTest {
    private fun image(width: Int, height: Int, format: Bitmap.CompressFormat) =
        ByteArrayOutputStream().also { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 90, it) }.toByteArray()

    private fun metadata(captured: Long) = mapOf(
        "capture_id" to "0123456789abcdef0123456789abcdef", "lat" to -6.2, "lng" to 106.8, "accuracy" to 4.5,
        "captured_at" to captured, "observed_at" to captured - 2_000,
    )

    @Test
    fun gpsPhotoIsSavedWithItsPositionInExif() {
        val media = Robolectric.setupContentProvider(TestFiles::class.java, MediaStore.AUTHORITY)
        val flutter = launch().get().flutter
        val jpeg = image(64, 48, Bitmap.CompressFormat.JPEG)
        val now = System.currentTimeMillis()
        val arguments = mapOf("bytes" to jpeg, "metadata" to metadata(now), "quality" to 88)
        val uri = flutter.call("eronest/gps_photo", "save", arguments).await().value as String
        val row = media.rows.getValue(Uri.parse(uri))
        assertEquals(0, row.getAsInteger(MediaStore.Images.Media.IS_PENDING))
        assertEquals("Eronest_GPS_0123456789abcdef0123456789abcdef.jpg", row.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        val exif = ExifInterface(media.file(Uri.parse(uri)).path)
        val position = FloatArray(2).also { assertTrue(exif.getLatLong(it)) }
        assertEquals(-6.2f, position[0], 1e-5f)
        assertEquals(106.8f, position[1], 1e-4f)
        assertEquals("S" to "E", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF) to exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF))
        assertTrue(exif.getAttribute(ExifInterface.TAG_USER_COMMENT)!!.startsWith("ERONEST-GPS:{"))
        assertEquals(uri, flutter.call("eronest/gps_photo", "save", arguments).value)
        assertEquals(1, media.rows.size)
        val stale = arguments + ("metadata" to metadata(now - 3_600_000))
        assertEquals("metadata", flutter.call("eronest/gps_photo", "save", stale).error?.code)
    }

    @Test
    fun avatarIsPickedAndResized() {
        val activity = launch().get()
        val flutter = activity.flutter
        val png = image(300, 200, Bitmap.CompressFormat.PNG)
        val resized = flutter.call("eronest/member", "resizeAvatar", mapOf("bytes" to png)).await().value as ByteArray
        BitmapFactory.decodeByteArray(resized, 0, resized.size).let { assertEquals(256 to 256, it.width to it.height) }

        val picked = Uri.parse("content://gallery/1")
        shadowOf(activity.contentResolver).registerInputStreamSupplier(picked) { ByteArrayInputStream(png) }
        val pick = flutter.call("eronest/member", "pickAvatar")
        assertEquals("pending", flutter.call("eronest/member", "pickAvatar").error?.code)
        val gallery = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.action)
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(resized, pick.await().value as ByteArray)

        val cancelled = flutter.call("eronest/member", "pickAvatar")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertTrue(cancelled.await().done)
        assertNull(cancelled.value)
    }
}
