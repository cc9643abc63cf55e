/*
 * Tests BitmapHelper: its static scaling, rotation and byte or Base64 conversions, and the camera
 * and gallery intents of the instance Koin provides. The intent checks start activities for result
 * from a TestActivity, and Robolectric shadows record them. tearDown stops the Koin context that
 * the application started.
 */
package hu.belnenia.cvframeworklibrary

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import hu.belnenia.cvframeworklibrary.utility.BitmapHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ImagesTest {

    /**
     * Gives a bitmap's size as "WxH", so each assertion reads as one string.
     */
    private fun size(bitmap: Bitmap) = "${bitmap.width}x${bitmap.height}"

    @After
    fun tearDown() = stopKoin()

    @Test
    fun scalingRotationAndPercent() {
        val landscape = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)
        val portrait = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888)
        // Width 200 scaled to 100 keeps the 2:1 ratio, so the height becomes 50.
        assertEquals("100x50", size(BitmapHelper.scaleImageByWidth(landscape, 100)))
        // maxHeight caps the height at 40 and the width stays at 100, so the ratio is not kept.
        assertEquals("100x40", size(BitmapHelper.scaleImageByWidth(landscape, 100, maxHeight = 40)))
        assertEquals("100x50", size(BitmapHelper.scaleImageByHeight(landscape, 50)))
        // Scaling by height gives 100x50, and maxWidth then caps the width at 80.
        assertEquals("80x50", size(BitmapHelper.scaleImageByHeight(landscape, 50, maxWidth = 80)))
        // A bitmap that already fits in the box is returned as the same instance.
        assertSame(landscape, BitmapHelper.scaleDownImageByWidthOrHeightIfNeeded(landscape, 200, 200))
        assertEquals("100x50", size(BitmapHelper.scaleDownImageByWidthOrHeightIfNeeded(landscape, 100, 100)))
        // The portrait bitmap is limited by its height, so 200 scales to 100 and the width becomes
        // 50.
        assertEquals("50x100", size(BitmapHelper.scaleDownImageByWidthOrHeightIfNeeded(portrait, 100, 100)))
        // In a 300x50 box the height limits: 100 scales to 50 and the width becomes 100.
        assertEquals("100x50", size(BitmapHelper.scaleDownImageByWidthOrHeightIfNeeded(landscape, 300, 50)))
        assertEquals("100x200", size(BitmapHelper.rotateBitmap(landscape, 90f)))
        // 25% of 200 is 50 and 100% of 100 is 100.
        assertEquals("50x100", size(BitmapHelper.scaleImageByPercent(landscape, 25, 100)))
        // Only the width percent is given, so the height stays at 100.
        assertEquals("100x100", size(BitmapHelper.scaleImageByPercent(landscape, widthPercent = 50)))
        assertEquals("200x25", size(BitmapHelper.scaleImageByPercent(landscape, heightPercent = 25)))
    }

    @Test
    fun base64AndByteArrayRoundTrips() {
        // One red pixel lets the round trips check that exact colour values survive, not just the
        // size.
        val bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888)
        bitmap.setPixel(1, 1, Color.RED)

        val fromBase64 = BitmapHelper.convertBase64StringToBitmap(BitmapHelper.convertBitmapToBase64String(bitmap))
        assertEquals("3x2", size(fromBase64))
        assertEquals(Color.RED, fromBase64.getPixel(1, 1))

        val bytes = BitmapHelper.convertBitmapToByteArray(bitmap)
        // The list variant must hold the same bytes as the array.
        assertEquals(bytes.toList(), BitmapHelper.convertBitmapToByteArrayList(bitmap))
        val fromBytes = BitmapHelper.convertByteArrayToBitmap(bytes)!!
        assertEquals(Color.RED, fromBytes.getPixel(1, 1))
        // The flag makes the helper recycle the source bitmap after conversion.
        BitmapHelper.convertBitmapToByteArray(bitmap, isNeedToRecycle = true)
        assertTrue(bitmap.isRecycled)
    }

    @Test
    fun cameraAndGalleryIntentsAreStarted() {
        val app = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildActivity(TestActivity::class.java).setup()
        val activity = controller.get()
        val helper = GlobalContext.get().koin.get<BitmapHelper>()

        helper.dispatchChoosePictureIntent(5, activity)
        val gallery = shadowOf(activity).nextStartedActivityForResult
        assertEquals(5, gallery.requestCode)
        assertEquals("image/*", gallery.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)

        // a camera app is installed
        val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } }
        // Without a registered resolver for ACTION_IMAGE_CAPTURE, the package manager would report
        // no camera.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        helper.dispatchTakePictureIntent(activity, Bitmap.CompressFormat.JPEG, 6, app)
        val photo = shadowOf(activity).nextStartedActivityForResult
        assertEquals(6, photo.requestCode)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.intent.action)
        val output = photo.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The output Uri passed to the camera is the one the helper keeps, served by the app's
        // FileProvider authority.
        assertEquals(helper.imagePathForTakenPicture, output)
        assertEquals("hu.belnenia.ats_ble.fileprovider", output.authority)

        // the camera's photo is loaded and its temporary file removed; a picked image file stays
        val jpeg = BitmapHelper.convertBitmapToByteArray(Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888))
        // The helper must have created exactly one file in the pictures directory; the test writes
        // a JPEG into it as the camera's result.
        val taken = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.listFiles()!!.single().apply { writeBytes(jpeg) }
        assertNotNull(helper.getBitmapFromUri())
        // Loading without a Uri reads the taken photo and then deletes its file.
        assertFalse(taken.exists())
        val picked = File(app.cacheDir, "picked.jpg").apply { writeBytes(jpeg) }
        assertNotNull(helper.getBitmapFromUri(Uri.fromFile(picked)))
        // A Uri passed in is only read; the file stays.
        assertTrue(picked.exists())
        controller.pause().stop().destroy()
    }
}
