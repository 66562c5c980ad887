/*
 * Stand-in for RXTX's gnu.io on machines where its native library cannot run: see CommPortIdentifier.
 * The device is read and written as a file; a thread raises DATA_AVAILABLE to the listener while
 * bytes are waiting.
 */
package gnu.io;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

public class SerialPort extends CommPort {

    public static final int STOPBITS_1 = 1;
    public static final int PARITY_NONE = 0;

    private final FileInputStream in;
    private final FileOutputStream out;
    private volatile SerialPortEventListener listener;
    private volatile boolean notifyOnData;
    private boolean closed;

    SerialPort(String name) throws IOException {
        super(name);
        in = new FileInputStream(name);
        out = new FileOutputStream(name);
    }

    /**
     * A pseudo-terminal has no line speed or framing, so the parameters change nothing; only data
     * bits outside 5 to 8, which no serial line carries, are refused.
     */
    public void setSerialPortParams(int baudrate, int dataBits, int stopBits, int parity)
            throws UnsupportedCommOperationException {
        if (dataBits < 5 || dataBits > 8) {
            throw new UnsupportedCommOperationException();
        }
    }

    public void setFlowControlMode(int flowControl) throws UnsupportedCommOperationException {
    }

    public void notifyOnDataAvailable(boolean enable) {
        notifyOnData = enable;
    }

    public synchronized void addEventListener(final SerialPortEventListener l) throws TooManyListenersException {
        if (listener != null) {
            throw new TooManyListenersException();
        }
        listener = l;
        Thread events = new Thread(new Runnable() {
            public void run() {
                try {
                    while (listener == l) {
                        if (notifyOnData && in.available() > 0) {
                            l.serialEvent(new SerialPortEvent(SerialPort.this, SerialPortEvent.DATA_AVAILABLE));
                        }
                        Thread.sleep(10);
                    }
                } catch (IOException | InterruptedException e) {
                    // The port was closed.
                }
            }
        }, "SerialPort events " + name);
        events.setDaemon(true);
        events.start();
    }

    public synchronized void removeEventListener() {
        listener = null;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return in;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return out;
    }

    /**
     * A pseudo-terminal carries no break condition: the line is only held silent for the time.
     */
    public void sendBreak(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Releases the port, so that it can be opened again at once. Closing twice does nothing.
     */
    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        listener = null;
        try {
            in.close();
            out.close();
        } catch (IOException e) {
            // Nothing more to release.
        }
        CommPortIdentifier.release(name);
    }
}
