/*
 * Runs BluetoothMeterService against MeterStandIn on Robolectric's simulated Bluetooth and prints
 * what it decodes. main parks the arguments in a system property and hands Host to JUnit. Host.run
 * queues each CODE=DATA as a reply, connects, and issues each query and command in turn. It then
 * sends the broadcast codes among the arguments. Handler output appears only while runFor idles
 * the main looper.
 */
package ca.galsaren.meter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import ca.galsaren.meter.consts.ConnectionState;
import ca.galsaren.meter.enums.BroadcastType;
import ca.galsaren.meter.enums.DataType;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;

import meter.MeterStandIn;

/**
 * The meter library's example: Robolectric plays the phone's Bluetooth and the stand-in plays the
 * meter. Each argument CODE=DATA gives the data of a reply frame (74, 75, 82, 79, 98, 99, 101, 70)
 * or of a broadcast (65, 66, 67, 104, 112) that the meter sends after the queries.
 *
 *   MeterExample 74=110 75=000012500000015000500000110000000400050000120 65=11000012500000000002
 */
public class MeterExample {

    /**
     * Looked up by position with msg.arg1, so an error message with arg1 1 prints CONNECT_FAILED.
     */
    private static final String[] ERRORS = {"OK", "CONNECT_FAILED", "LOST_CONNECTION", "COMMAND_FAILED", "COMMAND_TIMED_OUT"};

    public static void main(String[] args) {
        // JUnit builds Host itself with no way to pass it arguments, so the array rides in the
        // system properties as an object and run reads it back under the same key.
        System.getProperties().put("example.args", args);
        // JUnitCore.main exits the JVM with the run's status once the test ends.
        JUnitCore.main(Host.class.getName());
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Host {

        private final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case BluetoothMeterService.MESSAGE_STATE_CHANGE:
                        System.out.println("state " + msg.arg1);
                        break;
                    case BluetoothMeterService.MESSAGE_DEVICE_NAME:
                        System.out.println("device " + msg.getData().getString(BluetoothMeterService.DEVICE_NAME));
                        break;
                    case BluetoothMeterService.MESSAGE_METER_BROADCAST:
                        // Scans every constant for arg1; an arg1 that matches none prints nothing.
                        for (BroadcastType type : BroadcastType.values()) {
                            if (type.getValue() == msg.arg1) System.out.println("broadcast " + type);
                        }
                        break;
                    case BluetoothMeterService.MESSAGE_METER_DATA:
                        for (DataType type : DataType.values()) {
                            if (type.getValue() == msg.arg1) System.out.println("data " + type);
                        }
                        break;
                    default:
                        System.out.println("error " + ERRORS[msg.arg1]);
                }
            }
        };

        @Test
        public void run() throws Exception {
            String[] args = (String[]) System.getProperties().get("example.args");
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
            Shadows.shadowOf(device).setName("Taxi meter");
            BluetoothSocket socket = device.createRfcommSocketToServiceRecord(BluetoothMeterService.sppUuid);
            MeterStandIn meter = new MeterStandIn(Shadows.shadowOf(socket).getOutputStreamSink(), Shadows.shadowOf(socket).getInputStreamFeeder());
            for (String arg : args) {
                // Splits at the first '=' only, so the data may itself contain '='; ISO-8859-1
                // turns each character into one byte unchanged.
                String[] codeAndData = arg.split("=", 2);
                meter.reply(Integer.parseInt(codeAndData[0]), codeAndData[1].getBytes(StandardCharsets.ISO_8859_1));
            }
            meter.start();

            BluetoothMeterService service = new BluetoothMeterService(handler);
            service.connect(device, true);
            // connect returns at once; this waits, with no limit, until the service reports
            // CONNECTED.
            while (service.getState() != ConnectionState.CONNECTED) {
                runFor(10);
            }
            // Issued in this order, each only after the previous one leaves busyProcessing, since
            // a call made while the service is busy is not sent.
            Runnable[] calls = {service::getMeterStatus, service::getTripInfo, service::getDailyStats, service::getTotalStats,
                    service::getCurrentRate, service::getMeterConfig, service::getMeterInfo, service::getPrinterStatus,
                    service::enableMeter, () -> service.printLine("Thank you for riding with us")};
            for (Runnable call : calls) {
                call.run();
                while (service.busyProcessing()) {
                    runFor(10);
                }
            }
            // Only codes that MeterProtocol.isBroadcast accepts are sent, and only after the
            // queries, so a broadcast can overwrite values a query set.
            for (String arg : args) {
                String[] codeAndData = arg.split("=", 2);
                if (MeterProtocol.isBroadcast(Integer.parseInt(codeAndData[0]))) {
                    meter.broadcast(Integer.parseInt(codeAndData[0]), codeAndData[1].getBytes(StandardCharsets.ISO_8859_1));
                }
            }
            runFor(500);

            System.out.println("activeState " + service.activeState() + ", failureState " + service.failureState()
                    + ", workingState " + service.workingState() + ", currentRate " + service.currentRate()
                    + ", printerColumns " + service.printerColumns() + ", printerStatus " + service.printerStatus()
                    + ", totalFare " + service.totalFare() + ", extras " + service.extras() + ", mtaTax " + service.mtaTax());
            System.out.println("tripInfo " + describe(service.tripInfo()));
            System.out.println("dailyStats " + describe(service.dailyStats()));
            System.out.println("totalStats " + describe(service.totalStats()));
            System.out.println("deviceInfo " + describe(service.deviceInfo()));
            System.out.println("creditCard " + describe(service.creditCard()));
            service.disconnect();
            runFor(10);
        }

        /** Lets the meter and the service's threads work while the main looper runs, in step with real time. */
        private static void runFor(long millis) throws InterruptedException {
            // Rounds millis up to a multiple of 10: runFor(15) takes two steps and runFor(0) none.
            // idleFor advances the looper clock by the time just slept, so delayed messages such
            // as a timeout fire when they would on a phone.
            for (long i = 0; i < millis; i += 10) {
                Thread.sleep(10);
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            }
        }

        private static String describe(Object value) throws Exception {
            StringBuilder text = new StringBuilder();
            Method[] methods = value.getClass().getDeclaredMethods();
            // getDeclaredMethods has no fixed order, so sorting by name keeps the output stable.
            // Every declared method is invoked with no arguments, which fits the no-argument
            // accessors of TripInfo, Statistics and DeviceInfo.
            Arrays.sort(methods, Comparator.comparing(Method::getName));
            for (Method method : methods) {
                text.append(method.getName()).append('=').append(method.invoke(value)).append(' ');
            }
            return text.toString().trim();
        }
    }
}
