/*
 * Stand-in for RXTX's gnu.io on machines where its native library cannot run: see CommPortIdentifier.
 */
package gnu.io;

import java.util.EventListener;

public interface SerialPortEventListener extends EventListener {

    void serialEvent(SerialPortEvent event);
}
