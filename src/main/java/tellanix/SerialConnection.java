/*
 * Wraps one RXTX serial port: the constructors only store the device name and line settings, and
 * open() looks up the port, claims it, applies those settings and fetches its streams, closing the
 * port again if a later step fails. Callers then read and write through the returned streams or
 * attach one event listener, and closeConnection() releases the streams and the port after a
 * successful open(). The class is also a Thread whose run() just sleeps in one-second steps until
 * interrupted.
 */
package tellanix;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

import org.apache.log4j.Logger;

/** SerialConnection
 * Maintains a connection to a serial device.
 *
 * TODO:
 * - Add DTR disconnect and data available thread.
 */

public class SerialConnection extends Thread
{
    /* Connection parameters. */
    private int baudrate;
    private int databits;
    private int parity;
    private int stopbits;
    private static final Logger logger = Logger.getLogger(SerialConnection.class);

    /* Input/Output streams. */
    private OutputStream os;
    private InputStream is;

    /* Serial port objects. */
    private CommPortIdentifier portId;
    private SerialPort sPort;
    /**
     * Set true only at the end of a successful open() and cleared by closeConnection(), which
     * returns at once while it is false.
     */
    private boolean open;

    /* Device name. */
    private String device;

    /**
     * Delegates to the two-argument constructor with 9600 baud, which in turn gives 8 data bits,
     * no parity and one stop bit.
     */
    public SerialConnection(String device) {
	this(device, 9600);
	this.open = false;
    }

    /**
     * Fills in 8 data bits, no parity and one stop bit.
     */
    public SerialConnection(String device, int baudrate) {
	this(device, baudrate, 8, SerialPort.PARITY_NONE, SerialPort.STOPBITS_1);
    }

    public SerialConnection(String device, int baudrate, int databits,
			    int parity, int stopbits) {
	this.device = device;
	this.baudrate = baudrate;
	this.databits = databits;
	this.parity = parity;
	this.stopbits = stopbits;
	this.open = false;
    }

    /**
     * sPort is only assigned in open(), so this must follow a successful open(); the port takes
     * one listener, and adding a second raises TooManyListenersException.
     */
    public void addListener(SerialPortEventListener listener) 
	throws TooManyListenersException {
	this.sPort.addEventListener(listener);
    }

    public void removeListener() {
	this.sPort.removeEventListener();
    }

    /** open()
     * Opens this.device, which has been given to the constructor.
     */
    public void open() throws SerialConnectionException {

	try {
	    this.portId = CommPortIdentifier.getPortIdentifier(this.device);
	} catch (NoSuchPortException e) {
	    throw new SerialConnectionException("No such port:" + this.device);
	}

	try {
	    // Claims the port under this class's name, waiting up to 2000 ms for another owner to
	    // release it.
	    this.sPort = (SerialPort) this.portId.open(this.getClass().getName(), 2000);
	} catch (PortInUseException e) {
	    throw new SerialConnectionException("Port " + this.device + " is in use.");
	}
	// A port that was claimed but could not be configured or given streams is closed before the
	// exception leaves, so a later open() can claim it again.
	try {
	    this.setConnectionParameters();
	} catch (SerialConnectionException e) {
	    this.sPort.close();
	    throw e;
	}
 
	try {
	    this.os = sPort.getOutputStream();
	    this.is = sPort.getInputStream();
	} catch (IOException e) {
	    this.sPort.close();
	    throw new SerialConnectionException("Error opening i/o streams");
	}
	
	// A registered listener receives data-available events only after this is switched on.
	this.sPort.notifyOnDataAvailable(true);
	logger.info("Serial Device: " + sPort.getName() + " opened.");
	this.open = true;
    }
   
    /**
     * The library call takes stop bits before parity, which is the reverse of the constructor's
     * order, and the debug line prints them in that call order.
     */
    public void setConnectionParameters() throws SerialConnectionException {
	logger.debug("Connection Parameters:" + 
		     this.baudrate + 
		     ":" + 
		     this.databits + 
		     ":" + 
		     this.stopbits + 
		     ":" + 
		     this.parity);
	try {
	    sPort.setSerialPortParams(this.baudrate,
				      this.databits,
				      this.stopbits,
				      this.parity);
	} catch (UnsupportedCommOperationException e) {
	    logger.error(e.getMessage());
	    throw new SerialConnectionException("Unsupported parameters for port " + this.device);
	}
    }

    public void closeConnection() {
	if (!this.open)
	    return;

	if (sPort != null) {
	    try {
		os.close();
		is.close();
	    } catch (IOException e) {
		logger.error(e.getMessage());
	    }
	    sPort.close();
	}
	sPort.removeEventListener();
	logger.info("Serial Device: " + sPort.getName() + " closed.");
	this.open = false;
    }

    public void sendBreak() {
	// Holds a break condition on the line for 1000 ms.
	sPort.sendBreak(1000);
    }

    public boolean isOpen() {
	return this.open;
    }

    @Override
    public void run() {
	// The loop does no I/O; it only keeps the thread alive until another thread interrupts it.
	while(!interrupted()) {
	    try {
		Thread.sleep(1000);
	    } catch (InterruptedException e) {
		logger.error(e.getMessage());
		// The exception clears the flag, so set it again for the loop to end.
		Thread.currentThread().interrupt();
	    }
	}
	logger.debug("Connection thread finished.");
    }

    /**
     * Both streams stay null until open() succeeds.
     */
    public InputStream getInputStream() {
	return this.is;
    }

    public OutputStream getOutputStream() {
	return this.os;
    }
}
