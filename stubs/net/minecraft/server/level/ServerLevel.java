// Stand-in for Minecraft's ServerLevel and the host's tick: each tick advances game time, ticks
// every entity and posts EntityTickEvent.Post for it on the game bus.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerLevel extends Level {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerLevel.class);

    private final DimensionDataStorage dataStorage;

    public ServerLevel() {
        this(OVERWORLD, new HashMap<>());
    }

    /** A level whose saved data lives in, and is loaded from, the given save folder. */
    public ServerLevel(ResourceKey<Level> dimension, Map<String, CompoundTag> saveFolder) {
        super(dimension);
        this.dataStorage = new DimensionDataStorage(saveFolder);
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public List<ServerPlayer> players() {
        return entities.stream()
                .filter(entity -> entity instanceof ServerPlayer && !entity.isRemoved())
                .map(ServerPlayer.class::cast)
                .toList();
    }

    /** No renderer runs here: the particles are logged. */
    public int sendParticles(SimpleParticleType type, double x, double y, double z, int count,
            double xDist, double yDist, double zDist, double speed) {
        LOGGER.debug("particles {} x{} at ({}, {}, {})", type.name(), count, x, y, z);
        // Returns count here; Minecraft returns how many players were sent the particles.
        return count;
    }

    public void tick() {
        gameTime++;
        for (Entity entity : List.copyOf(entities)) {
            if (!entity.isRemoved()) {
                entity.tick();
                NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
            }
        }
    }

    public void save() {
        dataStorage.save();
    }
}
