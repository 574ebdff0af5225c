/*
 * Connects an Android activity to a paired Bluetooth device over an RFCOMM serial socket and
 * reports link events and received packets to a delegate. start snapshots the bonded devices and
 * registers for headset connection events. connectDevice then either connects at once or starts
 * discovery, and the broadcast receiver connects when discovery finds the chosen device.
 * connectSequence opens the socket under a 3-second timeout, takes its streams and starts a read
 * thread that reassembles length-prefixed packets and hands each one to its own worker thread. The
 * socket, streams, connected device and receiver flag are shared by the main thread, the connect
 * thread, the timer thread and the read thread.
 */
package com.zentanex.audiomanager;

import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BluePipe implements BluetoothProfile.ServiceListener {
	final private UUID kBluetoothServiceSPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");        //Serial/SPP

	/**
	 * The default adapter is read once, at construction; every discovery, bond query and profile
	 * query goes through it.
	 */
	private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	private Activity activity = null;
	private BluetoothSocket socket = null;
	private OutputStream outputStream = null;
	private InputStream inputStream = null;
	private BluePipeDelegate delegate = null;
	private ReadThread readThread = null;
	private BluetoothDevice connectedDevice = null;
	/**
	 * Snapshot of bonded devices, refreshed only by start and by headset events through
	 * printPairedDevices. connectDevice looks up the MAC address here, so a device bonded after
	 * the last refresh gives Failed.
	 */
	private Set<BluetoothDevice> pairedDevices = new HashSet<BluetoothDevice>();
	private HashMap<String, BluetoothDevice> availableDevices = new HashMap<String, BluetoothDevice>();
	/**
	 * Target chosen by connectDevice. The receiver compares discovery results against it, and the
	 * read thread reports it when the link fails.
	 */
	private BluetoothDevice connectToDevice = null;
	/**
	 * A Timer and its task last for one connect attempt: connectSequence creates both, and
	 * stopConnectionTimer cancels and drops both.
	 */
	private Timer connectionTimer = null;
	private TimerTask	connectionTimeoutTask = null;

	private Boolean debug = false;
	/**
	 * Tracks whether bReceiver is registered, because unregistering a receiver that is not
	 * registered throws IllegalArgumentException. listen, connectDevice and close all check it.
	 */
	private Boolean observerOn = false;

	
	// Receiver for Bluetooth adapter, device and profile events
	private final BroadcastReceiver bReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			String action = intent.getAction();
		    switch (action) {
		        case BluetoothDevice.ACTION_FOUND:
					Log("w", "BL: ", "BluetoothDevice.ACTION_FOUND -> " + device.getName() + ": " + device.getAddress());
					// BluetoothDevice equality compares addresses, so any discovery result with
					// the target's MAC starts a connect.
					if (connectToDevice.equals(device)) {
						Log("w", "BL: ", "Found our device... " + device + ", stating connection sequence");
						// The blocking connect runs on its own thread, off the main thread.
						new Thread(() -> connectSequence(device)).start();
					}
					break;
					
				case BluetoothDevice.ACTION_ACL_CONNECTED:
					Log("w", "BL: ", "BluetoothDevice.ACTION_ACL_CONNECTED - " + device.getName());
					// An ACL link to any device cancels the pending connection timeout, not only a
					// link to the target.
					stopConnectionTimer();
					break;
					
				case BluetoothDevice.ACTION_ACL_DISCONNECTED:
					Log("w", "BL: ", "BluetoothDevice.ACTION_ACL_DISCONNECTED - " + device.getName());
					// Another device's disconnect leaves our link alone. The socket is closed only when
					// this runs on the main looper.
					if (!device.equals(connectedDevice)) {
						break;
					}
					if (Looper.myLooper() == Looper.getMainLooper()) {
						close();
					}
					// The delegate is told and connectedDevice is cleared on whatever thread this
					// runs. Clearing it lets connectDevice accept a new address.
					notifyDisconnection(device);
					connectedDevice = null;
					break;
					
				case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
					Log("w", "BL: ", "BluetoothDevice.ACTION_BOND_STATE_CHANGED - " + device.getName() + " State:" 
							+ device.getBondState());
					break;
					
				case BluetoothDevice.ACTION_UUID:
					Log("w", "BL: ", "BluetoothDevice.ACTION_UUID received - " + device.getName());
					break;
					
				case BluetoothAdapter.ACTION_STATE_CHANGED:
					Log("w", "BL: ", "BluetoothAdapter.ACTION_STATE_CHANGED - State:"
							+ intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR));
					break;
					
				case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
					Log("w", "BL: ", "BluetoothAdapter.ACTION_DISCOVERY_STARTED - ");
					break;
					
				case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
					Log("w", "BL: ", "BluetoothAdapter.ACTION_DISCOVERY_FINISHED - ");
					break;
					
				case BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED:
					Log("w", "BL: ", "BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED - " + device.getName() + 
							" State:" + device.getBondState());
					break;
					
				case BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED:
					Log("w", "BL2: ", "BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED -> " + device.getName() + " state:" + device.getBondState());
					break;

				case BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED: {
					// Besides logging, this refreshes pairedDevices, so a newly paired headset
					// becomes reachable by connectDevice.
					printPairedDevices();
					// A missing extra defaults to Integer.MIN_VALUE, which matches neither state
					// below, so such an event only logs.
					int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, Integer.MIN_VALUE);
					int previousState = intent.getIntExtra(BluetoothHeadset.EXTRA_PREVIOUS_STATE, Integer.MIN_VALUE);
					Log("w", "BL1: ", "BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED - " + device.getName() + " State:"
							+ device.getBondState() + " Extra: " + state + " P: "+previousState);
		        	if (state == BluetoothHeadset.STATE_CONNECTED) {
		        		Log("d", "BL1: ", "Device Connected, Notify arrival");
		                notifyArrival(device);
		        	}
		        	// notifyVanish tells apart a device that is still bonded from one that was unpaired.
		        	if (state == BluetoothHeadset.STATE_DISCONNECTED) {
		        		notifyVanish(device);
		        	}
					break;
				}

				default:
					break;
			}
		}
	};
	
	private void createTimerTasks () {
		// A new task is built for each attempt because a TimerTask cannot be scheduled twice. It
		// runs on the Timer's own thread, not the main thread.
		connectionTimeoutTask = new TimerTask() {
			public void run() {
				Log("w", "Connection timeout HIT ", "Thread's name: " + Thread.currentThread().getName());
				if (socket != null) {
					if (socket.isConnected()) {
						close();
					} else {
						// A connect still in progress is aborted, so it cannot complete on a socket no
						// longer held here.
						try {
							socket.close();
						} catch (IOException e) {
							Log("w", "BluePipe: ", "Error in disconnecting "+ e);
						}
					}
					// Dropping the socket makes the next connectSequence create a new one instead
					// of reusing this closed one.
					socket = null;
				}
				if (delegate != null) {
					// Sent even when socket was already null, for example when socket creation
					// failed.
					delegate.deviceConnectionTimeout();
				}
			}
		};		
	}

	/**
	 * Nothing is registered or scanned until start is called.
	 */
	public BluePipe(Activity activity, BluePipeDelegate delegate, Boolean debug) {
		this.activity = activity;
		this.delegate = delegate;
		this.debug = debug;
	}
	
	/**
	 * Used only for a scanning connect. It adds discovery, adapter, ACL and bond events to the
	 * headset event that listen registers on its own.
	 */
	private IntentFilter fullFilter 	() {
		IntentFilter filter = new IntentFilter();
		
		filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
		filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
				
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_UUID);

		return filter;
	}
	
	
	/**
	 * Returns MAC address to name for each bonded device, so two bonded devices give two entries.
	 * It also refreshes pairedDevices, which connectDevice needs, and registers the headset
	 * receiver.
	 */
	public HashMap<String,String> start  () {
		Set<String> devicesFound = new HashSet<String>();
		HashMap<String,String> devices = new HashMap<String,String>();
		pairedDevices = bluetoothAdapter.getBondedDevices();
		for (BluetoothDevice dev : pairedDevices) {
			devicesFound.add(dev.getAddress());
			devices.put(dev.getAddress(), dev.getName());
			int state = dev.getBondState();
			Log("w", "State: ", "Dev: "+ dev.getName() + ", " + state);
		}
		listen();
		return devices;
	}

	/**
	 * After stop the delegate is gone, so later events are dropped. activity is null as well, so
	 * start or a scanning connectDevice needs a new BluePipe.
	 */
	public void stop () {
		close();
		activity = null;
		delegate = null;
		debug = false;
	}

	private void printPairedDevices () {
		Log("w", "-", "============== Paired Devices ===============");
		pairedDevices = bluetoothAdapter.getBondedDevices();
		for (BluetoothDevice dev : pairedDevices) {
			Log("w", "-", ">" + dev.getName() + ":" + dev.getAddress());
		}
	}

	/**
	 * With device A connected, asking for A gives AlreadyConnected and asking for B gives
	 * ConnectionExists. An address not in pairedDevices gives Failed. With scan, Success only
	 * means discovery started; the connect happens later on a thread started by the receiver.
	 * Without scan, the blocking connect runs on the caller's thread and its status is returned.
	 */
	Status connectDevice (String macAddress, Boolean scan) {
		Status status =  Status.Failed;

		if (connectedDevice != null) {
			if (connectedDevice.getAddress().equals(macAddress)) {
				status = Status.AlreadyConnected;
			} else {
				status = Status.ConnectionExists;
			}
			return status;
		}

		for (BluetoothDevice dev : pairedDevices) {
			if (dev.getAddress().equals(macAddress)) {
				connectToDevice = dev;
				if (scan) {
					// A registration by listen (headset events only) is replaced by one for the full
					// filter, so discovery results are delivered.
					if (observerOn) {
						activity.unregisterReceiver(bReceiver);
					}
					observerOn = true;
					activity.registerReceiver(bReceiver, fullFilter());
					bluetoothAdapter.startDiscovery();
					status = Status.Success;
				} else {
					Log("w", "Direct Connect to device:" + dev.getAddress(), ", (without scanning)");
					status = connectSequence(dev);
				}
				break;
			}
		}
		return status;
	}
		
	/**
	 * Registers for headset connection changes only, and only if no registration exists, so a
	 * full-filter registration made by connectDevice is kept.
	 */
	private void listen() {
		  IntentFilter filter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
		  if (observerOn == false) {
			  observerOn = true;
			  activity.registerReceiver(bReceiver, filter);
		  }
	}
	
	/**
	 * Works when no timer is pending; both fields are cleared either way.
	 */
	private void stopConnectionTimer() {
		Log("w", "Timer ", "Cancelling timer");
		if (connectionTimer != null) {
			connectionTimer.cancel();
			connectionTimer.purge();
		}
		connectionTimer = null;
		connectionTimeoutTask = null;
	}

	/**
	 * Discovery is cancelled first because an ongoing inquiry slows down a connect.
	 */
	private Status connectSequence (BluetoothDevice device) {
		Status status = Status.Success;
		try {
			bluetoothAdapter.cancelDiscovery();
			int a2dp = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
			Log("w", "Device: ", "a2dp: " + a2dp + " BondState:" + device.getBondState() + " Socket:" + socket);
			// 0 is BluetoothProfile.STATE_DISCONNECTED. The serial connect is therefore tried only
			// when the adapter's A2DP profile is in any other state.
			if (a2dp == 0) {
				Log("w", "Device: ", "a2dp: " + a2dp + " -- Not Connected, Aborting");
				return Status.AccessoryNotConnected;
			}
			try {
				// A socket left from an earlier attempt is reused. close and the timeout task null
				// it, so the next attempt creates a fresh one.
				if (socket == null) {
					socket = device.createRfcommSocketToServiceRecord(kBluetoothServiceSPP);
				}
				Log("w", "Socket: ", "- " + socket);
			} catch (Exception e) {
				Log("w", "Socket: ", "Unable to create socket: "+ socket);
			}
			try {
				connectionTimer = new Timer();
				createTimerTasks();
				// The timeout fires after 3 seconds unless an ACL connection or a completed
				// connect cancels it; when it fires it closes the socket, connected or still
				// connecting, and notifies the delegate.
				connectionTimer.schedule(connectionTimeoutTask, 3000);
				Log("w", "Starting Connection Timer", "!");
			}catch (Exception e) {
				Log("w", "BluePipe: ", "ScheduleTimer Exception "+ e);
			}
			try {
				// connect blocks until the link is up or fails. If socket creation failed above,
				// socket is null and the exception lands in the catch below as Failed. The timer
				// stays armed, so the delegate later also gets deviceConnectionTimeout.
				socket.connect();
	            connectedDevice = device;
				if (getStreams(socket) == true ) {
					startReadThread(device);
				}
				// a2dp is nonzero here, since zero returned above. After a connect that returns,
				// the timer is therefore stopped and deviceConnected is sent even when getStreams
				// failed and no read thread runs.
				if (a2dp != 0) {
					stopConnectionTimer();
					notifyConnection(device);
				}
			}catch (Exception e) {
				Log("w", "Unable to connect Socket: ", "- " + socket);
				status = Status.Failed;
			}
		} catch (Exception e) {
			Log("w", "BluePipe: ", "create socket exception1 "+ e);
			status = Status.Failed;
		}
		return status;

	}
	
	/**
	 * Stores the streams in the fields that write and close use. A false result leaves the read
	 * thread unstarted.
	 */
	private boolean getStreams(BluetoothSocket connectSocket) {
		try {
			outputStream = connectSocket.getOutputStream();
			inputStream = connectSocket.getInputStream();
			return true;
		} catch (Exception e) {
			Log("w", "BluePipe: ", "socket connection exception " + e);
		}
		return false;
	}
	
	private void startReadThread(BluetoothDevice device) {
		  try {
			  // The read thread gets its own reference to the socket's input stream.
			  readThread = new ReadThread(socket.getInputStream());
			  readThread.start();
			  } catch (Exception e) {
				  Log("w", "BluePipe: ", "Read Thread/delegate exception " + e);
			  }
	}

	
	/**
	 * readThread.close sets mDone before the streams close. The read that then fails sees mDone
	 * and does not call close again, though it still sends deviceDisconnected. The connection
	 * timer is not cancelled here. An IOException partway through leaves the later fields, such as
	 * socket and connectedDevice, set.
	 */
	public void close() {
		if (observerOn) {
			activity.unregisterReceiver(bReceiver);
			observerOn = false;
		}
		availableDevices.clear();
		if (socket != null) {
			try {
				Log("w", "BluePipe: ", "Bluetooth.disconnect()/Reset closing socket.");
				if (readThread != null) {
					readThread.close();
				}
				if (inputStream != null) {
					inputStream.close();
					inputStream = null;
				}
				if (outputStream != null) {
					outputStream.close();
					outputStream = null;
				}
				socket.close();
				socket = null;
				connectedDevice = null;
			} catch (IOException e) {
				Log("w", "BluePipe: ", "Error in disconnecting "+ e);
			}
		}
	}

	@Override
	public void onServiceConnected(int profile, BluetoothProfile proxy) {
		Log("w", "BluePipe: ", "Service Connected");
	}

	@Override
	public void onServiceDisconnected(int profile) {
		Log("w", "BluePipe: ", "Service DisConnected");
	}


	// Useful stand alone, public "write" function
	public boolean write(byte[] command){
		// Without a connected output stream nothing is sent and false is returned. The write runs
		// on the caller's thread.
		boolean success = false;
		try {
			Log("v", "--> ", "sending\n"+Debug.hexify(command));
			if (outputStream != null) {
				outputStream.write(command);
				// Success is set once the bytes are sent, so an exception from the stream returns false.
				success = true;
				// When resetting matches a command, the calling thread is held for 3 seconds
				// before write returns true; the socket stays open.
				if (resetting(command)) {
					Thread.sleep(3000);
					Log("w", "BluPipe: ", "Reset Command found, closing socket");
				}
			}
		} catch (Exception e) {
			Log("w", "Error ", "in write " + e);
		}
		return success;
	}

	public void closeReadPipe() {}
	
	
	private void notifyConnection(BluetoothDevice device) {
        if (delegate != null) {
            delegate.deviceConnected(this, device);
        }
	}

	private void notifyArrival(BluetoothDevice device) {
        if (delegate != null) {
            delegate.deviceArrived(this, device);
        }
	}
			
    private void notifyVanish(BluetoothDevice device) {
        Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();

        if (bondedDevices.contains(device)) {
          // Still paired
            Log("w", "BL: ", "Bluetooth - DISCONNECTED");
            if (delegate != null) {
                delegate.deviceVanished(this, device);
            }
        } else {
            // Been unpaired
            Log("w", "BL: ", "Bluetooth - UNPAIRED");
            if (delegate != null) {
                delegate.deviceUnpaired(this, device);
            }
        }

    }

	private void notifyDisconnection(BluetoothDevice device) {
		if (delegate != null) {
			delegate.deviceDisconnected(this, device);
		}
	}

	/**
	 * Callbacks arrive on different threads. bluetoothDataReceived runs on a new worker thread per
	 * packet and deviceConnectionTimeout on the Timer thread. deviceConnected runs on whichever
	 * thread ran connectSequence. Arrival, vanish and unpaired come from the receiver, and
	 * deviceDisconnected from the receiver or the read thread.
	 */
	public interface BluePipeDelegate {

		void bluetoothDataReceived(byte[] data);
		
		void deviceConnected(BluePipe BluePipe, BluetoothDevice device);
		void deviceDisconnected(BluePipe BluePipe, BluetoothDevice device);
		void deviceArrived(BluePipe manager, BluetoothDevice device);
		void deviceVanished(BluePipe BluePipe, BluetoothDevice device);
		void deviceUnpaired(BluePipe BluePipe, BluetoothDevice device);
		void deviceConnectionTimeout();
	}
	
	private class ReadThread extends Thread {
		/**
		 * Set by close, called either from BluePipe.close or from this thread's own finally. It is
		 * checked once per loop pass and in the exception handler.
		 */
		private boolean mDone;
		private final InputStream inputStream;
		/**
		 * Assembly state kept across reads: remainingBytes counts bytes of the current packet
		 * still due, and currentLength counts bytes already held in allBytes.
		 */
		int remainingBytes = 0;
		int currentLength = 0;

		public ReadThread(InputStream inStream) {
			this.inputStream = inStream;
		}


		public void close() {
			this.mDone = true;
		}

		public void run () {
			// A single read returns at most 128 bytes, so longer packets arrive over several
			// reads. allBytes never needs more than 255 bytes because the length field is one
			// byte.
			byte[] allBytes = new byte[1024];
			byte[] readBuffer = new byte[128];
			byte [] firstSignature = {(byte)0xff, (byte)0x5a, 0x00, 0x00};
			byte [] secondSignature = {(byte)0xff, (byte)0xa5, 0x00, 0x00};
			int byteToRead = 0;		// Length of the packet being assembled
			try {
				while (true) {
					if (mDone) {
						break;
					}
					try {
						// read blocks until bytes arrive. Closing the socket from another thread
						// makes it throw, which ends the loop through the catch.
						int len = inputStream.read(readBuffer);     // partial or whole packet
						if (len > 0) {
							byte[] signature = new byte[4];
							System.arraycopy(readBuffer, 0, signature, 0, 4);
							// A read of at least 6 bytes starting with either header begins a new
							// packet. The byte at index 5, read unsigned, gives the whole packet
							// length with the header included, so 0xff means 255.
							if (len >= 6 && (Arrays.equals(signature, firstSignature) ||
									Arrays.equals(signature, secondSignature))) {
								byteToRead = (readBuffer[5] & 0x000000ff);
								// Example: length 10 with a 12-byte read gives -2, and the read is
								// dropped. Length 10 with a 10-byte read gives 0, and the packet
								// goes out at once. Length 40 with a 20-byte read gives 20, and
								// the bytes wait in allBytes.
								remainingBytes = byteToRead - len;
								if (remainingBytes < 0) {
									Log("w", "Receive Data Error: ", "Size is too long: expected:"+ byteToRead + " Received:"+len);
									currentLength = 0;
									byteToRead = 0;
									remainingBytes = 0;
								} else if (remainingBytes == 0) {
									byte[] fullPacket = new byte[len];
									System.arraycopy(readBuffer,0,fullPacket, 0, len);
									currentLength = 0;
									byteToRead = 0;
									new DataReceivedWorkerThread(fullPacket).start();
								} else {
									currentLength = len;
									System.arraycopy(readBuffer,0,allBytes, 0, len);
								}
							} else {
								// Continuing the 40-byte example: a 20-byte read completes it and
								// 40 bytes go out. A 15-byte read instead appends, leaving
								// currentLength 35 and remainingBytes 5. A read longer than
								// remainingBytes, or one arriving with no packet pending, only
								// logs.
								if (remainingBytes > 0 && remainingBytes == len) {	// Assume contiguous stream...
									System.arraycopy(readBuffer,0,allBytes, currentLength, len);
									byte[] extractedPacket = new byte[byteToRead];
									System.arraycopy(allBytes,0,extractedPacket, 0, byteToRead);
									currentLength = 0;
									byteToRead = 0;
									remainingBytes = 0;
									new DataReceivedWorkerThread(extractedPacket).start();
								} else if (remainingBytes > len) {
									System.arraycopy(readBuffer,0,allBytes, currentLength, len);
									currentLength = currentLength + len;
									remainingBytes = remainingBytes - len;
								} else {
									Log("w", "Receive Data Error: ", "Size is too short: expected:"+ byteToRead + " Received:"+currentLength);
								}
							}
						} else if (len < 0) {
							return;
						}
						} catch (Exception e) {
						Log ("w", "Blu Pipe", "Read thread: "+e.getLocalizedMessage()+", mDone: " + mDone);
						// A failed link is closed (receiver, streams and socket) before it is reported,
						// so the next connect opens a fresh socket.
						if (!mDone) {
							BluePipe.this.close();
						}
						// Reports the device chosen by connectDevice, which is the one
						// connectSequence connected, for both direct and discovery connects.
						notifyDisconnection(connectToDevice);
						connectedDevice = null;
						return;
					}
				}
			} finally {
				// Inside ReadThread this resolves to ReadThread.close, which only sets mDone and
				// leaves the socket open.
				close();
			}
		}
	}

	/**
	 * One thread runs per packet, so consecutive packets reach the delegate concurrently and not
	 * necessarily in arrival order.
	 */
	private class DataReceivedWorkerThread extends Thread {
		byte[] response = null;
		public DataReceivedWorkerThread(byte[] buffer) {
			response = new byte[buffer.length];
			// Prevent overwriting having same command from back to back
			System.arraycopy(buffer,0,response, 0, response.length);
		}
		public void run() {
			try {
				if ( (response != null ) && (delegate != null) ) {
					delegate.bluetoothDataReceived(response);
				}
			} catch (Exception e) {
				Log("w", "-", "exception on Received Data Worker thread: "+e.getLocalizedMessage());
			} finally {
				Log("w", "ReceivedWrkrThread ", "Done");
			}
		}
	}

	/**
	 * Compares the bytes at indexes 8 and 10 with fixed values; write holds the caller after a
	 * match.
	 */
	boolean resetting (byte[] command) {
		// Needs at least 11 bytes; a shorter command throws here, after write has sent the bytes
		// and counted them as sent.
		if ( (command[10] == 0x7f) && (command[8] == 0x03) ) {
			return true;
		}
		return false;
	}
	
	/**
	 * Maps a one-letter level to android.util.Log. Any other level string drops the message.
	 */
	void Log (String level, String tag, String msg) {
		switch (level) {
		case "w":
			Log.w(tag, msg);
			break;
		case "d":
			Log.d(tag, msg);
			break;
		case "v":
			Log.v(tag, msg);
			break;
		case "e":
			Log.e(tag, msg);
			break;
		case "i":
			Log.i(tag, msg);
			break;
		}
	}
}
