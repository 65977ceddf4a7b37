/*
 * Stand-in for the image picker library com.mlsdev.rximagepicker, which no registry serves.
 * The camera is a device: this stand-in "takes" a photo by writing a plain grey placeholder
 * JPEG into the app's cache and hands back its file Uri.
 */
package com.mlsdev.rximagepicker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import io.reactivex.Observable
import java.io.File

enum class Sources { CAMERA }

class RxImagePicker private constructor(private val context: Context) {

    fun requestImage(source: Sources): Observable<Uri> {
        val file = File(context.cacheDir, "camera_${System.currentTimeMillis()}.jpeg")
        val bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.GRAY)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return Observable.just(Uri.fromFile(file))
    }

    companion object {
        fun with(context: Context) = RxImagePicker(context)
    }
}
