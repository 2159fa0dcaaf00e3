// Stand-in for the game's chat colours: only the ones the mod uses; the stand-in client prints text without them.
package net.minecraft;

public enum ChatFormatting {
    AQUA, GOLD, GRAY, GREEN, RED, YELLOW
}
