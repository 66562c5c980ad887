/*
 * Runs SerialConnection against ports named through the gnu.io.rxtx.SerialPorts property. The
 * tests cover a byte round trip to an XBeeModule, the messages open() gives for a missing,
 * misconfigured or busy port, and the end of the connection's thread on interrupt.
 */
package tellanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import gnu.io.SerialPort;
import java.io.DataInputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import standin.XBeeModule;

public class SerialConnectionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void bytesWrittenReachTheModuleAndItsReplyComesBack() throws Exception {
        String port = tmp.getRoot() + "/ttyXB";
        XBeeModule module = new XBeeModule(port, 0);
        System.setProperty("gnu.io.rxtx.SerialPorts", port);
        SerialConnection con = new SerialConnection(port, 9600);
        try {
            con.open();
            CountDownLatch data = new CountDownLatch(1);
            // The listener only counts down, so the test learns that data has arrived without
            // reading inside the callback.
            con.addListener(event -> data.countDown());
            // The module started with AP=0, so "+++" puts it in command mode, and it answers OK
            // followed by a carriage return.
            con.getOutputStream().write("+++".getBytes());
            assertTrue(data.await(5, TimeUnit.SECONDS));
            byte[] reply = new byte[3];
            // readFully blocks until all three bytes are in, even if they arrive in parts.
            new DataInputStream(con.getInputStream()).readFully(reply);
            assertEquals("OK\r", new String(reply));
        } finally {
            con.closeConnection();
            module.close();
        }
    }

    @Test
    public void aMissingBusyOrMisconfiguredPortFailsWithItsName() throws Exception {
        String missing = tmp.getRoot() + "/ttyNone";
        String busy = tmp.newFile("ttyBusy").getPath();
        System.setProperty("gnu.io.rxtx.SerialPorts", busy);
        // The missing path is not named in the property, so it is no port at all.
        assertOpenFails(new SerialConnection(missing), "No such port:" + missing);
        // Nine data bits are refused, so open() fails and names the port.
        assertOpenFails(new SerialConnection(busy, 9600, 9, SerialPort.PARITY_NONE, SerialPort.STOPBITS_1),
                "Unsupported parameters for port " + busy);
        // The refused open released the port, so it opens here.
        SerialConnection first = new SerialConnection(busy);
        first.open();
        try {
            assertOpenFails(new SerialConnection(busy), "Port " + busy + " is in use.");
        } finally {
            first.closeConnection();
        }
    }

    @Test
    public void theConnectionThreadEndsWhenInterrupted() throws Exception {
        // The path need not exist, because the test only checks that the thread ends within 5 s of
        // the interrupt.
        SerialConnection con = new SerialConnection(tmp.getRoot() + "/ttyXB");
        con.start();
        Thread.sleep(200);
        con.interrupt();
        con.join(5000);
        assertFalse(con.isAlive());
    }

    private static void assertOpenFails(SerialConnection con, String message) {
        try {
            con.open();
            fail("opened");
        } catch (SerialConnectionException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
