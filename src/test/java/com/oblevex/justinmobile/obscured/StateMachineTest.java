/*
 * Exercises the state machine against a three-state door. Each test builds a transition table
 * bound to the shared machine field, fires events at it, and checks the resulting state, flags and
 * handler order. Handlers append to the log list, so the list's order is the order in which the
 * machine called them. One test checks the serial executor on its own: it queues tasks submitted
 * from a running task, and it keeps working after a task throws.
 */
package com.oblevex.justinmobile.obscured;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StateMachineTest {

    private enum Door implements State { CLOSED, OPEN, GONE }

    private enum Act implements Event { open, close, remove }

    private final List<String> log = new ArrayList<>();
    private final StateMachine machine = new StateMachine();

    private FlowHandler<StateMachine> note(final String what) {
        return new FlowHandler<StateMachine>() {
            @Override
            public void handle(StateMachine context) {
                log.add(what);
            }
        };
    }

    /**
     * Builds the table CLOSED --open--> OPEN, from which close leads back to CLOSED and remove
     * leads to GONE. It runs on a SerialExecutor and starts on the shared machine, so callers can
     * add handlers to the returned table before firing.
     */
    private TransitionTable<StateMachine> door() {
        TransitionTable<StateMachine> table = Flows.from(Door.CLOSED)
                .transit(Flows.on(Act.open).to(Door.OPEN)
                        .chain(Flows.on(Act.close).to(Door.CLOSED), Flows.on(Act.remove).to(Door.GONE)))
                .executor(new SerialExecutor());
        table.start(false, machine);
        return table;
    }

    @Test
    public void refusedEventThrowsAndSafeTriggerAnswersFalse() {
        door();
        try {
            // close is not allowed from CLOSED, so fire throws and the state must stay CLOSED.
            machine.fire(Act.close);
            fail();
        } catch (InvalidEventException expected) {
            assertEquals(Door.CLOSED, machine.getState());
        }
        // safeTrigger reports a refused event (remove from CLOSED) as false instead of throwing,
        // and an accepted one as true after taking the transition.
        assertFalse(machine.safeTrigger(Act.remove));
        assertTrue(machine.safeTrigger(Act.open));
        assertEquals(Door.OPEN, machine.getState());
    }

    @Test
    public void handlersRunLeaveEventEnterAndNestedEventsAfterTheHandler() throws InvalidEventException {
        // Handlers are expected in the order leave of the old state, then the event, then enter of
        // the new state.
        door().onLeave(Door.CLOSED, note("leave closed"))
                .onEvent(Act.open, note("open"))
                .onEnter(Door.OPEN, new FlowHandler<StateMachine>() {
                    @Override
                    public void handle(StateMachine context) throws InvalidEventException {
                        // The close fired here does not run at once: the SerialExecutor queues it
                        // until this handler returns. So "entered open" is logged before "entered
                        // closed", and the last event ends as close.
                        context.fire(Act.close);
                        log.add("entered open");
                    }
                })
                .onEnter(Door.CLOSED, note("entered closed"));

        machine.fire(Act.open);

        assertEquals(List.of("leave closed", "open", "entered open", "entered closed"), log);
        assertEquals(Act.close, machine.getLastEvent());
    }

    @Test
    public void serialExecutorRunsTasksInOrderAndGoesOnAfterOneThrows() {
        final SerialExecutor executor = new SerialExecutor();
        // Tasks submitted while a task runs are queued and run after it, in submission order.
        executor.execute(() -> {
            executor.execute(() -> log.add("first"));
            executor.execute(() -> log.add("second"));
        });
        try {
            // The exception reaches the caller of execute, and the executor still accepts and runs
            // the next task.
            executor.execute(() -> {
                throw new IllegalStateException();
            });
            fail();
        } catch (IllegalStateException expected) {
            executor.execute(() -> log.add("after"));
        }
        assertEquals(List.of("first", "second", "after"), log);
    }

    @Test
    public void machinesWithTheSameLabelAreEqual() {
        // Equality goes by the label passed to the constructor.
        assertEquals(new StateMachine("door"), new StateMachine("door"));
    }

    @Test
    public void stateWithNoWayOutFinishesTheMachine() throws InvalidEventException {
        door();
        machine.fire(Act.open);
        assertFalse(machine.isFinished());
        // GONE has no way out, so entering it finishes the machine and it stops being active.
        machine.fire(Act.remove);
        assertTrue(machine.isFinished());
        assertFalse(machine.isActive());
    }
}
