/*
 * Robolectric tests that drive the contact-details screen and the access rule of the codes list
 * against a simulated BLE box. setUp prepares a fake device whose every GATT connection gets two
 * discoverable services and a Recorder. The Recorder logs connection changes, reads and writes
 * into the shared events list before passing each event on to the app's callback. The door tests
 * open the details activity for a saved sheet, report the box with advertise, press a door button
 * and then let the box accept with runChain, so the app's whole callback chain runs inside that
 * call. The clock and share-window tests call the list rule directly through Probe and set the
 * static RealTimeChecker.timeIsOk flag themselves.
 */
package com.quavinor.digicode.user;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galeoble.sb.cdvilibrary.Utils;
import com.quavinor.digicode.user.Constants.CDVIUserAccessType;
import com.quavinor.digicode.user.data.AccessSheet;
import com.quavinor.digicode.user.data.FileConnector;
import com.quavinor.digicode.user.data.RealTimeChecker;
import com.quavinor.digicode.user.fragments.MyCodesListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A connected sheet finds its box, and a door button sends its code over BLE. */
@RunWith(RobolectricTestRunner.class)
public class DoorTest {
    /**
     * The name the fake device reports. open stores it as the sheet's box id, and the first test
     * shows a door button stays disabled until a device with this name has been reported.
     */
    private static final String BOX = "CDVI-BOX-7";
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * The value the 55AA characteristic holds. The reply the app must write back is computed from
     * it with Utils.decodeCrypt in the test, so the expected answer is never written out by hand.
     */
    private static final byte[] CHALLENGE = {0x13, 0x37, (byte) 0xC0, 0x7E};

    /**
     * Filled by Recorder in callback order, one string per event. Assertions compare the whole
     * list, so both the order and the count of GATT operations are checked.
     */
    private final List<String> events = new ArrayList<>();
    private Application app;
    private BluetoothAdapter adapter;
    private BluetoothDevice box;

    /** The box: advertises its name, offers 55AA and 190A (292F, 2931), and logs the GATT traffic. */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // AsyncTask bodies run on the calling thread, so background work the screen starts has
        // finished before the next line of the test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Bluetooth on, coarse location granted and the GPS provider enabled are all set before
        // any screen opens. advertise takes the first registered scan callback, and
        // iterator().next() throws if the page started no scan.
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        box = adapter.getRemoteDevice(ADDRESS);
        shadowOf(box).setName(BOX);
        // The interceptor runs on each connection to this device. Every connection, including the
        // second press in the first test, therefore gets fresh services and its own Recorder.
        shadowOf(box).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
            // The 55AA service holds one 55AA characteristic preloaded with CHALLENGE. The 190A
            // service holds 292F with no value and 2931 holding the single byte 0x01, which the
            // app reads after writing the code.
            shadowGatt.addDiscoverableService(service(Constants.UUID_55AA, Constants.UUID_55AA, CHALLENGE));
            BluetoothGattService doors = service(Constants.UUID_190A, Constants.UUID_292F, null);
            doors.addCharacteristic(characteristic(Constants.UUID_2931, new byte[]{0x01}));
            shadowGatt.addDiscoverableService(doors);
            // The app's callback is read back from the shadow and wrapped, so every event is
            // logged first and then still reaches the app.
            shadowGatt.setGattCallback(new Recorder(shadowGatt.getGattCallback()));
        });
        // Each test saves sheets through FileConnector and needs a stored login, so both are
        // prepared before any screen opens.
        new FileConnector(app).initFileSystem();
        TestSupport.loggedIn(app);
    }

    @Test
    public void pressSendsTheCodeAfterTheChallengeAndTheDoorOpens() {
        AccessSheet sheet = new AccessSheet(CDVIUserAccessType.CDVIUserPersonal);
        sheet.setCode2("97531");
        ContactDetailsActivity activity = open(sheet);
        ImageButton door = activity.findViewById(R.id.ibCode2);
        // A door stays unusable until the box has been seen.
        assertFalse(door.isEnabled());

        advertise();
        assertTrue(door.isEnabled());
        door.performClick();
        runChain();

        // Lower-case hex, two digits per byte, the same form Recorder uses for writes. The
        // expected sequence is then: connect, read the challenge, write this answer, write the hex
        // string 197531 for code2 97531 to 292F, read 2931, disconnect.
        String answer = hex(Utils.decodeCrypt(CHALLENGE));
        assertEquals(Arrays.asList("connected", "read 55aa", "write 55aa " + answer, "write 292f 197531",
                "read 2931", "disconnected"), events);
        assertEquals(app.getString(R.string.toast_door_open), ShadowToast.getTextOfLatestToast());
        // The first connection is closed once the exchange ends.
        assertTrue(shadowOf(shadowOf(box).getBluetoothGatts().get(0)).isClosed());
        // refreshDoors freed the buttons: the next press connects again
        door.performClick();
        // A second BluetoothGatt object means the press opened a new connection rather than
        // reusing the closed one.
        assertEquals(2, shadowOf(box).getBluetoothGatts().size());
    }

    @Test
    public void limitedShareCountsEachPressAndHidesTheButtonsAtZero() {
        // Stores a clock reference so the time check passes without a network call.
        trustClock();
        AccessSheet sheet = temporaryShare();
        sheet.setShareLimit(2);
        sheet.setUniqueFileId("share-42");
        sheet.setCode1("24680");
        ContactDetailsActivity activity = open(sheet);
        advertise();
        ImageButton door = activity.findViewById(R.id.ibCode1);
        TextView limit = activity.findViewById(R.id.tvTempLimit);

        door.performClick();
        runChain();
        // The remaining count is kept in CDVIUserPrefs under the sheet's unique file id. The -1
        // default tells a missing entry from a count of zero; here the limit 2 drops to 1 after
        // one press.
        assertEquals(1, app.getSharedPreferences("CDVIUserPrefs", Context.MODE_PRIVATE).getInt("share-42", -1));
        assertTrue(limit.getText().toString().contains("(1 "));
        assertEquals(View.VISIBLE, door.getVisibility());

        // This press is not followed by runChain, yet the count still reaches 0 and the button
        // hides. The count is therefore taken on the press, not on a completed exchange.
        door.performClick();
        assertEquals(0, app.getSharedPreferences("CDVIUserPrefs", Context.MODE_PRIVATE).getInt("share-42", -1));
        assertTrue(limit.getText().toString().contains("(0 "));
        assertEquals(View.GONE, door.getVisibility());
    }

    @Test
    public void permanentShareIgnoresTheClockAndTemporaryShareNeedsIt() {
        // Probe is never attached to an activity; the rule is called as a plain method.
        Probe probe = new Probe();
        AccessSheet permanent = temporaryShare();
        permanent.setShareType(Constants.CDVIUserShareType.permanent);
        AccessSheet open = temporaryShare();

        // With the clock untrusted, a permanent share is still allowed while a temporary one is
        // refused. Once the clock is trusted, the temporary one passes.
        RealTimeChecker.timeIsOk = false;
        assertTrue(probe.allowed(permanent));
        assertFalse(probe.allowed(open));
        RealTimeChecker.timeIsOk = true;
        assertTrue(probe.allowed(open));
    }

    @Test
    public void temporaryShareKeepsToItsDaysDatesAndHoursInTheDoorsTimeZone() {
        RealTimeChecker.timeIsOk = true;
        Probe probe = new Probe();
        // A zone whose current date differs from the phone's, so the weekday, date and hour checks
        // only pass when they are evaluated in the sheet's zone.
        TimeZone zone = zoneAwayFromPhone();
        int today = Calendar.getInstance(zone).get(Calendar.DAY_OF_WEEK);

        AccessSheet sheet = temporaryShare();
        sheet.setTimezone(zone.getID());
        // All days are ticked except today in the door's zone, so access is refused. The next
        // sheet ticks only today and must be allowed.
        tick(sheet, today, false);
        assertFalse(probe.allowed(sheet));
        sheet = temporaryShare();
        sheet.setTimezone(zone.getID());
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++)
            tick(sheet, day, day == today);
        assertTrue(probe.allowed(sheet));

        // Dates use dd/MM/yyyy and both ends count as included: start and end both today is
        // allowed. An end of yesterday is refused, and so is a window from tomorrow to the day
        // after.
        sheet.setShareStartDate(date(zone, 0));
        sheet.setShareEndDate(date(zone, 0));
        assertTrue(probe.allowed(sheet));
        sheet.setShareEndDate(date(zone, -1));
        assertFalse(probe.allowed(sheet));
        sheet.setShareStartDate(date(zone, 1));
        sheet.setShareEndDate(date(zone, 2));
        assertFalse(probe.allowed(sheet));

        // Empty strings clear the date window so only the hours apply.
        sheet.setShareStartDate("");
        sheet.setShareEndDate("");
        int hour = Calendar.getInstance(zone).get(Calendar.HOUR_OF_DAY);
        sheet.setShareStartTime(String.format("%02d:00", hour));
        sheet.setShareEndTime(String.format("%02d:59", hour));
        assertTrue(probe.allowed(sheet));
        // (hour + 1) % 24 wraps 23 to 0. At 23:40, for example, the window becomes 00:00 to 00:59
        // and must be refused.
        sheet.setShareStartTime(String.format("%02d:00", (hour + 1) % 24));
        sheet.setShareEndTime(String.format("%02d:59", (hour + 1) % 24));
        assertFalse(probe.allowed(sheet));
    }

    /** Exposes the fragment's access rule; the rule reads nothing from a screen for unlimited shares. */
    public static class Probe extends MyCodesListFragment {
        boolean allowed(AccessSheet sheet) {
            // connectedAccessIsAllowed is reachable from a subclass, which is the only reason
            // Probe extends the fragment.
            return connectedAccessIsAllowed(sheet);
        }
    }

    /** A connected contact share, open every day, with no dates, hours or use limit. */
    private static AccessSheet temporaryShare() {
        AccessSheet sheet = new AccessSheet(CDVIUserAccessType.CDVIUserContact);
        sheet.setAccessMode(Constants.CDVIUserAccessMode.CDVIUserConnected);
        sheet.setShareType(Constants.CDVIUserShareType.temporary);
        // A default zone; the time-zone test overwrites it with one away from the phone.
        sheet.setTimezone("Europe/Paris");
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++)
            tick(sheet, day, true);
        return sheet;
    }

    private ContactDetailsActivity open(AccessSheet sheet) {
        // Connected mode and the box id are forced here, so every sheet opened on screen takes
        // part in the BLE flow.
        sheet.setAccessMode(Constants.CDVIUserAccessMode.CDVIUserConnected);
        sheet.setFirstname("Ada");
        sheet.setLastname("Gate");
        sheet.setBoxId(BOX);
        sheet.setNbTerms(5);
        String filename = new FileConnector(app).saveContact(sheet);
        // The activity finds the sheet again from the saved filename and access type passed as
        // extras, the same two extras the list and the notifications pass in the other tests.
        Intent intent = new Intent(app, ContactDetailsActivity.class)
                .putExtra("filename", filename)
                .putExtra("accessType", sheet.getAccesType().toString());
        return Robolectric.buildActivity(ContactDetailsActivity.class, intent).setup().get();
    }

    /** The box answers the scan the page started. */
    private void advertise() {
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // callbackType 1 is CALLBACK_TYPE_ALL_MATCHES; the result carries no scan record, an RSSI
        // of -50 and a timestamp of 0.
        scan.onScanResult(1, new ScanResult(box, null, -50, 0));
    }

    /** The box accepts the connection the press opened; the rest of the chain follows from it. */
    private void runChain() {
        // The newest BluetoothGatt is notified, so after a second press the new connection is the
        // one accepted.
        List<BluetoothGatt> gatts = shadowOf(box).getBluetoothGatts();
        shadowOf(gatts.get(gatts.size() - 1)).notifyConnection(ADDRESS);
    }

    /** A reference pair from an earlier good NTP check, taken now. */
    private void trustClock() {
        // Both values are taken at the same instant, so elapsed time and wall clock agree exactly
        // as they would right after a good check.
        app.getSharedPreferences("elapsedMs", Context.MODE_PRIVATE).edit()
                .putLong("elapsedMs", SystemClock.elapsedRealtime())
                .putLong("rtcMs", System.currentTimeMillis()).commit();
    }

    /** A zone whose date differs from the phone's right now, so a rule read in the phone's zone shows. */
    private static TimeZone zoneAwayFromPhone() {
        // Kiritimati is UTC+14 and Pago Pago UTC-11. Their dates always differ, so when the first
        // matches the phone's date, the second cannot.
        TimeZone east = TimeZone.getTimeZone("Pacific/Kiritimati");
        return date(east, 0).equals(date(TimeZone.getDefault(), 0))
                ? TimeZone.getTimeZone("Pacific/Pago_Pago") : east;
    }

    private static String date(TimeZone zone, int days) {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        format.setTimeZone(zone);
        // The long literal keeps days * 86400000 from overflowing int. For example, days = -1
        // formats the instant 24 hours ago, which is yesterday's date in that zone.
        return format.format(new Date(new Date().getTime() + days * 86400000L));
    }

    private static void tick(AccessSheet sheet, int day, boolean on) {
        // Maps a Calendar weekday constant to its setter. Any value outside Monday to Saturday,
        // Sunday included, falls through to setShareSun.
        switch (day) {
            case Calendar.MONDAY: sheet.setShareMon(on); break;
            case Calendar.TUESDAY: sheet.setShareTues(on); break;
            case Calendar.WEDNESDAY: sheet.setShareWed(on); break;
            case Calendar.THURSDAY: sheet.setShareThu(on); break;
            case Calendar.FRIDAY: sheet.setShareFri(on); break;
            case Calendar.SATURDAY: sheet.setShareSat(on); break;
            default: sheet.setShareSun(on);
        }
    }

    private static BluetoothGattService service(String uuid, String characteristicUuid, byte[] value) {
        BluetoothGattService service = new BluetoothGattService(java.util.UUID.fromString(uuid),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The service gets one characteristic whose UUID may differ from its own, as for 190A
        // holding 292F.
        service.addCharacteristic(characteristic(characteristicUuid, value));
        return service;
    }

    private static BluetoothGattCharacteristic characteristic(String uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(java.util.UUID.fromString(uuid),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        // value may be null, as for 292F, which starts empty.
        characteristic.setValue(value);
        return characteristic;
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes)
            text.append(String.format("%02x", b));
        return text.toString();
    }

    private static String name(BluetoothGattCharacteristic characteristic) {
        // UUID.toString is lower case and characters 4 to 8 hold the short id of a base UUID. For
        // example, 0000292f-0000-1000-8000-00805f9b34fb gives 292f, matching the names in the
        // expected event list.
        return characteristic.getUuid().toString().substring(4, 8);
    }

    /** Logs what the app asks of the box, then hands each event to the app's own callback. */
    private class Recorder extends BluetoothGattCallback {
        private final BluetoothGattCallback appCallback;

        Recorder(BluetoothGattCallback appCallback) {
            this.appCallback = appCallback;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Any state other than connected is logged as disconnected.
            events.add(newState == BluetoothProfile.STATE_CONNECTED ? "connected" : "disconnected");
            appCallback.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Discovery and MTU events are passed on without logging, so events holds only
            // connection changes, reads and writes.
            appCallback.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            appCallback.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                         byte[] value, int status) {
            // Only the characteristic's short name is logged, not the value read.
            events.add("read " + name(characteristic));
            appCallback.onCharacteristicRead(gatt, characteristic, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Logs the value the characteristic object holds when the write completes, in hex.
            events.add("write " + name(characteristic) + " " + hex(characteristic.getValue()));
            appCallback.onCharacteristicWrite(gatt, characteristic, status);
        }
    }
}
