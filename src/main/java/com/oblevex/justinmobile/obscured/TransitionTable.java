/*
 * Holds a fixed list of transitions, one enter and one leave handler per state, and one handler
 * per event, and moves StateMachine objects through them. start binds a machine to the table and
 * enters the start state. fire looks up the transition at once but applies it later as a single
 * task on the executor, in this order: leave handler, new state and last event, event handler,
 * enter handler, then the finished mark. A handler that throws is only logged, so the remaining
 * steps still run.
 */
package com.oblevex.justinmobile.obscured;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * The transitions of a state machine and the handlers bound to its states and events. One table
 * can drive several machines; each fired event runs through the table's executor.
 */
public class TransitionTable<M extends StateMachine> {

    private final Logger logger = LoggerFactory.getLogger(TransitionTable.class);

    private final State start;
    /**
     * Lookups scan this list from front to back, so when two transitions share a source state and
     * event, the earlier one wins.
     */
    private final List<Transition> transitions;
    /**
     * Each of these maps keeps one handler per key, so registering again for the same state or
     * event replaces the earlier handler.
     */
    private final Map<State, FlowHandler<? super M>> enterHandlers = new HashMap<>();
    private final Map<State, FlowHandler<? super M>> leaveHandlers = new HashMap<>();
    private final Map<Event, FlowHandler<? super M>> eventHandlers = new HashMap<>();
    /**
     * executor() replaces this; fire always queues on it, while start uses it only when enqueue is
     * true.
     */
    private Executor executor = new SerialExecutor();

    TransitionTable(State start, List<Transition> transitions) {
        this.start = start;
        this.transitions = transitions;
    }

    /**
     * Sets the executor that runs the fired events. It also fixes the machine type, taken from
     * where the built table is assigned.
     */
    @SuppressWarnings("unchecked")
    public <N extends M> TransitionTable<N> executor(Executor executor) {
        this.executor = executor;
        return (TransitionTable<N>) this;
    }

    public TransitionTable<M> onEnter(State state, FlowHandler<? super M> handler) {
        enterHandlers.put(state, handler);
        return this;
    }

    public TransitionTable<M> onLeave(State state, FlowHandler<? super M> handler) {
        leaveHandlers.put(state, handler);
        return this;
    }

    public TransitionTable<M> onEvent(Event event, FlowHandler<? super M> handler) {
        eventHandlers.put(event, handler);
        return this;
    }

    /**
     * Links the machine to this table, puts it in the start state and runs that state's enter
     * handler, through the executor when enqueue is true.
     */
    public void start(boolean enqueue, final M machine) {
        machine.setTransitions(this);
        machine.setState(start);
        Runnable enter = new Runnable() {
            @Override
            public void run() {
                handle(enterHandlers.get(start), machine);
            }
        };
        // With enqueue false, the enter handler runs on the caller's thread and has finished
        // before start returns.
        if (enqueue) {
            executor.execute(enter);
        } else {
            enter.run();
        }
    }

    public boolean canFire(Event event, M machine) {
        return find(machine.getState(), event) != null;
    }

    public void fire(final Event event, final M machine) throws InvalidEventException {
        // The transition is picked from the state at call time, but the state changes only when
        // the task runs, so two fires made before it runs are both matched against the same state.
        final Transition transition = find(machine.getState(), event);
        if (transition == null) {
            // This is thrown before anything is queued, so no handler runs for an event that has
            // no transition.
            throw new InvalidEventException("No transition from " + machine.getState() + " on " + event);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                handle(leaveHandlers.get(transition.getFrom()), machine);
                // The state changes before the event and enter handlers run, so those handlers
                // already see the target state.
                machine.setState(transition.getTo());
                machine.setLastEvent(event);
                handle(eventHandlers.get(event), machine);
                handle(enterHandlers.get(transition.getTo()), machine);
                // A target with no outgoing transitions is terminal: for example, a state that
                // appears only as a "to" marks the machine finished on entry.
                if (getTransitions(transition.getTo()).isEmpty()) {
                    machine.markFinished();
                }
            }
        });
    }

    public List<Transition> getTransitions(State state) {
        List<Transition> result = new ArrayList<>();
        for (Transition transition : transitions) {
            // States are compared by reference, not with equals, and a state with no transitions
            // gives an empty list.
            if (transition.getFrom() == state) {
                result.add(transition);
            }
        }
        return result;
    }

    private Transition find(State state, Event event) {
        for (Transition transition : getTransitions(state)) {
            if (transition.getEvent() == event) {
                return transition;
            }
        }
        return null;
    }

    private void handle(FlowHandler<? super M> handler, M machine) {
        // A missing handler is skipped, and an exception from a handler is logged at debug level
        // and then dropped.
        if (handler != null) {
            try {
                handler.handle(machine);
            } catch (Exception e) {
                logger.d("Handler failed on " + machine, e);
            }
        }
    }
}
