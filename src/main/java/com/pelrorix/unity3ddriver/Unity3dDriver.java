/*
 * Launcher activity that gets USB permission for chosen devices and then hands over to the
 * Bluetooth Unity activity. onCreate shows a scrolling text log and registers one receiver for
 * permission results and device attachment. It then enumerates attached devices, queuing only
 * those it lacks permission for whose vendor and product IDs match one of two fixed pairs.
 * pumpQueue asks for permission on the queue head, and each permission result removes that device
 * and pumps again. Requests therefore go out one at a time until the queue empties and startUnity
 * runs, while attaching a device starts Unity at once.
 */
package com.pelrorix.unity3ddriver;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import org.welrirel.UsbHelper;

public class Unity3dDriver extends Activity
{
	/**
	 * Static so the static say can append to it; say must not run before onCreate sets it.
	 */
	private static TextView _tv;
	private static final String _ACTION_USB_PERMISSION = "com.pelrorix.test.USB_PERMISSION";
	private static UsbManager _manager;
	private static PendingIntent _permissionIntent;
	/**
	 * Queue of devices still awaiting a permission answer; only the head has a request
	 * outstanding.
	 */
	private Vector<UsbDevice> _deviceList = new Vector<UsbDevice>();
	private final BroadcastReceiver _usbReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
			{
				// A newly attached device skips the permission queue and goes straight to
				// startUnity.
				synchronized (this)
				{
					UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					say(device.getDeviceName() + " " + device.getVendorId() + ":" + device.getProductId() + " " + _manager.hasPermission(device));
					startUnity();
				}
			}
						
			// result of a permission request
			if (_ACTION_USB_PERMISSION.equals(action))
			{
				synchronized (this)
				{
					// If the result carries no device, nothing is removed and pumpQueue asks again
					// for the same head.
					UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					// An answered device leaves the queue, granted or denied, so pumpQueue moves on
					// to the next one.
					if (device != null)
					{
						_deviceList.remove(device);
					}
					pumpQueue();
				}
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		_tv = new TextView(this);
		_tv.setMovementMethod(new ScrollingMovementMethod());
		setContentView(_tv);
		
		_manager = (UsbManager)getSystemService(Context.USB_SERVICE);
		// Broadcast carrying the custom action, delivered back to _usbReceiver with each
		// permission answer.
		_permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(_ACTION_USB_PERMISSION), 0);
		IntentFilter filter = new IntentFilter(_ACTION_USB_PERMISSION);
		// The same receiver handles both actions, so the single unregister in onDestroy removes
		// it.
		registerReceiver(_usbReceiver, filter);
		registerReceiver(_usbReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED));
		
		say("Pelrorix Android Test Harness");
		say("Enumerating USB devices");
		enumerateDevices();
		say("Enumeration complete");
		say("Waiting on USB permissions");
	}

	public void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(_usbReceiver);
	}
    
	private void enumerateDevices()
	{
		HashMap<String, UsbDevice> devices = _manager.getDeviceList();
		say("Number of devices: " + devices.size());
		for (String deviceName : devices.keySet())
		{
			UsbDevice device = devices.get(deviceName);
			// IDs are shown as upper-case hex without padding; vendor 0x0403, for example, prints
			// as 403.
			String VID = Integer.toHexString(device.getVendorId()).toUpperCase(Locale.US);
			String PID = Integer.toHexString(device.getProductId()).toUpperCase(Locale.US);
			
			// Devices already permitted are never queued; a device that matches neither pair is
			// only logged.
			if (!_manager.hasPermission(device))
			{
				if (device.getVendorId() == 0x2085 && device.getProductId() == 0x3000)
					_deviceList.add(device);
				else if (device.getVendorId() == 0x0403 && device.getProductId() == 0x6015)
					_deviceList.add(device);
			}
			say(deviceName + " " + VID + ":" + PID + " " + _manager.hasPermission(device));
		}
		// With nothing queued this starts Unity straight away.
		pumpQueue();
	}
	
	private void pumpQueue()
	{
		if (_deviceList.isEmpty())
		{
			// Start Unity
			startUnity();
		}
		else
		{
			// Requesting permission
			_manager.requestPermission(_deviceList.firstElement(), _permissionIntent);
		}
	}
	
    public static void say(String what)
    {
    	Log.d("PelrorixDriver", what);
        _tv.append(what + "\n");
    }
    
    private void startUnity()
    {
		say("Starting libusb");
		// The first use of UsbHelper also runs its static block, loading the native libraries
		// before the context is stored.
		UsbHelper.useContext(getApplicationContext());
		say("libusb started");
		
		say("Starting Unity3D");
		Intent i = new Intent(this, SxCoreBLEUnityPlayerNativeActivity.class);
		startActivity(i);
		// finish removes this launcher, so Back does not return to it.
		finish();
    }
}
