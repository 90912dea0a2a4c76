/*
 * Runs the Unity player activity and links each bonded Bluetooth device to the native sxCore
 * library over GATT. On creation it builds one callback per bonded device and registers that
 * device with native code under its list position. It then connects each device with auto-connect,
 * using the matching callback. Once a device connects, services are discovered and notifications
 * are turned on for characteristics whose UUID contains a fixed prefix. Each notification goes to
 * native code under the device index, and any reply native code returns is written back to the
 * same characteristic. A position in the callback and GATT lists is the device index shared with
 * native code, so both lists must stay in step.
 */
package com.pelrorix.unity3ddriver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

public class SxCoreBLEUnityPlayerNativeActivity extends UnityPlayerNativeActivity {

    /**
     * Static, and null when the device has no Bluetooth adapter, in which case no device is set
     * up.
     */
    private static BluetoothAdapter _bluetoothAdapter;
    private Vector<String> _btDeviceAddressList = new Vector<String>();
    /**
     * Position i holds the callback for native device index i; onCharacteristicChanged finds its
     * own index by searching this list.
     */
    private Vector<BluetoothGattCallback> _btGattCallbackList = new Vector<BluetoothGattCallback>();
    /**
     * Position i holds the GATT client for the same index, or null if connectGatt returned null,
     * so indices stay aligned with the callback list.
     */
    private Vector<BluetoothGatt> _btGattList = new Vector<BluetoothGatt>();
    /**
     * Native entry points in sxCore; each takes the device index shared with the lists above.
     */
    private native void sxCoreBleAddDevice(int index, int type);
    private native void sxCoreBleRemoveDevice(int index);
    private native void sxCoreBleReceivePacket(int index, byte[] rawPacket);
    /**
     * Returns the next packet native code wants sent to the device, or null when there is none.
     */
    private native byte[] sxCoreBleGetPacketToSend(int index);
    /**
     * Standard Client Characteristic Configuration descriptor; writing the enable value to it asks
     * the peripheral to send notifications.
     */
    protected final static UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID =
        UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    static {
        // Loaded in the static initializer so the library is in place before any native method on
        // this class can be called.
        System.loadLibrary("sxCore");
    }

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        say("onCreate()");
        say("Enumerating Bluetooth devices");

        _bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (null != _bluetoothAdapter) //NULL is returned if there is no Bluetooth adapter on the device
        {
            // Only bonded (paired) devices are considered; unpaired devices in range are never set
            // up.
            Set<BluetoothDevice> btDevices = _bluetoothAdapter.getBondedDevices();
            //register a GATT callback for each paired Bluetooth device
            for (BluetoothDevice btDevice : btDevices) {
                say("Bluetooth Device " + btDevice.getName() + " " + btDevice + " " + btDevice.getBluetoothClass());

                // getUuids can return null when the device's UUIDs are not cached, so it is
                // checked before logging.
                if (btDevice.getUuids() != null)
                    for (int i = 0; i < btDevice.getUuids().length; i++)
                        say("uuid " + i + " " + btDevice.getUuids()[i].getUuid().toString());

                // Each device gets its own callback instance, because the instance's identity is
                // what maps an event back to its device index.
                BluetoothGattCallback btGattCallback = new BluetoothGattCallback() {
                    @Override
                    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
                    {
                        say("onConnectionStateChange " + status + " " + newState);

                        //Call discover services
                        if(newState == BluetoothProfile.STATE_CONNECTED)
                        {
                            //this call is asynchronous so you will be notified when it is done
                            gatt.discoverServices();
                            try {
                                Thread.sleep(1);
                            }
                            catch (InterruptedException e) {
                                say("GATT discoverServices interrupted " + e.toString());
                            }
                        }
                    }

                    @Override
                    public void onServicesDiscovered(BluetoothGatt gatt, int status)
                    {
                        // The status is only logged; the service list is walked whatever the
                        // outcome.
                        say("onServicesDiscovered " + status);
                        //Set up characteristic notifications
                        List<BluetoothGattService> gattServices = gatt.getServices();
                        for (BluetoothGattService gattService:gattServices)
                        {
                            say("onServicesDiscovered service: " + gattService.getUuid());
                            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                            for (BluetoothGattCharacteristic gattCharacteristic:gattCharacteristics)
                            {
                                say("onServicesDiscovered service characteristic: " + gattCharacteristic.getUuid());

                                // Matching is by substring on the lower-case UUID string, so a
                                // characteristic in any service can match, and each match gets
                                // notifications enabled.
                                if (gattCharacteristic.getUuid().toString().contains("12d33001-")) 
                                {
                                    // Enabling locally only routes notifications to this callback;
                                    // the descriptor write below asks the peripheral to send them.
                                    gatt.setCharacteristicNotification(gattCharacteristic, true);

                                    BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    gatt.writeDescriptor(descriptor);
                                }
                            }
                        }
                    }

                    @Override
                    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
                    {
                        say("onCharacteristicRead " + characteristic + " " + status);
                    }

                    @Override
                    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
                    {
                        // Null or empty values are only logged and never reach native code.
                        final byte[] data = characteristic.getValue();
                        if (data != null && data.length > 0)
                        {
                            //determine the device index from the position of this callback
                            for (int i = 0; i < _btGattCallbackList.size(); i++)
                            {
                                // Compares by identity; with three devices, for example, the
                                // callback added second matches at i = 1, so its packets go to
                                // native index 1.
                                if (_btGattCallbackList.get(i) == this)
                                {
                                    sxCoreBleReceivePacket(i, data);

                                    //check for a packet to send and write if necessary
                                    byte [] send_data =  sxCoreBleGetPacketToSend(i);
                                    // A reply is written only when native code has one queued, and
                                    // it goes to the characteristic that sent the notification.
                                    if (send_data != null)
                                    {
                                        characteristic.setValue(send_data);
                                        gatt.writeCharacteristic(characteristic);
                                    }
                                }
                            }
                        }
                        else
                        {
                            say("onCharacteristicChanged " + characteristic);
                        }
                    }

                    @Override
                    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
                    {
                        // Write completions are ignored; the next outgoing packet is fetched only
                        // when a notification arrives.
                        return;
                    }
                };

                // The callback's position after adding becomes its device index, passed to native
                // code on the next line as size minus one.
                _btGattCallbackList.add(btGattCallback);
                sxCoreBleAddDevice(_btGattCallbackList.size()-1, 1);
            }
            //connect with GATT for each BTGattCallbackList entry
            int i = 0;
            // Iterates the same bonded set again in the same order, so the i-th device is paired
            // with the i-th callback registered above.
            for (BluetoothDevice btDevice : btDevices)
            {
                // autoConnect true lets the system connect whenever the device comes in range
                // rather than failing at once.
                BluetoothGatt btGatt = btDevice.connectGatt(getApplicationContext(), true /*autoConnect*/, _btGattCallbackList.get(i));
                // Added even when null so that positions in _btGattList match the callback and
                // native indices.
                _btGattList.add(btGatt);
                if (null != btGatt)
                {
                    try {
                        // Together these two sleeps block onCreate for 400 ms for each device that
                        // returned a GATT client.
                        Thread.sleep(200);
                    }
                    catch (InterruptedException e)
                    {
                        say("GATT connection interrupted " + e.toString());
                    }

                    say("Bluetooth Gatt " + btGatt);

                    try {
                        Thread.sleep(200);
                    }
                    catch (InterruptedException e)
                    {
                        say("GATT connection interrupted " + e.toString());
                    }
                }
                i++;
            }
        }

        say("Enumeration complete");
    }

    public void onDestroy()
    {
        super.onDestroy();
        say("onDestroy()");
        // Close each GATT client and remove its device from the native side, so a recreated
        // activity does not leave them behind.
        for (int i = 0; i < _btGattList.size(); i++)
        {
            // Null entries are skipped for close, but native removal still runs for every index.
            if (null != _btGattList.get(i))
                _btGattList.get(i).close();
            sxCoreBleRemoveDevice(i);
        }
    }

    /**
     * Static so the anonymous callbacks and other classes can log under one tag.
     */
    public static void say(String what)
    {
        Log.d("SxCoreUnityPlayerNativeActivity", what);
    }
}
