/*
 * Builds outgoing frames and classifies meter command codes. A frame is start byte 2, command,
 * data length, an XOR checksum and end byte 3, the same layout that ConnectedThread parses. The
 * other helpers map a reply command to a DataType code and tell which commands skip
 * acknowledgement, are broadcasts or expect a reply.
 */
package ca.galsaren.meter;

import ca.galsaren.meter.enums.DataType;

final class MeterProtocol {
	/**
	 * The five bytes around the data: start, command, length, checksum and end.
	 */
	private static int FRAME_OVERHEAD = 5;

	/**
	 * Builds a packet without data for command 90; the argument is not used.
	 */
	public static byte[] buildEmptyPacket(int command) {
		return buildPacket(90, null);
	}

	public static byte[] buildPacket(int command, byte[] data) {
		int dataLength = (data == null) ? 0 : data.length;
		// The checksum seed XORs start, command and length, matching ConnectedThread's running
		// checksum. For command 90 with no data, 2 ^ 90 ^ 0 = 88, giving the frame {2, 90, 0, 88,
		// 3}.
		int bccSum = 2 ^ command ^ dataLength;
		int i, ptr;

		byte[] packet = new byte[FRAME_OVERHEAD + dataLength];

		ptr = 0;
		packet[ptr++] = 2;
		packet[ptr++] = (byte) command;
		packet[ptr++] = (byte) dataLength;

		if (data != null) {
			for (i = 0; i < dataLength; i++) {
				packet[ptr++] = data[i];
				// A data byte is sign-extended when XORed into the int, but only the low 8 bits
				// are stored by the cast below.
				bccSum ^= data[i];
			}
		}

		packet[ptr++] = (byte) bccSum;
		packet[ptr++] = 3;

		return packet;
	}

	/**
	 * Unlisted commands map to the NONE code, 0.
	 */
	public static int dataType(int command) {
		switch (command) {
			case 74:
				return DataType.METER_STATUS.getValue();
			case 75:
				return DataType.TRIP_INFO.getValue();
			case 99:
				return DataType.METER_CONFIG.getValue();
			case 101:
				return DataType.METER_INFO.getValue();
			case 70:
				return DataType.PRINTER_STATUS.getValue();
			case 82:
				return DataType.DAILY_STATS.getValue();
			case 79:
				return DataType.TOTAL_STATS.getValue();
			case 98:
				return DataType.CURRENT_RATE.getValue();
		}

		return DataType.NONE.getValue();
	}

	/**
	 * Command 33 skips acknowledgement only when it carries no data; 89, 90, 94 and 95 always skip
	 * it.
	 */
	public static boolean isAcknowledgement(int command, byte[] meterData) {
		// Return true if the command does not need to be acknowledged
		return ((command == 33 && (meterData == null || meterData.length == 0)) || command == 90 || command == 89 || command == 94 || command == 95);
	}

	public static boolean isBroadcast(int command) {
		return command == 65 ||
			command == 66 ||
			command == 67 ||
			command == 104 ||
			command == 112;
	}

	public static boolean expectsReply(int command) {
		return command == 68 ||
			command == 72 ||
			command == 73 ||
			command == 78 ||
			command == 82 ||
			command == 97 ||
			command == 99 ||
			command == 101;
	}
}
