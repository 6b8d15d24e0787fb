/*
 * Wraps a Runnable with a done flag and the shared monitor AppDisplay.lock, so one thread can run
 * the task while another waits for it through timed waits on that monitor.
 */
package unnamed;

final class WaitingTask implements Runnable {
    private boolean done;
    private Runnable task;
    private int mode;

    {
        this.done = false;
    }

    public WaitingTask(Runnable task, int insert) {
        this.task = task;
        this.mode = 0;
    }

    public final boolean isDone() {
        return done;
    }

    /**
     * Mode is always 0 from the constructor. That mode runs the task, then, even when the task
     * throws, sets done and wakes the threads waiting on AppDisplay.lock.
     */
    public final void run() {
        switch (this.mode) {
            case 0: {
                try {
                    task.run();
                } finally {
                    done = true;
                    synchronized (AppDisplay.lock) {
                        AppDisplay.lock.notifyAll();
                    }
                }
                break;
            }
            case 1: {
                try {
                    task.run();
                } catch (RuntimeException ignored) {
                    ;
                }
                break;
            }
            case 2: {
                // Waits in 40 ms slices and rechecks done after each, so a notify sent before this
                // wait began delays the exit by at most one slice.
                while (!done) {
                    synchronized (AppDisplay.lock) {
                        try {
                            AppDisplay.lock.wait(40);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}
