package com.oblevex.justinmobile.obscured;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * StateMachine is a simple implementation of a finite state machine.
 * <p>
 * Although this state machine can be used as is, it's intended to be used as base for implementing a State Machine to control a set of states and transitions programmatically.
 */

public class StateMachine implements Serializable {

    private static final long          serialVersionUID = 2324535129909715649L;
    private static final String        logTag           = TagUtil.getTag(StateMachine.class);
    private static       volatile long idCounter        = 1L;

    private       Event           lastEvent;
    private       State           state;
    private       TransitionTable transitions;
    private final AtomicBoolean   finished    = new AtomicBoolean(false);
    private final CountDownLatch  doneLatch   = new CountDownLatch(1);
    private final String          label;

    /**
     * Default public constructor. Gives an incremental numeric id to the instance.
     */
    public StateMachine() {
        // Produces labels such as "1:SubclassName", because getSimpleName is taken from the
        // runtime class, not StateMachine.
        label = nextId() + ":" + this.getClass().getSimpleName();
    }

    /**
     * This state machine will get a human-readable identifier instead of a numeric id.
     *
     * @param label The name to be assigned
     */
    public StateMachine(String label) {
        // The given name gets the runtime class name appended, e.g. "door" becomes
        // "door:SubclassName".
        this.label = label + ":" + this.getClass().getSimpleName();
    }

    /**
     * Obtains the label of this state machine.
     *
     * @return The label of this state machine: the given name or an incremental number, followed by this instance's class simple name.
     */
    public String getLabel() {
        return label;
    }

    /**
     * Gets the current state of this machine
     *
     * @return The assigned state if existing, null otherwise.
     */
    public State getState() {
        return state;
    }

    /**
     * Sets the current state of this machine.
     *
     * @param state The new current state.
     */
    public void setState(State state) {
        this.state = state;
    }

    @Override
    public int hashCode() {
        // Hashes only the label, the same field that equals compares.
        return label.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        boolean ret;
        if (this == obj) {
            ret = true;
        } else if (obj == null) {
            ret = false;
        } else if (getClass() != obj.getClass()) {
            ret = false;
        } else {
            StateMachine other = (StateMachine) obj;
            ret = label.equals(other.label);
        }
        return ret;
    }

    /**
     * Tells whether an event may be fired for this StateMachine or not.
     *
     * @param e The Event to test
     * @return True if the transition table accepts the event for this machine, false otherwise.
     */
    public boolean canFire(Event e) {
        // Requires setTransitions to have been called first, since transitions stays null until
        // then; fire and getAvailableTransitions share this precondition.
        return transitions.canFire(e, this);
    }

    
    /**
     * Passes the event to the transitions table to be consumed by this machine.
     *
     * @param e The event to be consumed
     * @throws InvalidEventException If the event is not accepted.
     * @see Event
     */
    public void fire(Event e) throws InvalidEventException {
        transitions.fire(e, this);
    }

    /**
     * Fires the event, telling instead of throwing when it is not accepted.
     *
     * @param e The event to be consumed
     * @return False if no transition leaves the current state on this event, true otherwise.
     */
    public boolean safeTrigger(Event e) {
        try {
            fire(e);
            return true;
        } catch (InvalidEventException ex) {
            return false;
        }
    }

    /**
     * This is intended to be used as a post-construction setter of the TransitionTable. It allows injection of the corresponding transition table
     * to be linked to the current machine.
     *
     * @param table The TransitionTable to be set up.
     */
    protected void setTransitions(TransitionTable<? extends StateMachine> table) {
        this.transitions = table;
    }

    /**
     * Returns incremental numeric id of this state machine.
     *
     * @return A new id representing this machine.
     */
    protected long nextId() {
        synchronized (StateMachine.class) {
            return idCounter++;
        }
    }

    /**
     * Whether this machine has been marked as finished.
     *
     * @return True if the machine has been marked as finished, false otherwise.
     */
    public boolean isFinished() {
        return finished.get();
    }

    /**
     * Tells whether this machine is alive and operating on transitions.
     *
     * @return True if a state is set and the machine is not finished, false otherwise.
     */
    public boolean isActive() {
        // A machine with no state is never active, even when it has not been finished.
        return hasState() && !finished.get();
    }

    /**
     * Whether this machine holds an internal state or not.
     *
     * @return True if a state is set, false otherwise.
     */
    public boolean hasState() {
        return state != null;
    }

    /**
     * Marks this machine as finished and releases any caller waiting for it.
     * <p>
     * Internal usage only.
     */
    protected void markFinished() {
        // The flag is set before the latch is released, so a caller woken in awaitFinished already
        // sees isFinished as true. The latch count is 1, so later calls do not release it again.
        finished.set(true);
        doneLatch.countDown();
    }

    /**
     * Returns the last event processed by this machine.
     *
     * @return The last event to be consumed or null if no event has been consumed yet.
     */
    public Event getLastEvent() {
        return lastEvent;
    }

    /**
     * Sets the last event to be processed as part of a successful consumption routine.
     * <p>
     * Internal use only.
     */
    void setLastEvent(Event lastEvent) {
        this.lastEvent = lastEvent;
    }

    /**
     * Obtains the list of transitions that can be performed with the current machine's state. Useful as gate-check prior to executing the actual event evaluation.
     * @return The list of available transitions.
     */
    public List<Transition> getAvailableTransitions() {
        return transitions.getTransitions(state);
    }

    /**
     * Blocks the caller until this machine has been marked as finished.
     */
    protected void awaitFinished() {
        // Waits with no timeout; the wait ends only through markFinished or an interrupt.
        try {
            doneLatch.await();
        } catch (InterruptedException e) {
            // An interrupt ends the wait early, so isFinished may still be false when this
            // returns; the interrupt flag is set again for the caller.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public String toString() {
        return label;
    }

}
