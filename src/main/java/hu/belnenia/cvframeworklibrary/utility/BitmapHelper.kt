package hu.belnenia.cvframeworklibrary.utility

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Bitmap.createBitmap
import android.graphics.Bitmap.createScaledBitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64

import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface

import hu.belnenia.cvframeworklibrary.presentation.base.CvActivity

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Keeps the last loaded bitmap in a field, so one instance must not serve overlapping loads.
 */
class BitmapHelper : KoinComponent {

    // ********************
    // PRIVATE PROPERTIES
    // ********************

    private val context: Context by inject()

    /**
     * Holds the result of the last getBitmapFromUri call; the EXIF rotation step reads and
     * replaces it.
     */
    private var bitmap: Bitmap? = null

    // ********************
    // PUBLIC PROPERTIES
    // ********************

    /**
     * Uri of the file the camera writes the last taken picture to
     */
    var imagePathForTakenPicture: Uri? = null

    // ********************
    // PUBLIC METHODS
    // ********************

    /** Dispatch take a picture intent
     *
     * @param activity              Activity
     * @param fileExtension         PNG or JPEG
     * @param requestCode           Request code of the activity result
     * @param applicationContext    Context
     */
    fun dispatchTakePictureIntent(
        activity: CvActivity,
        fileExtension: Bitmap.CompressFormat,
        requestCode: Int,
        applicationContext: Context) {
        // Add to AndroidManifest.xml
        // <uses-permission android:name="android.permission.WRITE_EXTERNAL_STORAGE" />
        // <uses-permission android:name="android.permission.READ_EXTERNAL_STORAGE" />

        // <provider
        //  android:name="androidx.core.content.FileProvider"
        //    android:authorities="${applicationId}.fileprovider"
        //    android:exported="false"
        //    android:grantUriPermissions="true">
        //  <meta-data
        //    android:name="android.support.FILE_PROVIDER_PATHS"
        //    android:resource="@xml/file_paths" />
        // </provider>

        // Create the following xml: res/xml/file_paths.xml
        // <?xml version="1.0" encoding="utf-8"?>
        // <paths xmlns:android="http://schemas.android.com/apk/res/android">
        //  <external-path name="images" path="Android/data/${applicationContext.packageName}/files/Pictures" />
        // </paths>

        try {
            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(activity.packageManager) != null) {
                // Create the File where the photo should go
                // Continue only if the File was successfully created
                val truePhotoFulpath: File =
                    createFileForReturnedPhotoByCamera(fileExtension)

                // The authority must match the manifest provider entry, otherwise getUriForFile
                // throws and the catch below only logs setup instructions.
                imagePathForTakenPicture = FileProvider.getUriForFile(applicationContext,
                    "${applicationContext.packageName}.fileprovider",
                    truePhotoFulpath)
                // The camera writes the full-size image to this Uri instead of returning a
                // thumbnail in the result extras.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                    imagePathForTakenPicture)
                activity.startActivityForResult(takePictureIntent,
                    requestCode)
            }
        }
        catch (e: Exception) {
            // Any failure, including a null file from the creation step, ends here; no intent is
            // started and no error reaches the caller.
            CvLogger.log("For taking picture you have to do the " +
                "followings:\n" +
                "Android Manifest provider and permission:\n" +
                "<provider\n" +
                "        android:name=\"androidx.core.content.FileProvider\"\n" +
                "        android:authorities=\"${applicationContext.packageName}.fileprovider\"\n" +
                "        android:exported=\"false\"\n" +
                "        android:grantUriPermissions=\"true\">\n" +
                "        <meta-data\n" +
                "            android:name=\"android.support.FILE_PROVIDER_PATHS\"\n" +
                "            android:resource=\"@xml/file_paths\"/>\n" +
                "</provider>\n" +
                "<uses-permission android:name=\"android.permission.WRITE_EXTERNAL_STORAGE\" />\n" +
                "<uses-permission android:name=\"android.permission.READ_EXTERNAL_STORAGE\" />\n" +
                "Create a xml file in the res/xml folder:\n" +
                "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                "<paths>\n" +
                "    <external-path name=\"images\" path=\"Android/data/${applicationContext.packageName}/files/Pictures\" />\n" +
                "</paths>")
        }
    }

    /** Dispatch choose a picture from device intent
     *
     * @param requestCode       Request code of the activity result
     * @param activity          The activity that do the intent
     */
    fun dispatchChoosePictureIntent(requestCode: Int, activity: CvActivity) {
        // ACTION_GET_CONTENT with an image MIME type lets any provider of images answer, not only
        // the gallery.
        val getIntent = Intent(Intent.ACTION_GET_CONTENT)
        getIntent.type = "image/*"

        val chooserIntent = Intent.createChooser(getIntent, "Select Picture")

        activity.startActivityForResult(chooserIntent, requestCode)
    }

    /**
     * Create a file for the photo taken by camera
     *
     * @param extension The extension of the file (PNG or JPEG)
     */
    fun createFileForReturnedPhotoByCamera(extension: Bitmap.CompressFormat): File {
        // Create an image file name
        var truePhotoFulpath: File? = null

        val imageFileName: String
        // Second-resolution timestamp; createTempFile below adds a random part, so two calls in
        // the same second still get distinct files.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss",
            Locale.getDefault()).format(Date())

        if (extension == Bitmap.CompressFormat.PNG) {
            imageFileName = "PNG_" + timeStamp + "_"
        }
        else {
            imageFileName = "JPG_" + timeStamp + "_"
        }
        // App-specific external storage; this may be null when storage is unavailable, which
        // leaves the path null.
        val storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)

        if (storageDir != null) {
            // Make directory
            storageDir.mkdirs()
            try {
                if (extension == Bitmap.CompressFormat.PNG) {
                    // createTempFile requires a prefix of at least three characters, which the
                    // timestamped name always satisfies.
                    truePhotoFulpath = File.createTempFile(
                        imageFileName,  /* prefix */
                        ".png",  /* suffix */
                        storageDir /* directory */
                    )

                }
                else {
                    truePhotoFulpath = File.createTempFile(
                        imageFileName,  /* prefix */
                        ".jpg",  /* suffix */
                        storageDir /* directory */
                    )
                }
            }
            catch (e: IOException) {
                e.printStackTrace()
            }
        }
        // Throws a NullPointerException when the directory is missing or file creation failed;
        // dispatchTakePictureIntent relies on its catch block for that case.
        return truePhotoFulpath!!
    }

    /**
     * Get bitmap from Uri
     *
     * @param imageUri URI of image
     * @param width Width of the loaded bitmap (original width if null)
     * @param height Height of the loaded bitmap (original height if null)
     * @return Loaded bitmap from Uri or null if the Uri is null or can not be opened
     */
    @Throws(IOException::class)
    fun getBitmapFromUri(imageUri: Uri? = imagePathForTakenPicture,
                         width: Int? = null,
                         height: Int? = null): Bitmap? {
        if (imageUri != null) {
            // Opened here only to read EXIF later; the bitmap itself is decoded through a separate
            // read of the same Uri.
            val imageStream: InputStream? =
                context.contentResolver.openInputStream(
                imageUri)
            if (imageStream != null) {
                // First, try load taken bitmap at full resolution
                bitmap = null
                try {
                    // Full-resolution decode first; an OutOfMemoryError during the decode or
                    // scaling goes to the fallback below.
                    bitmap = MediaStore.Images.Media.getBitmap(context.contentResolver,
                        imageUri)
                    // A null width or height keeps that dimension, so both null gives an unscaled
                    // copy. The aspect ratio is not preserved when only one is given.
                    bitmap = createScaledBitmap(bitmap!!,
                        width ?: bitmap!!.width,
                        height ?: bitmap!!.height,
                        false)

                    // check the rotation of the image and display it properly
                    checkExifDataAndRotateBitmapIfNeeded(ExifInterface(imageStream))
                }
                catch (e: OutOfMemoryError) {
                    // When out of memory, load taken bitmap at smaller resolution
                    bitmap?.let {
                        // Caps the longer side at 1920 and the shorter at 1080. For example,
                        // 4000x3000 becomes 1440x1080, scaled by the side that is furthest over.
                        bitmap = scaleDownImageByWidthOrHeightIfNeeded(it,
                            // In most cases horizontal orientation is needed
                            if (it.width > it.height) 1920 else 1080,
                            if (it.height > it.width) 1920 else 1080)

                        // check the rotation of the image and display it properly
                        checkExifDataAndRotateBitmapIfNeeded(ExifInterface(imageStream))
                    }
                }

                // Delete temporary file: only the camera's photo, through the provider that made its
                // Uri; a picked image stays.
                if (imageUri == imagePathForTakenPicture) {
                    context.contentResolver.delete(imageUri, null, null)
                }
                imageStream.close()

                // Null when the first decode itself ran out of memory.
                return bitmap
            }
        }
        return null
    }

    /**
     * Check Exif data and rotate bitmap if needed (if exif data is not normal),
     * because taking picture by camera of some devices rotate 90-180-270 degrees
     *
     * @param exif  ExifInterface
     */
    private fun checkExifDataAndRotateBitmapIfNeeded(exif: ExifInterface) {
        // A missing orientation tag reads as NORMAL, so no rotation is applied.
        val orientation = exif.getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL
        )
        // Only pure rotations are handled; flipped or transposed orientations leave the bitmap
        // unchanged.
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_270 -> {
                bitmap = rotateBitmap(bitmap!!, 270.0f)
            }
            ExifInterface.ORIENTATION_ROTATE_180 -> {
                bitmap = rotateBitmap(bitmap!!, 180.0f)
            }
            ExifInterface.ORIENTATION_ROTATE_90 -> {
                bitmap = rotateBitmap(bitmap!!, 90.0f)
            }
        }
    }

    companion object {
        // ********************
        // PUBLIC METHODS
        // ********************

        /**
         * Scaling an image to requested width. If maxHeight parameter is greater than zero and
         * the calculated (proportional) height greater than maxHeight it sets maxHeight height.
         *
         * @param bitmap    Image to scale
         * @param reqWidth  Requested width
         * @param maxHeight Maximum height
         *
         * @return Scaled Image
         */
        fun scaleImageByWidth(bitmap: Bitmap, reqWidth: Int, maxHeight: Int = 0): Bitmap {
            // For example, 4000x3000 scaled to width 1920 gives ratio 0.75 and height 1440.
            val ratio =
                bitmap.height.toFloat() / bitmap.width.toFloat()
            // The height is truncated by toInt, so a result below 1 would give 0 and make
            // createScaledBitmap throw.
            val scaledHeight = ratio * reqWidth
            return createScaledBitmap(bitmap,
                reqWidth,
                if (scaledHeight > maxHeight && maxHeight > 0) maxHeight
                else scaledHeight.toInt(),
                false)
        }

        /**
         * Scaling an image to requested height. If maxWidth parameter is greater than zero and
         * the calculated (proportional) width greater than maxWidth it sets maxWidth width.
         * @param bitmap    Image to scale
         * @param reqHeight Requested height
         * @param maxWidth  Maximum width
         *
         * @return Scaled Image
         */
        fun scaleImageByHeight(bitmap: Bitmap, reqHeight: Int, maxWidth: Int = 0): Bitmap {
            // For example, 3000x4000 scaled to height 1920 gives ratio 0.75 and width 1440.
            val ratio =
                bitmap.width.toFloat() / bitmap.height.toFloat()
            val scaledWidth = ratio * reqHeight
            return createScaledBitmap(bitmap,
                    if (scaledWidth > maxWidth && maxWidth > 0)
                        maxWidth
                    else
                        scaledWidth.toInt(),
                    reqHeight,
                    false)
        }

        /**
         * Scaling an image proportionally if its width is greater than maxWidth or its height
         * is greater than maxHeight: it is scaled to maxWidth when its width is further over than
         * its height, otherwise to maxHeight.
         *
         * @param bitmap Image to scale
         * @param maxWidth Maximum width
         * @param maxHeight Maximum height
         *
         * @return Scaled down Image
         */
        fun scaleDownImageByWidthOrHeightIfNeeded(
            bitmap: Bitmap,
            maxWidth: Int,
            maxHeight: Int): Bitmap {
            // Returns the same instance when no scaling is needed, so callers must not assume they
            // got a new bitmap.
            if (bitmap.width <= maxWidth && bitmap.height <= maxHeight) return bitmap
            // Equal overshoots fall to the height branch and are scaled to maxHeight.
            return if (bitmap.width.toFloat() / maxWidth > bitmap.height.toFloat() / maxHeight)
                scaleImageByWidth(bitmap, maxWidth)
            else
                scaleImageByHeight(bitmap, maxHeight)
        }

        /**
         * Scaling an image by percent
         *
         * @param bitmap Image to scale
         * @param widthPercent Width in percent (original width if 0)
         * @param heightPercent Height in percent (original height if 0)
         *
         * @return Scaled Image
         */
        fun scaleImageByPercent(
            bitmap: Bitmap,
            widthPercent: Int = 0,
            heightPercent: Int = 0
        ): Bitmap {
            var bitmap: Bitmap? = bitmap // copy To Assign

            // Integer math truncates. For example, 33 percent of 1000 gives 330, and a tiny
            // percent of a small image can give 0, which createScaledBitmap rejects.
            val w = if (widthPercent > 0) (widthPercent * bitmap!!.width) / 100 else 0
            val h = if (heightPercent > 0) (heightPercent * bitmap!!.height) / 100 else 0
            // When both percents are 0, no branch runs and the input bitmap is returned unchanged.
            when {
                (widthPercent > 0 && heightPercent > 0)
                -> bitmap = createScaledBitmap(bitmap!!, w, h, false)
                widthPercent > 0
                -> bitmap = createScaledBitmap(bitmap!!, w, bitmap!!.height, false)
                heightPercent > 0
                -> bitmap = createScaledBitmap(bitmap!!, bitmap!!.width, h, false)
            }
            return bitmap!!
        }

        /**
         * Rotate the bitmap by new angle
         * @param bitmap    Image to rotate
         * @param newAngle  New angle of rotating
         *
         * @return Rotated bitmap
         **/
        fun rotateBitmap(bitmap: Bitmap, newAngle: Float): Bitmap {
            val matrix = Matrix()
            matrix.postRotate(newAngle)
            // The final true turns on filtering; for 90 and 270 degrees the result has its width
            // and height swapped.
            return createBitmap(bitmap,
                0,
                0,
                bitmap.width,
                bitmap.height,
                matrix,
                true)
        }

        /**
         * Convert a bitmap to byte array, for example for sending a byte array to back end
         *
         * @param bitmap                     Bitmap image to convert
         * @param quality                           Quality of compressing image
         * @return                                  ArrayList of bytes
         */
        fun convertBitmapToByteArrayList(bitmap: Bitmap, quality: Int = 80): ArrayList<Byte> {
            val stream = ByteArrayOutputStream()
            // PNG is lossless, so quality has no effect; the parameter is kept only for the
            // signature.
            bitmap.compress(Bitmap.CompressFormat.PNG, quality, stream)
            return stream.toByteArray().toCollection(ArrayList())
        }

        fun convertBitmapToByteArray(bitmap: Bitmap, quality: Int = 80, isNeedToRecycle: Boolean = false): ByteArray {
            val stream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, quality, stream)
            val byteArray = stream.toByteArray()
            // After recycle the caller's bitmap becomes unusable; the bytes are already copied out
            // before this.
            if (isNeedToRecycle) {
                bitmap.recycle()
            }
            return byteArray
        }

        fun convertBase64StringToBitmap(base64String: String): Bitmap {
            // Base64.decode throws IllegalArgumentException on malformed input.
            val decodedString = Base64.decode(base64String, Base64.DEFAULT)
            // decodeByteArray returns null for undecodable data. Because the return type is
            // non-null, Kotlin throws at this boundary instead of returning null.
            return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
        }

        fun convertBitmapToBase64String(bitmap: Bitmap, quality: Int = 80): String {
            val outputStream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, quality, outputStream)

            // DEFAULT inserts line breaks every 76 characters; decoders that expect a single line
            // may need NO_WRAP instead.
            return Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT)
        }

        fun convertByteArrayToBitmap(byteArray: ByteArray): Bitmap? {
            return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
        }
    }
}
