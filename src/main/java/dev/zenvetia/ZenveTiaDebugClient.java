/*
 * Client half of the debug display: catches action-bar system messages with the "[Colony Lifts] "
 * prefix, keeps up to eight of them for 60 GUI ticks, and draws them stacked above the hotbar
 * after the vanilla action-bar layer. The shared list is filled by the message handler, expired by
 * both the message and render handlers, and cleared on logout or when the chat confirmation of
 * debug OFF arrives.
 */
package dev.zenvetia;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

@EventBusSubscriber(modid = ZenveTia.MOD_ID, value = Dist.CLIENT)
public final class ZenveTiaDebugClient {
    private static final List<Message> MESSAGES = new ArrayList<>();

    @SubscribeEvent
    @SuppressWarnings("null")
    public static void onMessage(ClientChatReceivedEvent.System event) {
        String text = event.getMessage().getString();
        // Ordinary chat messages are never hidden; only the exact OFF confirmation has an effect.
        if (!event.isOverlay()) {
            if (text.equals("Colony Lifts debug OFF.")) {
                MESSAGES.clear();
            }
            return;
        }
        if (!text.startsWith("[Colony Lifts] ")) {
            return;
        }
        // Cancelling stops vanilla from showing it in the action bar, so it appears only in the
        // stacked overlay.
        event.setCanceled(true);
        int now = Minecraft.getInstance().gui.getGuiTicks();
        // Drops expired entries and any entry with the same text, so a repeated message moves to
        // the top instead of appearing twice.
        MESSAGES.removeIf(message -> message.expires() <= now || message.text().equals(event.getMessage()));
        // Newest first with a 60-tick lifetime; the cap of 8 then discards the oldest.
        MESSAGES.addFirst(new Message(event.getMessage().copy(), now + 60));
        if (MESSAGES.size() > 8) {
            MESSAGES.removeLast();
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        MESSAGES.clear();
    }

    @SubscribeEvent
    @SuppressWarnings("null")
    public static void onRender(RenderGuiLayerEvent.Post event) {
        if (!event.getName().equals(VanillaGuiLayers.OVERLAY_MESSAGE)) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null || minecraft.options.hideGui) {
            return;
        }
        // Expires here as well, since without new messages the message handler would never prune
        // the list.
        MESSAGES.removeIf(message -> message.expires() <= minecraft.gui.getGuiTicks());
        if (MESSAGES.isEmpty()) {
            return;
        }

        GuiGraphics graphics = event.getGuiGraphics();
        Font font = minecraft.font;
        DebugTextLayout.Layout<FormattedCharSequence> layout = DebugTextLayout.aboveHotbar(
                MESSAGES.stream().map(Message::text).toList(),
                graphics.guiWidth(),
                graphics.guiHeight(),
                font.lineHeight,
                font::width,
                font::split,
                font::width);
        // Clips to the same margin box aboveHotbar lays rows into, ending above the hotbar
        // clearance; Math.max stops the rectangle inverting on tiny screens.
        graphics.enableScissor(
                DebugTextLayout.MARGIN,
                DebugTextLayout.MARGIN,
                Math.max(DebugTextLayout.MARGIN, graphics.guiWidth() - DebugTextLayout.MARGIN),
                Math.max(DebugTextLayout.MARGIN, graphics.guiHeight() - DebugTextLayout.HOTBAR_CLEARANCE - DebugTextLayout.MARGIN));
        try {
            for (DebugTextLayout.Row<FormattedCharSequence> row : layout.rows()) {
                // Each row's translate and scale live in their own pushed pose so they don't carry
                // into later rows; the finally blocks keep the pose stack and scissor balanced if
                // drawing throws.
                graphics.pose().pushPose();
                try {
                    graphics.pose().translate(row.x(), row.y(), 0.0F);
                    graphics.pose().scale(row.scale(), row.scale(), 1.0F);
                    graphics.drawString(font, row.text(), 0, 0, 0xFFFFFFFF, true);
                } finally {
                    graphics.pose().popPose();
                }
            }
        } finally {
            graphics.disableScissor();
        }
    }

    private record Message(Component text, int expires) {
    }
}
