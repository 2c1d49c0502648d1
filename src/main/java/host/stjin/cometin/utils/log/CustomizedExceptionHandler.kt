package host.stjin.cometin.utils.log

import android.content.Context

import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Installed as the process-wide default handler. It writes the trace to a file, then hands the
 * throwable to the default handler present when it was created.
 */
class CustomizedExceptionHandler(private val context: Context) :
    Thread.UncaughtExceptionHandler {
    private val previousHandler: Thread.UncaughtExceptionHandler? =
        Thread.getDefaultUncaughtExceptionHandler()

    override fun uncaughtException(t: Thread, e: Throwable) {
        // get info
        val sw = StringWriter()
        val pw = PrintWriter(sw)
        e.printStackTrace(pw)
        val currentStacktrace = sw.toString()
        pw.close()
        writeToFile(true, currentStacktrace)
        previousHandler?.uncaughtException(t, e)
    }

    /**
     * crash picks the file name: true gives CRASH_<time>.STACKTRACE, false gives DUMP_<time>.DUMP,
     * both in LOGS under the app's external files dir.
     */
    fun writeToFile(crash: Boolean, currentStacktrace: String) {
        try {
            //Select where to save the crash
            val outFile = File(context.getExternalFilesDir(null), "LOGS")
            if (!outFile.exists()) {
                outFile.mkdirs()
            }

            // date and time
            val sdf = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss")
            val currentDateandTime = sdf.format(Date())
            val crashFileName: String
            crashFileName = if (crash) {
                "CRASH_$currentDateandTime.STACKTRACE"
            } else {
                "DUMP_$currentDateandTime.DUMP"
            }
            FileWriter(File(outFile, crashFileName)).use { fileWriter ->
                fileWriter.append(currentStacktrace)
                fileWriter.flush()
            }
        } catch (e: Exception) {
            // Any failure, such as missing external storage or an I/O error, is swallowed. It is
            // logged only when the exception has a message.
            val message = e.message
            if (message != null) {
                android.util.Log.e("ExceptionHandler", message)
            }
        }
    }

}
