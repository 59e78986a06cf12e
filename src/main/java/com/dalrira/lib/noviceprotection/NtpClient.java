/*
 * Performs a single client request to an NTP server over UDP and keeps the estimated server time
 * from it. syncWithServer builds the 48-byte packet, stamps the local send time, and reads the
 * server's timestamps back from the same buffer. writeTimestamp and readTimestamp convert between
 * Unix milliseconds and NTP seconds-plus-fraction.
 */
package com.dalrira.lib.noviceprotection;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class NtpClient {
   // Seconds between 1900-01-01 (NTP epoch) and 1970-01-01 (Unix epoch)
   private static final long OFFSET_1900_TO_1970 = 2208988800L;

   private long offset;
   private long syncTime;
   private long roundTripTime;

   /**
    * Writes an 8-byte big-endian NTP timestamp. Example: for 1500 ms the seconds are 1 plus the
    * epoch offset, and the fraction is 500 × 2^32 / 1000 = 0x80000000, written as 80 00 00; the
    * last fraction byte is random.
    */
   private void writeTimestamp(byte[] buffer, int offset, long time) {
      long seconds = time / 1000L;
      long ntpSeconds = seconds + OFFSET_1900_TO_1970;
      int next = offset + 1;
      buffer[offset] = (byte)((int)(ntpSeconds >> 24));
      offset = next + 1;
      buffer[next] = (byte)((int)(ntpSeconds >> 16));
      next = offset + 1;
      buffer[offset] = (byte)((int)(ntpSeconds >> 8));
      offset = next + 1;
      buffer[next] = (byte)((int)(ntpSeconds >> 0));
      long fraction = (time - seconds * 1000L) * 4294967296L / 1000L;
      next = offset + 1;
      buffer[offset] = (byte)((int)(fraction >> 24));
      offset = next + 1;
      buffer[next] = (byte)((int)(fraction >> 16));
      next = offset + 1;
      buffer[offset] = (byte)((int)(fraction >> 8));
      offset = next + 1;
      buffer[next] = (byte)((int)(Math.random() * 255.0D));
   }

   private long readUnsigned32(byte[] buffer, int offset) {
      int first = buffer[offset];
      if((first & 128) == 128) {
         // 127 + 128 is evaluated before &, so this masks with 255 and turns the sign-extended
         // byte into 0–255; the same holds for the other three bytes.
         first = first & 127 + 128;
      }

      long highest = (long)first;
      int value = buffer[offset + 1];
      if((value & 128) == 128) {
         value = value & 127 + 128;
      }

      long second = (long)value << 16;
      value = buffer[offset + 2];
      if((value & 128) == 128) {
         value = value & 127 + 128;
      }

      long third = (long)value << 8;
      value = buffer[offset + 3];
      if((value & 128) == 128) {
         value = value & 127 + 128;
      }

      return second + (highest << 24) + third + (long)value;
   }

   private long readTimestamp(byte[] buffer, int offset) {
      // This inverts writeTimestamp, so a fraction of 0x80000000 turns back into 500 ms.
      return (this.readUnsigned32(buffer, offset) - OFFSET_1900_TO_1970) * 1000L + this.readUnsigned32(buffer, offset + 4) * 1000L / 4294967296L;
   }

   public long getOffset() {
      return this.offset;
   }

   public boolean syncWithServer(String host, int timeout) {
      // The setting debug.qiku.ntp.server ("host:port") sends every request to that server instead.
      String server = android.os.SystemProperties.get("debug.qiku.ntp.server", "");
      int port = 123;
      if (!server.isEmpty()) {
          host = server.substring(0, server.lastIndexOf(':'));
          port = Integer.parseInt(server.substring(server.lastIndexOf(':') + 1));
      }
      DatagramSocket socket = null;

      try {
         socket = new DatagramSocket();
         socket.setSoTimeout(timeout);
         InetAddress address = InetAddress.getByName(host);
         byte[] buffer = new byte[48];
         DatagramPacket request = new DatagramPacket(buffer, buffer.length, address, port);
         // LI = 0, version = 3, mode = 3 (client)
         buffer[0] = 27;
         long requestTime = System.currentTimeMillis();
         long requestTicks = SystemClock.elapsedRealtime();
         this.writeTimestamp(buffer, 40, requestTime);
         socket.send(request);
         DatagramPacket response = new DatagramPacket(buffer, buffer.length);
         socket.receive(response);
         long responseTicks = SystemClock.elapsedRealtime();
         // The reply time is derived from the monotonic elapsedRealtime delta, so a wall-clock
         // change during the request does not skew it.
         long responseTime = requestTime + (responseTicks - requestTicks);
         // A server copies the client's transmit timestamp into the originate field, so offset 24
         // returns the value written at 40.
         long originateTime = this.readTimestamp(buffer, 24);
         long receiveTime = this.readTimestamp(buffer, 32);
         long transmitTime = this.readTimestamp(buffer, 40);
         // Stores the reply time plus the clock offset ((T2 − T1) + (T3 − T4)) / 2, which is the
         // estimated server time at responseTicks rather than the bare offset; syncTime keeps
         // those ticks for extrapolation.
         this.offset = ((transmitTime - responseTime) + (receiveTime - originateTime)) / 2L + responseTime;
         this.syncTime = responseTicks;
         this.roundTripTime = responseTicks - requestTicks - (transmitTime - receiveTime);
      } catch (Exception e) {
         return false;
      } finally {
         if(socket != null) {
            socket.close();
         }
      }

      return true;
   }

   public long getSyncTime() {
      return this.syncTime;
   }
}
