// Stand-in for Create's AllSoundEvents: no sound engine runs here, so a played sound is logged.
package com.simibubi.create;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AllSoundEvents {
    private static final Logger LOGGER = LoggerFactory.getLogger(AllSoundEvents.class);

    public static final SoundEntry CONTROLLER_CLICK = new SoundEntry("controller_click");
    public static final SoundEntry CONTRAPTION_ASSEMBLE = new SoundEntry("contraption_assemble");

    private AllSoundEvents() {
    }

    public record SoundEntry(String name) {
        public void play(Level level, @Nullable Player player, BlockPos pos, float volume, float pitch) {
            LOGGER.debug("sound {} at {} volume {} pitch {}", name, pos, volume, pitch);
        }
    }
}
