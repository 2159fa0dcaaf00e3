// Stand-in for the game's text style: accepts the edits the mod makes; the stand-in client renders none of them.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style();

    private Style() {}

    /**
     * Ignores its argument; the game's returns a new Style.
     */
    public Style withColor(ChatFormatting color) { return this; }

    public Style withUnderlined(Boolean underlined) { return this; }

    public Style withClickEvent(ClickEvent event) { return this; }

    public Style withHoverEvent(HoverEvent event) { return this; }
}
