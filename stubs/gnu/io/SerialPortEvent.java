/*
 * Stand-in for RXTX's gnu.io on machines where its native library cannot run: see CommPortIdentifier.
 */
package gnu.io;

import java.util.EventObject;

public class SerialPortEvent extends EventObject {

    public static final int DATA_AVAILABLE = 1;
    private final int eventType;

    public SerialPortEvent(SerialPort source, int eventType) {
        super(source);
        this.eventType = eventType;
    }

    public int getEventType() {
        return eventType;
    }
}
