/*
 * Runnable whose run starts the animation of the ErrorMarkView it was built with.
 */
package app.evrivex.pecco.com.pecpayment.view;

class ErrorMarkStarter implements Runnable {
    final ErrorMarkView view;

    ErrorMarkStarter(ErrorMarkView view) {
        this.view = view;
    }

    @Override
    public void run() {
        this.view.startAnimation();
    }
}
