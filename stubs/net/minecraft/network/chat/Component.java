// Stand-in for Minecraft's Component: chat text, equal by content.
package net.minecraft.network.chat;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    String getString();

    default MutableComponent copy() {
        return new MutableComponent(getString());
    }
}
