/*
 * Declares the contract of a headset controller. It exposes observable connection state, a growing
 * log text, streams of error messages and firmware progress, and battery, app-set and version
 * values. Commands can be sent in three ways, which differ only in how the answer comes back: a
 * callback, a listener, or a Channel. Firmware can be written from the folder source or from a map
 * of image bytes keyed by ImageType.
 */
package com.obvidor.immerse.immerse.zentanex.headset

import android.app.Activity
import com.zentanex.audiomanager.Action
import com.zentanex.audiomanager.ImageType
import com.zentanex.audiomanager.Status
import com.zentanex.audiomanager.responseResult
import java.util.ArrayList
import java.util.HashMap
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface HeadsetManager{
  /**
   * Pairs a reply's status with its returned parameters, for the listener and Channel forms of
   * sendCommand.
   */
  data class ListAnswer(val status: Status, val parameters: ArrayList<responseResult>)
  interface HeadsetAnswerListener {
    fun headsetAnswer(answer: ListAnswer)
  }
  /**
   * Receives per-image progress and the final result of writing a single image.
   */
  interface ImageUpdateListener{
    fun onProgress(progress:Int)
    fun onImageFinalize()
    fun onImageUpdateFailed(name: String)
  }
  val connectedState: StateFlow<State>
  val messageState: StateFlow<String>
  val errorMess: Flow<String>
  val fwProgress:Flow<Int>
  val batteryLevel: Int
  val currentAppSet: Int
  val sourceVersion:String
  val isUpdating: Boolean
  val isConnectionStarted:Boolean
  fun updateFirmwareFromFolder(version: Int)
  suspend fun updateFirmwareSuspend(
    hexVersion: Int,
    fileSource: FileSource = FileSource.FILES_ARRAY,
    files: HashMap<ImageType, ByteArray>? = null)
  fun connectBluetooth(activity: Activity)
  fun sendCommand(
    callback: (String, ArrayList<responseResult>, Status) -> Unit,
    action: Action,
    vararg commands: Any?,
  ): Status
  fun sendCommand(action: Action, vararg command: Any?): Channel<ListAnswer>
  fun sendCommand(action: Action, listener: HeadsetAnswerListener, vararg command: Any?)
  fun commitVersion(version: String)
  fun clearLogs()
  fun forceFinishUpdateProcessing()
  fun stop()
  fun showStatus()
  enum class State{
    CONNECTING,FAILED_CONNECTION,CONNECTED
  }
  enum class FileSource{
    FOLDER,FILES_ARRAY
  }
}
/**
 * Name of the subfolder under the app's external files directory from which HeadsetManagerImpl
 * reads images in folder mode.
 */
const val AUDEZE_FIRMWARE_FOLDER = "AudezeFirmwareFiles"
