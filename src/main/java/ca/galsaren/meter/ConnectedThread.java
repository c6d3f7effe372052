package ca.galsaren.meter;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This thread runs during a connection with a remote device. It handles all incoming and outgoing
 * transmissions.
 */
final class ConnectedThread extends Thread {

	private final BluetoothSocket socket;
	private final InputStream inputStream;
	private final OutputStream outputStream;

	private BluetoothMeterService meterService;

	/**
	 * Clears the service's cancelled flag so run keeps looping until cancel sets it. If the
	 * streams can't be obtained, both stay null.
	 */
	public ConnectedThread(BluetoothMeterService service, BluetoothSocket socket) {
		meterService = service;
		this.socket = socket;

		setName("ConnectedThread");

		InputStream tmpIn = null;
		OutputStream tmpOut = null;

		try {
			tmpIn = socket.getInputStream();
			tmpOut = socket.getOutputStream();
		} catch (IOException e) {
			Log.e("BluetoothMeterService", "temp sockets not created", e);
		}

		inputStream = tmpIn;
		outputStream = tmpOut;
		meterService.cancelled = false;
	}

	/**
	 * Writes a buffer to the socket.
	 *
	 * @return ERROR.OK on success, ERROR.COMMAND_FAILED if the write failed
	 */
	public final int send(byte[] buffer) {
		try {
			outputStream.write(buffer);
			outputStream.flush();

			return ERROR.OK;
		} catch (IOException e) {
			Log.e("BluetoothMeterService", "Exception during write", e);
		}

		return ERROR.COMMAND_FAILED;
	}

	/**
	 * Sets cancelled before closing anything. Closing the input makes a blocked read throw, and
	 * run then exits without reporting a lost connection. Each close has its own try, so one
	 * failure doesn't skip the others.
	 */
	public final void cancel() {
		meterService.cancelled = true;
		try {
			if (inputStream != null) {
				inputStream.close();
			}
		} catch (Exception e) {
		}

		try {
			if (outputStream != null) {
				outputStream.close();
			}
		} catch (Exception e) {
		}

		try {
			if (socket != null) {
				socket.close();
			}
		} catch (Exception e) {
		}
	}

	@Override
	public final void run() {
		// Parses frames laid out as STX(2), command, length, data, BCC, ETX(3). BCC is the XOR of
		// every byte before it. Example: command 90 with no data gives BCC 2^90^0 = 88.
		int packetCommand = 0;
		int packetLength = 0;
		int packetChecksum = 0;
		int runningChecksum = 0;
		int byteRead;
		FrameState packetState = FrameState.STX;

		ByteArrayOutputStream buffer = new ByteArrayOutputStream(300);

		while (!meterService.cancelled) {
			try {
				if ((byteRead = inputStream.read()) != -1) {
					switch (packetState) {
						case STX:
							// 2 marks the start of a frame
							if (byteRead == 2) {
								packetState = FrameState.CMD;
							}
							break;
						case CMD:
							packetCommand = byteRead;
							packetState = FrameState.LEN;
							break;
						case LEN:
							// A zero length skips DATA and goes straight to the checksum byte.
							packetState = (byteRead == 0) ? FrameState.BCC : FrameState.DATA;
							packetLength = byteRead;
							runningChecksum = 2 ^ packetCommand ^ packetLength;
							break;
						case DATA:
							buffer.write(byteRead);
							runningChecksum ^= byteRead;

							if (buffer.size() == packetLength) {
								packetState = FrameState.BCC;
							}
							break;
						case BCC:
							packetChecksum = byteRead;
							packetState = FrameState.ETX;
							break;
						case ETX:
							// 3 marks the end of a frame
							if (byteRead == 3) {
								byte[] packetData = buffer.toByteArray();

								if (runningChecksum == packetChecksum) {
									// Command 112 and acknowledgements get no ackFrame. Every
									// frame whose checksum matches still reaches
									// handleMeterResponse.
									if (packetCommand != 112 && !MeterProtocol.isAcknowledgement(packetCommand, packetData)) {
										meterService.transmit(BluetoothMeterService.ackFrame);
									}
									meterService.handleMeterResponse(packetCommand, packetData);
								}
							}

							// A frame with a wrong ETX or checksum is dropped silently, and
							// parsing waits for the next STX.
							buffer.reset();
							packetState = FrameState.STX;
							break;
					}
				}
			} catch (IOException e) {
				// An exception after cancel is expected, so only an unexpected one reports
				// connectionLost.
				if (!meterService.cancelled) {
					cancel();
					meterService.connectionLost();
				}
				break;
			}
		}
	}
}
