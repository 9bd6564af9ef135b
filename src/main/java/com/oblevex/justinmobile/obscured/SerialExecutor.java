package com.oblevex.justinmobile.obscured;

import java.util.ArrayList;
import java.util.concurrent.Executor;

public class SerialExecutor implements Executor {
    private ArrayList<Runnable> queue = new ArrayList<Runnable>();
    private boolean running = false;

    @Override
    public void execute(Runnable r) {
        queue.add(r);
        if (!running) {
            while (!queue.isEmpty()) {
                // Nested execute calls made while a task runs only enqueue. The loop takes tasks
                // from the front, so they run in the order they were submitted.
                Runnable next = queue.remove(0);
                running = true;
                try {
                    next.run();
                } finally {
                    running = false;
                }
            }
        }
    }
}
