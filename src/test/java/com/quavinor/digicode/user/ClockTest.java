package com.quavinor.digicode.user;

import android.content.Context;
import android.os.SystemClock;

import com.quavinor.digicode.user.comm.SntpClient;
import com.quavinor.digicode.user.data.RealTimeChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The clock check that temporary shares rest on: the SNTP client and RealTimeChecker's stored pair. */
@RunWith(RobolectricTestRunner.class)
public class ClockTest {

    @Test
    public void sntpClientTakesTheServersTime() throws Exception {
        // A server a day and some ms ahead of this machine, so a client that kept the local time fails
        long serverTime = new Date().getTime() + 86400000L + 321;
        // Bound on loopback with port 0, so the system picks a free port.
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            Thread responder = new Thread(() -> answerOnce(server, serverTime));
            responder.start();
            SntpClient client = new SntpClient();
            long before = SystemClock.elapsedRealtime();
            // The 5000 ms timeout lets a slow responder thread answer.
            assertTrue(client.requestTime("127.0.0.1", server.getLocalPort(), 5000));
            long after = SystemClock.elapsedRealtime();
            responder.join();

            // Allows up to 1 s for the round trip and for rounding of the fraction.
            assertTrue(Math.abs(client.getNtpTime() - serverTime) < 1000);
            // The time reference is the elapsed time when the reply arrived, so it lies between
            // these two readings.
            assertTrue(client.getNtpTimeReference() >= before && client.getNtpTimeReference() <= after);
        }
    }

    @Test
    public void sntpClientFailsWhenNoServerAnswers() throws Exception {
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            // The socket never answers. The 300 ms timeout makes requestTime return false instead
            // of waiting.
            assertFalse(new SntpClient().requestTime("127.0.0.1", silent.getLocalPort(), 300));
        }
    }

    @Test
    public void storedPairIsTrustedOnlyWithinToleranceAndSinceBoot() {
        List<Runnable> ntpChecks = new ArrayList<>();
        // NTP checks are queued instead of run, so the list's size counts how often NTP was asked.
        ShadowPausedAsyncTask.overrideExecutor(ntpChecks::add);
        // Moves the clocks 10 minutes on, so elapsed - 60000 is still a positive time since boot.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        long elapsed = SystemClock.elapsedRealtime();
        long rtc = System.currentTimeMillis();

        // Both clocks moved about a minute since the pair: 5 s apart is within the 20 s tolerance
        assertTrue(check(elapsed - 60000, rtc - 65000));
        assertEquals(0, ntpChecks.size());
        // The stored elapsed time is ahead of now: the phone rebooted, so NTP is asked again
        assertFalse(check(elapsed + 60000, rtc + 60000));
        assertEquals(1, ntpChecks.size());
        // The wall clock moved 30 s more than the elapsed time: it was changed, so NTP is asked again
        assertFalse(check(elapsed - 60000, rtc - 90000));
        assertEquals(2, ntpChecks.size());
    }

    private static boolean check(long elapsedMs, long rtcMs) {
        Context app = RuntimeEnvironment.getApplication();
        // Preference file and keys must match those RealTimeChecker reads. commit writes before
        // initTimeCheck reads.
        app.getSharedPreferences("elapsedMs", Context.MODE_PRIVATE).edit()
                .putLong("elapsedMs", elapsedMs).putLong("rtcMs", rtcMs).commit();
        new RealTimeChecker().initTimeCheck(app, null);
        // A static flag, read straight after the check that sets it.
        return RealTimeChecker.timeIsOk;
    }

    /** A one-shot SNTP server: echoes the request's transmit time and gives serverTime. */
    private static void answerOnce(DatagramSocket server, long serverTime) {
        try {
            DatagramPacket request = new DatagramPacket(new byte[48], 48);
            server.receive(request);
            byte[] answer = new byte[48];
            answer[0] = (4 << 3) | 4; // no leap warning, version 4, mode 4 (server)
            answer[1] = 1; // stratum 1
            // Copies the client's transmit time (offset 40) into the originate field (offset 24),
            // which the client matches against its request.
            System.arraycopy(request.getData(), 40, answer, 24, 8);
            // Receive and transmit times are both the server time, so the server adds no
            // processing delay.
            putTime(answer, 32, serverTime);
            putTime(answer, 40, serverTime);
            server.send(new DatagramPacket(answer, 48, request.getSocketAddress()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** NTP timestamp: seconds since 1900, then the fraction of a second in 32 bits. */
    private static void putTime(byte[] buffer, int offset, long ms) {
        // 2208988800 s separate 1900 from 1970. Example: 1500 ms gives 2208988801 s and fraction
        // 500 * 2^32 / 1000 = 2147483648.
        long seconds = ms / 1000 + 2208988800L;
        long fraction = (ms % 1000) * (1L << 32) / 1000;
        // The int casts keep the low 32 bits, which is the unsigned NTP field.
        ByteBuffer.wrap(buffer, offset, 8).putInt((int) seconds).putInt((int) fraction);
    }
}
