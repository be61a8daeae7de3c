package com.ralveto.vel.module.obd;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.ralveto.appshared.util.LogUtils;
import com.ralveto.util.IOUtils;
import com.ralveto.vel.module.obd.OBDUtils.OBDData;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.UUID;

/**
 * One Bluetooth link to an ELM-style adapter. Every command's reply must be read up to the prompt
 * before the next command is sent, or later reads return the wrong reply.
 */
public class OBDSession {

	// Reset all
	private final static String COMMAND_RESET = "atz";
	// Turn echoing off
	private final static String COMMAND_ECHO_OFF = "ate0";
	// Turn spaces off
	private final static String COMMAND_SPACES_OFF = "ats0";
	// Turn headers off
	private final static String COMMAND_HEADERS_OFF = "ath0";
	// Turn memory off
	private final static String COMMAND_MEMORY_OFF = "atm0";
	// Set response timeout
	private final static String COMMAND_RESPONSE_TIMEOUT = "atst62";
	// Turn adaptive timing on
	private final static String COMMAND_ADAPTIVE_TIMING = "atat1";

	private final static String COMMAND_DESCRIBE_PROTOCOL = "atdpn";
	private final static String COMMAND_PROTOCOL_SEARCH = "atsp0";
	
   private final String address;
   private final Context ctxt;
   /** Socket opened for Bluetooth scanner. Null if closed.*/
   private BluetoothSocket socket;
   private OutputStream outputStream;
   private InputStreamReader inputStreamReader;

   public OBDSession(Context context, String address) {
      this.ctxt = context.getApplicationContext();
      this.address = address;
   }

   /**
    * Fields are nulled so a later read reconnects; calling it twice does no harm.
    */
   public void close() {
      IOUtils.closeQuietly(inputStreamReader);
      inputStreamReader = null;
      IOUtils.closeQuietly(outputStream);
      outputStream = null;
      IOUtils.closeQuietly(socket);
      socket = null;
   }
   
   /**
    * Distance is read before the VIN. distance is -1 and vin is empty when the vehicle does not
    * list the needed PIDs.
    */
   public OBDData readVinAndDistance() throws IOException {
      openSocket();
      OBDData result = new OBDData();
      result.distance = getDistanceTraveled();
      result.vin = getVin();
      result.timestamp = System.currentTimeMillis();
      return result;
   }

   /* hex code to bytes */
   static byte[] toBytes(String s) {
      // Expects contiguous hex with no spaces, e.g. "4D4E" gives {0x4D, 0x4E}. Odd length or any
      // non-hex digit gives null.
      if ((s.length() % 2) != 0)
         return null;
      byte[] b = new byte[s.length() / 2];
      for (int i = 0; i < s.length(); i += 2) {
         int high = Character.digit(s.charAt(i), 16);
         int low = Character.digit(s.charAt(i + 1), 16);
         if (high < 0 || low < 0)
            return null;
         b[i / 2] = (byte) ((high << 4) | low);
      }
      return b;
   }

	private String getVin() throws IOException {
		sendCommand("0900");
		// PID 0x02 is bit 1 when counting from 0x01.
		if (!isPidSupported(0x02, 0x01, "4900", readResponse()))
			return "";
		sendCommand("0902");
		List<String> result = readResponse();
		return extractVin(result);
	}
	
	private String extractVin(List<String> result) {
		String vin = "";
		for (String line : result) {
			// The first line matching one of the three layouts decides the parser.
			if (line.startsWith("0:")) {
				// CAN: 014
				// 0:49 02 01 00 00 34
				// 1:4D 4E 41 41 42 43
				// 2:44 31 32 44 33 34
				// 3:35 36 37 38 39 30
			   vin = parseCanVin(result);
				break;
			} else if (line.startsWith("4902")) {
				// non-CAN: AH3
				// 014
				// 4902 01 00 00 00 31
				// 4D435932 52483031 32303134
				// 50583330 30303031
				vin = parseNonCanVin(result);
				break;
			} else if (line.startsWith("7E")) {
				// non-CAN: 837
				// 7E8 10 14 49 02 01 00 00 00
				// 7E8 21 31 4B 38 38 38 38 38
				// 7E8 22 38 38 38 38 38 38 38
				vin = parseRawVin(result);
				break;
			}
		}
		return vin;
	}

   String parseCanVin(List<String> lines) {
      StringBuilder builder = new StringBuilder();
      for (String line : lines) {
         // Get portion after ':'.
         int ch = line.indexOf(':');
         if (ch == -1)
            continue;
         ch++;
         // The first decoded frame has 6 hex digits before its payload: "0:490201000034" keeps
         // "000034".
         if (builder.length() == 0)
            ch += 6;
         byte[] bytes = toBytes(line.substring(ch));
         if (bytes != null)
            for (byte b : bytes)
               builder.appendCodePoint(b);
      }
      return builder.toString();
   }

   String parseNonCanVin(List<String> lines) {
      StringBuilder builder = new StringBuilder();
      for (String line : lines) {
         // Remove false data / bad bytes.
         if (!line.startsWith("4902"))
            continue;
         // The first line carries 12 header digits and later ones 6, so "49020100000031" keeps
         // "31".
         byte[] bytes = toBytes(line.substring((builder.length() == 0) ? 12 : 6));
         if (bytes != null)
            for (byte b : bytes)
               builder.appendCodePoint(b);
      }
      return builder.toString();
   }
	String parseRawVin(List<String> lines) {
      StringBuilder builder = new StringBuilder();
      for (String line : lines) {
        if (line.startsWith("7E") == false)
            continue;
         // The header is 13 digits on the first line, e.g. "7E81014490201", and 5 on later ones,
         // e.g. "7E821".
         byte[] bytes = toBytes(line.substring((builder.length() == 0) ? 13 : 5));
         if (bytes != null)
            for (byte b : bytes)
               builder.appendCodePoint(b);
		}
		return builder.toString();
   }

	/**
	 * This method requests the current odometer reading.
	 */
	private int getDistanceTraveled() throws IOException {
		sendCommand("0100");
		// Example responses:
		// 41 00 be 3f a8 11
		// 41 00 be 3f ba 91 00 00 00 00 00
		// OBDLink MX returns:  41 00 be 3f a8 11
		// OBDLink MX+ returns:  41 00 be 3f b8 13
 		boolean engineModeSupported = isPidSupported(0x20, 0x01, "4100", readResponse());
		// Its reply is drained and unused, keeping the next readResponse aligned with 0120.
		sendCommand("atdpn");
		waitForPrompt();
		if (!engineModeSupported)
		   return -1;
		sendCommand("0120");
		// PID 0x31 is bit 16 of the 0121-0140 list.
		if (!isPidSupported(0x31, 0x21, "4120", readResponse()))
			return -1;
		sendCommand("0131");
 		return extractDistance(readResponse());
	}

	/**
	 * Bits accumulate over all matching lines, and pid - startFrom is the bit index. A line needs
	 * the prefix plus 4 bytes, 12 digits. For example, with "4100BE3FA811" and pid 0x20, bit 31 is
	 * the low bit of 0x11, which is set, so the PID is supported.
	 */
	private boolean isPidSupported(int pid, int startFrom, String responsePrefix, List<String> response) {
	   // Check if we find the specified pid. PID 01 maps from bit 7 to bit 0 of the most significant, etc
	   // Example:
	   //  41 00 BE 3F A8 11 (OBDLink MX)
	   //  41 00 BE 3F B8 13 (OBDLinkMX+)
	   //  41 00 0030 3800 0009 26 07 01 05
	   BitSet supportedPids = new BitSet();
      boolean foundPids = false;  // Only report once unsupported.
      for (String line : response) {
		if (!line.startsWith(responsePrefix) || line.length() < 12)
		    continue;
		byte[] bytes = toBytes(line.substring(4));
		if (bytes == null)
		    continue;  // Hopefully there is another response
		addSupportedPids(supportedPids, bytes);
		if (supportedPids.get(pid - startFrom))
		    return true;
		foundPids = true;
	   }
	   if (foundPids)
       LogUtils.log(ctxt, String.format("obd unsupported pid: 0x%X", (byte)pid));
	   return false;
	}
	
	private void addSupportedPids(BitSet supportedPids, byte[] bytes) {
	   for (int i = 0; i < bytes.length; i++) {
   	   byte b = bytes[i];
   	   // Most significant bit first, so bit 7 of byte 0 marks startFrom itself.
   	   for (int bit = 0, mask = 0x80; bit < 8; bit++, mask >>= 1)
   	      supportedPids.set(i * 8 + bit, (b & mask) > 0);
	   }
	}

	/**
	 * @param lines
	 * @return the distance read from the response.
	 * @throws IOException if no distance is found.
	 * 
	 * Example 1 (CAN) of distance MIL mode commands (0131):
	 *    SEARCHING...
    *    014
    *    4131 1D 89

	 * Example 2 (non-CAN) of distance MIL mode commands (0131): PSEUDO_TYPE_1. Sometimes need to hit enter to get an updated response.
	 *    Raw data errors, ignoring it. please try again
	 *    014
	 *    4131 09 97
    *
    * Example 3 (CAN) of existance MIL mode commands (0100)
    *    >0100
    *    BUS INIT: ...OK
    *
    *    014
    *    4100 BE 3F A8 11
       
	 * Example 4 (CAN) for fuel level MIL mode commands (012F):
	 *    >012F
	 *    BUS INIT: ...OK
	 *
	 *    014
	 *    412F 33
	 */
	private int extractDistance(List<String> lines) throws IOException {
	   // Two bytes big-endian, 0 to 65535; the last matching line wins. "41311D89" gives 0x1D89 =
	   // 7561, and "7E804413100C9AAAAAA" skips 9 digits to give 0x00C9 = 201.
	   int distance = -1;
		for (String line : lines) {
			if (line.startsWith("4131") && line.length() >= 8) {
				byte[] data = toBytes(line.substring(4));
				if (data != null && data.length >= 2)
				   distance = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
			} else if (line.startsWith("7E") && line.length() >= 13) {
			   // 7E8 04 41 31 00 C9 AA AA AA
				byte[] data = toBytes(line.substring(9));
				if (data != null && data.length >= 2)
				   distance = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
			}
		}
		if (distance < 0)
         throw new IOException("Cannot read odometer: " + lines);
		return distance;
	}

	private synchronized void openSocket() throws IOException {
      if (socket != null) { // Already open
         return;
      }
      try {
         BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
         BluetoothDevice bd = adapter.getRemoteDevice(address);
         UUID m_myUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
         socket = bd.createRfcommSocketToServiceRecord(m_myUUID);
         LogUtils.log(ctxt, "obd connecting " + socket);
         socket.connect();
         outputStream = socket.getOutputStream();
         inputStreamReader = new InputStreamReader(socket.getInputStream(), "US-ASCII");
         LogUtils.log(ctxt, "obd connected " + socket);
         // Reset comes first so it cannot wipe the settings that follow. Echo and spaces off keep
         // replies to bare hex, which the fixed offsets in the parsers rely on.
         sendCommand(COMMAND_RESET);
         waitForPrompt();
         sendCommand(COMMAND_ECHO_OFF);
         waitForPrompt();
         sendCommand(COMMAND_SPACES_OFF);
         waitForPrompt();
         sendCommand(COMMAND_HEADERS_OFF);
         waitForPrompt();
         sendCommand(COMMAND_MEMORY_OFF);
         waitForPrompt();
         sendCommand(COMMAND_RESPONSE_TIMEOUT);
         waitForPrompt();
         sendCommand(COMMAND_ADAPTIVE_TIMING);
         waitForPrompt();
         sendCommand(COMMAND_DESCRIBE_PROTOCOL);
         waitForPrompt();
         sendCommand(COMMAND_PROTOCOL_SEARCH);
         waitForPrompt();
      } catch (IOException e) {
         // Mark socket as closed, to retry opening it at next operation.
         close();
         throw e;
      }
   }
	
	private void waitForPrompt() throws IOException {
      readResponse();
   }

   private List<String> readResponse() throws IOException {
      List<String> response = new ArrayList<String>();
      String subResponse = "";
      // Read until the '>' prompt is received.
      do {
         char[] buffer = new char[512];
         // Blocks until the adapter sends data; one reply may arrive over several reads.
         int read = inputStreamReader.read(buffer);
         if (read < 0)
            throw new IOException("obd stream ended before prompt");
         String readStr = new String(buffer, 0, read);
         LogUtils.log(ctxt, "obd.rcv " + readStr.replaceAll("\r", "<cr>"));
         subResponse += readStr;
      } while (subResponse.lastIndexOf('>') == -1);
      // Text after the last '>' is dropped. Lines are split on CR, trimmed, and empty ones
      // removed.
      String[] lines = subResponse.substring(0, subResponse.lastIndexOf('>')).split("\\r");
      if (lines != null) {
         for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.length() > 0) {
               response.add(line);
            }
         }
      }
      return response;
   }

   private void sendCommand(String command) throws IOException {
      // The adapter treats CR as the end of a command.
      command = command + "\r";
      LogUtils.log(ctxt, String.format("obd.snd %s", command.replaceAll("\\r", "<cr>")));
      outputStream.write(command.getBytes());
      outputStream.flush();
   }
}
