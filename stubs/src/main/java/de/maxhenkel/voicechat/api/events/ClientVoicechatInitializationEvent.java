// Stand-in for the voice chat mod's client start event, where a plug-in may set the socket.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.ClientVoicechatSocket;

public class ClientVoicechatInitializationEvent {
    private ClientVoicechatSocket socket;

    public ClientVoicechatSocket getSocketImplementation() { return socket; }

    public void setSocketImplementation(ClientVoicechatSocket socket) { this.socket = socket; }
}
