package com.oblevex.justinmobile.obscured;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a {@link TransitionTable}: {@code Flows.from(start).transit(Flows.on(e).to(s).chain(...), ...)}.
 */
public class Flows {

    private final State start;

    private Flows(State start) {
        this.start = start;
    }

    public static Flows from(State start) {
        return new Flows(start);
    }

    public static To on(Event event) {
        return new To(event);
    }

    /**
     * The given transitions leave the start state; every transition built on this thread since the
     * last table goes into the new table.
     */
    public <M extends StateMachine> TransitionTable<M> transit(Transition... top) {
        // Only the transitions given here get start as their origin.
        for (Transition transition : top) {
            transition.setFrom(start);
        }
        // A null from drainPending becomes an empty list, so a table is always built.
        List<Transition> transitions = Transition.drainPending();
        return new TransitionTable<M>(start, transitions == null ? new ArrayList<Transition>() : transitions);
    }

    /**
     * Holds the event until to() names the target state.
     */
    public static class To {
        private final Event event;

        private To(Event event) {
            this.event = event;
        }

        public Transition to(State state) {
            return new Transition(event, state, false);
        }
    }
}
