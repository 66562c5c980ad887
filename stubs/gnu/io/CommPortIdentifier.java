/*
 * Stand-in for RXTX's gnu.io on machines where its native library cannot run (it crashes on a
 * pseudo-terminal). Pure Java, with only the members that XBee Manager and xbee-api call. The
 * ports are the device paths named by RXTX's own setting, the system property
 * gnu.io.rxtx.SerialPorts (colon-separated), that exist now; a port is opened as a plain device
 * file, for example a pseudo-terminal made by socat.
 */
package gnu.io;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class CommPortIdentifier {

    public static final int PORT_SERIAL = 1;
    /* Port name to owner, for the ports open in this JVM. */
    private static final Map<String, String> owners = new HashMap<>();
    private final String name;

    private CommPortIdentifier(String name) {
        this.name = name;
    }

    public static Enumeration<CommPortIdentifier> getPortIdentifiers() {
        Vector<CommPortIdentifier> ports = new Vector<>();
        for (String name : System.getProperty("gnu.io.rxtx.SerialPorts", "").split(File.pathSeparator)) {
            if (!name.isEmpty() && new File(name).exists()) {
                ports.add(new CommPortIdentifier(name));
            }
        }
        return ports.elements();
    }

    public static CommPortIdentifier getPortIdentifier(String name) throws NoSuchPortException {
        Enumeration<CommPortIdentifier> ports = getPortIdentifiers();
        while (ports.hasMoreElements()) {
            CommPortIdentifier port = ports.nextElement();
            if (port.name.equals(name)) {
                return port;
            }
        }
        throw new NoSuchPortException();
    }

    public String getName() {
        return name;
    }

    public int getPortType() {
        return PORT_SERIAL;
    }

    /**
     * Waits up to timeout ms for another owner to close the port, then opens the device.
     */
    public CommPort open(String owner, int timeout) throws PortInUseException {
        synchronized (owners) {
            long end = System.currentTimeMillis() + timeout;
            while (owners.containsKey(name)) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new PortInUseException(name + " is owned by " + owners.get(name));
                }
                try {
                    owners.wait(left);
                } catch (InterruptedException e) {
                    throw new PortInUseException(name + " is owned by " + owners.get(name));
                }
            }
            try {
                SerialPort port = new SerialPort(name);
                owners.put(name, owner);
                return port;
            } catch (IOException e) {
                throw new PortInUseException(e.getMessage());
            }
        }
    }

    static void release(String name) {
        synchronized (owners) {
            owners.remove(name);
            owners.notifyAll();
        }
    }
}
