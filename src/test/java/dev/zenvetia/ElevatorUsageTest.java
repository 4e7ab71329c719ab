/*
 * Tests the sneaking-click toggle of colonist use on elevator contacts and the saving of disabled
 * columns with the level. Clicks are posted as RightClickBlock events; whether the handler acted
 * shows in the event's cancel state and in the action bar text read through the client singleton.
 * Routes are checked with ElevatorNetwork.findRoute, given an empty set and a cost function that
 * always returns 0. Each test logs out afterwards, so the client's player never leaks into the
 * next test.
 */
package dev.zenvetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minecolonies.core.entity.citizen.EntityCitizen;
import com.simibubi.create.AllBlocks;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ElevatorUsageTest {
    private static final BlockPos LOWER_CONTACT = new BlockPos(2, 64, 0);
    /**
     * Same column as TestGame.COLUMN_A: the overworld, x 0, z 0, facing west.
     */
    private static final ElevatorNetwork.ElevatorKey KEY_A = new ElevatorNetwork.ElevatorKey("minecraft:overworld", 0, 0, Direction.WEST);

    @AfterEach
    void logOut() {
        TestGame.logOut();
    }

    /**
     * Returns the posted event so callers can check whether it was cancelled.
     */
    private static PlayerInteractEvent.RightClickBlock click(ServerPlayer player, InteractionHand hand, BlockPos pos) {
        return NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, pos));
    }

    private static String actionBar() {
        return Minecraft.getInstance().gui.getOverlayMessage().getString();
    }

    @Test
    void sneakingClickOnContactTogglesColonistUse() {
        ServerLevel level = TestGame.twoFloors();
        ServerPlayer player = TestGame.player(level, 0, new BlockPos(5, 64, 0));
        player.setShiftKeyDown(true);
        EntityCitizen citizen = TestGame.citizen(level, new BlockPos(10, 64, 3), new BlockPos(10, 80, 3));

        assertTrue(click(player, InteractionHand.MAIN_HAND, LOWER_CONTACT).isCanceled());
        assertEquals("Colony Lifts: Colonists OFF for this elevator", actionBar());
        // While the column is off no route is found; after the second click one is again.
        assertNull(ElevatorNetwork.findRoute(level, citizen, citizen.blockPosition(), new BlockPos(10, 80, 3), Set.of(), key -> 0).route());

        click(player, InteractionHand.MAIN_HAND, LOWER_CONTACT);
        assertEquals("Colony Lifts: Colonists ON for this elevator", actionBar());
        assertNotNull(ElevatorNetwork.findRoute(level, citizen, citizen.blockPosition(), new BlockPos(10, 80, 3), Set.of(), key -> 0).route());
    }

    @Test
    void onlySneakingMainHandClicksOnContactsAct() {
        ServerLevel level = TestGame.twoFloors();
        ServerPlayer player = TestGame.player(level, 0, new BlockPos(5, 64, 0));
        player.setShiftKeyDown(true);
        // Kept to prove that none of the ignored clicks below touch the action bar; assertSame
        // needs the very same object.
        Component shownBefore = Minecraft.getInstance().gui.getOverlayMessage();

        assertFalse(click(player, InteractionHand.OFF_HAND, LOWER_CONTACT).isCanceled());
        // (5, 63, 0) is floor stone, not a contact.
        assertFalse(click(player, InteractionHand.MAIN_HAND, new BlockPos(5, 63, 0)).isCanceled());
        player.setShiftKeyDown(false);
        assertFalse(click(player, InteractionHand.MAIN_HAND, LOWER_CONTACT).isCanceled());
        // None of the three ignored clicks changed the column's state.
        assertFalse(ElevatorUsageData.isDisabled(level, KEY_A));
        assertSame(shownBefore, Minecraft.getInstance().gui.getOverlayMessage());

        player.setShiftKeyDown(true);
        BlockPos looseContact = new BlockPos(12, 64, 4);
        // A contact with no elevator behind it: the click is still consumed but reports that no
        // elevator could be identified.
        level.setBlockAndUpdate(looseContact, AllBlocks.ELEVATOR_CONTACT.defaultBlockState());
        assertTrue(click(player, InteractionHand.MAIN_HAND, looseContact).isCanceled());
        assertEquals("Colony Lifts: Could not identify this elevator", actionBar());
    }

    @Test
    void disabledColumnsAreSavedWithTheLevelAndLoadBack() {
        Map<String, CompoundTag> saveFolder = new HashMap<>();
        // Disabled keys need no assembled elevator; the level only backs the saved data.
        ServerLevel level = new ServerLevel(Level.OVERWORLD, saveFolder);
        // A key for a column that does not exist in this world still saves and loads.
        ElevatorNetwork.ElevatorKey keyB = new ElevatorNetwork.ElevatorKey("minecraft:overworld", 20, -3, Direction.NORTH);
        ElevatorUsageData.toggle(level, KEY_A);
        ElevatorUsageData.toggle(level, keyB);
        level.save();

        // The saved list lives under data, then DisabledElevators, in the entry
        // "zenvetia_disabled_elevators".
        ListTag saved = saveFolder.get("zenvetia_disabled_elevators").getCompound("data").getList("DisabledElevators", Tag.TAG_COMPOUND);
        // One entry without a Dimension and one with an unknown side: loading must skip both and
        // still load the valid keys.
        CompoundTag noDimension = new CompoundTag();
        noDimension.putString("Side", "west");
        CompoundTag unknownSide = new CompoundTag();
        unknownSide.putString("Dimension", "minecraft:overworld");
        unknownSide.putString("Side", "sideways");
        saved.add(noDimension);
        saved.add(unknownSide);

        ServerLevel reloaded = new ServerLevel(Level.OVERWORLD, saveFolder);
        assertTrue(ElevatorUsageData.isDisabled(reloaded, KEY_A));
        assertTrue(ElevatorUsageData.isDisabled(reloaded, keyB));
        // Toggling A, which was loaded as disabled, returns true.
        assertTrue(ElevatorUsageData.toggle(reloaded, KEY_A));
        reloaded.save();
        // Only keyB is written back: A was re-enabled and neither malformed entry survives the
        // reload.
        assertEquals(1, saveFolder.get("zenvetia_disabled_elevators").getCompound("data").getList("DisabledElevators", Tag.TAG_COMPOUND).size());
    }
}
