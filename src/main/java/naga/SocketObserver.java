/*
 * Receives socket events: opening, each incoming packet, packet sends with their tag, and breakage
 * with its exception.
 */
package naga;

public interface SocketObserver {
    void connectionOpened(NIOSocket nioSocket);

    void packetReceived(NIOSocket socket, byte[] packet);

    void packetSent(NIOSocket socket, Object tag);

    void connectionBroken(NIOSocket nioSocket, Exception exc);

    public static final SocketObserver NULL = new SocketObserverAdapter();
}
