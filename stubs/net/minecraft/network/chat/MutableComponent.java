// Stand-in for Minecraft's MutableComponent: a literal text component.
package net.minecraft.network.chat;

/**
 * Equal to any Component with the same text, unlike Minecraft's.
 */
public final class MutableComponent implements Component {
    private final String text;

    MutableComponent(String text) {
        this.text = text;
    }

    @Override
    public String getString() {
        return text;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Component component && component.getString().equals(text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
