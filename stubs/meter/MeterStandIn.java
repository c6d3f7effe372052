/*
 * Stand-in for the taxi meter, a device that can't be had here. It sits at the far end of the
 * Bluetooth link: it reads the frames the service sends, drops those whose BCC is wrong, answers
 * each of the others but the service's own ACKs with an ACK (90), and a query with its reply frame,
 * carrying the data its caller gave for that reply. It sends the broadcasts its caller gives and
 * keeps every frame it received. It has no meter logic of its own.
 */
package meter;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MeterStandIn extends Thread {

    /** Each good frame received, as command followed by its data. */
    public final List<byte[]> received = new CopyOnWriteArrayList<>();
    /** While false, frames are kept but not answered, as by a meter that doesn't hear them. */
    public volatile boolean answering = true;

    private final InputStream fromService;
    private final OutputStream toService;
    private final Map<Integer, byte[]> replies = new ConcurrentHashMap<>();

    public MeterStandIn(InputStream fromService, OutputStream toService) {
        this.fromService = fromService;
        this.toService = toService;
        setDaemon(true);
    }

    /** The data of the reply frame sent with this command; a query without one gets the ACK alone. */
    public void reply(int command, byte[] data) {
        replies.put(command, data);
    }

    public void broadcast(int command, byte[] data) throws IOException {
        send(command, data);
    }

    /** The reply command for each query. */
    private static int replyTo(int query) {
        switch (query) {
            case 73: return 74;
            case 68: return 75;
            case 78: return 79;
            case 72: return 70;
            case 97: return 98;
            case 82: case 99: case 101: return query;
            default: return 0;
        }
    }

    @Override
    public void run() {
        try {
            while (true) {
                if (next() != 2) {
                    continue;
                }
                int command = next();
                byte[] data = new byte[next()];
                for (int i = 0; i < data.length; i++) {
                    data[i] = (byte) next();
                }
                int bcc = next();
                if (next() != 3 || bcc != checksum(command, data)) {
                    continue;
                }
                byte[] frame = new byte[data.length + 1];
                frame[0] = (byte) command;
                System.arraycopy(data, 0, frame, 1, data.length);
                received.add(frame);
                if (!answering || command == 90) {
                    continue;
                }
                send(90, new byte[0]);
                byte[] reply = replies.get(replyTo(command));
                if (reply != null) {
                    send(replyTo(command), reply);
                }
            }
        } catch (IOException e) {
            // The link is closed.
        }
    }

    private int next() throws IOException {
        int b = fromService.read();
        if (b == -1) {
            throw new EOFException();
        }
        return b;
    }

    private synchronized void send(int command, byte[] data) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(2);
        frame.write(command);
        frame.write(data.length);
        frame.write(data);
        frame.write(checksum(command, data));
        frame.write(3);
        toService.write(frame.toByteArray());
        toService.flush();
    }

    /** The XOR of STX, command, length and data. */
    private static int checksum(int command, byte[] data) {
        int bcc = 2 ^ command ^ data.length;
        for (byte b : data) {
            bcc ^= b & 0xff;
        }
        return bcc;
    }
}
