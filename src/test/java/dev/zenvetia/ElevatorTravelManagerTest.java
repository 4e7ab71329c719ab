package dev.zenvetia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minecolonies.core.entity.citizen.EntityCitizen;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

class ElevatorTravelManagerTest {
    private static final String JOURNEY = "ZenveTiaJourney";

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
            held &= !citizen.getPersistentData().contains(JOURNEY) || citizen.getCitizenAI().getCurrentDelay() == 40 && citizen.getNavigation().getPauseTicks() > 0;
            rode |= citizen.isNoGravity() && citizen.getY() > 70;
        }
        assertTrue(held, "AI and navigator held during the journey");
        assertTrue(rode, "rode the cabin up");
        assertFalse(citizen.getPersistentData().contains(JOURNEY));
        assertEquals(0, citizen.getCitizenAI().getCurrentDelay());
        assertEquals(0, citizen.getNavigation().getPauseTicks());
        assertTrue(TestGame.tickUntil(level, 400, () -> citizen.blockPosition().equals(destination)));
    }
}
