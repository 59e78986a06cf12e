/*
 * Queries an NTP server over UDP and caches the estimated server time together with the monotonic
 * clock reading at which it was taken. requestTime builds a 48-byte request holding the local
 * transmit time and reuses the same buffer for the reply. It decodes the server's timestamps
 * through readTimestamp. writeTimestamp and readTimestamp convert between Unix milliseconds and
 * the 1900-based seconds-plus-fraction format. The getters are only meaningful after requestTime
 * has returned true.
 */
package com.dalrira.news.time.ntp;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class NtpClient {

    private long ntpTime;
    private long elapsedAtSync;
    private long roundTripDelay;

    /**
     * Java bytes are signed, so each negative value is mapped back to 0..255 before shifting. Byte
     * 0xF0 (-16) becomes 112 + 128 = 240. The result is a big-endian unsigned 32-bit value held in
     * a long.
     */
    private long readUnsigned32(byte[] buf, int offset) {
        long B1 = buf[offset];
        long B2 = buf[offset + 1];
        long B3 = buf[offset + 2];
        long B4 = buf[offset + 3];

        if ((B1 & 0x80) == 0x80) B1 = (B1 & 0x7F) + 0x80;
        if ((B2 & 0x80) == 0x80) B2 = (B2 & 0x7F) + 0x80;
        if ((B3 & 0x80) == 0x80) B3 = (B3 & 0x7F) + 0x80;
        if ((B4 & 0x80) == 0x80) B4 = (B4 & 0x7F) + 0x80;

        return (B1 << 24) + (B2 << 16) + (B3 << 8) + B4;
    }

    private void writeTimestamp(byte[] buf, int offset, long timeMillis) {
        long seconds = timeMillis / 1000L;
        long milliseconds = timeMillis - seconds * 1000L;

        // 2,208,988,800 seconds separate the NTP epoch of 1900 from the Unix epoch of 1970.
        seconds += 2208988800L;

        buf[offset++] = (byte) (seconds >> 24);
        buf[offset++] = (byte) (seconds >> 16);
        buf[offset++] = (byte) (seconds >> 8);
        buf[offset++] = (byte) (seconds >> 0);

        // Milliseconds are scaled to units of 2^-32 seconds. For example, 500 ms gives 0x80000000,
        // whose top byte is 0x80.
        long fraction = milliseconds * 0x100000000L / 1000;
        buf[offset++] = (byte) (fraction >> 24);
        buf[offset++] = (byte) (fraction >> 16);
        buf[offset++] = (byte) (fraction >> 8);
        // Only the top three fraction bytes are kept, and the lowest byte is filled with a random
        // value.
        double d3 = Math.random() * 255.0;
        buf[offset] = (byte) (d3);
    }

    private long readTimestamp(byte[] buf, int offset) {
        long seconds = readUnsigned32(buf, offset);
        long fraction = readUnsigned32(buf, offset + 4);
        seconds -= 2208988800L;
        // Inverse of writeTimestamp. Seconds go back to the Unix epoch, and fraction 0x80000000
        // maps back to 500 ms.
        long time = seconds * 1000L + (fraction * 1000L) / 0x100000000L;
        return time;
    }

    /**
     * Returns Unix time (time since January 1, 1970 UTC) in milliseconds.
     */
    public long getNtpTime() {
        return ntpTime;
    }

    /**
     * Returns the value of
     * {@link SystemClock#elapsedRealtime()} for the system clock at the
     * {@link #getNtpTime() cached NTP time}.
     */
    public long getElapsedAtSync() {
        return elapsedAtSync;
    }

    /**
     * Sends an NTP request to the given host and processes the response.
     *
     * @param host        host name of the server.
     * @param timeout     network timeout in milliseconds.
     * @return true if the request succeeded
     */
    public boolean requestTime(String host, int timeout) {
        // The setting debug.qiku.ntp.server ("host:port") sends every request to that server instead.
        String server = android.os.SystemProperties.get("debug.qiku.ntp.server", "");
        int port = 123;
        if (!server.isEmpty()) {
            // Splits at the last colon, so the port is the text after it.
            host = server.substring(0, server.lastIndexOf(':'));
            port = Integer.parseInt(server.substring(server.lastIndexOf(':') + 1));
        }
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(timeout);
            InetAddress address = InetAddress.getByName(host);
            byte[] buffer = new byte[48];
            DatagramPacket request = new DatagramPacket(buffer, buffer.length,
                    address, port);
            // Header byte of the client request. All other fields stay zero except the transmit
            // timestamp written below.
            buffer[0] = 0x1b;

            long requestTime = System.currentTimeMillis();
            long requestTicks = SystemClock.elapsedRealtime();

            writeTimestamp(buffer, 40, requestTime);
            socket.send(request);

            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);

            long responseTicks =  SystemClock.elapsedRealtime();

            // Derived from elapsed ticks rather than a second wall-clock read, so a clock change
            // during the round trip doesn't skew it.
            long responseTime = requestTime + (responseTicks - requestTicks);

            // Originate is the server's echo of the timestamp this request placed at offset 40.
            long originateTime = readTimestamp(buffer, 24);
            long receiveTime = readTimestamp(buffer, 32);
            long transmitTime = readTimestamp(buffer, 40);
            // With originate 1000, receive 1600, transmit 1610 and response 1020, the offset is
            // (600 + 590) / 2 = 595. That gives ntpTime 1615, the estimated server time when the
            // reply arrived.
            ntpTime = responseTime +
                    ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;
            elapsedAtSync = responseTicks;
            roundTripDelay = responseTicks - requestTicks
                    - (transmitTime - receiveTime);
            return true;
        } catch (Exception ex) {
        } finally {
            if (socket != null)
                socket.close();
        }
        return false;
    }
}
