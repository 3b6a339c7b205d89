/*
 * Common socket operations: open state, closing, a caller-attached tag, and its address, IP and
 * port.
 */
package naga;

import java.net.InetSocketAddress;

public interface NIOAbstractSocket {
    boolean isOpen();

    void close();

    Object getTag();

    void setTag(Object tag);

    InetSocketAddress getAddress();

    public String getIp();

    public int getPort();
}
