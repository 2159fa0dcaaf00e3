// Stand-in for the game's clipboard access: a clipboard of the stand-in client's own, set and shown with `clip`.
package net.minecraft.client;

public class KeyboardHandler {
    private volatile String clipboard = "";

    public String getClipboard() { return clipboard; }

    public void setClipboard(String text) { clipboard = text; }
}
