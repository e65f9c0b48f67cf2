/*
 * Takes a photo with the device's camera app and hands it to subclasses as a Base64 JPEG string.
 * capturePhoto writes the camera output to a fixed cache file and keeps its uri in imageUri, which
 * survives recreation through the saved state. When the result comes back, onActivityResult
 * decodes that file, recompresses it and passes the text to onSuccessfulImageCapture, an empty
 * hook that subclasses override.
 */
package com.belratro.inbound

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import java.io.ByteArrayOutputStream
import java.io.File

open class CameraAppCompatActivity : AppCompatActivity() {

    /**
     * Set by capturePhoto and read back in onActivityResult; it stays null until a capture has
     * started or the saved state has restored it.
     */
    private var imageUri: Uri? = null

    fun capturePhoto() {

        val capturedImage = File(externalCacheDir, "Image.jpg")

        // Deleting and recreating the file means each capture starts from an empty file, so an
        // earlier photo is never decoded in its place.
        if (capturedImage.exists()) capturedImage.delete()
        capturedImage.createNewFile()

        imageUri =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                FileProvider.getUriForFile(
                    this@CameraAppCompatActivity,
                    "com.belratro.inbound.provider",
                    capturedImage
                )
            } else {
                Uri.fromFile(capturedImage)
            }

        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)

        startActivityForResult(cameraIntent, MY_CAMERA_REQUEST_CODE)
    }

    open fun onSuccessfulImageCapture(encoded: String) {
    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only request code 200 starts a capture here; other codes fall through to the base
        // behaviour.
        if (requestCode == 200) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                capturePhoto()
            } else
                Toast.makeText(this, "Permission denied", Toast.LENGTH_SHORT).show()
        }
    }


    // The camera app may outlast this activity, so the photo's uri is kept in the saved state.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("imageUri", imageUri)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        imageUri = savedInstanceState.getParcelable("imageUri")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == MY_CAMERA_REQUEST_CODE && resultCode == Activity.RESULT_OK) {

            // Relies on imageUri having been set by capturePhoto or restored from the saved state;
            // the !! throws if it is null.
            val bitmap: Bitmap =
                contentResolver.openInputStream(imageUri!!).use { BitmapFactory.decodeStream(it) }

            onSuccessfulImageCapture(bitmap.toCompressedBase64())

        }
    }

    /**
     * Example: with the default quality of 50 the bitmap is re-encoded as a JPEG at half quality;
     * Base64.DEFAULT wraps the output text into lines.
     */
    fun Bitmap.toCompressedBase64(quality: Int = 50): String {
        val byteArrayOutputStream = ByteArrayOutputStream()
        this.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream)
        val imageBytes = byteArrayOutputStream.toByteArray()
        return Base64.encodeToString(imageBytes, Base64.DEFAULT)
    }
}
