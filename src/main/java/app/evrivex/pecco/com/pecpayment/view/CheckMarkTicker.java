package app.evrivex.pecco.com.pecpayment.view;

/**
 * Runs one frame of the check-mark animation. Invalidate only queues a redraw, so that draw sees
 * the progress already advanced here.
 */
class CheckMarkTicker implements Runnable {
    final CheckMarkView view;

    CheckMarkTicker(CheckMarkView view) {
        this.view = view;
    }

    @Override
    public void run() {
        // redraw, advance the animation by one step and schedule the next frame
        this.view.invalidate();
        this.view.progress += this.view.step;
        this.view.scheduleNextFrame();
    }
}
