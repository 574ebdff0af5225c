package com.zentanex.audiomanager

import android.bluetooth.BluetoothDevice

class AudioEngine : SessionManager.SessionMgrDelegate {
    interface EngineDelegate{
        fun engineResponse(action: Action, command: String, values: ArrayList<responseResult>, status: Status)
        fun enginePushNotification(action: Action, command: String, values: ArrayList<responseResult>, status: Status)
        fun engineStatus(name: FrmWrkStatusEvent, value: Any)
        fun engineAdminEvent(event: adminEvent1, destination: Dest)
        fun engineDeviceArrived(device: BluetoothDevice)
        fun engineDeviceVanished(device: BluetoothDevice)
        fun engineDeviceUnpaired(device: BluetoothDevice)
    }
    private var delegate: EngineDelegate? = null
    private var reuseSection: Byte = 0
    private var reuseDestination: Byte = 0
    private var currentOperations = ArrayList<Operations>()
    private val sessionMgr = SessionManager()

    /////////////////// *********************** parser for generic responses starts here ****************************************

    fun parseGenericResponse(response: ByteArray, status: Status, isPush: Boolean) {
        val result = ArrayList<responseResult>()
        // Direct responses start their parameters at byte 8; all others carry a 12-byte header
        // before the first parameter.
        var paramStartIdx = if (isDirect(response)) 8 else 12
        val grid = getCommand(response).toInt()
        getGrpId(response)
        var gridId = grid.toShort()
        // application module responses carry their own grid id
        if(getModuleId(response) == 67.toByte()) {
            gridId = getGrid(response)
        }
        val act = getAction(response)

        // Looks the command name up in the bank that matches byte 1 of the response; an unknown id
        // is logged and never reaches the delegate.
        fun log(){
            val names = getCommandSet((if (response[1] == 67.toByte()) "AppBank" else getState().activeBtldr))!!.idMap
            val gridName = names[gridId] as String?
            if(gridName != null){
                if (!isPush) {
                    delegate?.engineResponse(act, gridName, result, status)
                } else {
                    delegate?.enginePushNotification(act, gridName, result, status)
                }
            }else{
                Log("e", "--", "--- Unknown GRID, dropping ... ${gridId.toInt()}")
            }
        }
        // Parameters are decoded only on success and when the payload reaches past the header;
        // otherwise the delegate still gets an empty result list.
        if (paramStartIdx < response.size && status == Status.Success) {
            val fmts = getCommandFormat(act, gridId)
            val format: Array<ParamType>? = fmts.first
            val names: Array<String>? = fmts.second
            if(format == null  || names == null) {
                Log("e", "--", "--- Unknown Command Id = ${grid}, dropping ...")
                log()
                return
            }
            // Each parameter starts where the previous one ended, so the format order must match
            // the byte order in the response.
            var pos = paramStartIdx
            for (idx in format.indices) {
                val t = format[idx]
                val rawItem: (ByteArray) -> Any?
                var len = response.size
                val item0 = sizeMap[t]
                if(item0 != null){
                    // a size of 0 means the parameter takes the rest of the response
                    if (item0.size != 0) len = pos + item0.size
                    rawItem = item0.func
                }else{
                    rawItem = JUtils()::byte2UInt32
                }
                val ri = response.copyOfRange(pos, len)
                val dataItem = rawItem(ri) as Any
                result.add(responseResult(names[idx], dataItem))
                pos = len
            }
        }
        log()
    }

    data class formats(val first: Array<ParamType>?, val second: Array<String>?)
    fun getCommandFormat(action: Action, id: Short): formats{
        /**
         * The active bootloader's set with module 0 is tried first; the AppBank set with module 67
         * is tried only if that lookup finds nothing.
         */
        val item = getCommandSet((getState().activeBtldr))?.getFormat(action, 0.toByte(), id) ?:
                getCommandSet("AppBank")?.getFormat(action, 67.toByte(), id)
        return if(item == null)
            formats(null, null) else {formats(item.outputFormat, item.outputNames)}
    }
    /////////////////// *********************** parser for generic responses ends ... FW operations starts here ****************************************

    fun enableRun2App(item:ByteArray):ByteArray{
        item[8]=1
        return item
    }

    fun setParamImage(item:ByteArray):ByteArray {
        reuseSection = 1
        // Low nibble holds the section (1 here), high nibble the reuse image, so reuseImage 1
        // gives 0x11.
        item[getAddressLoc()] = (1 or (getState().reuseImage.toInt() shl 4)).toByte()
        item[getBuffSizeLoc()] = 11
        return item
    }
    fun setDataImage(item:ByteArray):ByteArray {
        reuseSection = 3
        item[getAddressLoc()] = (3 or (getState().reuseImage.toInt() shl 4)).toByte()
        item[getBuffSizeLoc()] = 11
        return item
    }
    fun setFwImage(item:ByteArray):ByteArray {
        reuseSection = 2
        item[getAddressLoc()] =(2 or (getState().reuseImage.toInt() shl 4)).toByte()
        item[getBuffSizeLoc()] = 11
        return item
    }
    fun setType1ParamImage(item:ByteArray):ByteArray {
        // 17 is 0x11: section 1 in the low nibble with image 1 in the high nibble, matching
        // setParamImage when reuseImage is 1.
        item[getAddressLoc()] = 17
        item[getBuffSizeLoc()] = 11
        return item
    }
    fun setType1DataImage(item:ByteArray):ByteArray {
        item[getAddressLoc()] = 19
        item[getBuffSizeLoc()] = 11
        return item
    }
    fun setType1FwImage(item:ByteArray):ByteArray {
        item[getAddressLoc()] = 18
        item[getBuffSizeLoc()] = 11
        return item
    }
    fun clearBuffer(cmd:ByteArray):ByteArray {
        // Keeps only the 12-byte header; any payload of the incoming command is dropped.
        val modCmd = cmd.copyOfRange(0,12)
        modCmd[7]= 0x77.toByte()
        modCmd[8] = 0x00
        return modCmd
    }
    fun checkResponse(r:ByteArray, s: Status) {
        if(s != Status.Success)
            Log("e", "--", "CheckResponse failed")
    }

    fun processFWInfo(r:ByteArray, s: Status) {
        val result = ArrayList<responseResult>()
        if(s == Status.Success) {
            val fwTech = getConnectedAccessory().fwTech as Any
            result.add(responseResult("FWTech", fwTech))

            val status = r[8]
            // Status byte bits: 0x08 set 0 valid, 0x10 set 1 valid, 0x02 current set, 0x01 next
            // set. For example, 0x1A gives both sets valid, current 1 and next 0.
            result.add(responseResult("SetZeroValid", status.toInt() and 8 != 0))
            result.add(responseResult("SetOneValid", status.toInt() and 16 != 0))

            result.add(responseResult("CurrentFWSet",(status.toInt() and 2) shr 1)) //CurrentFWSet
            result.add(responseResult("NextFWSet",status.toInt() and 1))   //NextFWSet
            result.add(responseResult("AppActive", getCurrentAccessory().execMode == ExecMode.App))
        }
        // Sent on failure as well, with an empty result list.
        delegate?.engineResponse(Action.None, "FWInfo", result, s)
    }
    fun processFWSet(r: ByteArray, s: Status) {
        if(s == Status.Success){
            val status = r[8]
            // Each valid flag is set first and then cleared when its status bit is 0, so after a
            // successful read both flags reflect only this byte.
            getState().fwSet0Valid = true
            if((status.toInt() and 0x08) == 0)   //SetZeroValid
                getState().fwSet0Valid = false
            getState().fwSet1Valid = true
            if((status.toInt() and 0x10) == 0) //SetOneValid
                getState().fwSet1Valid = false

            getState().currentFirmware = (status.toInt() and 0x02) shr 1  //CurrentFWSet
            getState().nextRunFirmware = status.toInt() and 0x01 //NextFWSet
        }
    }
    private fun processImageSet(r: ByteArray, s: Status) {
        if (s == Status.Success) {
            // Write acknowledgements carry no validity bits to check.
            if(isWrite(r)) return

            // Validity bits begin at bit 3, so run set 0 is checked at bit 3 (0x08) and run set 1
            // at bit 4 (0x10).
            val minbit = getState().fwRunSet + 3 //validity bit of the run set
            val bit = ((r[8].toInt() shr minbit) and 1)
            if (bit == 0) {
                // Pending operations are dropped so that nothing continues on an image whose
                // validity bit is clear.
                currentOperations.clear()
                delegate?.engineStatus(FrmWrkStatusEvent.InvalidImage, getState().fwRunSet)
            }
        }else{
            Log("i", "", "== ProcessReadImageSet: ${s}")
        }
    }
    private fun imageSet(item:ByteArray): ByteArray {
        item[8] = getState().fwRunSet
        return item
    }

    fun setImageSection(item:ByteArray): ByteArray {
        reuseSection = getState().reuseSection.v
        // Same nibble layout as the setXxxImage helpers, but this writes to fixed offsets 10 and
        // 12 instead of getAddressLoc and getBuffSizeLoc.
        item[10] = (reuseSection.toInt() or (getState().reuseImage.toInt() shl 4)).toByte()
        item[12] = 11
        return item
    }
    fun accHWVersionResponse(b:ByteArray, s: Status) {
        if(s == Status.Success) {
            val r = b.copyOfRange(8, 12)
            Log("w", "--", "ver: ${r}")
            // The four version bytes come in reverse order, so bytes [3,2,1] give "1.2.3"; byte 3
            // is unused. Signed bytes above 127 print as negative numbers.
            getCurrentAccessory().hardwareRev = r[2].toString() + "." + r[1].toString() + "." + r[0].toString()
        }else{
            // A failed info query ends the info sequence: queued tasks are purged and the
            // accessory is reported as connected with whatever fields are already known.
            sessionMgr.purgeTaskBuffer()
            setAccessoryInfo()
            delegate?.engineAdminEvent(adminEvent1.AccessoryConnected, Dest.App)
        }
    }

    fun accFWVersionResponse(b:ByteArray, s: Status) {
        if(s == Status.Success) {
            val r = b.copyOfRange(8, 12)
            Log("w", "--", "ver: ${r}")
            getCurrentAccessory().firmwareRev = r[2].toString() + "." + r[1].toString() + "." + r[0].toString()
        }else{
            sessionMgr.purgeTaskBuffer()
            setAccessoryInfo()
            delegate?.engineAdminEvent(adminEvent1.AccessoryConnected, Dest.App)
        }
    }
    fun accManfResponse(b:ByteArray, s: Status) {
        if(s == Status.Success) {
            // String payloads begin after the 12-byte header.
            val r = b.copyOfRange(12, b.size)
            val end = getIndexOf(0, r)
            // When there is no 0 terminator, the last byte of the payload is dropped.
            val ep = if(end == -1) r.size - 1 else end
            getCurrentAccessory().manufacturer = jutils.data2String(r.copyOfRange(0, ep))
        }else{
            sessionMgr.purgeTaskBuffer()
            setAccessoryInfo()
            delegate?.engineAdminEvent(adminEvent1.AccessoryConnected, Dest.App)
        }
    }
    fun accProductResponse(b:ByteArray, s: Status) {
        if(s == Status.Success) {
            val r = b.copyOfRange(12, b.size)
            val end = getIndexOf(0, r)
            val ep = if(end == -1) r.size - 1 else end
            getCurrentAccessory().name = jutils.data2String(r.copyOfRange(0, ep))
        }else{
            sessionMgr.purgeTaskBuffer()
            setAccessoryInfo()
            delegate?.engineAdminEvent(adminEvent1.AccessoryConnected, Dest.App)
        }
    }
    fun accModelResponse(b:ByteArray, s: Status) {
        if(s == Status.Success) {
            val r = b.copyOfRange(12, b.size)
            val end = getIndexOf(0, r)
            val ep = if(end == -1) r.size - 1 else end
            getCurrentAccessory().modelNumber = jutils.data2String(r.copyOfRange(0, ep))
        }else{
            // Unlike the earlier info handlers, this one leaves the task buffer in place on
            // failure.
            setAccessoryInfo()
            delegate?.engineAdminEvent(adminEvent1.AccessoryConnected, Dest.App)
        }
    }
    fun accSerialNumResponse(b:ByteArray, s: Status) {
        if(s == Status.Success) {
            val r = b.copyOfRange(12, b.size)
            val end = getIndexOf(0, r)
            val ep = if(end == -1) r.size - 1 else end
            getCurrentAccessory().serialNumber = jutils.data2String(r.copyOfRange(0, ep))
        }else{
            setAccessoryInfo()
            delegate?.engineAdminEvent(adminEvent1.AccessoryConnected, Dest.App)
        }
    }
    fun handleAccFWVersion(r: ByteArray, s: Status){
        if(s != Status.Success){
            Log("e", "--", "Setting Bundle FW Version failed")
            // On failure the remaining queued operations are cleared so that the update stops.
            currentOperations.clear()
            delegate?.engineStatus(FrmWrkStatusEvent.Message, "Setting Bundle FW Version failed")
        }
    }
    fun handleAccFWVersionCommit(r: ByteArray, s: Status){
        if(s != Status.Success){
            Log("e", "", "Setting Bundle FW Version Commit failed")
            delegate?.engineStatus(FrmWrkStatusEvent.Message, "Setting Bundle FW Version Commit failed")
        }else{
            delegate?.engineStatus(FrmWrkStatusEvent.Message, "Bundle FW Version - Success")
        }
    }
    fun reuseImageSection(res: ByteArray, status: Status) {
        // A high nibble of 0 at byte 10 selects destination 16 (0x10); any other value selects 0.
        reuseDestination = if ((res[10].toInt() and 0xF0) == 0) 16.toByte()
                            else 0.toByte()
        saveImageInfo(res)
    }


}
