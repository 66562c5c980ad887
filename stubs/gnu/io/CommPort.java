/*
 * Stand-in for RXTX's gnu.io on machines where its native library cannot run: see CommPortIdentifier.
 */
package gnu.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class CommPort {

    protected final String name;

    protected CommPort(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract InputStream getInputStream() throws IOException;

    public abstract OutputStream getOutputStream() throws IOException;

    public abstract void close();
}
