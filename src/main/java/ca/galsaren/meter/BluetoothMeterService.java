/*
 * Drives a meter over a Bluetooth serial link and keeps a cached copy of what the meter reports.
 * connect hands a device to ConnectThread, whose onSocketConnected callback starts a
 * ConnectedThread. The connection state is kept under this object's lock, and every change is
 * posted to the caller's Handler. Request methods act only while the service is idle: they build a
 * frame in sendCommand, send it through transmit, and leave the service busy with a RetryTask
 * timer running. handleMeterResponse handles frames from the meter, stops that timer, updates the
 * cached fields and posts a broadcast, data or error message, after which the accessors return the
 * new values.
 */
package ca.galsaren.meter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import ca.galsaren.meter.consts.ConnectionState;
import ca.galsaren.meter.enums.BroadcastType;
import ca.galsaren.meter.enums.FailureState;
import ca.galsaren.meter.enums.MeterState;
import ca.galsaren.meter.enums.PrinterStatus;
import ca.galsaren.meter.enums.WorkingState;
import ca.galsaren.meter.users.CreditCard;
import ca.galsaren.meter.users.DeviceInfo;
import ca.galsaren.meter.users.Statistics;
import ca.galsaren.meter.users.TripInfo;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public final class BluetoothMeterService {

    /**
     * Standard Serial Port Profile UUID; ConnectThread opens its RFCOMM socket against it.
     */
    static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Built once when the class loads; ackIt sends it unchanged with command 90, the number the
     * acknowledgement branch of handleMeterResponse checks for.
     */
    static final byte[] ackFrame = MeterProtocol.buildEmptyPacket(90);

    /**
     * Receives every message the service posts; the MESSAGE_ constants below are the what values
     * it sees.
     */
    final Handler handler;
    final BluetoothAdapter bluetoothAdapter;
    /**
     * Package-private so that ConnectThread can clear it under the service lock once its socket
     * has connected.
     */
    ConnectThread connectThread;
    private ConnectedThread connectedThread;

    /**
     * Holds one of the ConnectionState values; it is read and written only under this object's
     * lock, and setState announces each change.
     */
    private int state = ConnectionState.NONE;

    /**
     * MESSAGE_STATE_CHANGE carries the new state in arg1, MESSAGE_METER_BROADCAST a BroadcastType
     * value (0 for unknown broadcasts), MESSAGE_METER_DATA the MeterProtocol.dataType of the
     * reply, and MESSAGE_METER_ERROR an ERROR code.
     */
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_DEVICE_NAME = 2;
    public static final int MESSAGE_METER_BROADCAST = 3;
    public static final int MESSAGE_METER_DATA = 4;
    public static final int MESSAGE_METER_ERROR = 5;

    /**
     * Bundle key under which MESSAGE_DEVICE_NAME carries the remote device's name.
     */
    public static final String DEVICE_NAME = "device_name";

    /**
     * Cached meter values that handleMeterResponse writes; the accessors at the end return them
     * without asking the meter.
     */
    int meterState = MeterState.VACANT.getValue();
    int failureState = FailureState.NO_FAILURE.getValue();
    int workingState = WorkingState.ENABLED.getValue();
    int printerStatus = PrinterStatus.UNAVAILABLE.getValue();
    int currentRate = 1;
    int extras = 0;
    int mtaTax = 0;
    int totalFare = 0;
    /**
     * Line width used by printLine; it stays 24 until a reply to 99 sets it to 24 or 32.
     */
    int printerColumns = 24;

    /**
     * Each of these is replaced by a newly built object whenever a matching frame arrives, and
     * each parser falls back on the previous object for any field it did not receive.
     */
    CreditCard cardInfo;
    DeviceInfo deviceDetails;
    Statistics dailyStatistics;
    Statistics totalStatistics;
    TripInfo tripData;
    boolean cancelled;

    /**
     * False from the start of sendCommand until a reply, a transmit error or a timeout; every
     * request method returns without sending while it is false.
     */
    boolean idle;
    /**
     * retryLimit, retryCount, lastCommand and lastFrame are what RetryTask reads: the frame to
     * resend and how many timer runs remain.
     */
    int retryLimit = 2;
    int retryCount = 0;
    int lastCommand = 0x00;
    byte[] lastFrame = null;
    /**
     * A no-argument Handler binds to the Looper of the constructing thread, so the service must be
     * built on a thread that has a Looper, and retries run on that thread.
     */
    Handler retryHandler = new Handler();
    Runnable retryTask = new RetryTask(this);

    public BluetoothMeterService(Handler h) {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        idle = true;
        handler = h;
        // Empty records let handleMeterResponse copy "previous" values before the meter has sent
        // anything.
        cardInfo = new CreditCard.Builder().build();
        deviceDetails = new DeviceInfo.Builder().build();
        dailyStatistics = new Statistics.Builder().build();
        totalStatistics = new Statistics.Builder().build();
        tripData = new TripInfo.Builder().build();
    }

    public final synchronized int getState() {
        return state;
    }

    /**
     * Stores the frame before sending so RetryTask can resend it. On success the timer allows two
     * resends 2 s apart and reports a timeout about 6 s after sending. On failure the error goes
     * straight to the handler, the timer is cancelled and the service is free again.
     */
    private int sendCommand(int command, byte[] payload) {
        // lastCommand also decides, in handleMeterResponse, whether an acknowledgement ends the
        // command or keeps waiting for data.
        lastCommand = command;
        lastFrame = MeterProtocol.buildPacket(command, payload);
        // Busy, with the timer running, before the frame leaves: the meter's answer can be handled
        // before transmit returns.
        idle = false;
        startRetry(3);

        int error = transmit(lastFrame);
        // A frame that failed to send never reached the meter, so nothing is left to retry.
        if (error != ERROR.OK) {
            retryHandler.removeCallbacks(retryTask);
            idle = true;
            handler.obtainMessage(MESSAGE_METER_ERROR, error, 0).sendToTarget();
        }

        return error;
    }

    /**
     * Synchronized with connect, disconnect and onSocketConnected, so the state messages are
     * queued in the same order as the state changes.
     */
    private synchronized void setState(int s) {
        state = s;
        handler.obtainMessage(MESSAGE_STATE_CHANGE, s, -1).sendToTarget();
    }

    /**
     * ConnectThread calls this when no socket could be made or connect() failed; the NONE state is
     * posted before the error.
     */
    void connectionFailed() {
        setState(ConnectionState.NONE);
        handler.obtainMessage(MESSAGE_METER_ERROR, ERROR.CONNECT_FAILED, 0).sendToTarget();
    }

    /**
     * Same order as connectionFailed: NONE first, then ERROR.LOST_CONNECTION.
     */
    void connectionLost() {
        setState(ConnectionState.NONE);
        handler.obtainMessage(MESSAGE_METER_ERROR, ERROR.LOST_CONNECTION, 0).sendToTarget();
    }

    /**
     * Drops a pending ConnectThread only while CONNECTING and an existing ConnectedThread in every
     * case. The new thread starts before the state becomes CONNECTING, but its callbacks are
     * synchronized too, so they wait until this method returns.
     */
    public final synchronized void connect(BluetoothDevice device, boolean secure) {

        if (state == ConnectionState.CONNECTING) {
            if (connectThread != null) {
                connectThread.cancel();
                connectThread = null;
            }
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        connectThread = new ConnectThread(this, device, secure);
        connectThread.start();
        setState(ConnectionState.CONNECTING);
    }

    /**
     * Closing a ConnectThread's socket mid-connect makes its run call connectionFailed, so an
     * ERROR.CONNECT_FAILED message can follow the NONE state posted here.
     */
    public final synchronized void disconnect() {
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
        setState(ConnectionState.NONE);
    }

    /**
     * ConnectThread clears connectThread before calling this, so the check below normally finds
     * null and the socket just handed in is not closed.
     */
    final synchronized void onSocketConnected(BluetoothSocket socket, BluetoothDevice
            device, String socketType) {

        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        connectedThread = new ConnectedThread(this, socket);
        connectedThread.start();
        // A command left busy from an earlier link would otherwise block every request on the new
        // one.
        idle = true;

        // The device name is posted before the CONNECTED state change.
        Message msg = handler.obtainMessage(MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString(DEVICE_NAME, device.getName());
        msg.setData(bundle);
        handler.sendMessage(msg);
        setState(ConnectionState.CONNECTED);
    }

    /**
     * Returns COMMAND_FAILED unless the state is CONNECTED; otherwise it returns the result of
     * ConnectedThread.send.
     */
    int transmit(byte[] data) {

        ConnectedThread r;

        // The state check and the thread read happen together under the lock, while the write runs
        // outside it so that a slow send does not hold up connect or disconnect.
        synchronized (this) {
            if (state != ConnectionState.CONNECTED)
                return ERROR.COMMAND_FAILED;

            r = connectedThread;
        }

        return r.send(data);
    }

    // Handles a frame received from the meter: broadcasts, acknowledgements and command replies
    void handleMeterResponse(int command, byte[] data) {
        // Any frame, broadcast or reply, stops the resend timer first; only the acknowledgement
        // branch may restart it.
        retryHandler.removeCallbacks(retryTask);

        // Broadcasts update cached values and post MESSAGE_METER_BROADCAST, and leave idle
        // unchanged.
        if (MeterProtocol.isBroadcast(command)) {
            int broadcastType;
            switch (command) {
                case 65: {
                    // Fields are 1, 1, 5, 4, 4 and 2 characters wide. When splitFields returns
                    // fewer fields, the later values keep their old contents, and the sixth field,
                    // when present, overwrites the rate taken from the second.
                    String[] fields = StringUtils.splitFields(new String(data), new int[]{1, 1, 5, 4, 4, 2});
                    int count = fields.length;
                    if (count > 0)
                        meterState = StringUtils.parseInt(fields[0]);
                    if (count > 1)
                        currentRate = StringUtils.parseInt(fields[1]);
                    if (count > 2)
                        totalFare = StringUtils.parseInt(fields[2]);
                    if (count > 3)
                        extras = StringUtils.parseInt(fields[3]);
                    if (count > 4)
                        mtaTax = StringUtils.parseInt(fields[4]);
                    if (count > 5)
                        currentRate = StringUtils.parseInt(fields[5]);
                    broadcastType = BroadcastType.STATE_CHANGE.getValue();
                    break;
                }
                case 66:
                    // The whole payload is one number.
                    failureState = StringUtils.parseInt(new String(data));
                    broadcastType = BroadcastType.FAILURE_STATE_CHANGE.getValue();
                    break;
                case 67: {
                    CreditCard previous = cardInfo;
                    // Widths 19, 33, 8 and 10; each missing field is copied from the previous card
                    // record.
                    String[] fields = StringUtils.splitFields(new String(data), new int[]{19, 33, 8, 10});
                    int count = fields.length;
                    cardInfo = new CreditCard.Builder()
                            .accountNumber(count > 0 ? fields[0] : previous.accountNumber())
                            .extraFields(count > 1 ? fields[1] : previous.extraFields())
                            .totalFare(count > 2 ? StringUtils.parseInt(fields[2]) : previous.totalFare())
                            .totalDistance(count > 3 ? StringUtils.parseInt(fields[3]) : previous.totalDistance())
                            .build();
                    broadcastType = BroadcastType.CREDIT_CARD_DATA.getValue();
                    break;
                }
                case 104: {
                    // Widths 8, 8 and 4 for fare, extras and MTA tax; fields that are not present
                    // leave the cached value as it was.
                    String[] fields = StringUtils.splitFields(new String(data), new int[]{8, 8, 4});
                    int count = fields.length;
                    if (count > 0)
                        totalFare = StringUtils.parseInt(fields[0]);
                    if (count > 1)
                        extras = StringUtils.parseInt(fields[1]);
                    if (count > 2)
                        mtaTax = StringUtils.parseInt(fields[2]);
                    broadcastType = BroadcastType.RUNNING_CRT_FARE.getValue();
                    break;
                }
                case 112:
                    meterState = StringUtils.parseInt(new String(data));
                    broadcastType = BroadcastType.PING.getValue();
                    break;
                default:
                    // Unknown broadcast numbers still post a message, with type 0.
                    broadcastType = 0;
                    break;
            }
            handler.obtainMessage(MESSAGE_METER_BROADCAST, broadcastType, 0).sendToTarget();
        } else {
            // An acknowledgement that does not wait for further data skips parsing and the data
            // message and goes straight to idle = true.
            if (MeterProtocol.isAcknowledgement(command, data)) {
                // An ACK to a command that expects a data reply keeps waiting for that reply
                if (command == 90 && MeterProtocol.expectsReply(lastCommand)) {
                    // No resend happens here: the first timer run, after 2 s, finds retryCount 1,
                    // which is not below 1, and reports a timeout.
                    startRetry(1);
                    return;
                }
            } else if (command != 103) {
                // Reached only for a frame that is not an acknowledgement and not 103; a non-ack
                // 103 frees the service with no parsing and no data message.
                switch (command) {
                    case 70:
                        // ASCII digit, so a first byte '2' gives 2; an empty or null payload
                        // leaves the old value.
                        if ((data == null ? 0 : data.length) > 0)
                            printerStatus = data[0] - '0';
                        break;
                    case 74: {
                        // Up to three single ASCII digits; for example, bytes '1', '0', '1' give
                        // meterState 1, failureState 0 and workingState 1.
                        int length = (data == null) ? 0 : data.length;
                        if (length > 0)
                            meterState = data[0] - '0';
                        if (length > 1)
                            failureState = data[1] - '0';
                        if (length > 2)
                            workingState = data[2] - '0';
                        break;
                    }
                    case 75: {
                        TripInfo previous = tripData;
                        // Seven fields, 8, 8, 4, 8, 8, 4 and 6 characters wide; each one falls
                        // back on the previous TripInfo.
                        String[] fields = StringUtils.splitFields(new String(data), new int[]{8, 8, 4, 8, 8, 4, 6});
                        int count = fields.length;
                        tripData = new TripInfo.Builder()
                                .totalFare(count > 0 ? StringUtils.parseInt(fields[0]) : previous.totalFare())
                                .totalTax(count > 1 ? StringUtils.parseInt(fields[1]) : previous.totalTax())
                                .extrasPlusMta(count > 2 ? StringUtils.parseInt(fields[2]) : previous.extrasPlusMta())
                                .netTotalFare(count > 3 ? StringUtils.parseInt(fields[3]) : previous.netTotalFare())
                                .paidDistance(count > 4 ? StringUtils.parseInt(fields[4]) : previous.paidDistance())
                                .mtaTax(count > 5 ? StringUtils.parseInt(fields[5]) : previous.mtaTax())
                                .timeDelay(count > 6 ? StringUtils.parseInt(fields[6]) : previous.timeDelay())
                                .build();
                        break;
                    }
                    case 79:
                    case 82: {
                        // Both replies share one layout: 82 fills the daily record and 79 the
                        // totals record, each falling back on its own previous copy.
                        Statistics previous = (command == 82) ? dailyStatistics : totalStatistics;
                        String[] fields = StringUtils.splitFields(new String(data), new int[]{1, 10, 10, 10, 10, 10, 10, 10});
                        int count = fields.length;
                        Statistics statistics = new Statistics.Builder()
                                .distanceUnit(count > 0 ? StringUtils.parseInt(fields[0]) : previous.distanceUnit())
                                .totalFare(count > 1 ? StringUtils.parseInt(fields[1]) : previous.totalFare())
                                .totalExtras(count > 2 ? StringUtils.parseInt(fields[2]) : previous.totalExtras())
                                .totalTax(count > 3 ? StringUtils.parseInt(fields[3]) : previous.totalTax())
                                .totalDistance(count > 4 ? StringUtils.parseInt(fields[4]) : previous.totalDistance())
                                .totalPaidDistance(count > 5 ? StringUtils.parseInt(fields[5]) : previous.totalPaidDistance())
                                .totalTrips(count > 6 ? StringUtils.parseInt(fields[6]) : previous.totalTrips())
                                .totalMtaTax(count > 7 ? StringUtils.parseInt(fields[7]) : previous.totalMtaTax())
                                .build();
                        if (command == 82)
                            dailyStatistics = statistics;
                        else
                            totalStatistics = statistics;
                        break;
                    }
                    case 98: {
                        // Fields 1 and 2 characters wide; as in broadcast 65, the second field,
                        // when present, overwrites the first.
                        String[] fields = StringUtils.splitFields(new String(data), new int[]{1, 2});
                        int count = fields.length;
                        if (count > 0)
                            currentRate = StringUtils.parseInt(fields[0]);
                        if (count > 1)
                            currentRate = StringUtils.parseInt(fields[1]);
                        break;
                    }
                    case 99: {
                        DeviceInfo previous = deviceDetails;
                        String[] fields = StringUtils.splitFields(new String(data), new int[]{1, 4, 9, 5, 1});
                        int count = fields.length;
                        // A fifth field of 2 selects 32 printer columns and any other value
                        // selects 24; with fewer fields, printerColumns keeps its value.
                        if (count > 4)
                            printerColumns = StringUtils.parseInt(fields[4]) == 2 ? 32 : 24;
                        // Only the checksum, firmware version and serial number come from this
                        // reply; every other DeviceInfo value is carried over.
                        deviceDetails = new DeviceInfo.Builder()
                                .eeSize(previous.eeSize())
                                .framSize(previous.framSize())
                                .hardwareRevision(previous.hardwareRevision())
                                .microSize(previous.microSize())
                                .runNumber(previous.runNumber())
                                .serialNumber(count > 3 ? StringUtils.parseInt(fields[3]) : previous.serialNumber())
                                .customerId(previous.customerId())
                                .deviceId(previous.deviceId())
                                .firmwareChecksum(count > 1 ? fields[1] : previous.firmwareChecksum())
                                .firmwareVersion(count > 2 ? fields[2] : previous.firmwareVersion())
                                .spmVersion(previous.spmVersion())
                                .build();
                        break;
                    }
                    case 101: {
                        DeviceInfo previous = deviceDetails;
                        String[] fields = StringUtils.splitFields(new String(data), new int[]{5, 10, 4});
                        int count = fields.length;
                        // Besides the three text fields, single raw bytes at offsets 19 to 26 are
                        // read directly, each only when the payload is long enough; for example,
                        // data[19] equal to 1 gives microSize 128, and any other value gives 256.
                        int length = (data == null) ? 0 : data.length;
                        // deviceId prints bytes 23 and 24 as four hex digits (0x12 and 0x3A give
                        // "123A"), and spmVersion prints bytes 25 and 26 as "2.5" for values 2 and
                        // 5.
                        deviceDetails = new DeviceInfo.Builder()
                                .serialNumber(count > 0 ? StringUtils.parseInt(fields[0]) : previous.serialNumber())
                                .customerId(count > 1 ? fields[1] : previous.customerId())
                                .runNumber(count > 2 ? StringUtils.parseInt(fields[2]) : previous.runNumber())
                                .microSize(length > 19 ? (data[19] == 1 ? 128 : 256) : previous.microSize())
                                .eeSize(length > 20 ? (data[20] == 1 ? 64 : 128) : previous.eeSize())
                                .framSize(length > 21 ? (data[21] == 1 ? 2 : 1) : previous.framSize())
                                .hardwareRevision(length > 22 ? data[22] : previous.hardwareRevision())
                                .firmwareChecksum(previous.firmwareChecksum())
                                .firmwareVersion(previous.firmwareVersion())
                                .deviceId(length > 24
                                        ? String.format("%02X%02X", data[23], data[24])
                                        : previous.deviceId())
                                .spmVersion(length > 26
                                        ? String.format("%d.%d", data[25], data[26])
                                        : previous.spmVersion())
                                .build();
                        break;
                    }
                    default:
                        break;
                }
                // Posted after the cached fields are stored, so the values are already in place
                // when the message is queued.
                handler.obtainMessage(MESSAGE_METER_DATA, MeterProtocol.dataType(command), 0).sendToTarget();
            }
            // Reached for every non-broadcast frame except an acknowledgement that still waits for
            // data.
            idle = true;
        }
    }

    /**
     * Resets the count and schedules the first RetryTask run 2 s later; a value of n allows n - 1
     * resends before the timeout run.
     */
    final void startRetry(int retries) {
        retryCount = 0;
        retryLimit = retries;
        retryHandler.postDelayed(retryTask, 2000L);
    }

    /**
     * Synchronized read of idle; the request methods test it first and drop the request while a
     * command is outstanding.
     */
    public final synchronized boolean busyProcessing() {
        return !idle;
    }

    /**
     * Bypasses sendCommand, so it starts no timer, leaves the busy flag alone and discards the
     * transmit result.
     */
    public final void ackIt() {
        transmit(ackFrame);
    }

    /**
     * Each request below returns silently while busyProcessing is true; otherwise sendCommand
     * sends its command number with the given payload.
     */
    public final void getPrinterStatus() {
        if (!busyProcessing())
            sendCommand(72, null);
    }

    public final void getMeterStatus() {
        if (!busyProcessing())
            sendCommand(73, null);
    }

    public final void getTripInfo() {
        if (!busyProcessing())
            sendCommand(68, null);
    }

    public final void getDailyStats() {
        if (!busyProcessing())
            sendCommand(82, null);
    }

    public final void clearDailyStats() {
        if (!busyProcessing())
            sendCommand(83, null);
    }

    public final void getTotalStats() {
        if (!busyProcessing())
            sendCommand(78, null);
    }

    public final void getCurrentRate() {
        if (!busyProcessing())
            sendCommand(97, null);
    }

    public final void getMeterInfo() {
        if (!busyProcessing())
            sendCommand(101, null);
    }

    public final void getMeterConfig() {
        if (!busyProcessing())
            sendCommand(99, null);
    }

    /**
     * enableMeter and disableMeter both use command 71, with ASCII '1' or '0' as the payload.
     */
    public final void enableMeter() {
        if (!busyProcessing()) {
            sendCommand(71, new byte[]{'1'});
        }
    }

    public final void disableMeter() {
        if (!busyProcessing()) {
            sendCommand(71, new byte[]{'0'});
        }
    }

    public final void goVacant() {
        if (!busyProcessing())
            sendCommand(118, null);
    }

    public final void setMeterRate(int rate) {
        if (!busyProcessing()) {
            byte[] b;

            // Rates outside 1..99 fall back to 1.
            if (rate <= 0 || rate > 99)
                rate = 1;

            // Rates 17..99 go as '0' plus two digits, so 25 becomes "025"; rates 1..16 go as the
            // single byte rate + '0', so 5 becomes '5' and 12 becomes '<'.
            if (rate > 16) {
                b = new byte[3];
                String s = String.valueOf(rate);
                b[0] = '0';
                b[1] = (byte) s.charAt(0);
                b[2] = (byte) s.charAt(1);
            } else {
                b = new byte[1];
                b[0] = (byte) (rate + '0');
            }

            sendCommand(98, b);
        }
    }

    public final void setExtras(int extras) {
        if (!busyProcessing()) {
            // Values outside 0..9999 become 0, and the value goes as four zero-padded digits, so
            // 75 becomes "0075".
            if (extras < 0 || extras > 9999)
                extras = 0;

            sendCommand(106, String.format("%04d", extras).getBytes());
        }
    }

    public final void setNegotiatedFare(int fare) {
        if (!busyProcessing()) {
            // Fares outside 0..99999 become 0, then go as five zero-padded digits, so 1250 becomes
            // "01250".
            if (fare < 0 || fare > 99999)
                fare = 0;

            sendCommand(105, String.format("%05d", fare).getBytes());
        }
    }

    public final void setMeterConfiguration(boolean soundMeter, boolean useTempFareSwitch, boolean
            sendSpeedMsg, boolean enableLicense) {
        if (!busyProcessing()) {
            // One ASCII '1' or '0' per flag, in parameter order; the meter's reply to 103 skips
            // parsing in handleMeterResponse.
            byte[] config = new byte[4];
            config[0] = (byte) ((soundMeter) ? '1' : '0');
            config[1] = (byte) ((useTempFareSwitch) ? '1' : '0');
            config[2] = (byte) ((sendSpeedMsg) ? '1' : '0');
            config[3] = (byte) ((enableLicense) ? '1' : '0');
            sendCommand(103, config);
        }
    }

    public final void printLine(String s) {
        // An empty string sends nothing.
        if (!busyProcessing() && !s.isEmpty()) {
            // A width of 0 is treated as 24.
            if (printerColumns == 0)
                printerColumns = 24;

            // Longer text is cut to the width; 30 characters on a 24-column printer keep the first
            // 24.
            if (s.length() > printerColumns)
                s = s.substring(0, printerColumns);

            sendCommand(69, s.getBytes(StandardCharsets.US_ASCII));
        }
    }

    public final void printLargeBlock(String s) {
        if (!busyProcessing()) {
            if (!s.isEmpty()) {
                // The cut to 255 happens before StringUtils.addPrefix, so any prefix is not
                // counted in that limit.
                if (s.length() > 255)
                    s = s.substring(0, 255);

                s = StringUtils.addPrefix(s);

                sendCommand(100, s.getBytes(StandardCharsets.US_ASCII));
            }
        }
    }

    public final void setDateTime(Date dt) {
        if (!busyProcessing()) {
            Calendar c = Calendar.getInstance();
            c.setTime(dt);

            // Fourteen digits in the order second, minute, hour, day, month, year, using the
            // default time zone. Calendar.MONTH counts from 0, hence the + 1; a time of 14:05:09
            // gives "090514" as the first six digits.
            String s = String.format("%02d%02d%02d%02d%02d%04d", c.get(Calendar.SECOND),
                    c.get(Calendar.MINUTE), c.get(Calendar.HOUR_OF_DAY),
                    c.get(Calendar.DAY_OF_MONTH), (c.get(Calendar.MONTH) + 1),
                    c.get(Calendar.YEAR));

            sendCommand(244, s.getBytes());
        }
    }

    /**
     * These accessors return cached copies without contacting the meter; the values change only
     * when handleMeterResponse parses a frame, apart from printLine replacing a zero width.
     */
    public final int printerColumns() {
        return printerColumns;
    }

    /**
     * Digit from the last reply to 70; PrinterStatus.UNAVAILABLE until then.
     */
    public final int printerStatus() {
        return printerStatus;
    }

    public final TripInfo tripInfo() {
        return tripData;
    }

    public final Statistics dailyStats() {
        return dailyStatistics;
    }

    public final Statistics totalStats() {
        return totalStatistics;
    }

    /**
     * Set by broadcast 65 or reply 98; 1 until either arrives.
     */
    public final int currentRate() {
        return currentRate;
    }

    public final CreditCard creditCard() {
        return cardInfo;
    }

    public final DeviceInfo deviceInfo() {
        return deviceDetails;
    }

    public final int mtaTax() {
        return mtaTax;
    }

    public final int extras() {
        return extras;
    }

    public final int totalFare() {
        return totalFare;
    }

    /**
     * Returns meterState, which broadcasts 65 and 112 and reply 74 set.
     */
    public final int activeState() {
        return meterState;
    }

    public final int failureState() {
        return failureState;
    }

    public final int workingState() {
        return workingState;
    }
}
