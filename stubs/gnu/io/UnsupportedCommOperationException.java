/*
 * Stand-in for RXTX's gnu.io on machines where its native library cannot run: see CommPortIdentifier.
 */
package gnu.io;

public class UnsupportedCommOperationException extends Exception {
}
