/*
 * Extends the basic socket with byte-array writes that may carry a tag, pluggable reader and
 * writer, an observer for events, queued runnables, and counters for open time, traffic and the
 * write queue.
 */
package naga;

import java.net.Socket;

/**
 * A socket with packet-based reading / writing through a PacketReader and PacketWriter
 */
public interface NIOSocket extends NIOAbstractSocket {
    boolean write(byte[] data);

    boolean write(byte[] data, Object tag);

    void setPacketReader(PacketReader packetReader);

    void setPacketWriter(PacketWriter packetWriter);

    void listen(SocketObserver observer);

    Socket socket();

    void queue(Runnable runnable);

    void closeAfterWrite();

    long getTimeOpen();

    long getBytesWritten();

    long getBytesRead();

    long getWriteQueueSize();

    void setMaxQueueSize(int maxQueueSize);

    int getMaxQueueSize();
}
