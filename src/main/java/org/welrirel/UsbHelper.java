/*
 * Static holder for the system UsbManager, used to open USB devices by name. Loading the class
 * loads the native libraries in the listed order, and useContext must run before openDevice, which
 * relies on the stored manager.
 */
package org.welrirel;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

public class UsbHelper
{
	private static UsbManager _manager;
	public static final String TAG = "PelrorixDriver";
	
	/** Load jni .so on initialization */
	static
	{
        Log.d(TAG, "Loading native libraries");

        System.loadLibrary("gnustl_shared");
        System.loadLibrary("iconv");
		System.loadLibrary("usb");
		System.loadLibrary("ftdi");
		System.loadLibrary("enet");
		System.loadLibrary("sxCore");

		Log.d(TAG, "Native libraries loaded");
	}
	
    /**
     * Returns null until useContext has run; that case is only logged.
     */
    public static UsbManager getManager()
    {
    	Log.d(TAG, "Entering getManager()");
    	if (_manager == null)
    		Log.d(TAG, "manager is null!");
    	Log.d(TAG, "Exiting getManager()");
    	return _manager;
    }
    
	public static void useContext(Context context)
	{
		_manager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
	}
	
	public static UsbDeviceConnection openDevice(String path)
	{
		Log.d(TAG, "Entering openDevice()");
		Log.d(TAG, "Path is " + path);
		// path must be a key of getDeviceList, which maps each system device name to its device.
		UsbDevice device = _manager.getDeviceList().get(path);
		if (device == null)
		{
			Log.d(TAG, "device is null!");
			return null;
		}
		
		// A null result, from either the lookup or the open, is logged and returned to the caller
		// to check.
		UsbDeviceConnection connection = _manager.openDevice(device);
		if (connection == null)
			Log.d(TAG, "connection is null!");
		Log.d(TAG, "Exiting openDevice()");
		return connection;
	}
}
