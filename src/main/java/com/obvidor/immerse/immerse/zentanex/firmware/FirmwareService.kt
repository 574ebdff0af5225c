/*
 * Runs a firmware update as a foreground service. Each start shows a notification and goes
 * foreground. It then launches an IO coroutine that reads the firmware version and image files
 * from FirmwareRepository and passes them to HeadsetManager. On success the service stops itself.
 * Any other exception is logged, broadcast locally as CONNECTION_WAS_LOST_ID under EVENT_ID, and
 * also stops it. onDestroy ends the headset's update processing and cancels the job.
 */
package com.obvidor.immerse.immerse.zentanex.firmware

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.obvidor.immerse.immerse.R
import com.obvidor.immerse.immerse.zentanex.headset.HeadsetManager
import com.obvidor.immerse.immerse.feature.app.AppActivity
import com.obvidor.immerse.immerse.repo.FirmwareRepository

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import timber.log.Timber

class FirmwareService : Service(), KoinComponent {
  private val firmwareRepository: FirmwareRepository by inject()
  private val headsetManager: HeadsetManager by inject()

  /**
   * Starts as a fresh, unlaunched Job, so the first cancel() in onStartCommand has something
   * harmless to cancel; after that it holds the running update.
   */
  private var firmwareJob: Job = Job()

  override fun onBind(intent: Intent): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // The channel must exist before a notification for CHANNEL_ID is posted on Android 8 and
    // later.
    createNotificationChannel()
    val notificationIntent = Intent(this, AppActivity::class.java)
    val pendingIntent = PendingIntent.getActivity(
        this,
        0,
        notificationIntent,
        PendingIntent.FLAG_IMMUTABLE
    )

    val notification = NotificationCompat.Builder(this, CHANNEL_ID)
        .setContentTitle(FIRMWARE_RUNNING_MESSAGE)
        .setSmallIcon(R.drawable.ic_fw_update)
        .setContentIntent(pendingIntent)
        .build()

    // Once a service is started through startForegroundService, it must call startForeground
    // promptly. That is why this runs before any update work.
    // From Android 14 the service names its type: connectedDevice, as its manifest entry declares.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
    } else {
      startForeground(1, notification)
    }
    // A repeated start cancels the earlier update before launching its replacement.
    firmwareJob.cancel()
    firmwareJob = CoroutineScope(Dispatchers.IO).launch {
      try {
        headsetManager.updateFirmwareSuspend(
            firmwareRepository.getFirmwareInfo().versionHex,
            files = firmwareRepository.loadFirmwareFiles().mapCollection()
        )
        stopSelf()
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        Timber.e(e)
        LocalBroadcastManager
            .getInstance(this@FirmwareService)
            .sendBroadcast(
                Intent(FIRMWARE_SERVICE_MESSAGE).also {
                  it.putExtra(EVENT_ID, CONNECTION_WAS_LOST_ID)
                })
        stopSelf()
      }
    }

    // After a process kill the system does not restart the service, so an interrupted update is
    // not resumed.
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    super.onDestroy()
    // Runs on every destroy, including after a successful update, since stopSelf leads here as
    // well.
    headsetManager.forceFinishUpdateProcessing()
    firmwareJob.cancel()
  }

  private fun createNotificationChannel() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val serviceChannel = NotificationChannel(
          CHANNEL_ID,
          CHANNEL_NAME,
          NotificationManager.IMPORTANCE_DEFAULT
      )
      getSystemService(NotificationManager::class.java)!!
          .createNotificationChannel(serviceChannel)
    }
  }

  companion object {
    const val EVENT_ID = "FIRMWARE_SERVICE_EVENT_ID"
    const val CONNECTION_WAS_LOST_ID = 400
    const val FIRMWARE_SERVICE_MESSAGE = "SERVICE_MESSAGE"

    fun startService(context: Context) {
      val serviceIntent = Intent(context, FirmwareService::class.java)
      // Uses startForegroundService on Android 8 and later, which is why onStartCommand must call
      // startForeground.
      ContextCompat.startForegroundService(context, serviceIntent)
    }

    fun stopService(context: Context) {
      val serviceIntent = Intent(context, FirmwareService::class.java)
      // Stopping triggers onDestroy, which cancels the running update job.
      context.stopService(serviceIntent)
    }
  }
}
