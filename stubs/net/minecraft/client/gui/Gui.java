// Stand-in for Minecraft's Gui: its tick counter, the vanilla action bar line and the chat lines.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public class Gui {
    private final List<Component> chat = new ArrayList<>();
    @Nullable
    private Component overlayMessage;
    private int guiTicks;

    public int getGuiTicks() {
        return guiTicks;
    }

    public void tick() {
        guiTicks++;
    }

    public void show(Component message, boolean overlay) {
        if (overlay) {
            // The line stays until it is replaced. Minecraft's Gui clears the action bar message
            // once its timer runs out.
            overlayMessage = message;
        } else {
            chat.add(message);
        }
    }

    @Nullable
    public Component getOverlayMessage() {
        return overlayMessage;
    }

    public List<Component> getChat() {
        return chat;
    }
}
