// Stand-in for Create's Contraption: the blocks, interactions and actors of a moving structure,
// keyed by their local position.
package com.simibubi.create.content.contraptions;

import com.simibubi.create.api.behaviour.interaction.MovingInteractionBehaviour;
import com.simibubi.create.content.contraptions.behaviour.MovementContext;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.apache.commons.lang3.tuple.MutablePair;
import org.jetbrains.annotations.Nullable;

public class Contraption {
    public AbstractContraptionEntity entity;
    protected final Map<BlockPos, StructureTemplate.StructureBlockInfo> blocks = new HashMap<>();
    protected final Map<BlockPos, MovingInteractionBehaviour> interactors = new HashMap<>();
    protected final Map<BlockPos, MutablePair<StructureTemplate.StructureBlockInfo, MovementContext>> actors = new HashMap<>();

    public Map<BlockPos, StructureTemplate.StructureBlockInfo> getBlocks() {
        return blocks;
    }

    public Map<BlockPos, MovingInteractionBehaviour> getInteractors() {
        return interactors;
    }

    @Nullable
    public MutablePair<StructureTemplate.StructureBlockInfo, MovementContext> getActorAt(BlockPos localPos) {
        return actors.get(localPos);
    }
}
