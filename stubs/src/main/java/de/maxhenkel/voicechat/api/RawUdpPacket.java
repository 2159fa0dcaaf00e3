// Stand-in for the voice chat mod's received datagram.
package de.maxhenkel.voicechat.api;

import java.net.SocketAddress;

public interface RawUdpPacket {
    byte[] getData();

    long getTimestamp();

    SocketAddress getSocketAddress();
}
