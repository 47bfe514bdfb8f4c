package app.evrivex.pecco.com.pecpayment.view;

/**
 * Runs one frame of the error-mark animation. Invalidate only queues the redraw, so that draw uses
 * the advanced progress.
 */
class ErrorMarkTicker implements Runnable {
    final ErrorMarkView view;

    ErrorMarkTicker(ErrorMarkView view) {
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
