/*
 * Makes one outgoing RFCOMM connection to a device on a worker thread and hands the socket to
 * BluetoothMeterService. The constructor creates a secure or insecure socket for the service's SPP
 * UUID; run blocks in connect() and then reports through either connectionFailed or
 * onSocketConnected.
 */
package ca.galsaren.meter;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;

final class ConnectThread extends Thread {
    private final BluetoothSocket socket;
    private final BluetoothDevice device;
    private String connectType;
    private BluetoothMeterService service;

    public ConnectThread(BluetoothMeterService svc, BluetoothDevice device, boolean secure) {
        this.service = svc;
        this.device = device;

        // connectType appears only in log messages and is passed on to onSocketConnected.
        connectType = (secure) ? "Secure" : "Insecure";

        BluetoothSocket tmp = null;

        try {
            tmp = (secure) ? device.createRfcommSocketToServiceRecord(BluetoothMeterService.sppUuid) :
                    device.createInsecureRfcommSocketToServiceRecord
                            (BluetoothMeterService.sppUuid);
        } catch (IOException e) {
            Log.e("BluetoothMeterService", "Socket Type: " + connectType + "create() " +
                    "failed", e);
        }
        socket = tmp;
    }

    /**
     * Closing the socket makes a blocking connect() throw, so run then calls connectionFailed.
     */
    public final void cancel() {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (IOException e) {
            Log.e("BluetoothMeterService", "close() of connect " + connectType + " " +
                    "socket failed", e);
        }
    }

    @Override
    public final void run() {
        // Discovery is cancelled first because an ongoing scan slows down a connection.
        service.bluetoothAdapter.cancelDiscovery();

        // No socket could be made, for example with Bluetooth off.
        if (socket == null) {
            service.connectionFailed();
            return;
        }

        try {
            socket.connect();
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException e2) {
                Log.e("BluetoothMeterService", "unable to close() " + connectType +
                        " socket during connection failure", e2);
            }
            service.connectionFailed();
            return;
        }

        // Cleared first because onSocketConnected cancels any non-null connectThread, which would
        // close this very socket.
        synchronized (service) {
            service.connectThread = null;
        }
        service.onSocketConnected(socket, device, connectType);
    }
}
