/*
 * Stand-in for an XBee 802.15.4 radio module, so that XBee Manager and XBeeRSSIReceiver run on
 * machines without one. It starts socat on a new pseudo-terminal pair: PORT is the end that the
 * program opens, PORT.module the end held here. The registers live in memory. In transparent
 * mode (AP=0) it takes "+++" and AT command lines; in API mode with escaping (AP=2) it takes AT
 * command frames. Each line "SOURCE RSSI PAYLOAD" on standard input reaches the program as an
 * RX 16 packet from a remote module, for example "5 -40 48.137,11.575,520".
 *
 * Usage: XBeeModule PORT [AP]
 */
package standin;

import com.rapplogic.xbee.api.ApiId;
import com.rapplogic.xbee.api.AtCommandResponse;
import com.rapplogic.xbee.api.XBeePacket.SpecialByte;
import com.rapplogic.xbee.util.ByteUtils;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class XBeeModule implements Runnable {

    private static final int START = SpecialByte.START_BYTE.getValue(), ESCAPE = SpecialByte.ESCAPE.getValue(),
            XON = SpecialByte.XON.getValue(), XOFF = SpecialByte.XOFF.getValue();
    private static final int ANSWER_DELAY = 100;
    private static final String[] STARTING_VALUES = {"CH", "C", "ID", "3332", "MY", "0", "BD", "3",
        "D0", "0", "D1", "0", "D2", "0", "D3", "0", "D4", "0", "D5", "0", "IR", "0", "IT", "1",
        "SM", "0", "SP", "0", "HV", "1744"};

    private final Process socat;
    private final InputStream in;
    private final OutputStream out;
    private final Map<String, int[]> registers = new HashMap<>();
    private final StringBuilder line = new StringBuilder();
    private boolean commandMode;
    private int plus;

    public XBeeModule(String port, int ap) throws IOException, InterruptedException {
        for (int i = 0; i < STARTING_VALUES.length; i += 2) {
            int value = Integer.parseInt(STARTING_VALUES[i + 1], 16);
            registers.put(STARTING_VALUES[i], ByteUtils.convertInttoMultiByte(value));
        }
        registers.put("NI", new int[0]);
        registers.put("AP", ByteUtils.convertInttoMultiByte(ap));
        Path end = new File(port + ".module").toPath();
        for (Path link : new Path[]{new File(port).toPath(), end}) {
            if (Files.isSymbolicLink(link)) {
                Files.delete(link);
            }
        }
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "pty,raw,echo=0,link=" + end)
                .inheritIO().start();
        for (int i = 0; i < 100 && !(Files.exists(end) && new File(port).exists()); i++) {
            Thread.sleep(50);
        }
        in = new FileInputStream(end.toFile());
        out = new FileOutputStream(end.toFile());
        Thread reader = new Thread(this, "XBee module " + port);
        reader.setDaemon(true);
        reader.start();
    }

    /** The register's value as a number. */
    public synchronized int register(String name) {
        return ByteUtils.convertMultiByteToInt(registers.get(name));
    }

    /** Sends an RX 16 packet from a remote module, RSSI in dBm. */
    public void receive(int source, int rssi, String payload) throws IOException {
        int[] data = new int[5 + payload.length()];
        data[0] = ApiId.RX_16_RESPONSE.getValue();
        data[1] = source >> 8 & 0xFF;
        data[2] = source & 0xFF;
        data[3] = -rssi & 0xFF;
        for (int i = 0; i < payload.length(); i++) {
            data[5 + i] = payload.charAt(i) & 0xFF;
        }
        System.out.println("RX 16 from " + source + ", RSSI " + rssi + ": " + payload);
        send(data);
    }

    public void close() {
        socat.destroy();
    }

    @Override
    public void run() {
        try {
            int b;
            while ((b = in.read()) >= 0) {
                if (register("AP") == 2) {
                    if (b == START) {
                        frame();
                    }
                } else {
                    transparent(b);
                }
            }
        } catch (IOException e) {
            System.out.println("XBee module stopped: " + e.getMessage());
        }
    }

    private synchronized void transparent(int b) throws IOException {
        if (!commandMode) {
            plus = (b == '+') ? plus + 1 : 0;
            // Three pluses in a row enter command mode at once; a real XBee also requires a guard
            // time of silence before and after them.
            if (plus == 3) {
                plus = 0;
                commandMode = true;
                System.out.println("+++");
                reply("OK\r");
            }
        } else if (b == '\r') {
            String commands = line.toString();
            line.setLength(0);
            if (commands.startsWith("AT")) {
                for (String command : commands.substring(2).split(",")) {
                    command(command.trim());
                    // Every command gets OK here, even a name it does not know; a real module
                    // answers ERROR to such a command.
                    reply("OK\r");
                }
            }
        } else {
            line.append((char) b);
        }
    }

    /** A transparent mode command: two letters and an optional hexadecimal value. */
    private void command(String command) {
        System.out.println("AT" + command);
        String name = command.length() < 2 ? command : command.substring(0, 2).toUpperCase();
        // Only ATCN leaves command mode here; a real module also leaves it once its command mode
        // timeout runs out.
        if (name.equals("CN")) {
            commandMode = false;
        } else if (command.length() > 2 && registers.containsKey(name)) {
            registers.put(name, ByteUtils.convertInttoMultiByte(Integer.parseInt(command.substring(2).trim(), 16)));
        }
    }

    private void reply(String text) throws IOException {
        out.write(text.getBytes("US-ASCII"));
        out.flush();
    }

    /** Reads one API frame after its start byte and answers an AT command frame. */
    private void frame() throws IOException {
        int length = (read() << 8) | read();
        int[] data = new int[length];
        int sum = 0;
        for (int i = 0; i < length; i++) {
            data[i] = read();
            sum += data[i];
        }
        if (((sum + read()) & 0xFF) != 0xFF) {
            System.out.println("Frame with a wrong checksum dropped");
        } else if (length >= 4 && data[0] == ApiId.AT_COMMAND.getValue()) {
            atCommand(data);
        }
    }

    private int read() throws IOException {
        int b = in.read();
        if (b == ESCAPE) {
            b = in.read() ^ 0x20;
        }
        if (b < 0) {
            throw new IOException("port closed");
        }
        return b;
    }

    private void atCommand(int[] data) throws IOException {
        String name = "" + (char) data[2] + (char) data[3];
        int[] value = Arrays.copyOfRange(data, 4, data.length);
        int status = AtCommandResponse.Status.OK.getValue();
        int[] answer = new int[0];
        synchronized (this) {
            // WR is only logged here; a real module writes its settings to non-volatile memory.
            if (name.equals("WR")) {
                System.out.println("API AT WR");
            } else if (!registers.containsKey(name)) {
                System.out.println("API AT " + name + ": invalid command");
                status = AtCommandResponse.Status.INVALID_COMMAND.getValue();
            } else if (value.length > 0) {
                System.out.println("API AT " + name + " = " + Arrays.toString(value));
                registers.put(name, value);
            } else {
                answer = registers.get(name);
                System.out.println("API AT " + name + " ? " + Arrays.toString(answer));
            }
        }
        int[] response = new int[5 + answer.length];
        response[0] = ApiId.AT_RESPONSE.getValue();
        response[1] = data[1];
        response[2] = data[2];
        response[3] = data[3];
        response[4] = status;
        System.arraycopy(answer, 0, response, 5, answer.length);
        // A module on a serial line answers after some milliseconds. xbee-api's sendSynchronous
        // writes the request before it starts to listen, so an instant answer can be lost.
        try {
            Thread.sleep(ANSWER_DELAY);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        send(response);
    }

    /** Writes an API frame: start byte, length, data and checksum, escaped after the start byte. */
    private synchronized void send(int[] data) throws IOException {
        int sum = 0;
        int[] frame = new int[data.length + 3];
        frame[0] = data.length >> 8;
        frame[1] = data.length & 0xFF;
        for (int i = 0; i < data.length; i++) {
            frame[2 + i] = data[i];
            sum += data[i];
        }
        frame[frame.length - 1] = 0xFF - (sum & 0xFF);
        out.write(START);
        for (int b : frame) {
            if (b == START || b == ESCAPE || b == XON || b == XOFF) {
                out.write(ESCAPE);
                b ^= 0x20;
            }
            out.write(b);
        }
        out.flush();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println("usage: XBeeModule PORT [AP]");
            System.exit(-1);
        }
        final XBeeModule module = new XBeeModule(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 0);
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            public void run() {
                module.close();
            }
        }));
        System.out.println("XBee module on " + args[0] + ", AP=" + module.register("AP"));
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        String packet;
        while ((packet = stdin.readLine()) != null) {
            String[] p = packet.trim().split(" ", 3);
            if (p.length == 3) {
                module.receive(Integer.parseInt(p[0]), Integer.parseInt(p[1]), p[2]);
            }
        }
        Thread.currentThread().join();
    }
}
