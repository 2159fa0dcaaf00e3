// Stand-in for the game's chat text: plain text only, as the stand-in client prints it.
package net.minecraft.network.chat;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    String getString();
}
