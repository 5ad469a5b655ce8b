/*
 * Static helpers for an app that shows local HTML content and updates it from a server.
 * getFolderPath picks an unpacked index.html for the current build if one exists, otherwise the
 * bundled asset copy. downloadFile first probes the update zip with OkHttp and, only on status
 * 200, hands the real download to DownloadManager and shows a blocking progress dialog that is
 * kept in the shared progressDialog field for another component to dismiss. The remaining methods
 * report version data, check installed packages and delete directory trees recursively.
 */
package com.mirovel.biz5

import android.app.Activity
import android.app.DownloadManager
import android.app.ProgressDialog
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

class Utils {

    companion object {

        /**
         * Mutable base URL; the download address is this value plus update_filename plus ".zip".
         */
        @JvmField var update_url = "https://updates.example/";
        const val update_folder = "dist";
        const val update_filename = "update";
        // The update's progress dialog, closed by MainActivity once the download completes.
        @JvmField var progressDialog: ProgressDialog? = null


        @JvmStatic
        fun getFolderPath(context: Context) : String {
            // The path is keyed by VERSION_CODE, e.g. build 12 looks for ".../12/dist/index.html",
            // so content unpacked for an older build is not used after an upgrade.
            val index = context.getExternalFilesDir(BuildConfig.VERSION_CODE.toString() + "/" + update_folder).toString() + "/index.html";
            if( File(index).exists() ) {
                return "file:///" + index;
            }
            return "file:///android_asset/index.html";
        }

        @JvmStatic
        fun checkMapAppsIsExist(context: Context, packagename: String): Boolean {
            // Stays null when getPackageInfo throws, e.g. for a package that is not installed, so
            // the method returns false instead of propagating the exception.
            var packageinfo: PackageInfo? = null
            try {
                packageinfo = context.packageManager.getPackageInfo(packagename, 0)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }

            return packageinfo != null
        }

        @JvmStatic
        fun getVersionInfo() : JSONObject {
            // Produces an object with the keys version, build and os.
            val jsonObject = JSONObject()
            jsonObject.put("version", BuildConfig.VERSION_NAME)
            jsonObject.put("build", BuildConfig.VERSION_CODE)
            jsonObject.put("os", "android")
            return jsonObject;
        }

        @JvmStatic
        fun downloadFile(activity: Activity) {
            
            // Deletes any earlier zip first, because the download below is written under the same
            // file name in the app's external files directory.
            val file = File(activity.getExternalFilesDir(null) .toString() + "/" + update_filename +".zip");
            if( file.exists() ) {
                file.delete()
            }

            //检查更新
            val okHttpClient = OkHttpClient()
            val request = Request.Builder()
                .url(update_url + update_filename +".zip")
                .build()
            // The callback runs on an OkHttp thread, so the DownloadManager request and the dialog
            // are moved to the UI thread. The probe's body is ignored, and any other status or a
            // network failure does nothing at all.
            okHttpClient.newCall(request).enqueue(object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    if (response.code == 200) {
                        activity.runOnUiThread {

                            val url = update_url + update_filename +".zip"
                            val request = DownloadManager.Request(Uri.parse(url))
                            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                            request.setTitle("更新")
                            request.setDescription("正在下载更新文件...")
                            val downloadDir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                            if(downloadDir != null) {
                                downloadDir.mkdir()
                            }
                            // The empty type places the zip in the external files root, not in the
                            // Downloads folder created just above.
                            request.setDestinationInExternalFilesDir(activity,"", update_filename + ".zip")
                            val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                            dm.enqueue(request)

                            // The dialog is non-cancelable and indeterminate, so it stays on
                            // screen until it is dismissed through the stored field.
                            val progressDialog = ProgressDialog(activity)
                            progressDialog.setMessage("请稍候...")
                            progressDialog.setCancelable(false)
                            progressDialog.setIndeterminate(true)
                            progressDialog.show()
                            Utils.progressDialog = progressDialog

                        }
                    }
                    // Runs for every status code, not only 200.
                    response.close()
                }

                override fun onFailure(call: Call, e: IOException) {

                }
            })

        }

        @JvmStatic
        fun deleteDirectory(dir: File): Boolean {
            // Children are deleted depth-first because a directory must be empty before its own
            // delete can succeed. The method stops at the first failure and may leave part of the
            // tree behind.
            if (dir.isDirectory) {
                val files = dir.list()
                //noinspection ConstantConditions
                for (i in files.indices) {
                    val success: Boolean = deleteDirectory(File(dir, files[i]))
                    if (!success) {
                        return false
                    }
                }
            }
            return dir.delete()
        }

        @JvmStatic
        fun getPackageInfo(context: Context): PackageInfo? {
            // Returns null when the lookup throws, so callers must handle a missing result.
            var packageInfo: PackageInfo? = null
            try {
                val pm: PackageManager = context.getPackageManager()
                packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return packageInfo
        }

    }
}
