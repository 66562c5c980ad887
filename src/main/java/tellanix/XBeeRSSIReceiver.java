/*
 * Listens on an XBee radio over a serial port and writes one CSV row for each packet received with
 * a 16-bit source address: the sender's address as an integer, the local receive time, the signal
 * strength and the payload as text. main() reads the port and baud rate from its arguments and
 * hands off to logtoFile(), which loops without end and logs running counts of packets and errors.
 */
package tellanix;

import com.rapplogic.xbee.api.ApiId;
import com.rapplogic.xbee.api.ErrorResponse;
import com.rapplogic.xbee.api.XBee;
import com.rapplogic.xbee.api.XBeeResponse;
import com.rapplogic.xbee.api.wpan.RxResponse16;
import com.rapplogic.xbee.util.ByteUtils;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class XBeeRSSIReceiver {
    private static final Logger log = Logger.getLogger(XBeeRSSIReceiver.class);
        
    private long last = System.currentTimeMillis();
    /**
     * Formats the receive time as day.month.year followed by 24-hour time.
     */
    private SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    private String port;
    private int baudRate;
        
    private XBeeRSSIReceiver(String port, int baudRate) {
        this.port = port;
        this.baudRate = baudRate;
    }
        
    private void logtoFile() throws Exception {
        XBee xbee = new XBee();
        int count = 0;
        int errors = 0;

        // Replaces any existing file of this name in the working directory, then writes the
        // header.
        FileOutputStream logFile = new FileOutputStream("xbee_rssi.csv");
        PrintWriter pw = new PrintWriter(logFile);
        pw.write("MY,DATE,RSSI,LAT,LONG,ALT\n");

        try {
            xbee.open(port, baudRate);

            // TODO - shutdown hook to close port?
            while (true) {
                // An exception for one packet is logged and the loop goes on to the next, so a bad
                // frame does not stop logging.
                try {
                    XBeeResponse response = xbee.getResponse();
		    ++count;

		    Date now = new Date();
		    
		    if (response.isError()) {
			ErrorResponse er = (ErrorResponse) response;
			log.warn("Error:", er.getException());
			++errors;
		    }
                    if (response.getApiId() == ApiId.RX_16_RESPONSE) {
                        log.debug("RX 16 packet");                        
                        RxResponse16 res = (RxResponse16) response;
                        int my = ByteUtils.convertMultiByteToInt(res.getSourceAddress().getAddress());
                        String data = ByteUtils.toString(res.getData());
                        log.info("MyId:" + my + " RSSI:" + res.getRssi() + " Data:" + data);
			pw.write(my + "," + df.format(now) + "," + res.getRssi() + "," + data + "\n");
			// Flushed after each row because the loop has no normal exit, so rows still buffered
			// would be lost when the process is stopped.
			pw.flush();
                    } else {
                        log.warn("Ignoring mystery packet");                        
                    }

                    log.info("Received:" + count + " Errors:" + errors);
                } catch (Exception e) {
                    log.error(e);
                }
            }
        } finally {
	    // Reached when xbee.open() throws or something escapes the per-packet catch, releasing the
	    // radio connection and the file.
	    xbee.close();
	    pw.close();
	    logFile.close();
	}
    }
   
    public static void main(String[] args) throws Exception {

	PropertyConfigurator.configure("log4j.properties");

	// Both a port name and a numeric baud rate are required; a non-numeric rate makes
	// Integer.valueOf throw NumberFormatException.
	if (args.length != 2) {
	    System.out.println("usage: XBeeRSSIReceiver [port] [baudrate]");
	    System.exit(-1);
	}
       
	XBeeRSSIReceiver r = new XBeeRSSIReceiver(args[0], Integer.valueOf(args[1]));
	r.logtoFile();
    }
}
