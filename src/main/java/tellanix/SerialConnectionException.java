/*
 * Checked exception reporting why a serial port failed to open or be configured.
 */
package tellanix;

public class SerialConnectionException extends Exception
{
    public SerialConnectionException(String message) {
	super(message);
    }

    public SerialConnectionException() {
	super();
    }
}
