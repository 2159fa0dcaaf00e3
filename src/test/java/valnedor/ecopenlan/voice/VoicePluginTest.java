/*
 * Registers VoicePlugin on a bare EventRegistration and posts VoiceHostEvents the way the game
 * server does, then checks the voice host each player is told. With no tunnel set, a friend keeps
 * the server's address. With two '|'-joined tunnel addresses, a friend gets the first one and the
 * host player keeps the server's own.
 */
package valnedor.ecopenlan.voice;

import java.util.UUID;

import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.VoiceHostEvent;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class VoicePluginTest {
    @Test
    void friendsGetTheFirstTunnelAddressAndTheHostKeepsItsOwn() {
        EventRegistration voiceChat = new EventRegistration();
        new VoicePlugin().registerEvents(voiceChat);
        UUID host = UUID.randomUUID();
        UUID friend = UUID.randomUUID();
        // The host UUID is what separates the host player from friends in the events below.
        VoiceBridge.setHostUuid(host);

        VoiceBridge.setTunnelHost(null);
        assertEquals("127.0.0.1:1", voiceChat.post(new VoiceHostEvent(friend, "127.0.0.1:1")).getVoiceHost());

        VoiceBridge.setTunnelHost("local.a.free.pinggy.link:2|bore.pub:3");
        assertEquals("local.a.free.pinggy.link:2", voiceChat.post(new VoiceHostEvent(friend, "127.0.0.1:1")).getVoiceHost());
        assertEquals("127.0.0.1:1", voiceChat.post(new VoiceHostEvent(host, "127.0.0.1:1")).getVoiceHost());
    }
}
