package com.oblevex.justinmobile.obscured;

/**
 * An event that a {@link StateMachine} consumes to move along a {@link Transition}.
 */
public interface Event {
}
