/*
 * Small stateless helpers used by screens, each taking the context it needs: a connectivity check,
 * a no-internet alert, short and long toasts, and turning a picked image Uri into a file path.
 */
package bd.gov.a2i.barta.utils

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.provider.MediaStore
import android.widget.Toast
import androidx.appcompat.app.AlertDialog

object Utility {

    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }

    fun showNoInternetDialog(context: Context, activity: Activity, cancelable: Boolean) {
        // A finishing activity can no longer show a window, so no dialog is built then. The OK
        // button only dismisses the dialog.
        if (activity.isFinishing) return
        AlertDialog.Builder(context)
            .setTitle("No Internet")
            .setMessage("Please check your internet connection and try again.")
            .setCancelable(cancelable)
            .setPositiveButton("OK", null)
            .show()
    }

    fun showShortToast(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    fun showLongToast(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    /**
     * The file path behind a picked picture: a file Uri's own path, or the MediaStore path of a
     * content Uri.
     */
    fun getRealPathFromURI(context: Context, uri: Uri): String {
        // For a content Uri, the DATA column of the first row is returned. With no row or no
        // cursor, it falls back to the Uri's own path, as it does for a file Uri.
        if (uri.scheme == "content") {
            context.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)?.use {
                if (it.moveToFirst()) return it.getString(0)
            }
        }
        return uri.path!!
    }
}
