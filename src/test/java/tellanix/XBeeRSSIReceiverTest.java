/*
 * Starts XBeeRSSIReceiver in a child JVM with the test's class path, a temporary working directory
 * and the port setting passed as a system property. The tests then check what it leaves in that
 * directory: the CSV file of received packets, and its console output in the file out. One test
 * feeds two RX 16 packets through an XBeeModule in API mode, and the other gives a wrong argument
 * count.
 */
package tellanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import standin.XBeeModule;

/**
 * Runs the receiver as its users do: a process of its own, in a working directory that holds
 * log4j.properties.
 */
public class XBeeRSSIReceiverTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void eachRx16PacketBecomesARow() throws Exception {
        String port = tmp.getRoot() + "/ttyXB";
        // AP=2 puts the module in API mode with escaping.
        XBeeModule module = new XBeeModule(port, 2);
        File dir = tmp.newFolder("run");
        // The port is both the only entry in the setting and the first argument; 9600 is the baud
        // rate.
        Process receiver = receiver(dir, port, port, "9600");
        try {
            module.receive(5, -40, "48.137,11.575,520");
            module.receive(7, -55, "hello");
            File out = new File(dir, "out");
            // The receiver logs the count after it has written the row.
            for (int i = 0; i < 200 && !new String(Files.readAllBytes(out.toPath())).contains("Received:2"); i++) {
                Thread.sleep(100);
            }
            List<String> rows = Files.readAllLines(new File(dir, "xbee_rssi.csv").toPath());
            // A header row plus one row for each packet.
            assertEquals(3, rows.size());
            assertEquals("MY,DATE,RSSI,LAT,LONG,ALT", rows.get(0));
            // The date has the shape 00.00.0000 00:00:00, and the three comma-separated payload
            // values fill LAT, LONG and ALT.
            assertTrue(rows.get(1), rows.get(1).matches("5,\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d,-40,48.137,11.575,520"));
            // A payload that is not three values still gives a row; here the text follows RSSI and
            // there are no LONG or ALT values.
            assertTrue(rows.get(2), rows.get(2).matches("7,[^,]+,-55,hello"));
            // Received packets do not end the receiver.
            assertTrue(receiver.isAlive());
            assertTrue(new String(Files.readAllBytes(out.toPath())).contains("Received:2 Errors:0"));
        } finally {
            receiver.destroy();
            module.close();
        }
    }

    @Test
    public void aWrongNumberOfArgumentsPrintsTheUsage() throws Exception {
        File dir = tmp.newFolder("run");
        // The setting is empty and only a port argument is given, one argument short.
        Process receiver = receiver(dir, "", "/dev/ttyS0");
        assertTrue(receiver.waitFor(30, TimeUnit.SECONDS));
        // A wrong argument count must end the process with a nonzero exit code.
        assertTrue(receiver.exitValue() != 0);
        assertTrue(new String(Files.readAllBytes(new File(dir, "out").toPath()))
                .contains("usage: XBeeRSSIReceiver [port] [baudrate]"));
    }

    /** Starts the receiver in dir with the ports setting and the arguments; its output goes to dir/out. */
    private static Process receiver(File dir, String ports, String... args) throws Exception {
        // Copies log4j.properties from the directory the tests run in.
        Files.copy(Paths.get("log4j.properties"), dir.toPath().resolve("log4j.properties"));
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "-Dgnu.io.rxtx.SerialPorts=" + ports,
                XBeeRSSIReceiver.class.getName()));
        command.addAll(Arrays.asList(args));
        // With error output merged into it, out holds everything the receiver prints.
        return new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, "out")).start();
    }
}
