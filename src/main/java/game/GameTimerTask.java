/*
 * Runs as a timer task that calls the owning canvas's tick on each firing.
 */
package game;

import java.util.TimerTask;

class GameTimerTask extends TimerTask {
    private final GameCanvas                       owner;
    public GameTimerTask(GameCanvas gameCanvas, main app) {
        owner = gameCanvas;

    }

    public void run() {
        // Catching here keeps an exception from ending the Timer thread, which would stop every
        // later tick.
        try {
            owner.tick();

        } catch (Exception e) {
            System.out.println("E=" + e);
            e.printStackTrace();
        }
    }
}
