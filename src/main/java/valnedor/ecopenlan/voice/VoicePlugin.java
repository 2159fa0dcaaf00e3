package valnedor.ecopenlan.voice;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.ClientVoicechatInitializationEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.VoiceHostEvent;

import java.util.UUID;

@ForgeVoicechatPlugin
public class VoicePlugin implements VoicechatPlugin {

    @Override
    public String getPluginId() {
        return "ecopenlan";
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        registration.registerEvent(VoiceHostEvent.class, this::onVoiceHost);
        // Every client gets the tunnel socket. It decides per packet whether to tunnel or use
        // plain UDP.
        registration.registerEvent(ClientVoicechatInitializationEvent.class,
                e -> e.setSocketImplementation(new VoiceTunnelSocket()));
    }

    // Point voice clients at the tunnel's voice host while a tunnel is set;
    //     without a tunnel host the event is left untouched.
    private void onVoiceHost(VoiceHostEvent e) {
        String raw = VoiceBridge.getTunnelHost();
        if (raw == null) return;
        // With no '|' the whole string is used. For example "a.b:1|x" gives "a.b:1".
        String host = raw.split("\\|")[0];
        // Never redirect the host's own connection to the tunnel endpoint.
        UUID self = VoiceBridge.getHostUuid();
        // If the player cannot be identified, the UUID is null and the host is redirected as
        // usual.
        if (self != null && self.equals(playerUuid(e))) return;
        e.setVoiceHost(host);
    }

    // Event accessors are resolved reflectively; any missing method yields null,
    // which degrades to "no match".
    private static Object call(Object o, String name) {
        // getMethod finds public methods only. An exception thrown inside the accessor also comes
        // back as null, because InvocationTargetException is a ReflectiveOperationException.
        if (o == null) return null;
        try {
            return o.getClass().getMethod(name).invoke(o);
        } catch (ReflectiveOperationException ex) {
            return null;
        }
    }

    private static UUID playerUuid(VoiceHostEvent e) {
        // Tries getConnection().getPlayer() first, then getPlayer() on the event itself.
        Object player = call(call(e, "getConnection"), "getPlayer");
        if (player == null) player = call(e, "getPlayer");
        // A result that is not a UUID counts as unknown.
        return call(player, "getUuid") instanceof UUID id ? id : null;
    }
}
