// Stand-in for Create's ContraptionControlsMovingInteraction: the controls' use on a moving contraption.
package com.simibubi.create.content.contraptions.actors.contraptionControls;

import com.simibubi.create.api.behaviour.interaction.MovingInteractionBehaviour;

public class ContraptionControlsMovingInteraction extends MovingInteractionBehaviour {
}
