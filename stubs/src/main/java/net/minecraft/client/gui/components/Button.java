// Stand-in for the game's button: a label and a press action; label changes are printed as "[button] ...".
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Button {
    private Component message;
    private final OnPress onPress;

    private Button(Component message, OnPress onPress) {
        this.message = message;
        this.onPress = onPress;
    }

    public static Builder builder(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    public Component getMessage() { return message; }

    public void setMessage(Component message) {
        this.message = message;
        System.out.println("[button] " + message.getString());
    }

    public void onPress() { onPress.onPress(this); }

    public interface OnPress {
        void onPress(Button button);
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;

        Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        /** The stand-in has no layout, so the bounds are not kept. */
        public Builder bounds(int x, int y, int width, int height) { return this; }

        public Button build() { return new Button(message, onPress); }
    }
}
