/*
 * Exercises the launcher activity's USB enumeration, its permission queue and its hand-off to the
 * BLE Unity activity, plus the path lookup in UsbHelper. Devices are built through the hidden
 * UsbDevice constructor and registered with the shadow UsbManager. Permission answers and attach
 * events are sent as broadcasts and delivered by idling the main looper. Each outcome is read from
 * the text the activity shows and from the next activity it starts.
 */
package com.pelrorix.unity3ddriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Constructor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.welrirel.UsbHelper;

@RunWith(RobolectricTestRunner.class)
public class Unity3dDriverTest
{
	/**
	 * Both fields come from the Robolectric application. The first test checks through UsbHelper
	 * that the activity uses this same UsbManager.
	 */
	private final Application _app = RuntimeEnvironment.getApplication();
	private final UsbManager _usb = (UsbManager)_app.getSystemService(Context.USB_SERVICE);

	/**
	 * UsbDevice has no public constructor, so this one is found by its exact parameter list and
	 * opened by reflection, and a change to that hidden signature breaks every test here. Only the
	 * name, vendor id and product id matter to the tests. The serial reader returns null, and the
	 * other arguments are zeros, nulls, falses, an empty configuration list and version 1.0. The
	 * shadow also records whether the app already holds permission for the device.
	 */
	private UsbDevice addDevice(String name, int vendorId, int productId, boolean hasPermission) throws Exception
	{
		Constructor<UsbDevice> constructor = UsbDevice.class.getDeclaredConstructor(String.class, int.class, int.class,
			int.class, int.class, int.class, String.class, String.class, String.class, UsbConfiguration[].class,
			IUsbSerialReader.class, boolean.class, boolean.class, boolean.class, boolean.class, boolean.class);
		constructor.setAccessible(true);
		UsbDevice device = constructor.newInstance(name, vendorId, productId, 0, 0, 0, null, null, "1.0",
			new UsbConfiguration[0], new IUsbSerialReader.Stub()
			{
				public String getSerial(String packageName)
				{
					return null;
				}
			}, false, false, false, false, false);
		shadowOf(_usb).addOrUpdateUsbDevice(device, hasPermission);
		return device;
	}

	private static String log(Activity activity)
	{
		// Assumes the activity shows its log as a TextView that is the first child of the content
		// view.
		ViewGroup content = activity.findViewById(android.R.id.content);
		return ((TextView)content.getChildAt(0)).getText().toString();
	}

	private void answer(UsbDevice device, boolean granted)
	{
		// The action must match the one the activity registers for its permission requests. Idling
		// the main looper runs the receiver before the caller checks any state.
		_app.sendBroadcast(new Intent("com.pelrorix.test.USB_PERMISSION")
			.putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
		ShadowLooper.idleMainLooper();
	}

	private static void assertStartedUnity(Activity activity)
	{
		// Unity counts as started only if the next started intent targets the BLE activity and the
		// launcher is finishing itself.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(SxCoreBLEUnityPlayerNativeActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void startLogsDevicesAndStartsUnity() throws Exception
	{
		// Guards the build setup the other checks rely on: the expected package name and a target
		// SDK of 18.
		assertEquals("com.pelrorix.unity3ddriver", _app.getPackageName());
		assertEquals(18, _app.getApplicationInfo().targetSdkVersion);
		addDevice("/dev/bus/usb/001/002", 0x0403, 0x6015, true);

		Activity activity = Robolectric.buildActivity(Unity3dDriver.class).setup().get();

		String log = log(activity);
		// Enumeration prints the ids in hex without leading zeros, so 0x0403 and 0x6015 appear as
		// 403:6015, followed by the permission flag.
		assertTrue(log, log.startsWith("Pelrorix Android Test Harness\nEnumerating USB devices\nNumber of devices: 1\n"
			+ "/dev/bus/usb/001/002 403:6015 true\n"));
		assertTrue(log, log.contains("Starting Unity3D\n"));
		assertStartedUnity(activity);
		assertSame(_usb, UsbHelper.getManager());
	}

	@Test
	public void permissionQueueAsksOnceForEachMatchingDevice() throws Exception
	{
		// Only the first two devices are answered, yet Unity starts after the second answer, so
		// the other three must not be left waiting in the queue; the fourth already has
		// permission.
		UsbDevice first = addDevice("/dev/bus/usb/001/002", 0x2085, 0x3000, false);
		UsbDevice second = addDevice("/dev/bus/usb/001/003", 0x0403, 0x6015, false);
		addDevice("/dev/bus/usb/001/004", 0x0403, 0x6015, true);
		addDevice("/dev/bus/usb/001/005", 0x2085, 0x3001, false);
		addDevice("/dev/bus/usb/001/006", 0x0403, 0x6001, false);
		Activity activity = Robolectric.buildActivity(Unity3dDriver.class).setup().get();
		assertTrue(log(activity).endsWith("Waiting on USB permissions\n"));

		// A denial must not start Unity or finish the launcher while another request is still
		// queued.
		answer(first, false);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());

		answer(second, true);
		assertStartedUnity(activity);
	}

	@Test
	public void attachStartsUnityWhilePermissionIsPending() throws Exception
	{
		addDevice("/dev/bus/usb/001/002", 0x2085, 0x3000, false);
		Activity activity = Robolectric.buildActivity(Unity3dDriver.class).setup().get();
		// Added after setup, so this device reaches the activity only through the attach broadcast
		// below.
		UsbDevice attached = addDevice("/dev/bus/usb/001/007", 0x1234, 0x5678, true);

		_app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, attached));
		ShadowLooper.idleMainLooper();

		// This path prints decimal ids, so 0x1234 and 0x5678 appear as 4660:22136. Unity starts
		// even though the first device's permission is never answered.
		assertTrue(log(activity).contains("/dev/bus/usb/001/007 4660:22136 true\n"));
		assertStartedUnity(activity);
	}

	@Test
	public void openDeviceFindsDevicesByPath() throws Exception
	{
		addDevice("/dev/bus/usb/001/002", 0x2085, 0x3000, true);
		// A known path must give a non-null result and an unknown path must give null.
		UsbHelper.useContext(_app);

		assertNotNull(UsbHelper.openDevice("/dev/bus/usb/001/002"));
		assertNull(UsbHelper.openDevice("/dev/bus/usb/001/009"));
	}
}
