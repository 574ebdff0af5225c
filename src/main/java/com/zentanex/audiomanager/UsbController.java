/*
 * Finds a HID-class USB device whose vendor id is in an accepted set, gets permission for it,
 * opens it and claims its HID interface. Commands are then exchanged through HID feature-report
 * control transfers. sendCommand queues commands, and a TransceiverThread drains the queue through
 * transmitCommand and hands each reply to the UsbChannel delegate. A separate PushThread reads the
 * interrupt endpoint and passes reports the device sends on its own to the delegate, each on a
 * short-lived worker thread. A BroadcastReceiver registered in initialize handles attach, detach
 * and permission results: it connects through getUsbDevice and connectDevice and tears down with
 * resetValues. After each successful connect, getProtocolString probes which module id answers,
 * before the push thread starts and before the delegate is told.
 */
package com.zentanex.audiomanager;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Manages each USB device as it is connected to the system.
 */

public class UsbController {
    /**
     * Added to usbVendors in initialize, so devices with this id are picked up without a call to
     * setUsbVendors.
     */
    private static final int       ZentanexVID           = 5901;
    final static int       HIDGetReport        = 0x01;
    /**
     * The report type goes into the high byte of the control transfer's wValue and the report id
     * into the low byte.
     */
    final static int       HIDReportTypeFeature= 0x03;
    static final int       HIDSetReport        = 0x09;
    static final int       HIDReportTypeInput  = 0x01;
    static final int       HIDReportTypeOutput = 0x02;
    static final int       USBRecipInterface   = 0x01;   // USB request recipient: interface (not in the SDK's UsbConstants)
    private Context                                context = null;   //This can be an Activity Context, but should at least be an application context
    private Activity                               activity = null;
    private UsbChannel                             delegate = null;
    /**
     * Checked in usbReceiver, next to the literal action "permission" that the PendingIntents
     * built here carry.
     */
    private String                                 perm = "com.zentanex.audiomanager.USB_PERMISSION";
    private PendingIntent                          pi;
    private UsbDevice                              accessory = null;
    private UsbDeviceConnection                    deviceConnection = null;
    private UsbManager                             usbMgr = null;
    private Utils.Globals                          state = null;
    private UsbInterface                           usbInterface = null;
    private UsbEndpoint                            epInterrupt = null;
    private boolean                                deviceConnected = false;
    private int                                    maxPacketSize   = 64;
    private int                                    ERROR           = -1;
    /**
     * Set by getProtocolString to whichever module id answered the probe, and read through
     * getModuleId.
     */
    private byte                                   moduleId        = 0x41;
    private int                                    moduleLoc       = 1;
    /**
     * Used as the hex-dump length, and as the base size of the push buffer (plus 14 bytes) and of
     * the pushed data (plus 12 bytes).
     */
    private static final int                       InputReportSize = 32;

    /**
     * Written into header byte 5 of outgoing reports, which is command byte StatusLoc once the
     * two-byte prefix is counted.
     */
    private static final int                       RequestReply    = 0x40;
    /**
     * Offsets into the 12-byte command header. The low nibble of byte CmdIdLoc selects the
     * transfer path, and LengthLoc holds a little-endian data length.
     */
    private static final int                       CmdIdLoc        = 2;
    private static final byte                      BufferedBit     = (byte)0x80;
    private static final int                       DirectPIDLoc    = 4;
    private static final int                       BufferedPIDLoc  = 7;
    private static final int                       HeaderSize      = 12;
    private static final int                       LengthLoc       = 8;
    private static final int                       StatusLoc       = 3;
    private static final int                       BufferedRead    = 0x01;
    private static final int                       BufferedWrite   = 0x02;
    private static final int                       DirectWrite     = 0x03;
    private static final int                       DirectRead      = 0x04;
    private static final int                       ProtocolCmd     = 0x17;
    /**
     * Size of the data area in report 0xF1 buffers. Those buffers hold maxReadBuffer + 1 bytes so
     * that the report id fits in front.
     */
    private final int                              maxReadBuffer   = 256;
    private Set<Integer>                      usbVendors = new HashSet<>();
    private TransceiverThread                 usbThread = null;
    private PushThread                 pushThread = null;
    private static final HashSet<Integer>     noReplyCommands = new HashSet<>(37, (float) 127);
    /**
     * FIFO of queued commands, guarded by usbQLock. The transceiver thread holds that lock for a
     * whole transmit, so sendCommand blocks while a command is in flight.
     */
    private ArrayList<byte []>                usbQueue = new ArrayList<>();
    private Object                            usbQLock = new Object();
    /**
     * Limits getUsbDevice to one permission request per connection cycle. resetValues clears it so
     * the next device can ask again.
     */
    private Boolean                           permissionRequested = false;
    /**
     * Guards PushThread's done flag and the handling of each received report, so close() cannot
     * interleave with a report being processed.
     */
    private Object                            pushLock = new Object();
    private JUtils                            jutils = new JUtils();
    /**
     * Filled with vendor and device id in connectDevice and handed to the delegate on connect. The
     * same instance is reused across connections.
     */
    private ConnectedUsbDevice                activeUsbDevice = new ConnectedUsbDevice();

    /**
     * async host to device channel for sending commands to USB Device
     */
    public interface UsbChannel {
        void usbDeviceConnected(ConnectedUsbDevice device);
        void usbDeviceDisconnected();
        /**
         * isPush is true for interrupt reports from PushThread and false for replies to queued
         * commands. For queued commands, data may be null when transmitCommand produced no reply.
         */
        void usbReceivedData(byte [] data, boolean isPush);
    }

    public UsbController() {}

    /**
     *
     * @param context - system context
     * @param act - Activity of this Context
     * @param delegate - interface to get sent/received data
     * @param state - utility object global for some settings
     * @return true if USB device is connected and could be configured.
     *          false otherwise
     */
    boolean initialize(Context context, Activity act, UsbChannel delegate, Utils.Globals state) {
        this.context = context;
        this.activity = act;

        Log.d("USB: ", "=== Initializing USB Controller ===");

        usbMgr = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        this.state = state;
        this.delegate = delegate;

        //Add Zentanex Vendor Id to usbVendors -- any device with this Id should be picked up automatically
        usbVendors.add(ZentanexVID);

        // The transceiver thread runs before any device is found and just polls the empty queue
        // until commands arrive.
        startUsbThread();

        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // The permission PendingIntents use this action, so the grant result reaches the same
        // receiver.
        filter.addAction("permission");

        // Not exported: it takes the system's USB broadcasts and this app's own permission result.
        // Android 14 refuses a receiver for app broadcasts registered without this flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            act.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            act.registerReceiver(usbReceiver, filter);
        }

        boolean ret = false;

        // Only the first device with an accepted vendor id is tried. The loop breaks after
        // getUsbDevice whatever that call returns.
        HashMap<String, UsbDevice> devices = usbMgr.getDeviceList();
        for ( UsbDevice device : devices.values()) {
            //check for vendor ids;

            if (usbVendors.contains(device.getVendorId())) {
                accessory = device;
                // This is true only when permission is already held. Otherwise a permission
                // request goes out, and the connection completes later in usbReceiver.
                ret = getUsbDevice();
                break;
            }

            Log.v("USB", "No VendorIds found");
            Log.d("USB", "here");
        }

        return ret;
    }

    /**
     * Replaces usbThread with a fresh thread that shares the same queue and lock. It is also
     * called on attach when the old thread has ended, and from a failing thread's catch block.
     */
    private void startUsbThread() {
        try {
            usbThread = new TransceiverThread();
            usbThread.start();
        } catch (Exception ex) {
            Log.w("USBPipe: ", "TxRcv Thread exception " + ex);
        }
    }

    /**
     * The thread reads deviceConnection and epInterrupt when it runs, so it is started only after
     * connectDevice has set them.
     */
    private void startPushThread() {
        try {
            pushThread = new PushThread();
            pushThread.start();
        } catch (Exception ex) {
            Log.w("USPipe: ", "Push Thread exception " + ex);
        }
    }

    /**
     * Enter an USB device to gather information
     *
     * @param accessory - USB device with information about the USB device.
     * @return true - if this Usb device could be configured
     *          false - otherwise
     */
    Boolean gatherDevices(UsbDevice accessory) {
        // Follows the same path as the attach broadcast, and the result obeys getUsbDevice's
        // rules.
        this.accessory = accessory;
        return getUsbDevice();
    }

    /**
     * Adds vendor ids; USB devices with one of these ids are picked up for configuration.
     *
     * @param vendorIds
     */
    public void setUsbVendors(int[] vendorIds) {
        // Ids already present are ignored by the set, and existing ids, including the built-in
        // one, stay.
        for(int id : vendorIds) {
            usbVendors.add(id);
        }
    }

    /**
     * Removes the given vendor ids from the accepted vendor ids.
     *
     * @param ids
     */
    public void removeUsbVendors(Integer[] ids) {
        for (Integer id : ids) {
            // Removing an id stops later attach broadcasts for that vendor from being picked up.
            if(usbVendors.contains(id)) {
                usbVendors.remove(id);
            }
        }
    }

    /**
     * Takes the first HID-class interface and uses its endpoint 0 as the interrupt endpoint for
     * PushThread. It then either connects at once, when permission is held, or asks for permission
     * once. It returns true whenever permission is held, even if connectDevice fails, and false
     * when no HID interface is known or permission is still pending.
     */
    private boolean getUsbDevice() {
        int numInterfaces = accessory.getInterfaceCount();

        Log.d("USB: ", "=== USB Controller === " + accessory.getDeviceName() + " nIntf:" + numInterfaces);

        boolean ret = false;

        //Get the HID Interface and Endpoint.
        for (int Idx = 0; Idx < numInterfaces; Idx++) {
            UsbInterface tempIntf = accessory.getInterface(Idx);

            if(tempIntf.getInterfaceClass() == UsbConstants.USB_CLASS_HID) {
                usbInterface = tempIntf;

                // Requires the HID interface to have at least one endpoint.
                epInterrupt = tempIntf.getEndpoint(0);

                maxPacketSize = usbInterface.getEndpoint(0).getMaxPacketSize();

                break;
            }
        }

        // If no HID interface was found, usbInterface keeps its earlier value, which is null after
        // resetValues.
        if(usbInterface != null) {
            if (usbMgr.hasPermission(accessory)) {
                Log.d("USB", "OK");

                if (connectDevice()) {
                    // The protocol probe runs synchronously through transmitCommand, so moduleId
                    // and the protocol string are set before the push thread starts and before the
                    // delegate is notified.
                    getProtocolString();
                    startPushThread();
                    delegate.usbDeviceConnected(activeUsbDevice);
                }
                ret = true;
            } else {
                if(!permissionRequested) {
                    Log.d("USB", "NOT OK - requesting permission");
                    permissionRequested = true;
                    // FLAG_MUTABLE lets the system add the grant extra to the intent. setPackage
                    // makes the broadcast explicit to this app, which the not-exported receiver
                    // needs.
                    pi = PendingIntent.getBroadcast(context, 0, new Intent("permission").setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
                    usbMgr.requestPermission(accessory, pi);
                } else {
                    Log.d("USB", "NOT OK - Already requested Permission");
                }
            }
        }

        return ret;
    }

    /**
     * Returns true only when the device opens and the HID interface is claimed. Without permission
     * it sends a new request every time, regardless of permissionRequested.
     */
    private boolean connectDevice() {
        boolean ret = false;

        if(!usbMgr.hasPermission(accessory)) {
            Log.d("USB", "Does not have permission");
            pi = PendingIntent.getBroadcast(context, 0, new Intent("permission").setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
            usbMgr.requestPermission(accessory, pi);
        } else {
            Log.d("USB", "Has permission");

            deviceConnection = usbMgr.openDevice(accessory);
            if(deviceConnection == null) {
                Log.d("USB", "Unable to Open Device");
            } else if(usbInterface != null) {
                Log.d("USB", "About  to claim Interface ...");

                // force=true detaches any kernel driver bound to the interface before claiming it.
                if(deviceConnection.claimInterface(usbInterface, true)) {
                    deviceConnected = true;
                    activeUsbDevice.setVendorId(accessory.getVendorId());
                    activeUsbDevice.setDeviceId(accessory.getDeviceId());
                    Log.d("USB", "claimed Interface!");
                    ret = true;
                } else {
                    Log.d("USB", "Unable to claim Interface");
                }
            } else {
                Log.d("USB", "Unable to claim Interface ...");
            }
        }

        return ret;
    }

    /**
     * Tears down after a detach. Clearing the queue under usbQLock first waits for any in-flight
     * transmit, and then drops pending commands so none reach the next device.
     */
    void resetValues() {
        synchronized(usbQLock) {
            usbQueue.clear();
        }

        if(pushThread != null) {
            // The push loop checks its flag after requestWait returns, so it ends on its next
            // pass.
            pushThread.close();
        }

        deviceConnected = false;
        // Lets getUsbDevice request permission again for the next device.
        permissionRequested = false;
        accessory = null;
        usbInterface = null;
        // Closing the connection releases its claimed interface and native handle.
        if (deviceConnection != null) {
            deviceConnection.close();
        }
        deviceConnection = null;
        // A closed thread is not restarted. The attach branch creates a new one when this one is
        // no longer alive.
        usbThread.close();
    }

    /**
     * Receives attach, detach and permission broadcasts on the main thread of the registering
     * context. A connect made here therefore runs the blocking protocol probe on that thread.
     */
    private BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Accepts both the perm field's action and the literal "permission" that the
            // PendingIntents use.
            if(perm.equals(action) || action.equals("permission")) {
                // Defaults to false when the extra is missing, which counts as a denial.
                boolean permission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);

                if(permission) {
                    Log.d("USB", "Permission Granted");

                    if(connectDevice()) {
                        getProtocolString();
                        startPushThread();
                        delegate.usbDeviceConnected(activeUsbDevice);
                    }
                } else {
                    Log.d("USB", "Permission NOT Granted");
                }
            } else if(action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                Log("v", "*** ", "acc:[" + accessory + "], actU:[" + activeUsbDevice + "] ***");

                if(dev == null) {
                    Log.d("USB", "Vendor Device Attached, but is 'null' ");
                } else if(usbVendors.contains(dev.getVendorId())) {
                    Log.d("USB", "VendorId:" + dev.getVendorId() + " Device Attached");
                    accessory = dev;

                    // A thread stopped by resetValues on an earlier detach cannot be restarted, so
                    // a new one is created.
                    if(usbThread.isAlive() == false) {
                        startUsbThread();
                    }

                    // This connects only if permission is already held. Otherwise the connection
                    // completes in the permission branch above.
                    if (getUsbDevice()) {
                        Log("v", "OnReceiveAttach: ", "Get USB Device Success");
                    }
                }
            } else if(action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                if(dev == null) {
                    Log.d("USB", "Vendor Device Detached, but is 'null' ");
                } else if(accessory != null && accessory.getVendorId() == dev.getVendorId()
                        && accessory.getDeviceId() == dev.getDeviceId()) {
                    Log.d("USB", "Connected Device Detached " + accessory.getDeviceName());

                    // The delegate is told before resetValues clears the connection state.
                    // Detaching a different device with an accepted vendor id falls to the branch
                    // below and leaves this connection alone.
                    delegate.usbDeviceDisconnected();
                    resetValues();
                } else {
                    Log.d("USB", "Device Detached " + dev.getVendorId());
                }
            } else {
                Log.d("USB", action);
            }
        }
    };

    /**
     * Sends buffer as a HID SET_REPORT feature report, with report id 0xF0 when buffer[0] is 0xF0
     * and 0xF1 otherwise. When needsReply is set, it then polls GET_REPORT on feature report 0xF0
     * for the reply. stat holds the byte count or a negative error, and stat.buffer stays null
     * unless a reply was polled.
     */
    private SendStatus sendRequest(byte [] buffer, boolean needsReply) {
        SendStatus stat = new SendStatus();

        stat.stat   = ERROR;
        stat.buffer = null;

        if(deviceConnected && deviceConnection != null) {

            byte status = 0;    //assume no reply

            int requestLength;

            if((buffer[0] & 0xFF) == 0xF0) {
                // wValue example: (3 << 8) | 0xF0 = 0x03F0.
                requestLength = (HIDReportTypeFeature << 8) | 0xF0;
            } else {
                requestLength = (HIDReportTypeFeature << 8) | 0xF1;
            }

            String str = Debug.hexifyWord(InputReportSize, buffer, 2);

            Log("i", "USB", "Sending -> value: [" +
                    String.format("0x%X", requestLength) + "]\n" + str);

            stat.stat = deviceConnection.controlTransfer(
                    UsbConstants.USB_TYPE_CLASS | UsbConstants.USB_DIR_OUT | USBRecipInterface,
                    HIDSetReport,                 //Report (SetReport = 0x09)
                    requestLength,                //Report type (Feature) and Id
                    0,                      //Interface number
                    buffer,   //buffer for requesting connection type or response
                    buffer.length,                          //data length
                    2000                   //timeout value
            );

            if (stat.stat < 0) {
                Log.d("USB", "Error!!");
            } else {

                Log("d", "USB", "Transfered " + (stat.stat) + " bytes");

                if (needsReply) {
                    stat.buffer     = new byte[64];

                    long startTime = System.currentTimeMillis();

                    //wait for status.
                    while (status == (byte) 0x00) {
                        stat.stat = deviceConnection.controlTransfer(
                                UsbConstants.USB_TYPE_CLASS | UsbConstants.USB_DIR_IN | USBRecipInterface,
                                HIDGetReport,                        //Report (GetReport = 0x01)
                                (HIDReportTypeFeature << 8) | 0xF0,  //Report type (Feature) and Id 0xF0
                                0,                               //Interface number
                                stat.buffer, //buffer for requesting connection type or response
                                stat.buffer.length,               //data length
                                2000                       //timeout value
                        );

                        // Byte 1 of the reply acts as a ready flag. Zero means the device has not
                        // answered yet, so the loop polls again.
                        status = stat.buffer[1];

                        // Past 10 seconds the loop ends only if status is still zero. It then
                        // overwrites stat.stat with ERROR so callers skip the reply.
                        if ((System.currentTimeMillis() - startTime) > 10000) {
                            if(status == (byte)0x00) {
                                Log.d("USB", "Timeout 1 Sec ");
                                stat.stat = ERROR;
                                break;
                            }
                        }
                    }

                    // Byte 5 of the report becomes header byte StatusLoc once the two-byte prefix
                    // is dropped, and it holds the device's status.
                    stat.retCode = stat.buffer[5];

                    Log("d", "USB", "Resp for Send: " + stat.stat + " -> " + Debug.hexify(14, stat.buffer));

                    return stat;
                }
            }
        } else {
            Log.d("USB", " SendCommand: Not Connected");
        }

        return stat;
    }

    /**
     * Reads feature report 0xF1, which carries the data that follows a buffered command. It
     * returns the 64-byte report, or null on a transfer error or when not connected.
     */
    private byte[] getResponse() {
        byte [] buffer    = null;

        if (deviceConnected && deviceConnection != null) {
            buffer     = new byte[64];

            int err = deviceConnection.controlTransfer(
                    UsbConstants.USB_TYPE_CLASS | UsbConstants.USB_DIR_IN | USBRecipInterface,
                    HIDGetReport,                        //Report (GetReport = 0x01)
                    (HIDReportTypeFeature << 8) | 0xF1,  //Report type (Feature) and Id 0xF1
                    0,                               //Interface number
                    buffer, //buffer for the response
                    64,               //data length
                    2000                       //timeout value
            );

            if (err < 0) {
                Log.d("USB", "Error");
                return null;
            } else {
                Log("d", "USB", "Transfered " + err + " bytes");
            }
        } else {
            Log.d("USB", " getResponse: Not Connected");
        }

        return buffer;
    }

    /**
     * Add a command to the transmission queue for USB Device
     * @param buffer - 64 byte buffer
     * @param needsReply - not used; whether a reply is needed is derived from the command itself.
     */
    public void sendCommand(byte[] buffer, Boolean needsReply) {
        // The array is queued by reference, so changes the caller makes afterwards change what is
        // sent.
        synchronized(usbQLock) {
            usbQueue.add(buffer);
        }
    }

    /**
     * Reads the command id at DirectPIDLoc or BufferedPIDLoc, depending on checkFirstBit, and
     * returns true unless that id is in noReplyCommands.
     */
    private boolean isReplyRequired(byte[] buffer) {
        int     pidLoc = DirectPIDLoc;
        byte    checkFirstBit = 0x00;

        checkFirstBit = (byte)(((byte)buffer[CmdIdLoc] & (byte)0x0F) & (~((byte)0x7F)));     //check for Bit 7 on the Command

        if(checkFirstBit == BufferedBit) {
            pidLoc = BufferedPIDLoc;
        }

        return noReplyCommands.contains((int) buffer [pidLoc]) == false;
    }

    /**
     * Depending on the command type, the command is either sent directly (report 0xF0), or its data is
     * written first (report 0xF1) followed by the command header. Returns the response, or null.
     */
    public byte [] transmitCommand(byte [] command) {

        boolean needsReply = isReplyRequired(command);
        SendStatus stat;
        byte [] ret = null;
        // The low nibble of byte CmdIdLoc selects the path. Any other value sends nothing and
        // returns null.
        int cmdType = command [CmdIdLoc] & 0x0F;

        switch (cmdType) {
            case BufferedWrite:
            case BufferedRead: {
                    // The claimed data length is clamped to the bytes actually present after the
                    // 12-byte header. For example, a 40-byte command that claims 100 bytes sends
                    // 28, and a negative length is treated the same way.
                    int len   = jutils.data2UInt32Off(command,  LengthLoc);

                    if(len < 0 || len > command.length - HeaderSize) {
                        len = command.length - HeaderSize;
                    }

                    if(cmdType == BufferedRead) {
                        if(len > maxReadBuffer) {
                            len = maxReadBuffer;
                        }
                    }

                    // In report 0xF1, byte 0 is the report id and bytes 1 to len are the payload.
                    // The rest stays zero, and the whole 257-byte array is sent.
                    byte [] buffer = new byte[maxReadBuffer + 1];

                    buffer [0] = (byte)0xF1;

                    System.arraycopy(command,
                            HeaderSize,
                            buffer,
                            1,
                            len);

                    // The data report goes first without waiting for a reply. The header sent next
                    // tells the device to act on it.
                    stat = sendRequest(buffer, false);

                    if (stat.stat != ERROR) {
                        // The 12-byte header is placed at offset 2, behind report id 0xF0 and one
                        // zero byte, which gives 14 bytes.
                        byte [] header = new byte[HeaderSize + 2];

                        header [0] = (byte)0xF0;

                        System.arraycopy(command,
                                0,
                                header,
                                2,
                                HeaderSize);

                        // Sets command byte StatusLoc to RequestReply in the copy that is sent,
                        // and the caller's array is unchanged.
                        header [5] = RequestReply;

                        stat = sendRequest(header, true);

                        if (needsReply && (stat.stat != ERROR)) {
                            // on error status (or command 0x77) the reply is the header plus the data sent
                            if (stat.buffer[5] != 0 || command [BufferedPIDLoc] == 0x77) {
                                // Here the reply is the device's 12 header bytes followed by the
                                // len bytes this side sent, not data read back from the device.
                                ret = new byte[HeaderSize + len];
                                System.arraycopy(stat.buffer,
                                        2,
                                        ret,
                                        0,
                                        HeaderSize);
                                System.arraycopy(buffer,
                                        1,
                                        ret,
                                        HeaderSize,
                                        len);

                                StringBuilder str = new StringBuilder(stat.buffer[5] == 0 ? "Received [2]\n" : "Received Error![2]\n");

                                str.append(Debug.hexify(InputReportSize, ret));

                                Log("i", "USB", str.toString());
                            } else {
                                // Otherwise the read data is fetched from report 0xF1 and placed
                                // after the header. ret has room for maxReadBuffer + 1 bytes, but
                                // the 63 data bytes from getResponse fill only part of it.
                                byte [] response = getResponse();

                                if (response != null) {
                                    ret = new byte[HeaderSize + maxReadBuffer + 1];
                                    System.arraycopy(stat.buffer,
                                            2,
                                            ret,
                                            0,
                                            HeaderSize);
                                    System.arraycopy(response,
                                            1,
                                            ret,
                                            HeaderSize,
                                            response.length - 1);

                                    StringBuilder str = new StringBuilder("Received Response![2]\n");

                                    str.append(Debug.hexify(len + HeaderSize, ret));

                                    Log("i", "USB", str.toString());
                                }
                            }
                        }
                    } else {
                        Log.i("USB", "Data buffer Write Error!\n");
                    }
                }
                break;

            case DirectRead:
            case DirectWrite: {
                byte [] buffer = new byte[HeaderSize + 2];

                //the input cmd is 12 bytes long. SendRequest expects 14bytes.
                // adding the report id and a pad byte to the front makes it 14bytes.
                buffer [0] = (byte)0xF0;

                System.arraycopy(command,
                        0,
                        buffer,
                        2,
                        HeaderSize);

                buffer [5] = RequestReply;
                // Byte 8 of the buffer is command byte 6, and it is capped at RequestReply, so
                // 0x50 is sent as 0x40. As signed bytes, values from 0x80 upward are negative and
                // pass unchanged.
                if(buffer [8] > RequestReply) {
                    buffer [8] = RequestReply;
                }

                stat = sendRequest(buffer, true);

                // Only the 12-byte header of the reply is returned, because direct commands have
                // no separate data report.
                if (needsReply && (stat.stat != ERROR)) {
                    //get the send response.
                    ret = new byte[HeaderSize];
                    System.arraycopy(stat.buffer,
                            2,
                            ret,
                            0,
                            HeaderSize);

                    StringBuilder str = new StringBuilder("Received Response![" + cmdType + "]\n");
                    str.append(Debug.hexifyWord(ret, 0));

                    Log("v", "USB", str.toString());
                }
            }
            break;

            default:
                break;

        }

        return ret;
    }

    /**
     * Byte 2 is 0x81, whose low nibble is BufferedRead, so this goes through the buffered path.
     * The command has no payload, so the length 0x40 at offset 8 is clamped to 0.
     */
    void getProtocolString() {
        byte [] cmd = { 0x00                , (byte)0x41             , (byte)0x81                   ,
                (byte)RequestReply  , 0x00                   , 0x00                         ,
                0x00                , (byte)ProtocolCmd      , (byte)0x40                   ,
                0x00                , 0x00                   , 0x00                         };

        byte [] rcvd = transmitCommand(cmd);

        if(rcvd != null && rcvd.length > 0) { //useful output.
            // A nonzero status means module 0x41 refused. The retry addresses 0x40 in byte 1, and
            // moduleId becomes 0x40 only if that retry succeeds, otherwise it stays 0x00.
            if(rcvd [StatusLoc] != 0x00) {
                cmd [1] = 0x40;
                moduleId = 0x00;

                rcvd = transmitCommand(cmd);
                if((rcvd != null) && rcvd.length > 0) {
                    if (rcvd [StatusLoc] == 0x00) {
                        moduleId = 0x40;
                    }
                    Log.i("USB","ModuleId Changed --- 0x40");
                } else {
                    Log.i("USB","--NULL Protocol Str-- 0x40");
                }
            } else {    //Got to 0x41 Protocol String immeadiately.
                moduleId = 0x41;
                // The protocol string is set only in this branch.
                activeUsbDevice.setProtocolString("-");
            }
        } else {    //null -- error
            Log.i("USB","--NULL Protocol Str-- 0x41");
        }

        if(rcvd != null && rcvd.length != 0) {
            StringBuilder str2 = new StringBuilder("Received ");
            str2.append("\n");

            str2.append(Debug.hexify(InputReportSize, rcvd));

            Log("i", "USB", str2.toString());
        }
    }

    byte getModuleId() {
        return moduleId;
    }

    /**
     * Depending on the current state, give warnings or information messages using the same.
     */
    void Log(String level, String tag, String message) {
        // state is dereferenced here, so initialize must run before any call. Unknown level
        // strings are dropped silently.
        if (state.getDebug()) {
            switch (level) {
                case "e":
                    Log.e(tag, message);
                    break;
                case "i":
                    Log.i(tag, message);
                    break;
                case "v":
                    Log.v(tag, message);
                    break;
                case "d":
                    Log.d(tag, message);
                    break;
                case "w":
                    Log.w(tag, message);
                    break;
            }
        }
    }

    /**
     * Loops over one reused UsbRequest on epInterrupt: it queues a 46-byte buffer, blocks in
     * requestWait, and for reports whose first byte is 0xF0 copies the 44 bytes from offset 2 into
     * a ResponseWorkerThread.
     */
    private class PushThread extends Thread {
        private boolean mDone = false;

        public PushThread ()
        {

        }

        public void close ()
        {
            synchronized (pushLock) {
                mDone = true;
            }
        }

        @Override
        public void run() {
            try {
                ByteBuffer      buf = ByteBuffer.allocate(InputReportSize + 14);
                UsbRequest      request = new UsbRequest();

                if (epInterrupt != null) {
                    request.initialize(deviceConnection, epInterrupt);

                    //requestWait is a blocking call

                    while (!mDone) {
                        request.queue(buf, InputReportSize + 14);

                        if(mDone || deviceConnection == null) {
                            break;
                        }

                        // requestWait returns whichever request on this connection completes. The
                        // identity check below ignores any other request.
                        UsbRequest response = deviceConnection.requestWait();

                        synchronized (pushLock) {
                            if(mDone) {
                                break;
                            }

                            // The position is reset so the report id is read from byte 0, wherever
                            // the transfer left it.
                            buf.position(0);

                            byte cmd = buf.get();

                            if (response == request && (cmd & 0xFF) == 0xF0)
                            {
                                byte[] data = new byte[InputReportSize + 12];

                                buf.position(2);

                                buf.get(data);

                                Log("i", "USB", "PUSH -> " + Debug.hexifyWord(data, 2));

                                // Each report gets its own thread, so delegate callbacks can run
                                // concurrently and finish out of order.
                                new ResponseWorkerThread(data).start();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.w("USB Push Pipe", "Exception on thread: " + e);
            } finally {
                // Marks the thread done after any exit, including an exception.
                close();
            }
        }
    }

    /**
     * Delivers pushed data to the delegate on its own thread.
     */
    private class ResponseWorkerThread extends Thread {
        byte response[] = null;
        int  count      = 0;
        /**
         * startTime is taken at construction, so the logged duration includes the wait before the
         * thread ran.
         */
        long startTime  = System.currentTimeMillis();

        public ResponseWorkerThread(byte data []) {

            response = new byte[data.length];

            System.arraycopy(data, 0, response, 0, data.length);
        }

        @Override
        public void run() {
            count++;
            try {
                if(response != null) {
                    delegate.usbReceivedData(response, true);
                }
            } catch (Exception ex) {
                Log.w("USB",  "exception on Data Worker thread: " + ex.getLocalizedMessage());
            } finally {
                Log.w("USB:", "ReceivedWrkrThread Done: StTime: " + (System.currentTimeMillis() - startTime));
            }
        }
    }

    /**
     * Transmits queued commands one at a time in FIFO order, holding usbQLock throughout each
     * transmit.
     */
    private class TransceiverThread extends Thread {
        private volatile boolean mDone = false;

        int remainingBytes =   0;
        int currentLength  =   0;

        public TransceiverThread ()
        {

        }

        public void close ()
        {
            // mDone is volatile, so run() sees it on its next pass.
            mDone = true;
        }

        @Override
        public void run() {
            try {
                // The loop polls without sleeping and takes usbQLock on every pass, even when the
                // queue is empty.
                while (!mDone) {
                    synchronized(usbQLock) {
                        if(!usbQueue.isEmpty()) {
                            byte[] data     = usbQueue.remove(0);
                            byte[] response = transmitCommand(data);

                            // response can still be null here, for example after a transfer error.
                            if(isReplyRequired(data)) {
                                delegate.usbReceivedData(response, false);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.w("USB Pipe", "Exception on thread: ");
                // A new thread takes over the queue, so later commands are still sent.
                if (!mDone) {
                    startUsbThread();
                }
            } finally {
                close();
            }
        }
    }

}
