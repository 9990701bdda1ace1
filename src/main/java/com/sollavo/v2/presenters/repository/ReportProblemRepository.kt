/*
 * Gathers a device log dump and a block of app and device details and uploads them as a problem
 * report, reporting the outcome through responseLiveData. sendReport creates a logs directory
 * under the app's external files directory, runs logcat into log.txt and waits until that file has
 * content. After 500 ms on the main looper it copies the file to serverLogs.log and hands that
 * copy, the user's email and the message plus generated body to a FilesUploader. The repository is
 * also that uploader's listener: both outcomes delete the two log files and then post true or
 * false. A failed file step takes the same onFailure path.
 */
package com.sollavo.v2.presenters.repository

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.garnovik.R
import com.sollavo.core.clients.AppConfigDataStore
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.requests.FilesUploader
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.core.utils.Logger
import com.sollavo.core.utils.Utils
import com.sollavo.v2.common.PreferenceSettings
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import okhttp3.Response

class ReportProblemRepository(private val context: Context) : FilesUploader.OnResponseListener {

    /**
     * Written only through postValue, so a result can be set from any thread; observers see the
     * latest posted outcome.
     */
    private val _responseLiveData = MutableLiveData<Boolean>()

    val responseLiveData: LiveData<Boolean> = _responseLiveData

    /**
     * Builds one line per field with the user-id line first and the rest as "Label: value".
     * trimIndent drops the blank last line left by the final appendLine, so the body does not end
     * with a newline.
     */
    private fun generateBody(): String {
        return StringBuilder().apply {
            val userId = getUserId()
            appendLine(userId)
            val wls = AppConfigDataStore.getInstance().appletID
            appendLine("WLS: $wls")
            val appName = context.getString(R.string.app_name)
            appendLine("App name: $appName")
            appendLine("Version name: 5.6.5")
            val stationName = SollavoDataStore.getInstance().currentStationName
            appendLine("Station name: $stationName")
            val manufacturer = Build.MANUFACTURER
            appendLine("Manufacturer: $manufacturer")
            val model = Build.MODEL
            appendLine("Model: $model")
            val androidVersion = Build.VERSION.RELEASE
            appendLine("Android version: $androidVersion")
            val networkType = Utils.getNetworkType()
            appendLine("Network type: $networkType")
            val subToken = PreferenceSettings.getInstance().subsToken
            appendLine("Subscription token: $subToken")
        }.toString().trimIndent()
    }

    /**
     * Returns the fixed placeholder text when client features are null or carry an empty clientId.
     * Otherwise the clientId is inserted into the localized user_id format string.
     */
    private fun getUserId() : String {
        val clientModel = SollavoDataStore.getInstance().getClientFeatures(false)
        return if (clientModel == null || TextUtils.isEmpty(clientModel.clientId)) {
            "CANNOT GET USER ID"
        } else {
            val format = LocaleUtils.getInstance().getString(context, com.bralevio.v2.rc.R.string.user_id)
            String.format(format, clientModel.clientId)
        }
    }

    /**
     * Copies srcFile in 1024-byte chunks into serverLogs.log in the same directory, overwriting
     * any earlier copy. The loop stops when read returns -1 at end of stream.
     */
    @Throws(IOException::class)
    private fun makeACopyOfLogsFile(localDirPath: File, srcFile: File) : File {
        val inputStream = FileInputStream(srcFile)
        val destFile = File(localDirPath, SERVER_LOGS_FILENAME)
        val outputStream = FileOutputStream(destFile)
        val array = ByteArray(1024)
        var bytesRead = inputStream.read(array)
        while (bytesRead > 0) {
            outputStream.write(array, 0, bytesRead)
            bytesRead = inputStream.read(array)
        }
        inputStream.close()
        outputStream.flush()
        outputStream.close()
        return destFile
    }

    /**
     * Does nothing if the logs directory is missing; otherwise deletes both log files but leaves
     * the directory in place.
     */
    private fun removeLogFiles() {
        val appDir = context.getExternalFilesDir(null)
        val localDirPath = File(appDir, LOCAL_DIR_PATH)
        if (!localDirPath.exists()) {
            return
        }

        val srcLogFile = File(localDirPath, LOG_FILENAME)
        val destFile = File(localDirPath, SERVER_LOGS_FILENAME)
        if (srcLogFile.exists()) {
            srcLogFile.delete()
        }
        if (destFile.exists()) {
            destFile.delete()
        }
    }

    /**
     * logcat -d dumps the current log buffer and exits, and -f writes it to the given path. exec
     * returns without waiting for the process, so the file can still be empty when this returns.
     */
    private fun saveLogToFile(logFile: File) {
        val cmdLine = arrayOf("logcat", "-d", "-f", logFile.absolutePath)
        Runtime.getRuntime().exec(cmdLine)
    }

    /**
     * Cleans up before posting, so observers reacting to false find no leftover log files.
     */
    override fun onFailure() {
        removeLogFiles()
        _responseLiveData.postValue(false)
    }

    override fun onSuccess(response: Response?) {
        removeLogFiles()
        _responseLiveData.postValue(true)
    }

    /**
     * Returns right after scheduling the copy; the report's result arrives only through
     * responseLiveData.
     */
    fun sendReport(email: String, message: String) {
        val filesUploader = FilesUploader(FilesUploader.Type.REPORT, this)
        try {
            val appDir = context.getExternalFilesDir(null)
            val localDirPath = File(appDir, LOCAL_DIR_PATH)
            if (!localDirPath.exists()) {
                localDirPath.mkdirs()
            }
            val srcLogFile = File(localDirPath, LOG_FILENAME)
            srcLogFile.createNewFile()
            saveLogToFile(srcLogFile)

            // Exits as soon as the file holds any bytes, so logcat may still be writing when the
            // delayed copy starts.
            while (srcLogFile.length() == 0L) {
                // wait until logcat has written data to the local log file
            }

            // copy and upload the logs after a short delay
            Handler(Looper.getMainLooper()).postDelayed({
                val copyFile = try {
                    makeACopyOfLogsFile(localDirPath, srcLogFile)
                } catch (e: IOException) {
                    // A copy that fails (storage full or gone) fails the report
                    onFailure()
                    return@postDelayed
                }
                Logger.logD("REPORT_PROBLEM: Files uploader. Send report")
                // The body is the user's message, a newline, then the generated device details.
                filesUploader.sendReport(copyFile.absolutePath, email, "$message\n${generateBody()}")
            }, 500)
        } catch (e : IOException) {
            // Only IOExceptions from this block are caught; the delayed copy and upload run later
            // on the main looper and sit outside this try. Either failure fails the report.
            Logger.logE("REPORTREPOSITORY: Cannot get the local logs")
            onFailure()
        }
    }

    companion object {
        private const val LOCAL_DIR_PATH = "logs" // Need it to save serverLogs copy of current device logs
        /**
         * Both names resolve inside LOCAL_DIR_PATH and are removed by removeLogFiles after every
         * upload outcome.
         */
        private const val LOG_FILENAME = "log.txt"
        private const val SERVER_LOGS_FILENAME = "serverLogs.log"
    }
}
