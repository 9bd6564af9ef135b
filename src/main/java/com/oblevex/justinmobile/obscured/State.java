package com.oblevex.justinmobile.obscured;

/**
 * A state of a {@link StateMachine}; enums implement it.
 */
public interface State {

    /**
     * Enum constants provide this through Enum.name().
     */
    String name();
}
