/*
 * Supplies the Android-side answers to the platform utility interface: clock and UUID values,
 * ISO-8601 timestamps and their mm:ss difference, device and OS strings, battery level, crash
 * logging and main-thread dispatch. Files are read fully into memory as PlatformFile objects,
 * either from a filesystem path or from a content Uri resolved through the application's
 * ContentResolver, and failures are logged and turned into null. The held Activity is the shared
 * state: it supplies the application context and the UI thread, and it is handed out as an opaque
 * Any, while battery level reads its context through the injected provider instead.
 */
package io.evbenor.core.platform

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.provider.OpenableColumns
import android.util.Log
import android.webkit.MimeTypeMap
import io.evbenor.core.observability.DyteLogger
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.net.URLEncoder
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.UUID
import kotlin.math.abs

class DyteAndroidPlatform(
  private val activity: Activity,
  private val utilsProvider: IDytePlatformUtilsProvider
) : IDytePlatformUtils {
  /**
   * Wall-clock milliseconds since the Unix epoch, read fresh on every access rather than stored.
   */
  override val currentTime: Long get() {
    return System.currentTimeMillis()
  }

  /**
   * A new random UUID in its 36-character hyphenated form on each call.
   */
  override fun getUuid(): String {
    return UUID.randomUUID().toString()
  }

  /**
   * Returned as Any so callers can carry it without Android types; getPlatformFile(uri) casts it
   * back to Application.
   */
  override fun getAndroidApplicationContext(): Any {
    return activity.application
  }

  override fun getActivity(): Any {
    return activity
  }

  // utc time would be in the ISO8601 format with microseconds
  @SuppressLint("SimpleDateFormat")
  @Throws(Exception::class)
  override fun getDiff(startTime: String, endTime: String): String {
    val isoFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'")
    val date1 = isoFormat.parse(startTime) ?: throw Exception("Cannot parse startTime $startTime to ISO date format")
    // A string that doesn't match the pattern makes parse throw ParseException itself; these null
    // checks cover only a null result.
    val date2 = isoFormat.parse(endTime) ?: throw Exception("Cannot parse endTime $endTime to ISO date format")

    //Comparing dates
    val differenceInMillis: Int = abs(date1.time - date2.time).toInt()

    //Converting milliseconds to seconds
    val seconds = differenceInMillis / 1000 % 60
    // Minutes are not wrapped at 60: a gap of 125000 ms gives seconds 5 and minutes 2, so "02:05",
    // while 3725000 ms gives seconds 5 and minutes 62, so "62:05".
    val minutes = (differenceInMillis - seconds) / 1000 / 60

    var newSeconds = seconds.toString()
    // Pads a single digit with a leading zero, so 5 seconds shows as "05".
    if(seconds < 10) {
      newSeconds = "0$newSeconds"
    }

    var newMinutes = minutes.toString()
    // The same padding for minutes; values of 100 or more keep all their digits.
    if(minutes < 10) {
      newMinutes = "0$newMinutes"
    }

    //Show difference as mm:ss
    return "$newMinutes:$newSeconds"
  }

  @SuppressLint("SimpleDateFormat")
  override fun getUtcTimeNow(): String {
    val isoFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'")
    // Without the UTC zone, the literal 'Z' suffix would be attached to a local time.
    isoFormat.timeZone = TimeZone.getTimeZone("UTC")
    return isoFormat.format(Date())
  }

  @SuppressLint("SimpleDateFormat")
  override fun getUserDisplayableTime(time: Long): String {
    // Formats in the device's default time zone on a 24-hour clock, for example "14:05".
    val dateFormat: DateFormat = SimpleDateFormat("HH:mm")
    return dateFormat.format(Date(time))
  }

  override fun getFileContent(filePath: String): ByteArray {
    // Reads the whole file into memory; a missing or unreadable path throws rather than returning
    // an empty array.
    return File(filePath).readBytes()
  }

  override fun printThread(desc: String?) {
    Log.v("DyteMobileClient", "current thread ${Thread.currentThread().name} for $desc")
  }

  override fun listenForCrashes() {
    // Captured before the new handler is installed, so each crash still reaches the handler that
    // was registered earlier; every call wraps the current handler again, so calling this twice
    // logs each crash twice.
    val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
      DyteLogger.error("unhandled_exception", throwable)
      defaultHandler?.uncaughtException(thread, throwable) // handle other consumers
    }
  }

  override fun getOsName(): String {
    return "android"
  }

  override fun getOsVersion(): String {
    // The numeric API level, for example "34", not the release name.
    return Build.VERSION.SDK_INT.toString()
  }

  override fun getDeviceInfo(): String {
    // Model, then manufacturer, then API level; getDeviceModel uses the reverse order and leaves
    // out the level.
    return Build.MODEL + " | " + Build.MANUFACTURER + " | " + Build.VERSION.SDK_INT
  }

  override fun getUrlEncodedString(stringToEncode: String): String {
    // Form encoding, so a space becomes "+" rather than "%20".
    return URLEncoder.encode(stringToEncode, "UTF-8")
  }

  override fun getPlatformFile(path: String): PlatformFile? {
    try {
      val file = File(path)
      // Taken from the text after the last dot of the name; a file with no extension or an unknown
      // one gets a null MIME type.
      val mimeType = MimeTypeMap.getSingleton()
        .getMimeTypeFromExtension(file.extension)

      // The whole file is loaded into memory, and any failure here, such as a missing file, is
      // logged and reported as null.
      return PlatformFile(file.name, file.readBytes(), file.length(), mimeType)
    } catch (e: Exception) {
      DyteLogger.error("DyteAndroidPlatform | getPlatformFile| path=" + path, e)
      return null
    }
  }

  override fun getPlatformFile(uri: Uri): PlatformFile? {
    // If the held application is not an Application, null is returned before any query runs.
    val application = getAndroidApplicationContext() as? Application
    val applicationContext = application?.applicationContext ?: return null // retrieve the application context

    val contentResolver = applicationContext.contentResolver

    try {
      // use ContentResolver to resolve the uri and get the data that we need: Cursor
      contentResolver.query(uri, null, null, null, null)
        ?.use { cursor ->

          // use cursor to iterate over the file's data, using the columns index to query
          // the values that we need
          val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
          val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)

          // read the data and start iterating over it
          // Note: if uri is resolved to multiple entries, we are considering first entry only.
          // Gather data like name, size, mime type and content and return PlatformFile
          if (cursor.moveToFirst()) {
            // Reached only when the query returned at least one row; a null cursor or an empty
            // result falls through to the final null.
            val name = cursor.getString(nameIndex)
            // The size comes from the provider's SIZE column, not from counting the bytes read
            // below.
            val size = cursor.getLong(sizeIndex)
            val mimeType = contentResolver.getType(uri)
            // The entire stream is read while the cursor is still open; use closes the cursor when
            // this block returns.
            val content = readFileContent(contentResolver, uri)

            return PlatformFile(name, content, size, mimeType)
          }
        }
    } catch (e: FileNotFoundException) {
      // A missing file is logged with its message only, while the other branches also log the
      // throwable; every failure path ends in null.
      DyteLogger.error("DyteAndroidPlatform | getPlatformFile | " + e.message + " | uri=" + uri)
    } catch (e: IOException) {
      DyteLogger.error("DyteAndroidPlatform | getPlatformFile | uri=" + uri, e)
    } catch (e: Exception) {
      DyteLogger.error("DyteAndroidPlatform | getPlatformFile | uri=" + uri, e)
    }
    return null
  }

  @Throws(FileNotFoundException::class, IOException::class)
  private fun readFileContent(contentResolver: ContentResolver, uri: Uri): ByteArray {
    // A null stream is turned into an IOException so the caller's IOException branch handles it;
    // use closes the stream even if reading fails.
    val stream = contentResolver.openInputStream(uri)
      ?: throw IOException("Could not open input stream to read file")
    return stream.use { it.readBytes() }
  }

  override fun getDeviceModel(): String {
    return Build.MANUFACTURER + " | " + Build.MODEL
  }

  override fun getDeviceType(): String {
    return "android"
  }

  override fun getSdkType(): String {
    return "android-core"
  }

  override fun getBatteryLevel(): String {
    // The context comes through the provider rather than this instance's activity; the cast throws
    // if that object isn't a Context.
    val context = utilsProvider.getPlatformUtils().getAndroidApplicationContext() as Context
    val bm = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
    // Charge as a whole-number percentage turned into a string, for example "87".
    return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY).toString()
  }

  override fun runOnMainThread(runnable: () -> Unit) {
    // runOnUiThread runs the block at once when already on the UI thread and otherwise posts it to
    // the main queue.
    activity.runOnUiThread {
      runnable()
    }
  }
}
