/*
 * Drives citizens through whole elevator journeys in small built worlds and inspects the journey
 * record the mod keeps in each citizen's persistent data under "ZenveTiaJourney". The record's
 * presence marks a journey under way; its Leg, EntryX, Stage and entry, exit and destination
 * coordinates are read, or planted to simulate a save. Between them the tests cover a single ride,
 * two rides joined by a walk, cabin capacity, columns turned off, replanning when a contact block
 * is removed, moving a stuck citizen to a lobby, and resuming a saved ride. Ticking goes through
 * TestGame.tickUntil or level.tick directly.
 */
package dev.zenvetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minecolonies.core.entity.citizen.EntityCitizen;
import com.simibubi.create.content.contraptions.elevator.ElevatorColumn;
import com.simibubi.create.content.contraptions.elevator.ElevatorContraption;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.Test;

class ElevatorTravelManagerTest {
    private static final String JOURNEY = "ZenveTiaJourney";
    /**
     * Twenty blocks along X from column A, so its contact sits at x 22, the EntryX several tests
     * expect.
     */
    private static final ElevatorColumn.ColumnCoords COLUMN_B = new ElevatorColumn.ColumnCoords(20, 0, Direction.WEST);

    @Test
    void citizenRidesUpToItsDestination() {
        ServerLevel level = TestGame.twoFloors();
        BlockPos destination = new BlockPos(10, 80, 3);
        EntityCitizen citizen = TestGame.citizen(level, new BlockPos(10, 64, 3), destination);

        assertTrue(TestGame.tickUntil(level, 200, () -> citizen.getPersistentData().contains(JOURNEY)));
        boolean held = true;
        boolean rode = false;
        for (int i = 0; i < 3000 && citizen.getPersistentData().contains(JOURNEY); i++) {
            level.tick();
            // While the record exists, each tick the AI delay must be 40 and the navigator paused;
            // the first term lets the tick that ends the journey pass.
            held &= !citizen.getPersistentData().contains(JOURNEY) || citizen.getCitizenAI().getCurrentDelay() == 40 && citizen.getNavigation().getPauseTicks() > 0;
            // No gravity above Y 70, between the floors at 64 and 80, means the citizen is being
            // carried by the cabin.
            rode |= citizen.isNoGravity() && citizen.getY() > 70;
        }
        assertTrue(held, "AI and navigator held during the journey");
        assertTrue(rode, "rode the cabin up");
        assertFalse(citizen.getPersistentData().contains(JOURNEY));
        // Ending the journey releases both holds back to 0.
        assertEquals(0, citizen.getCitizenAI().getCurrentDelay());
        assertEquals(0, citizen.getNavigation().getPauseTicks());
        assertTrue(TestGame.tickUntil(level, 400, () -> citizen.blockPosition().equals(destination)));
    }

    @Test
    void twoRidesWithAWalkBetween() {
        // Three floors: column A joins 64 and 80, column B joins 80 and 96, so reaching Y 96 takes
        // two rides and a walk across floor 80.
        ServerLevel level = TestGame.world(List.of(TestGame.COLUMN_A, COLUMN_B), 63, 79, 95);
        ElevatorContraption.assemble(level, TestGame.COLUMN_A, 64, 80);
        ElevatorContraption.assemble(level, COLUMN_B, 80, 96);
        BlockPos destination = new BlockPos(26, 96, 3);
        EntityCitizen citizen = TestGame.citizen(level, new BlockPos(10, 64, 3), destination);

        // Waits for the record's Leg to reach 1, then checks that this leg enters at column B's
        // contact.
        assertTrue(TestGame.tickUntil(level, 2000, () -> citizen.getPersistentData().getCompound(JOURNEY).getInt("Leg") == 1));
        assertEquals(22, citizen.getPersistentData().getCompound(JOURNEY).getInt("EntryX"));
        assertTrue(TestGame.tickUntil(level, 3000, () -> citizen.blockPosition().equals(destination)));
        assertFalse(citizen.getPersistentData().contains(JOURNEY));
    }

    @Test
    void cabinTakesFourAndTheFifthRidesTheNextTrip() {
        ServerLevel level = TestGame.twoFloors();
        // Sends the cabin to the top first; a condition that is always false makes tickUntil run
        // all 100 ticks.
        ElevatorColumn.get(level, TestGame.COLUMN_A).target(80);
        TestGame.tickUntil(level, 100, () -> false);
        BlockPos destination = new BlockPos(10, 80, 3);
        List<EntityCitizen> citizens = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // Five citizens at x 8..12, z 4, all bound for the same spot.
            citizens.add(TestGame.citizen(level, new BlockPos(8 + i, 64, 4), destination));
        }

        int mostAboard = 0;
        for (int i = 0; i < 3000 && !citizens.stream().allMatch(c -> c.blockPosition().equals(destination)); i++) {
            level.tick();
            // A citizen without gravity counts as aboard; the peak must be exactly 4, with the
            // fifth left for a later trip.
            mostAboard = Math.max(mostAboard, (int) citizens.stream().filter(EntityCitizen::isNoGravity).count());
        }
        assertEquals(4, mostAboard);
        assertTrue(citizens.stream().allMatch(c -> c.blockPosition().equals(destination) && !c.getPersistentData().contains(JOURNEY)));
    }

    @Test
    void disabledColumnsAreNotUsed() {
        // Two columns that both join Y 64 and 80 give two equal choices.
        ServerLevel level = TestGame.world(List.of(TestGame.COLUMN_A, COLUMN_B), 63, 79);
        ElevatorContraption.assemble(level, TestGame.COLUMN_A, 64, 80);
        ElevatorContraption.assemble(level, COLUMN_B, 64, 80);
        // Permission level 0 is enough for contact clicks.
        ServerPlayer player = TestGame.player(level, 0, new BlockPos(12, 64, -4));
        player.setShiftKeyDown(true);
        // Turns off column A through its lower contact and column B through its upper contact at
        // (22, 80, 0).
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, new BlockPos(2, 64, 0)));
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, new BlockPos(22, 80, 0)));
        // Logging out before spawning the citizen clears the client player and level.
        TestGame.logOut();
        EntityCitizen citizen = TestGame.citizen(level, new BlockPos(10, 64, 3), new BlockPos(10, 80, 3));

        assertFalse(TestGame.tickUntil(level, 50, () -> citizen.getPersistentData().contains(JOURNEY)));
        // Turns column B back on directly through ElevatorUsageData, with the key built from the
        // level and column.
        ElevatorUsageData.toggle(level, ElevatorNetwork.ElevatorKey.of(level, COLUMN_B));
        assertTrue(TestGame.tickUntil(level, 10, () -> citizen.getPersistentData().contains(JOURNEY)));
        assertEquals(22, citizen.getPersistentData().getCompound(JOURNEY).getInt("EntryX"));
        assertTrue(TestGame.tickUntil(level, 3000, () -> !citizen.getPersistentData().contains(JOURNEY)));
    }

    @Test
    void brokenContactMakesTheCitizenReplanOrWalkOnItsOwn() {
        ServerLevel level = TestGame.world(List.of(TestGame.COLUMN_A, COLUMN_B), 63, 79);
        ElevatorContraption.assemble(level, TestGame.COLUMN_A, 64, 80);
        ElevatorContraption.assemble(level, COLUMN_B, 64, 80);
        EntityCitizen citizen = TestGame.citizen(level, new BlockPos(10, 64, 3), new BlockPos(10, 80, 3));
        assertTrue(TestGame.tickUntil(level, 10, () -> citizen.getPersistentData().contains(JOURNEY)));
        // The plan picks one contact, at x 2 for column A or x 22 for column B.
        int plannedX = citizen.getPersistentData().getCompound(JOURNEY).getInt("EntryX");

        level.setBlockAndUpdate(new BlockPos(plannedX, 64, 0), Blocks.AIR.defaultBlockState());
        level.tick();
        int otherX = citizen.getPersistentData().getCompound(JOURNEY).getInt("EntryX");
        // After the chosen contact is removed the plan moves to the other one, so the two entries
        // sum to 2 + 22 either way.
        assertEquals(24, plannedX + otherX);

        level.setBlockAndUpdate(new BlockPos(otherX, 64, 0), Blocks.AIR.defaultBlockState());
        level.tick();
        // With both contacts gone the journey is dropped and both holds are released.
        assertFalse(citizen.getPersistentData().contains(JOURNEY));
        assertEquals(0, citizen.getCitizenAI().getCurrentDelay());
        assertEquals(0, citizen.getNavigation().getPauseTicks());
    }

    @Test
    void aCitizenOverAHoleIsMovedOnlyToALobbyNearby() {
        ServerLevel level = TestGame.twoFloors();
        // Removing the floor block under the starting citizen leaves it over a hole, held up only
        // by no gravity.
        level.setBlockAndUpdate(new BlockPos(20, 63, 3), Blocks.AIR.defaultBlockState());
        EntityCitizen starting = TestGame.citizen(level, new BlockPos(20, 64, 3), new BlockPos(10, 80, 3));
        starting.setNoGravity(true);
        EntityCitizen recovering = TestGame.citizen(level, new BlockPos(100, 64, 0), new BlockPos(10, 80, 3));
        recovering.setNoGravity(true);
        // A record holding only a destination makes this citizen look mid-journey, as after a
        // reload.
        recovering.getPersistentData().put(JOURNEY, savedJourneyTo(new BlockPos(10, 80, 3)));

        assertTrue(TestGame.tickUntil(level, 10, () -> starting.getPersistentData().contains(JOURNEY)));
        // Column A, the only column, lies near x 0..2, about 18 blocks from x 20 and 98 from x
        // 100, beyond the 8- and 32-block limits the messages name.
        assertEquals(20, starting.blockPosition().getX(), "no lobby within 8 blocks");
        assertEquals(100, recovering.blockPosition().getX(), "no lobby within 32 blocks");
        // Placed near the column, the recovering citizen can finish.
        recovering.setPos(10.5, 64, 3.5);
        assertTrue(TestGame.tickUntil(level, 3000, () -> !starting.getPersistentData().contains(JOURNEY)
                && !recovering.getPersistentData().contains(JOURNEY)));
    }

    @Test
    void savedJourneyIsRecoveredAfterAReload() {
        ServerLevel level = TestGame.twoFloors();
        BlockPos destination = new BlockPos(10, 80, 3);
        // Starts inside the shaft, between floors, as if aboard the cabin.
        EntityCitizen citizen = TestGame.citizen(level, new BlockPos(0, 70, 0), new BlockPos(10, 80, 3));
        citizen.setNoGravity(true);
        CompoundTag saved = savedJourneyTo(destination);
        saved.putString("Stage", "RIDE");
        // Entry at (2, 64, 0) and exit at (2, 80, 0): column A's contacts on each floor.
        for (String prefix : new String[] {"Entry", "Exit"}) {
            saved.putInt(prefix + "X", 2);
            saved.putInt(prefix + "Y", prefix.equals("Entry") ? 64 : 80);
            saved.putInt(prefix + "Z", 0);
        }
        citizen.getPersistentData().put(JOURNEY, saved);

        // One tick restores gravity and puts the citizen back at the entry floor, Y 64, while
        // keeping the record to ride again.
        level.tick();
        assertFalse(citizen.isNoGravity());
        assertEquals(64, citizen.blockPosition().getY());
        assertTrue(citizen.getPersistentData().contains(JOURNEY));
        assertTrue(TestGame.tickUntil(level, 3000, () -> citizen.blockPosition().equals(destination)));
        assertFalse(citizen.getPersistentData().contains(JOURNEY));
    }

    /** A journey saved on a citizen, holding only its destination. */
    private static CompoundTag savedJourneyTo(BlockPos destination) {
        // Only destination fields are written; callers add Stage and entry or exit points when
        // they need them.
        CompoundTag saved = new CompoundTag();
        saved.putInt("DestinationX", destination.getX());
        saved.putInt("DestinationY", destination.getY());
        saved.putInt("DestinationZ", destination.getZ());
        return saved;
    }
}
