/*
 * Checks and requests Android runtime permissions for the library's Permission values, mapping
 * each PermissionType to a manifest permission that depends on the API level. Every granted-state
 * check goes through isPermissionGrantedInternal, which reads storage on API 30+ from Environment
 * and everything else from ContextCompat. askPermissions shows the system dialog, and for storage
 * on API 30+ it also opens the all-files settings screen. Then, lacking a result callback, it
 * polls the granted state once a second for 30 seconds on the main thread, reporting granted as
 * soon as all pass or denied when time runs out.
 */
package io.evbenor.core.platform

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.CountDownTimer
import android.os.Environment
import android.provider.Settings
import androidx.annotation.ChecksSdkIntAtLeast
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import io.evbenor.core.controllers.Permission
import io.evbenor.core.controllers.PermissionType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DyteAndroidPlatformPermissions(private val activity: Activity) :
  IDytePlatformPermissionUtils {
  @RequiresApi(Build.VERSION_CODES.M)
  override fun arePermissionsGranted(permissions: List<Permission>): Boolean {
    val grantedPermissions: MutableList<Permission> = ArrayList()
    val deniedPermissions: MutableList<Permission> = ArrayList()
    for (permission in permissions) {
      if (isPermissionGrantedInternal(activity, permission)) {
        grantedPermissions.add(permission)
      } else {
        deniedPermissions.add(permission)
      }
    }
    // True only when no permission was denied, so an empty list counts as granted.
    return deniedPermissions.isEmpty()
  }

  @RequiresApi(Build.VERSION_CODES.M)
  override fun askPermissions(
    permissions: List<Permission>,
    onPermissionsGranted: () -> Unit,
    onPermissionsDenied: () -> Unit
  ): Boolean {
    // Before M, the current state is checked once and exactly one callback is called
    // synchronously.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      // Dynamic permissions are not required before Android M.
      val deniedPermissions: MutableList<Permission> = ArrayList()
      for (permission in permissions) {
        if (!isPermissionGrantedInternal(activity, permission)) {
          deniedPermissions.add(permission)
        }
      }
      if (deniedPermissions.isNotEmpty()) {
        onPermissionsDenied()
      } else {
        onPermissionsGranted()
      }
    } else {
      // All-files access (storage on API 30 and above) is granted in system settings, not by the
      // runtime dialog, so that settings screen is opened for it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && permissions.any { it.type == PermissionType.STORAGE }) {
        activity.startActivity(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:${activity.packageName}")))
      }
      // Request code 111 goes to the system, but nothing in this class reads the result; the
      // polling below decides which callback runs.
      activity.requestPermissions(
        permissions.map { getPlatformPermission(it) }.toTypedArray(),
        111
      )

      // requestPermissions gives no callback here, so poll until the permissions are granted
      GlobalScope.launch(Dispatchers.Main) {
        // Dispatchers.Main puts the CountDownTimer, and with it every tick and callback, on the
        // main thread.
        pollForPermissions(permissions, onPermissionsGranted, onPermissionsDenied)
      }
    }
    // Returns true in both branches; the outcome arrives only through the callbacks.
    return true
  }

  @SuppressLint("NewApi")
  private fun pollForPermissions(
    permissions: List<Permission>,
    onPermissionGranted: () -> Unit,
    onPermissionsDenied: () -> Unit
  ) {
    // Thirty seconds in total, with a check every second: a grant is reported on the first tick
    // that sees it, but a denial only at the end of the window, even if the user refuses at once.
    val timer = object : CountDownTimer(30000, 1000) {
      override fun onTick(millisUntilFinished: Long) {
        val deniedPermissions: MutableList<Permission> = ArrayList()
        val grantedPermissions: MutableList<Permission> = ArrayList()
        permissions.forEach {
          if (isPermissionGranted(it))
            grantedPermissions.add(it)
          else
            deniedPermissions.add(it)
        }
        if (deniedPermissions.isEmpty()) {
          onPermissionGranted()
          // Cancelling stops further ticks and prevents onFinish, so the granted callback fires
          // only once.
          cancel()
        }
      }

      // Reached only if no tick saw every permission granted; one last check picks which callback
      // runs.
      override fun onFinish() {
        val deniedPermissions: MutableList<Permission> = ArrayList()
        val grantedPermissions: MutableList<Permission> = ArrayList()
        permissions.forEach {
          if (isPermissionGranted(it))
            grantedPermissions.add(it)
          else
            deniedPermissions.add(it)
        }
        if (deniedPermissions.isEmpty()) {
          onPermissionGranted()
        } else {
          onPermissionsDenied()
        }
      }
    }
    timer.start()
  }

  @RequiresApi(Build.VERSION_CODES.M)
  override fun isPermissionGranted(permission: Permission): Boolean {
    return isPermissionGrantedInternal(activity, permission)
  }

  @ChecksSdkIntAtLeast(api = Build.VERSION_CODES.S)
  override fun shouldRequestBluetoothPermission(): Boolean {
    // Bluetooth connect became a runtime permission on API 31 (S).
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
  }

  private fun getPlatformPermission(permission: Permission): String {
    return when (permission.type) {
      PermissionType.CAMERA -> Manifest.permission.CAMERA
      PermissionType.MICROPHONE -> Manifest.permission.RECORD_AUDIO
      // On API 30 and above, storage maps to MANAGE_EXTERNAL_STORAGE, which is granted from system
      // settings rather than by a runtime dialog (askPermissions opens them; its grant is read
      // from Environment).
      PermissionType.STORAGE -> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
          Manifest.permission.MANAGE_EXTERNAL_STORAGE
        else
          Manifest.permission.WRITE_EXTERNAL_STORAGE
      }

      // Below S the older install-time BLUETOOTH permission is used.
      PermissionType.BLUETOOTH -> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
          Manifest.permission.BLUETOOTH_CONNECT
        else
          Manifest.permission.BLUETOOTH
      }
    }
  }

  private fun isPermissionGrantedInternal(context: Context, permission: Permission): Boolean {
    if (permission.type == PermissionType.STORAGE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // Storage on API 30+ skips the mapped manifest permission and returns whether the app holds
      // all-files access.
      return Environment.isExternalStorageManager()
    }
    return ContextCompat.checkSelfPermission(
      context, getPlatformPermission(permission)
    ) == PackageManager.PERMISSION_GRANTED
  }
}
