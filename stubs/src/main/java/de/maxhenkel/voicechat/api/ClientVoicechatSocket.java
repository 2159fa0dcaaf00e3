// Stand-in for the voice chat mod's client socket interface, which a plug-in may replace.
package de.maxhenkel.voicechat.api;

import java.net.SocketAddress;

public interface ClientVoicechatSocket {
    void open() throws Exception;

    RawUdpPacket read() throws Exception;

    void send(byte[] data, SocketAddress address) throws Exception;

    void close();

    boolean isClosed();
}
