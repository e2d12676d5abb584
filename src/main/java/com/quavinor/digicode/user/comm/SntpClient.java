package com.quavinor.digicode.user.comm;

import android.os.SystemClock;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * SNTP client (RFC 4330) over UDP. After a successful requestTime, getNtpTime() is the server's
 * time in ms since the epoch at the moment the answer came, and getNtpTimeReference() is
 * SystemClock.elapsedRealtime() at that same moment.
 */
public class SntpClient {
    private static final String LOG_TAG = "SntpClient";
    private static final int NTP_PORT = 123;
    private static final int NTP_PACKET_SIZE = 48;
    // First byte of a request: leap indicator 0, version 3, mode 3 (client)
    private static final int NTP_CLIENT_HEADER = (3 << 3) | 3;
    private static final int ORIGINATE_TIME_OFFSET = 24;
    private static final int RECEIVE_TIME_OFFSET = 32;
    private static final int TRANSMIT_TIME_OFFSET = 40;
    // Seconds from 1 January 1900, the NTP era start, to 1 January 1970
    private static final long OFFSET_1900_TO_1970 = 2208988800L;

    private long ntpTime;
    private long ntpTimeReference;

    public boolean requestTime(String host, int timeoutMs) {
        return requestTime(host, NTP_PORT, timeoutMs);
    }

    /**
     * Sends one request to host:port and waits at most timeoutMs for a valid answer.
     */
    public boolean requestTime(String host, int port, int timeoutMs) {
        DatagramSocket socket = null;
        try {
            InetAddress address = InetAddress.getByName(host);
            socket = new DatagramSocket();
            socket.setSoTimeout(timeoutMs);
            byte[] buffer = new byte[NTP_PACKET_SIZE];
            // Only the header byte and the transmit timestamp are filled in. Every other byte of
            // the request stays zero.
            buffer[0] = NTP_CLIENT_HEADER;

            // The server copies our transmit time into its originate field (T1).
            long requestTime = System.currentTimeMillis();
            // elapsedRealtime is monotonic, so the round trip is measured without wall-clock
            // jumps.
            long requestTicks = SystemClock.elapsedRealtime();
            writeTimeStamp(buffer, TRANSMIT_TIME_OFFSET, requestTime);
            socket.send(new DatagramPacket(buffer, buffer.length, address, port));

            DatagramPacket response = new DatagramPacket(new byte[NTP_PACKET_SIZE], NTP_PACKET_SIZE);
            socket.receive(response);
            long responseTicks = SystemClock.elapsedRealtime();
            // T4 is T1 plus the elapsed ticks rather than a second wall-clock read, so a clock
            // change during the wait cannot skew it.
            long responseTime = requestTime + (responseTicks - requestTicks);
            byte[] answer = response.getData();

            int leap = (answer[0] >> 6) & 0x3;
            int mode = answer[0] & 0x7;
            int stratum = answer[1] & 0xff;
            // Rejects short packets, leap indicator 3 (unsynchronised), modes other than server
            // (4) or broadcast (5), and stratum 0 or above 15.
            if (response.getLength() < NTP_PACKET_SIZE || leap == 3 || (mode != 4 && mode != 5)
                    || stratum < 1 || stratum > 15) {
                Log.d(LOG_TAG, "unusable answer from " + host);
                return false;
            }
            // The originate field must echo our transmit bytes exactly. Otherwise the answer
            // belongs to another or an earlier request.
            for (int i = 0; i < 8; i++) {
                if (answer[ORIGINATE_TIME_OFFSET + i] != buffer[TRANSMIT_TIME_OFFSET + i]) {
                    Log.d(LOG_TAG, "answer from " + host + " is not for our request");
                    return false;
                }
            }
            long receiveTime = readTimeStamp(answer, RECEIVE_TIME_OFFSET);
            long transmitTime = readTimeStamp(answer, TRANSMIT_TIME_OFFSET);

            // Clock offset ((T2 - T1) + (T3 - T4)) / 2, RFC 4330 section 5
            long clockOffset = ((receiveTime - requestTime) + (transmitTime - responseTime)) / 2;
            ntpTime = responseTime + clockOffset;
            // The current server time is ntpTime plus elapsedRealtime() minus this reference.
            ntpTimeReference = responseTicks;
            return true;
        } catch (Exception e) {
            Log.d(LOG_TAG, "request to " + host + " failed: " + e);
            return false;
        } finally {
            if (socket != null)
                socket.close();
        }
    }

    public long getNtpTime() {
        return ntpTime;
    }

    public long getNtpTimeReference() {
        return ntpTimeReference;
    }

    private long read32(byte[] buffer, int offset) {
        // The 0xffL masks stop sign extension, so a byte of 0x80 or more adds its unsigned value.
        return ((buffer[offset] & 0xffL) << 24) | ((buffer[offset + 1] & 0xffL) << 16)
                | ((buffer[offset + 2] & 0xffL) << 8) | (buffer[offset + 3] & 0xffL);
    }

    /**
     * An NTP timestamp is 32 bits of seconds since 1900 then 32 bits of fraction; returns ms since
     * 1970.
     */
    private long readTimeStamp(byte[] buffer, int offset) {
        long seconds = read32(buffer, offset);
        long fraction = read32(buffer, offset + 4);
        // Seconds are unsigned 32-bit values held in a long, so values past 2^31 stay positive.
        // Example: a fraction of 0x80000000 gives 500 ms.
        return (seconds - OFFSET_1900_TO_1970) * 1000 + (fraction * 1000L) / 0x100000000L;
    }

    private void writeTimeStamp(byte[] buffer, int offset, long time) {
        long seconds = time / 1000L + OFFSET_1900_TO_1970;
        // Example: time 1234 gives 1 second plus the 1900 offset, and a fraction of 234 * 2^32 /
        // 1000. The product stays well inside a long.
        long fraction = (time % 1000L) * 0x100000000L / 1000L;
        // Big-endian: the low byte goes to the highest offset.
        for (int i = 3; i >= 0; i--) {
            buffer[offset + i] = (byte) seconds;
            seconds >>= 8;
        }
        for (int i = 7; i >= 4; i--) {
            buffer[offset + i] = (byte) fraction;
            fraction >>= 8;
        }
    }
}
