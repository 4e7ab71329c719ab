// Stand-in for Create's MovementContext: per-actor state on a moving contraption.
package com.simibubi.create.content.contraptions.behaviour;

public class MovementContext {
    public Object temporaryData;
}
