package ca.galsaren.meter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import ca.galsaren.meter.consts.ConnectionState;
import ca.galsaren.meter.enums.BroadcastType;
import ca.galsaren.meter.enums.DataType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import meter.MeterStandIn;

@RunWith(RobolectricTestRunner.class)
public class BluetoothMeterServiceTest {

    /** what and arg1 of each message the service sent to its handler. */
    private final List<int[]> messages = new ArrayList<>();
    private BluetoothDevice device;
    private BluetoothSocket socket;
    private MeterStandIn meter;
    private BluetoothMeterService service;

    @Before
    public void meterInRange() throws IOException {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Taxi meter");
        socket = device.createRfcommSocketToServiceRecord(BluetoothMeterService.sppUuid);
        meter = new MeterStandIn(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        meter.start();
        service = new BluetoothMeterService(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(new int[]{msg.what, msg.arg1});
            }
        });
    }

    @After
    public void disconnect() {
        service.disconnect();
    }

    /**
     * Fails the test if CONNECTED is not reached within await's roughly five seconds.
     */
    private void connect() throws InterruptedException {
        service.connect(device, true);
        await(() -> service.getState() == ConnectionState.CONNECTED);
    }

    /** Runs the main looper while the service's and the meter's threads work. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 500 rounds of 10 ms sleep, about five seconds. idle runs only messages
        // already due and never moves the looper clock, so delayed work such as a reply timeout
        // cannot fire here; tests that need it call idleFor.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private boolean received(int what, int arg1) {
        return messages.stream().anyMatch(m -> m[0] == what && m[1] == arg1);
    }

    /** Sends the command and waits until the meter has it and the service is free again. */
    private String send(Runnable command) throws InterruptedException {
        // Counting frames first makes the returned frame the first one the command produced.
        // Waiting for busyProcessing to clear as well lets the exchange finish before the next
        // send. The frame is read as text, so enableMeter gives "G1".
        int before = meter.received.size();
        command.run();
        await(() -> meter.received.size() > before && !service.busyProcessing());
        return new String(meter.received.get(before), StandardCharsets.ISO_8859_1);
    }

    private void query(Runnable query, int dataType) throws InterruptedException {
        // Clearing first ensures the awaited data message came from this query and not an earlier
        // one.
        messages.clear();
        query.run();
        await(() -> received(BluetoothMeterService.MESSAGE_METER_DATA, dataType) && !service.busyProcessing());
    }

    @Test
    public void connectReportsStatesAndNameThenDisconnectAndCommandsFail() throws Exception {
        connect();
        await(() -> messages.size() == 3);
        assertArrayEquals(new int[]{BluetoothMeterService.MESSAGE_STATE_CHANGE, ConnectionState.CONNECTING}, messages.get(0));
        assertArrayEquals(new int[]{BluetoothMeterService.MESSAGE_DEVICE_NAME, 0}, messages.get(1));
        assertArrayEquals(new int[]{BluetoothMeterService.MESSAGE_STATE_CHANGE, ConnectionState.CONNECTED}, messages.get(2));

        // getState is NONE as soon as disconnect returns, but the matching state message comes
        // through the handler, so it is awaited.
        service.disconnect();
        assertEquals(ConnectionState.NONE, service.getState());
        await(() -> received(BluetoothMeterService.MESSAGE_STATE_CHANGE, ConnectionState.NONE));

        service.goVacant();
        await(() -> received(BluetoothMeterService.MESSAGE_METER_ERROR, ERROR.COMMAND_FAILED));
        assertFalse(service.busyProcessing());
    }

    @Test
    public void failedConnectionIsReported() throws Exception {
        // Closing the socket before connecting makes the connection fail; the failure is reported
        // as CONNECT_FAILED with the state back at NONE.
        socket.close();
        service.connect(device, true);

        await(() -> received(BluetoothMeterService.MESSAGE_METER_ERROR, ERROR.CONNECT_FAILED));
        assertEquals(ConnectionState.NONE, service.getState());

        // With Bluetooth off no socket can be made.
        messages.clear();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        service.connect(device, false);
        await(() -> received(BluetoothMeterService.MESSAGE_METER_ERROR, ERROR.CONNECT_FAILED));
        assertEquals(ConnectionState.NONE, service.getState());
    }

    @Test
    public void lostConnectionIsReported() throws Exception {
        connect();
        send(service::goVacant);
        meter.interrupt();

        await(() -> received(BluetoothMeterService.MESSAGE_METER_ERROR, ERROR.LOST_CONNECTION));
        assertEquals(ConnectionState.NONE, service.getState());
    }

    @Test
    public void queriesDecodeTheirReplies() throws Exception {
        // Replies are queued before connecting. Status "213" gives one state per digit less '0':
        // activeState 2, failureState 1, workingState 3.
        meter.reply(74, "213".getBytes());
        meter.reply(75, "0000125000000150005000001100000000400050000120".getBytes());
        meter.reply(82, "10000012500000000050000000150000000400000000035000000000000120000000005".getBytes());
        meter.reply(79, "0000099999".getBytes());
        meter.reply(98, "107".getBytes());
        meter.reply(99, "1AB12V1.2.3456123452".getBytes());
        // The information reply is 19 text bytes padded with zero bytes to 27, and 8 raw bytes are
        // then written over positions 19 to 26. The asserts show raw 0x1A and 0x2B read back as
        // the text "1A2B", and raw 2 and 5 as "2.5".
        byte[] info = Arrays.copyOf("12345CUSTOMER010042".getBytes(), 27);
        System.arraycopy(new byte[]{1, 2, 1, 7, 0x1A, 0x2B, 2, 5}, 0, info, 19, 8);
        meter.reply(101, info);
        meter.reply(70, "3".getBytes());
        connect();

        query(service::getMeterStatus, DataType.METER_STATUS.getValue());
        assertEquals(2, service.activeState());
        assertEquals(1, service.failureState());
        assertEquals(3, service.workingState());
        query(service::getTripInfo, DataType.TRIP_INFO.getValue());
        assertEquals(1250, service.tripInfo().totalFare());
        assertEquals(150, service.tripInfo().totalTax());
        assertEquals(50, service.tripInfo().extrasPlusMta());
        assertEquals(1100, service.tripInfo().netTotalFare());
        assertEquals(40, service.tripInfo().paidDistance());
        assertEquals(50, service.tripInfo().mtaTax());
        assertEquals(120, service.tripInfo().timeDelay());
        query(service::getDailyStats, DataType.DAILY_STATS.getValue());
        assertEquals(1, service.dailyStats().distanceUnit());
        assertEquals(12500, service.dailyStats().totalFare());
        assertEquals(12, service.dailyStats().totalTrips());
        assertEquals(5, service.dailyStats().totalMtaTax());
        query(service::getTotalStats, DataType.TOTAL_STATS.getValue());
        assertEquals(99999, service.totalStats().totalFare());
        assertEquals(0, service.totalStats().totalTrips());
        query(service::getCurrentRate, DataType.CURRENT_RATE.getValue());
        assertEquals(7, service.currentRate());
        query(service::getMeterConfig, DataType.METER_CONFIG.getValue());
        assertEquals(32, service.printerColumns());
        query(service::getMeterInfo, DataType.METER_INFO.getValue());
        assertEquals("AB12", service.deviceInfo().firmwareChecksum());
        assertEquals("V1.2.3456", service.deviceInfo().firmwareVersion());
        assertEquals(12345, service.deviceInfo().serialNumber());
        assertEquals("CUSTOMER01", service.deviceInfo().customerId());
        assertEquals(42, service.deviceInfo().runNumber());
        assertEquals(128, service.deviceInfo().microSize());
        assertEquals(128, service.deviceInfo().eeSize());
        assertEquals(2, service.deviceInfo().framSize());
        assertEquals(7, service.deviceInfo().hardwareRevision());
        assertEquals("1A2B", service.deviceInfo().deviceId());
        assertEquals("2.5", service.deviceInfo().spmVersion());
        query(service::getPrinterStatus, DataType.PRINTER_STATUS.getValue());
        assertEquals(3, service.printerStatus());

        // The query codes sent, in order, with the 90 ('Z') frames filtered out; eight of those
        // are counted, one per query here.
        int[] sent = meter.received.stream().filter(f -> f[0] != 90).mapToInt(f -> f[0]).toArray();
        assertArrayEquals(new int[]{73, 68, 82, 78, 97, 99, 101, 72}, sent);
        assertEquals(8, meter.received.stream().filter(f -> f[0] == 90).count());
    }

    @Test
    public void shortRepliesKeepEarlierValues() throws Exception {
        meter.reply(74, "213".getBytes());
        connect();
        query(service::getMeterStatus, DataType.METER_STATUS.getValue());

        // A one-digit reply overwrites only the first state, so activeState becomes 5 while
        // failureState and workingState keep 1 and 3.
        meter.reply(74, "5".getBytes());
        query(service::getMeterStatus, DataType.METER_STATUS.getValue());
        assertEquals(5, service.activeState());
        assertEquals(1, service.failureState());
        assertEquals(3, service.workingState());
    }

    @Test
    public void commandsSendTheirFrames() throws Exception {
        connect();

        assertEquals("G1", send(service::enableMeter));
        assertEquals("G0", send(service::disableMeter));
        assertEquals("v", send(service::goVacant));
        assertEquals("S", send(service::clearDailyStats));
        // One digit per boolean, 1 for true: true, false, true, false gives g1010.
        assertEquals("g1010", send(() -> service.setMeterConfiguration(true, false, true, false)));
        Calendar when = Calendar.getInstance();
        when.set(2026, Calendar.MARCH, 7, 9, 5, 3);
        // Character 244 comes first, then two digits each for seconds, minutes, hour, day and
        // month, then the four-digit year. The month is Calendar's zero-based month plus one, so
        // MARCH gives 03.
        assertEquals((char) 244 + "03050907032026", send(() -> service.setDateTime(when.getTime())));
        int before = meter.received.size();
        service.ackIt();
        await(() -> meter.received.size() > before);
        assertEquals("Z", new String(meter.received.get(before), StandardCharsets.ISO_8859_1));
    }

    @Test
    public void rateExtrasAndFareAreEncodedAndOutOfRangeValuesReplaced() throws Exception {
        connect();

        // Rate 12 is sent as one character, '0' plus 12, which is '<' (48 + 12 = 60). Rate 25 goes
        // as three digits, and 100 and 0 are replaced by 1. Extras take four digits and fares
        // five, with 10000 and -1 replaced by zeros.
        assertEquals("b<", send(() -> service.setMeterRate(12)));
        assertEquals("b025", send(() -> service.setMeterRate(25)));
        assertEquals("b1", send(() -> service.setMeterRate(100)));
        assertEquals("b1", send(() -> service.setMeterRate(0)));
        assertEquals("j0150", send(() -> service.setExtras(150)));
        assertEquals("j0000", send(() -> service.setExtras(10000)));
        assertEquals("i01234", send(() -> service.setNegotiatedFare(1234)));
        assertEquals("i00000", send(() -> service.setNegotiatedFare(-1)));
    }

    @Test
    public void printsAreCut() throws Exception {
        connect();

        // printLine keeps the first 24 characters (0-9 plus a-n), and the euro sign arrives as
        // '?'.
        assertEquals("E0123456789abcdefghijklmn", send(() -> service.printLine("0123456789abcdefghijklmnopqrstuvwxyz")));
        assertEquals("EFare ?", send(() -> service.printLine("Fare \u20ac")));

        char[] block = new char[300];
        Arrays.fill(block, 'x');
        service.printLargeBlock(new String(block));
        // printLargeBlock is checked on lastFrame directly. Byte 1 holds the command 100, and from
        // byte 3 come '2' and the first 255 of the 300 characters, so longer text is cut.
        assertEquals(100, service.lastFrame[1]);
        assertEquals("2" + new String(block, 0, 255), new String(service.lastFrame, 3, 256, StandardCharsets.US_ASCII));
    }

    @Test
    public void broadcastsUpdateValuesAndAllButPingAreAcknowledged() throws Exception {
        connect();

        meter.broadcast(65, "12012500050005002".getBytes());
        await(() -> received(BluetoothMeterService.MESSAGE_METER_BROADCAST, BroadcastType.STATE_CHANGE.getValue()));
        assertEquals(1, service.activeState());
        assertEquals(2, service.currentRate());
        assertEquals(1250, service.totalFare());
        assertEquals(50, service.extras());
        assertEquals(50, service.mtaTax());
        meter.broadcast(66, "4".getBytes());
        await(() -> received(BluetoothMeterService.MESSAGE_METER_BROADCAST, BroadcastType.FAILURE_STATE_CHANGE.getValue()));
        assertEquals(4, service.failureState());
        // The account number keeps its trailing spaces.
        meter.broadcast(67, "4111111111111111   EXTRA-FIELDS-01234567890123456789000012500000000400".getBytes());
        await(() -> received(BluetoothMeterService.MESSAGE_METER_BROADCAST, BroadcastType.CREDIT_CARD_DATA.getValue()));
        assertEquals("4111111111111111   ", service.creditCard().accountNumber());
        assertEquals("EXTRA-FIELDS-01234567890123456789", service.creditCard().extraFields());
        assertEquals(1250, service.creditCard().totalFare());
        assertEquals(400, service.creditCard().totalDistance());
        meter.broadcast(104, "00002000000001000075".getBytes());
        await(() -> received(BluetoothMeterService.MESSAGE_METER_BROADCAST, BroadcastType.RUNNING_CRT_FARE.getValue()));
        assertEquals(2000, service.totalFare());
        assertEquals(100, service.extras());
        assertEquals(75, service.mtaTax());
        meter.broadcast(112, "3".getBytes());
        await(() -> received(BluetoothMeterService.MESSAGE_METER_BROADCAST, BroadcastType.PING.getValue()));
        assertEquals(3, service.activeState());

        // Five broadcasts produce four one-byte 'Z' frames, because every type but PING is
        // acknowledged. The 100 ms sleep and the second count confirm that no late fifth
        // acknowledgement comes.
        await(() -> meter.received.size() == 4);
        Thread.sleep(100);
        assertEquals(4, meter.received.size());
        assertTrue(meter.received.stream().allMatch(f -> f.length == 1 && f[0] == 90));
    }

    @Test
    public void frameWithABadChecksumIsDropped() throws Exception {
        connect();

        // Two FAILURE_STATE_CHANGE frames in a row, each STX 2, command 66, length 1, data, BCC,
        // ETX 3. The first carries BCC 0 and is dropped. The second's BCC is the XOR of STX,
        // command, length and data, so only failureState 5 is taken.
        shadowOf(socket).getInputStreamFeeder().write(new byte[]{2, 66, 1, '4', 0, 3, 2, 66, 1, '5', 2 ^ 66 ^ 1 ^ '5', 3});
        await(() -> received(BluetoothMeterService.MESSAGE_METER_BROADCAST, BroadcastType.FAILURE_STATE_CHANGE.getValue()));
        assertEquals(5, service.failureState());
        assertEquals(1, messages.stream().filter(m -> m[0] == BluetoothMeterService.MESSAGE_METER_BROADCAST).count());
    }

    @Test
    public void acknowledgedQueryWaitsTwoSecondsForItsReply() throws Exception {
        connect();
        // With no 75 reply queued, the query goes unanswered. After 1900 ms of looper time the
        // service still waits. The next 100 ms reaches 2000 ms and brings COMMAND_TIMED_OUT, with
        // the query sent only once.
        service.getTripInfo();
        await(() -> service.retryLimit == 1);
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertTrue(service.busyProcessing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(received(BluetoothMeterService.MESSAGE_METER_ERROR, ERROR.COMMAND_TIMED_OUT));
        assertFalse(service.busyProcessing());
        assertEquals(1, meter.received.size());
    }

    @Test
    public void unansweredCommandIsResentTwiceThenTimesOutAndBusyRefusesOthers() throws Exception {
        connect();
        // With answering off, goVacant gets no response. getMeterStatus is called while the
        // service is busy and is never sent, so all three frames are 118 ('v'). Each round waits
        // for the next frame and then advances 2000 ms: the first send, two resends, then
        // COMMAND_TIMED_OUT.
        meter.answering = false;

        service.goVacant();
        assertTrue(service.busyProcessing());
        service.getMeterStatus();
        for (int sent = 1; sent <= 3; sent++) {
            final int frames = sent;
            await(() -> meter.received.size() == frames);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        }
        assertTrue(meter.received.stream().allMatch(f -> f[0] == 118));
        assertTrue(received(BluetoothMeterService.MESSAGE_METER_ERROR, ERROR.COMMAND_TIMED_OUT));
        assertFalse(service.busyProcessing());
    }
}
