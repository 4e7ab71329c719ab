// Stand-in for Create's MovingInteractionBehaviour: what a block does when used on a moving contraption.
package com.simibubi.create.api.behaviour.interaction;

public abstract class MovingInteractionBehaviour {
}
