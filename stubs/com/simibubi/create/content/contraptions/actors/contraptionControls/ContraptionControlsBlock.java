// Stand-in for Create's ContraptionControlsBlock: a solid control panel block.
package com.simibubi.create.content.contraptions.actors.contraptionControls;

import net.minecraft.world.level.block.Block;

public class ContraptionControlsBlock extends Block {
    public ContraptionControlsBlock() {
        super(true);
    }
}
