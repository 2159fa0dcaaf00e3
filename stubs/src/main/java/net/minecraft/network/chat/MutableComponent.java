// Stand-in for the game's editable chat text: keeps the text of its parts; styles are not rendered.
package net.minecraft.network.chat;

import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final StringBuilder text;

    MutableComponent(String text) {
        this.text = new StringBuilder(text);
    }

    public MutableComponent append(Component part) {
        text.append(part.getString());
        return this;
    }

    public MutableComponent withStyle(ChatFormatting format) {
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> edit) {
        // The edited style is dropped, where the game's version keeps it as this text's style.
        edit.apply(Style.EMPTY);
        return this;
    }

    @Override
    public String getString() {
        return text.toString();
    }
}
