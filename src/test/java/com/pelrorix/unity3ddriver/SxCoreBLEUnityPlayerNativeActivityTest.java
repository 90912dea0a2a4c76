/*
 * Runs the BLE Unity activity under Robolectric against two bonded devices and checks its GATT
 * handling end to end. Setup must open one GATT client per bonded device, each with its own
 * callback. Once a connection is reported, notifications must be enabled on only one
 * characteristic of the service. Each non-empty change notification must come out as bytes written
 * through the same GATT, while an empty one leaves the last written bytes unchanged. Destroying
 * the activity must close every client.
 */
package com.pelrorix.unity3ddriver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

@RunWith(RobolectricTestRunner.class)
public class SxCoreBLEUnityPlayerNativeActivityTest
{
	/**
	 * Builds a writable, notifying characteristic that carries the activity's notification
	 * descriptor, so the activity has a descriptor to write when it subscribes. The descriptor's
	 * value starts out unset.
	 */
	private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, String uuid)
	{
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid),
			BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		characteristic.addDescriptor(new BluetoothGattDescriptor(
			SxCoreBLEUnityPlayerNativeActivity.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID, 0));
		service.addCharacteristic(characteristic);
		return characteristic;
	}

	@Test
	public void relaysNotificationsOfEachBondedDeviceThroughTheNativeSide()
	{
		BluetoothDevice first = ShadowBluetoothDevice.newInstance("00:11:22:33:44:01");
		BluetoothDevice second = ShadowBluetoothDevice.newInstance("00:11:22:33:44:02");
		// Bonded devices are set before setup, because the assertions below expect the GATT
		// clients to exist as soon as setup() returns.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<BluetoothDevice>(Arrays.asList(first, second)));

		ActivityController<SxCoreBLEUnityPlayerNativeActivity> controller = Robolectric.buildActivity(SxCoreBLEUnityPlayerNativeActivity.class).setup();

		List<BluetoothGatt> gatts = shadowOf(first).getBluetoothGatts();
		assertEquals(1, gatts.size());
		assertEquals(1, shadowOf(second).getBluetoothGatts().size());
		BluetoothGatt gatt = gatts.get(0);
		ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
		// Each device must get its own callback object, not one shared instance.
		assertNotSame(shadowGatt.getGattCallback(), shadowOf(shadowOf(second).getBluetoothGatts().get(0)).getGattCallback());

		BluetoothGattService service = new BluetoothGattService(UUID.fromString("12d33000-0000-1000-8000-00805f9b34fb"),
			BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic packets = characteristic(service, "12d33001-0000-1000-8000-00805f9b34fb");
		BluetoothGattCharacteristic other = characteristic(service, "12d33002-0000-1000-8000-00805f9b34fb");
		shadowGatt.addDiscoverableService(service);
		// The descriptor values checked below are expected to be set in response to this
		// connection report alone.
		shadowGatt.notifyConnection(first.getAddress());

		// Only the first characteristic is subscribed, and the other descriptor keeps its unset
		// (null) value.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
			packets.getDescriptor(SxCoreBLEUnityPlayerNativeActivity.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID).getValue());
		assertNull(other.getDescriptor(SxCoreBLEUnityPlayerNativeActivity.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID).getValue());

		byte[] packet = { 1, 2, 3 };
		packets.setValue(packet);
		// The callback is invoked directly, and the packet must then reach the same GATT as a
		// write.
		shadowGatt.getGattCallback().onCharacteristicChanged(gatt, packets);
		assertArrayEquals(packet, shadowGatt.getLatestWrittenBytes());

		packets.setValue(new byte[0]);
		// An empty value must be dropped, so the last written bytes stay { 1, 2, 3 }.
		shadowGatt.getGattCallback().onCharacteristicChanged(gatt, packets);
		assertArrayEquals(packet, shadowGatt.getLatestWrittenBytes());

		// Destroying the activity must close the GATT clients of both devices, not just the
		// connected one.
		controller.destroy();
		assertTrue(shadowGatt.isClosed());
		assertTrue(shadowOf(shadowOf(second).getBluetoothGatts().get(0)).isClosed());
	}
}
