package com.zentanex.audiomanager

import android.bluetooth.BluetoothDevice

/*
 @Description AudioEngine keeps the framework's sequences and image buffers and talks to the accessory through the SessionManager.
 */
public class AudioEngine : SessionManager.SessionMgrDelegate {

  interface EngineDelegate {
    fun engineAdminEvent(event: adminEvent1, destination: Dest)

    fun engineDeviceArrived(device: BluetoothDevice)

    fun engineDeviceUnpaired(device: BluetoothDevice)

    fun engineDeviceVanished(device: BluetoothDevice)

    fun enginePushNotification(action: Action, command: String, values: ArrayList<responseResult>, status: Status)

    fun engineResponse(action: Action, command: String, values: ArrayList<responseResult>, status: Status)

    fun engineStatus(name: FrmWrkStatusEvent, value: Any)
  }

  // MARK: Private properties
  private var delegate:               EngineDelegate? = null
  /**
   * There is one operation list per sequence key. Calling defineAVNSequences again replaces the
   * lists instead of adding to them.
   */
  private var sequences           = HashMap<Sequences, Array<Operations>>()
  private val sessionMgr          = SessionManager()

  // MARK: Memory Buffers
  private var imageUpdateBuffer   = ArrayList<ImageMetadata>()
  /**
   * These four metadata objects are reused on every call. Each update overwrites their fields, so
   * imageUpdateBuffer holds references to these same objects, not snapshots.
   */
  private var fwMetadata          = ImageMetadata(0, 229376, ImageType.Firmware)
  private var paramsMetadata      = ImageMetadata(0, 262144, ImageType.Parameters)
  private var dataMetadata        = ImageMetadata(0, 524288, ImageType.Data)
  private var persistMetadata     = ImageMetadata(0, 163840, ImageType.Persist)

/*
 @Description   This method defines the operation lists of the framework's sequences.
 */
  fun defineAVNSequences() {
    // Operations run in array order. Reordering them changes what the accessory receives, for
    // example invalidating flash before the write.
    sequences[Sequences.UpdateImage]           = arrayOf(Operations.ImageUpdatePrecondition, Operations.CheckExecMode, Operations.FwImageInfoBtl, Operations.AuthenticateBtlMode,
                                          Operations.ClearBuffer, Operations.InvalidateFlash, Operations.WriteImage, Operations.FinalizeUpdate)
    sequences[Sequences.UpdatePersistImage]    = arrayOf(Operations.ImageUpdatePrecondition, Operations.CheckExecMode, Operations.FwImageInfoBtl, Operations.AuthenticateBtlMode,
                                         Operations.WriteImageAndComplete)
    sequences[Sequences.UpdateImageAndRunApp]  = arrayOf(Operations.ImageUpdatePrecondition, Operations.FwImageInfoBtl, Operations.AuthenticateBtlMode, Operations.WriteImage,
                                         Operations.FinalizeUpdate, Operations.Run2AppMode)
    sequences[Sequences.UpdateImageBtlMode]    = arrayOf(Operations.AuthenticateBtlMode, Operations.ClearBuffer, Operations.InvalidateFlash, Operations.EraseImage, Operations.WriteImage, Operations.ValidateImage, Operations.SetRunAppOnStart)
    sequences[Sequences.UpdateImageAppMode]    = arrayOf(Operations.AuthenticateAppMode, Operations.Jump2Bootloader, Operations.ClearBuffer, Operations.InvalidateFlash, Operations.EraseImage, Operations.WriteImage, Operations.ValidateImage, Operations.SetRunAppOnStart)
    sequences[Sequences.UpdateImageApp]        = arrayOf(Operations.ReadFWSet, Operations.ImageUpdatePrecondition, Operations.ClearBuffer, Operations.InvalidateFlash, Operations.WriteImage,  Operations.FinalizeUpdate)
    sequences[Sequences.JumpToBootloader]      = arrayOf(Operations.AuthenticateAppMode, Operations.Jump2Bootloader,  Operations.ImageType, Operations.AuthenticateBtlMode)
    sequences[Sequences.RunToAppMode]          = arrayOf(Operations.AuthenticateBtlMode, Operations.Run2AppMode)
    sequences[Sequences.ResetAccessory]        = arrayOf(Operations.AuthenticateAppMode, Operations.ResetAccessory)
    sequences[Sequences.RunToAppSafe]          = arrayOf(Operations.ImageTypeForRun2App, Operations.Run2AppValidy, Operations.AuthenticateBtlMode, Operations.Run2AppMode)
    sequences[Sequences.BundleVersion]         = arrayOf(Operations.BundleVersion)
    sequences[Sequences.GetType1Versions]      = arrayOf(Operations.Type1ParamsImageInfo, Operations.Type1FwImageInfo, Operations.Type1DataImageInfo)
    sequences[Sequences.GetVersionsBtl]        = arrayOf(Operations.ParamsImageInfoBtl, Operations.FwImageInfoBtl, Operations.DataImageInfoBtl)
    sequences[Sequences.GetVersionsApp]        = arrayOf(Operations.ParamsImageInfoApp, Operations.FwImageInfoApp, Operations.DataImageInfoApp)
    sequences[Sequences.HeadsetInfo]           = arrayOf(Operations.ImageType, Operations.HeadsetInfo)
    sequences[Sequences.tester]                = arrayOf(Operations.ImageType, Operations.ParamsImageInfoApp)
    sequences[Sequences.StartFirmware]         = arrayOf(Operations.ReadImageSet, Operations.AuthenticateBtlMode, Operations.SetImageSet, Operations.Run2AppMode)
    sequences[Sequences.SwitchFirmware]        = arrayOf(Operations.ReadFWSet, Operations.ReadImageSet, Operations.ImageSwitchPrecondition, Operations.SetImageSet, Operations.ResetAccessory)
    sequences[Sequences.ReuseImage]            = arrayOf(Operations.AuthenticateAppMode, Operations.ReUseImage)
  }
  /*
   @Description   The Define method: defines a command in the given bank (see addToCommand).
   */
  fun define( command: String, group: Byte = 0x00, id: Byte, bank: String = "AppBank",
              moduleId: Byte = 0, type: CommandType, preempt: Boolean = false,
              setFormat: formatDefinition? = null, getFormat: formatDefinition? = null ): Boolean {
    
    return  addToCommand(bank, command, group, id, moduleId, type, preempt, setFormat, getFormat)
  }
  
  fun addToCommand( bank: String, command: String, group: Byte = 0x00, cmdId: Byte,
                    moduleId: Byte = 0, type: CommandType, preempt: Boolean, setFormat: formatDefinition? = null,  getFormat: formatDefinition? = null ): Boolean {
    // A moduleId of 0 means "use the connected accessory's app module id". If that is also 0, the
    // command cannot be defined.
    val mId = if (moduleId == 0.toByte()) currentAccessory.appModuleId.toByte() else moduleId
    
    if (mId == 0.toByte()) {
      Log("e","--","addToCommand: Module Id not defined")
      return false
    }
    
    // A bank with a matching name is reused. A new bank is created and appended only when none
    // matches.
    for (bnk in state.cmdBank) {
      if ( bnk.name == bank ) { return bnk.commands.define(command, group, cmdId, mId, type, preempt, setFormat, getFormat) }
    }
    val b = CommandBank(moduleId, moduleId)
    b.name = bank
    if (!(state.cmdBank.indices.contains(state.cmdBank.size))) {
      
    }
    state.cmdBank.add(b)
    return b.commands.define(command, group, cmdId, mId, type, preempt, setFormat, getFormat)
  }
  
  fun connectDevice(device: String, scan: Boolean ): Status {
    return sessionMgr.connectDevice(device, scan)
  }
  
  /*
   @Description   - Queues the persist image at the given address and starts the image update.
   */
  fun updatePersistData(address: Int, data: ByteArray): Status {
    
    persistMetadata.address      = address
    persistMetadata.image        = addPadding(data)
    // leastCount comes from the unpadded data length, not from the padded image stored just above.
    persistMetadata.leastCount   = (data.size/100)/( state.chunkSize.d)
    
    imageUpdateBuffer.add(persistMetadata)  //appending in persist memory layout  in buffer
    executeImageUpdateBuffer(false)
    
    return Status.Success
  }

  fun updateImage(address: Int, fw: ByteArray? = null, fwVersion: Int = 0x00,
                  params: ByteArray? = null, paramsVersion: Int = 0x00,
                  data: ByteArray? = null, dataVersion: Int = 0x00, runApp: Boolean = false): Status {
    // Image addresses below the current persist address are refused. That address starts at 0 and
    // is moved only by updatePersistData.
    if (address < persistMetadata.address) {
      return Status.InvalidAddress
    }
    // Images are queued in the order params, data, fw. executeImageUpdateBuffer runs the buffer in
    // insertion order, so they are written in that order.
    if (params != null) {
      // Each image is tagged with the accessory's current run set at the moment of queuing.
      paramsMetadata.imageSet      = state.fwRunSet
      paramsMetadata.address       = address
      paramsMetadata.version       = paramsVersion
      
      paramsMetadata.image         = addPadding(params)
      paramsMetadata.leastCount    = (params.size/100)/(state.chunkSize.d)
      imageUpdateBuffer.add(paramsMetadata)
    }
    if (data != null) {
      dataMetadata.imageSet         = state.fwRunSet
      dataMetadata.address          = address
      dataMetadata.version          = dataVersion
      dataMetadata.image            = addPadding(data)
      dataMetadata.leastCount       = (data.size/100)/(state.chunkSize.d)
      imageUpdateBuffer.add(dataMetadata)
    }
    
    if (fw != null) {
      fwMetadata.imageSet           = state.fwRunSet
      fwMetadata.address            = address
      fwMetadata.version            = fwVersion
      fwMetadata.image              = addPadding(fw)
      fwMetadata.leastCount         = (fw.size/100)/(state.chunkSize.d)
      imageUpdateBuffer.add(fwMetadata)
    }
    if (state.debug) { delegate?.engineStatus(FrmWrkStatusEvent.Message, "===IMAGE UPDATE Command received ===") }
    executeImageUpdateBuffer(runApp)
    return Status.Success
  }
  
  /*
   @Description      For each buffered image: hands it to the session manager with the erase/write callbacks,
   loads the update sequence that fits the accessory's firmware technology and the image type, and runs the sequence buffer.
   */
  fun executeImageUpdateBuffer( runApp: Boolean) {
    for (bfr in imageUpdateBuffer) {
      // setup must come before load, so the session manager already holds this image and its erase
      // and write callbacks when the sequence starts.
      this.sessionMgr.setup(    bfr, ::eraseDone, ::writeDone )
    
      
      Log("w", "ENG: ", "Starting Image Update")
      // runApp only matters for Single firmware technology. Other accessories always use
      // UpdateImageApp for non-persist images.
      if (connectedAccessory.fwTech == FWTech.Single) {
        if (bfr.imageType == ImageType.Persist) {
          load(SequenceEntry.SequenceElement(Sequences.UpdatePersistImage))
        } else {
          val s: Sequences = if (runApp) Sequences.UpdateImageAndRunApp else Sequences.UpdateImage
          
          load(SequenceEntry.SequenceElement(s))
        }
      }
      else {
        if (bfr.imageType == ImageType.Persist) {
          load(SequenceEntry.SequenceElement(Sequences.UpdatePersistImage))
        }
        else {
          load(SequenceEntry.SequenceElement(Sequences.UpdateImageApp))
        }
      }
      this.delegate?.engineStatus(FrmWrkStatusEvent.ImageUpdatePreparing, 0)
      if (state.debug) { this.delegate?.engineStatus(FrmWrkStatusEvent.Message, "--> calling Sequence Buffer Execution ---" ) }
      executeSequenceBuffer()
    }
  }
  
  /*
   @Description        addPadding method pads the image with 0xFF up to the next 4K boundary.
   */
  fun addPadding( image: ByteArray): ByteArray {
    // The parameter is rebound because += on a ByteArray builds a new array; the caller's array is
    // not touched by the padding.
    var image = image   //making the mutable copy
    // Example with a 4096-byte block: a 5000-byte image leaves extra = 904, so 3192 bytes of 0xFF
    // are appended and the result is 8192 bytes long.
    val extra: Int = image.size %  D.size4K.d
    // An image that is already a whole number of blocks, including an empty one, is returned as it
    // was, with no padding added.
    if (extra != 0) {
      val padding = D.size4K.d - extra
      val fillin = ByteArray(padding)
      var i = 0
      while ( i < padding ) {
        fillin[i] = 0xFF.toByte()      //255
        i += 1
      }
      image += fillin
    }
    return image
  }
  
  /*
   @Description    sendCommand: looks up the opcode in the banks "AV35xxBtLdr", "AppBank" and "SdhmBtLdr" in that order
   and sends it through the session manager with the first bank that defines it; the response goes to parseResponse.
   */
  fun sendCommand( opcode: String, op: Action, address: Int = 0, parameters: Array<Any>  ): Status {
    
    // Bank order decides the winner when more than one bank defines the same opcode. The first
    // bank that has a format is used, and the rest are not searched.
    val ids = arrayOf("AV35xxBtLdr", "AppBank", "SdhmBtLdr")
    var Bk: GenericCommands?
    var sts: Status = Status.NotFound
    var f: GenericCommands.CommandFormat?
    for (id in ids) {
      Bk = getCommandSet(id)
      f = Bk?.getGenFormat(opcode)
      if (f != null) {
        sts = sessionMgr.send(f, id, op, address, parameters, ::parseResponse )
        break
      }
    }
    // Stays NotFound when no bank defines the opcode; nothing is sent in that case.
    return sts
  }

  /*
   @Description    parsePushResponse routes a response to parseDirectResponse or parseGenericResponse, passing the push flag on.
   */
  fun parsePushResponse(response: ByteArray, status: Status, isPush: Boolean = false) {
    Log("e", "--", "ParseResponse called")

    // Same routing as parseResponse, but the push flag is passed on to generic parsing. Direct
    // responses ignore it.
    if ( isDirect(response ) ) {
      parseDirectResponse(response, status )
    }
    else {
      parseGenericResponse(response, status, isPush)
    }
  }
  
  /*
   @Description    parseResponse routes a response to parseDirectResponse or parseGenericResponse.
   */
  fun parseResponse(response: ByteArray, status: Status) {
    Log("e", "--", "ParseResponse called")
    
    if ( isDirect(response ) ) {
      parseDirectResponse(response, status )
    }
    else {
      parseGenericResponse(response, status)
    }
  }
  /*
   @Description    parseDirectResponse maps the command id in the response to its command name.
   Unknown ids are handed to parseGenericResponse; known ones report the value from bytes 8 to 11 to the delegate.
   */
  fun parseDirectResponse( response: ByteArray, status: Status  ) {
    // Byte 4 and bytes 8 to 11 are read below, so anything shorter than 12 bytes is dropped
    // without notifying the delegate.
    if (response.size < 12) {
      Log("e", "--", "parseDirectResponse: response too short")
      return
    }
    // The command id is the single byte at offset 4, widened to Short for the idMap lookup.
    val id: Short = response[4].toShort()
    var setName = "AppBank"
    // A value of 64 or 65 in byte 1 selects the bootloader bank; every other value selects
    // AppBank.
    if ( response[1] == 64.toByte() || response[1] == 65.toByte() ) {
      setName = "AV35xxBtldr"
    }
    val Bk = getCommandSet(setName)
    var result: ArrayList<responseResult>
    val commandString = Bk!!.idMap[id]
    // Ids the bank doesn't know are treated as generic responses instead of being dropped.
    if (commandString == null) {
      parseGenericResponse(response, status)
      return
    }
    getCommandSet(setName)?.getGenFormat(commandString)
    
    val utils = JUtils()
    val dirValue = { bytes: ByteArray -> utils.bytesToInt(bytes) }
    // The reported value is the four bytes at offsets 8 to 11, converted by JUtils.bytesToInt, as
    // a single unnamed result.
    result = arrayListOf( responseResult("", dirValue(response.copyOfRange(8, 12))))
    
    if (status == Status.Success) {
    }
    else {
    }
  
    
    // Direct responses are always reported with Action.None, whatever action sent the command.
    this.delegate?.engineResponse(Action.None, commandString, result, status)
    
  }
}
