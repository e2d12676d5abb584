/*
 * Runs a BLE exchange with a door unit over GATT, driven by a chain of callbacks. launchUserCode
 * packs a service number and code into three bytes and connects. The callbacks then discover
 * services, request MTU 26, read 55AA and write back the value returned by Utils.decodeCrypt.
 * After that they write the packed bytes to 292F, request a door-status read, and disconnect,
 * close and clear the gatt. Door-status reads report three bit flags to the owning activity and,
 * while readDoorStatus is true, repeat every 500 ms. bluetoothGatt and val2Write are shared
 * between callers and the callback and timer threads.
 */
package com.quavinor.digicode.user.comm;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.quavinor.digicode.user.Constants;
import com.quavinor.digicode.user.ContactDetailsActivity;
import com.quavinor.digicode.user.MainActivity;
import com.quavinor.digicode.user.R;
import com.galeoble.sb.cdvilibrary.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BleConnector {
    private final String LOG_TAG = "BleConnector";
    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Delay in milliseconds before delayedWriteChar issues its write.
     */
    private final int WRITE_TIME = 200;
    private final int DOOR_REFRESH_TIME = 500;
    /**
     * Checked after each 2931 read to decide whether to schedule another one. launchDoorStatus
     * sets it back to true on every read it starts.
     */
    private boolean readDoorStatus = false;
    private BluetoothGatt bluetoothGatt;
    /**
     * The three bytes built by launchUserCode. They are written to 292F once the 55AA write
     * succeeds, so they must be set before the chain reaches that step.
     */
    private byte[] val2Write;
    /**
     * Kept from the last launchUserCode call and used to open a connection when no gatt is held.
     */
    private BluetoothDevice device;

    public BleConnector(Context context) {
        mContext = context;
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null on hardware without Bluetooth; getRemoteDevice checks for that.
        mBluetoothAdapter = bluetoothManager.getAdapter();
    }

    public BluetoothDevice getRemoteDevice(String adress) {
        if (mBluetoothAdapter != null) {
            return mBluetoothAdapter.getRemoteDevice(adress);
        } else {
            return null;
        }
    }

    public void setmContext(Context mContext) {
        this.mContext = mContext;
    }

    public Context getmContext() {
        return mContext;
    }

    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    public void setBluetoothGatt(BluetoothGatt bluetoothGatt) {
        this.bluetoothGatt = bluetoothGatt;
    }

    /**
     * Only drops the reference; it neither disconnects nor closes. The next launchUserCode then
     * opens a fresh connection through connectGatt.
     */
    public void resetGatt() {
        bluetoothGatt = null;
    }

    public void setReadDoorStatus(boolean readDoorStatus) {
        this.readDoorStatus = readDoorStatus;
    }


    /**
     * Looks up both the service and the characteristic by UUID_55AA. Returns true only when the
     * read was queued. The reply is handled in onCharacteristicRead.
     */
    public boolean launchAuthentication() {
        boolean result = false;
        if (bluetoothGatt != null) {
            Log.i(LOG_TAG, "--------------launchAuthentication ");
            BluetoothGattService service = bluetoothGatt.getService(UUID.fromString(Constants.UUID_55AA));
            if (service != null) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(Constants.UUID_55AA));

                if (characteristic == null) {
                    Log.d(LOG_TAG, "55AA NOT FOUND IN SERVICE");
                } else {
                    result = bluetoothGatt.readCharacteristic(characteristic);  // read characteristic and launch a callback that will write 292F and disconnect
                }
            }
        }
        return result;
    }

    /**
     * Each character is a hex digit, and at least five are needed after padding. For serviceNum 1
     * and code "1234", padding gives "01234", and the bytes are "10"=0x10, "12"=0x12 and
     * "34"=0x34. Short.parseShort accepts wider values, but the byte cast keeps only the low 8
     * bits. The method returns true without waiting for the connection.
     */
    public boolean launchUserCode(int serviceNum, String code, BluetoothDevice pdevice) {
        this.device = pdevice;
        String securedCode = code;

        if (securedCode.length() == 4) {
            // in case of 4 caracter code padding is requested
            securedCode = "0" + securedCode;
        }
        List<String> letters = new ArrayList<>();
        // split("") can yield a leading empty string, which the length check drops.
        String[] words = securedCode.split("");
        for (String word : words) {
            if (word.length() > 0) {
                letters.add(word);
            }
        }

        val2Write = new byte[3];
        String vString = String.valueOf(serviceNum) + letters.get(0);
        val2Write[0] = (byte) (Short.parseShort(vString, 16));
        vString = letters.get(1) + letters.get(2);
        val2Write[1] = (byte) (Short.parseShort(vString, 16));
        vString = letters.get(3) + letters.get(4);
        val2Write[2] = (byte) (Short.parseShort(vString, 16));

        // autoConnect is false, so this is a direct connection attempt. Both branches end in
        // onConnectionStateChange, which restarts discovery.
        if (bluetoothGatt == null) {
            Log.d(LOG_TAG, "Conencting to GATT");
            bluetoothGatt = device.connectGatt(mContext, false, getGlobalCallBack());
        } else {
            bluetoothGatt.connect();  // and write 292F from callback and disconnect
        }
        return true;
    }

    /**
     * Reads 2931 from service 190A. Setting readDoorStatus before queuing the read lets the result
     * schedule the next poll.
     */
    public boolean launchDoorStatus() {

        boolean result = false;
        // Read once: the callback thread may clear the field while a polling timer is here.
        BluetoothGatt gatt = bluetoothGatt;
        if (gatt != null) {
            BluetoothGattService service = gatt.getService(UUID.fromString(Constants.UUID_190A));
            if (service != null) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(Constants.UUID_2931));
                if (characteristic == null) {
                    Log.d(LOG_TAG, "2931 NOT FOUND IN SERVICE");
                } else {
                    readDoorStatus = true;
                    result = gatt.readCharacteristic(characteristic);
                }
            }
        }
        return result;
    }

    /**
     * Builds a new callback on each call. Its handlers run on a Bluetooth callback thread and act
     * through this instance's fields and mContext.
     */
    public BluetoothGattCallback getGlobalCallBack() {
        return new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);
                // getClass().equals matches only those exact classes, so a subclass of either
                // activity gets no refresh on disconnect.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.i(LOG_TAG, "Connected to GATT server.GlobalCall - context is " + mContext.getClass().toString());
                    Log.i(LOG_TAG, "Attempting to start service discovery:" + gatt.discoverServices());
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.i(LOG_TAG, "Disconnected from GATT server.GlobalCall - authenticated is now false");
                    if (mContext.getClass().equals(MainActivity.class)) {
                        ((MainActivity) mContext).refreshDoors();
                    } else if (mContext.getClass().equals(ContactDetailsActivity.class)) {
                        ((ContactDetailsActivity) mContext).refreshDoors();
                    }
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.w(LOG_TAG, "onServicesDiscovered received: " + status);
                    // Authentication starts only in onMtuChanged. If discovery or the MTU request
                    // fails, the chain stops after logging.
                    gatt.requestMtu(26);
                } else {
                    Log.w(LOG_TAG, "onServicesDiscovered received: " + status);
                }
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.i(LOG_TAG, "MTU CHANGED OK");
                    launchAuthentication();
                } else {
                    Log.i(LOG_TAG, "MTU CHANGED NOK");
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic
                    characteristic, int status) {
                String uuid = characteristic.getUuid().toString();
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.d(LOG_TAG, "GlobalCallBack : characteristic read successful for uuid" + uuid);
                    // Writes the value returned by Utils.decodeCrypt back to the same 55AA
                    // characteristic. The next step runs in onCharacteristicWrite when that write
                    // succeeds.
                    if (uuid.equals(Constants.UUID_55AA)) {
                        Log.v(LOG_TAG, "GlobalCallBack : authentication seqsuence started");
                        byte[] val = characteristic.getValue();
                        byte decodedValue[] = Utils.decodeCrypt(val);
                        characteristic.setValue(decodedValue);
                        gatt.writeCharacteristic(characteristic);
                    }
                    if (uuid.equals(Constants.UUID_2931)) {
                        byte[] val = characteristic.getValue();
                        // Bits 0, 1 and 2 of the first byte are doors 1 to 3. For example,
                        // val[0]=0x05 reports true, false, true.
                        Log.v(LOG_TAG, "door status 1 -> " + ((val[0] >> 0) & 1));
                        Log.v(LOG_TAG, "door status 2 -> " + ((val[0] >> 1) & 1));
                        Log.v(LOG_TAG, "door status 3 -> " + ((val[0] >> 2) & 1));

                        if (mContext.getClass() == ContactDetailsActivity.class) {
                            ((ContactDetailsActivity) mContext).refreshDoorStatus(((val[0] >> 0) & 1) == 1, ((val[0] >> 1) & 1) == 1, ((val[0] >> 2) & 1) == 1);
                        } else if (mContext.getClass() == MainActivity.class) {
                            ((MainActivity) mContext).refreshDoorStatus(((val[0] >> 0) & 1) == 1, ((val[0] >> 1) & 1) == 1, ((val[0] >> 2) & 1) == 1);
                        }

                        // Keeps polling every DOOR_REFRESH_TIME ms, each time on a new Timer that
                        // is cancelled once it has run, until setReadDoorStatus(false) is called.
                        if (readDoorStatus) {
                            final Timer t = new Timer();
                            t.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    launchDoorStatus();
                                    t.cancel();
                                }
                            }, DOOR_REFRESH_TIME);
                        }
                    }
                } else {
                    Log.d(LOG_TAG, "GlobalCallBack : characteristic read error for uuid" + uuid + " with status " + status);
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic
                    characteristic, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.i(LOG_TAG, "!! write successfull !! -> " + characteristic.getUuid().toString());
                    // The service is looked up through the field, while the write goes through the
                    // callback's gatt. After a successful 55AA write, val2Write is sent to 292F in
                    // service 190A.
                    if (characteristic.getUuid().toString().equals(Constants.UUID_55AA)) {
                        BluetoothGattService service = bluetoothGatt.getService(UUID.fromString(Constants.UUID_190A));
                        if (service != null) {
                            BluetoothGattCharacteristic charax = service.getCharacteristic(UUID.fromString(Constants.UUID_292F));
                            if (charax == null) {
                                Log.d(LOG_TAG, "292F NOT FOUND IN SERVICE");
                            } else {
                                charax.setValue(val2Write);
                                gatt.writeCharacteristic(charax);
                            }
                        }
                    } else if ((characteristic.getUuid().toString().equals(Constants.UUID_292F))) {
                        // The status read is only queued before the disconnect, close and null
                        // that follow. Clearing the field makes the next launchUserCode connect
                        // anew.
                        launchDoorStatus();
                        // we disconect from gatt after writing, and release its client
                        bluetoothGatt.disconnect();
                        bluetoothGatt.close();
                        bluetoothGatt = null;
                        if (mContext.getClass().equals(MainActivity.class)) {
                            ((MainActivity) mContext).refreshDoors();
                        } else if (mContext.getClass().equals(ContactDetailsActivity.class)) {
                            ((ContactDetailsActivity) mContext).refreshDoors();
                        }
                    }
                } else {
                    // Only a failed 55AA write shows a toast. It is posted with runOnUiThread
                    // because this runs off the UI thread, and the cast requires mContext to be an
                    // Activity.
                    if (characteristic.getUuid().toString().equals(Constants.UUID_55AA)) {
                        ((Activity) mContext).runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(mContext, R.string.toast_box_connection_interrupted, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    Log.d(LOG_TAG, ":( write failed for uuid" + characteristic.getUuid().toString() + " with status " + status);
                }
            }

            // Writes the characteristic on a Timer thread after WRITE_TIME ms. This timer is not
            // cancelled after it runs.
            private void delayedWriteChar(final BluetoothGatt gatt2write, final BluetoothGattCharacteristic char2write) {
                final Timer t = new Timer();
                t.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        gatt2write.writeCharacteristic(char2write);
                    }
                }, WRITE_TIME);
            }
        };
    }
}
