package com.oblevex.justinmobile.obscured;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a specific state transition based on an event.
 * <p>
 * A transition defines the state the machine must be in when the event is received, the event it accepts and the state
 * the machine moves into once the event is consumed.
 * </p>
 *
 * @see Event
 */

public final class Transition {

    /**
     * Each thread keeps its own list of transitions built since its last drainPending call.
     */
    private static ThreadLocal<List<Transition>> pendingTransitions = new ThreadLocal<List<Transition>>();

    private State   from; // source state
    private Event   event;   // event that trigger transition between states
    private State   to;   // destination state

    private boolean internal;

    /**
     * Creates a transition and registers it in the current thread's pending list.
     *
     * @param event    The event to be consumed.
     * @param to       The target state of the event.
     * @param internal Whether this is an internal transition.
     */
    protected Transition(Event event, State to, boolean internal) {
        this.event = event;
        this.to = to;
        this.internal = internal;
        // Every construction registers, so transitions must be built on the thread that later
        // calls drainPending.
        register(this);
    }

    private static void register(Transition t) {
        List<Transition> pending = pendingTransitions.get();
        if (pending == null) {
            pending = new ArrayList<Transition>();
            pendingTransitions.set(pending);
        }
        pending.add(t);
    }

    /**
     * Returns null if no transition was built on this thread since the last drain. Clearing the
     * list means the next batch starts empty.
     */
    protected static List<Transition> drainPending() {
        List<Transition> pending = pendingTransitions.get();
        pendingTransitions.remove();
        return pending;
    }

    /**
     * Retrieves the Event assigned to this transition.
     *
     * @return The Event that triggers this transition.
     */
    protected Event getEvent() {
        return event;
    }

    /**
     * Retrieves the state from which this event is coming prior to this transition.
     *
     * @return The State from, if existing.
     */
    protected State getFrom() {
        return from;
    }

    /**
     * Sets the State from which the current state machine instance has passed to arrive to this transition.
     *
     * @param from The State representing this transition as the next.
     */
    protected void setFrom(State from) {
        this.from = from;
    }

    /**
     * Obtains the next State to be set in a state machine if this transition-Event is consumed successfully.
     *
     * @return The arrival (next) state after this transition.
     */
    protected State getTo() {
        return to;
    }

    /**
     * Whether this is an internal transition.
     *
     * @return True if internal transition, false otherwise.
     */
    protected boolean isInternal() {
        return internal;
    }

    /**
     * This shortcut sets the "origin state" or State from of each given transition to this transition's "destination state" or State to.
     *
     * @param t The transitions that follow this one.
     * @return This transition.
     */
    public Transition chain(Transition... t) {
        // Each given transition starts from this one's destination. Until chain or setFrom runs,
        // from is null.
        for (Transition trans : t) {
            trans.setFrom(to);
        }
        return this;
    }

    @Override
    public String toString() {
        return "Transition{" +
                "event=" + event +
                ", stateFrom=" + from +
                ", stateTo=" + to +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Transition that = (Transition) o;

        // Equality uses the event and source state only. Two transitions that differ only in
        // destination are equal. from must be set before equals or hashCode runs.
        if (!event.equals(that.event)) return false;
        return from.equals(that.from);
    }

    @Override
    public int hashCode() {
        int result = event.hashCode();
        result = 31 * result + from.hashCode();
        return result;
    }

}
