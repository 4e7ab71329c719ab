/*
 * Tests the client overlay that draws Colony Lifts debug lines. Action bar messages starting with
 * "[Colony Lifts]" are taken by the client and drawn as stacked rows on the overlay-message layer,
 * leaving the vanilla action bar message as it was. render posts the layer's Post event on a 320
 * by 240 canvas and returns what was drawn. The tests cover placement, range from the citizen, the
 * line limit and lifetime, and clearing on logout. Debug is switched off from the console after
 * each test because the flag outlives a single test.
 */
package dev.zenvetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minecolonies.core.entity.citizen.EntityCitizen;
import com.mojang.brigadier.CommandDispatcher;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ZenveTiaDebugClientTest {
    private static final String JOURNEY = "ZenveTiaJourney";

    @AfterEach
    void logOut() throws Exception {
        // Console permission lets the switch-off succeed whatever the last test's player was.
        TestGame.startServer().execute("zenvetia debug off", new CommandSourceStack(null, CommandSourceStack.CONSOLE_PERMISSION));
        TestGame.logOut();
    }

    private static List<GuiGraphics.Drawn> render() {
        GuiGraphics graphics = new GuiGraphics(320, 240);
        NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Post(VanillaGuiLayers.OVERLAY_MESSAGE, graphics));
        return graphics.drawn();
    }

    private static void receive(String text) {
        ((ServerPlayer) Minecraft.getInstance().player).displayClientMessage(Component.literal(text), true);
    }

    @Test
    void diagnosticsAreDrawnStackedAboveTheHotbar() throws Exception {
        ServerLevel level = TestGame.twoFloors();
        CommandDispatcher<CommandSourceStack> dispatcher = TestGame.startServer();
        ServerPlayer operator = TestGame.player(level, 4, new BlockPos(12, 64, -4));
        dispatcher.execute("zenvetia debug on", operator.createCommandSourceStack());
        Component vanillaBefore = Minecraft.getInstance().gui.getOverlayMessage();
        EntityCitizen citizen = TestGame.citizen(level, new BlockPos(10, 64, 3), new BlockPos(10, 80, 3));

        // limit(1) checks only the top row, which must show the stage.
        assertTrue(TestGame.tickUntil(level, 40, () -> render().stream().limit(1)
                .anyMatch(row -> row.text().startsWith("[Colony Lifts] WALKING TO ENTRY CONTACT | leg 1/1"))));
        List<GuiGraphics.Drawn> rows = render();
        assertTrue(rows.stream().anyMatch(row -> row.text().startsWith("[Colony Lifts] route search -> ")));
        // The vanilla action bar is unchanged, so debug messages do not take over its slot.
        assertEquals(vanillaBefore, Minecraft.getInstance().gui.getOverlayMessage());
        GuiGraphics.Drawn last = rows.getLast();
        // The last row's bottom edge is 240 - 62 - 6 = 172, 62 units above the screen bottom plus
        // a 6-unit margin.
        assertEquals(240 - 62 - 6, last.y() + 11 * last.scale(), 0.001);
        for (GuiGraphics.Drawn row : rows) {
            // Each row is centred on x 160, half of 320: its width is (characters × 6 + 1) ×
            // scale.
            assertEquals(160, row.x() + (row.text().length() * 6 + 1) * row.scale() / 2, 0.001);
            // Every row stays inside the 6-unit margins and its scissor rectangle.
            assertTrue(row.x() >= 6 && row.y() >= 6 && row.x() <= row.scissor().maxX() && row.y() + 11 * row.scale() <= row.scissor().maxY());
        }

        dispatcher.execute("zenvetia debug off", operator.createCommandSourceStack());
        // Turning debug off empties the overlay at once, and it stays empty while the journey goes
        // on.
        assertTrue(render().isEmpty());
        assertTrue(TestGame.tickUntil(level, 3000, () -> !citizen.getPersistentData().contains(JOURNEY)));
        assertTrue(render().isEmpty());
    }

    @Test
    void playersFartherThan64BlocksGetNothing() throws Exception {
        ServerLevel level = TestGame.twoFloors();
        // At z 70 the operator is 67 blocks from the citizen at z 3; no gravity keeps them in
        // place, since the floor ends at z 6.
        ServerPlayer operator = TestGame.player(level, 4, new BlockPos(10, 64, 70));
        operator.setNoGravity(true);
        TestGame.startServer().execute("zenvetia debug on", operator.createCommandSourceStack());
        EntityCitizen citizen = TestGame.citizen(level, new BlockPos(10, 64, 3), new BlockPos(10, 80, 3));

        assertTrue(TestGame.tickUntil(level, 20, () -> citizen.getPersistentData().contains(JOURNEY)));
        assertTrue(TestGame.tickUntil(level, 3000, () -> !citizen.getPersistentData().contains(JOURNEY)));
        assertTrue(render().isEmpty());
    }

    @Test
    void overlayKeepsEightNewestDistinctLinesForSixtyTicks() {
        // A bare level and a level-0 player are enough: messages are fed in directly, with no
        // server-side debug.
        TestGame.player(new ServerLevel(), 0, BlockPos.ZERO);
        for (int i = 0; i < 10; i++) {
            receive("[Colony Lifts] line " + i);
        }
        receive("[Colony Lifts] line 5");
        List<String> shown = render().stream().map(GuiGraphics.Drawn::text).toList();
        assertEquals(List.of(5, 9, 8, 7, 6, 4, 3, 2), shown.stream().map(text -> Integer.parseInt(text.substring(20))).toList());

        // All lines arrived on the same tick, so after 59 ticks all 8 remain and the 60th tick
        // clears them.
        for (int i = 0; i < 59; i++) {
            Minecraft.getInstance().tick();
        }
        assertEquals(8, render().size());
        Minecraft.getInstance().tick();
        assertTrue(render().isEmpty());

        receive("[Colony Lifts] line 10");
        NeoForge.EVENT_BUS.post(new ClientChatReceivedEvent.System(Component.literal("[Colony Lifts] line 11"), false));
        assertEquals(1, render().size());
        TestGame.logOut();
        // After logging out and back in, no earlier line is drawn.
        TestGame.player(new ServerLevel(), 0, BlockPos.ZERO);
        assertTrue(render().isEmpty());
    }
}
