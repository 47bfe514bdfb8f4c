/*
 * Runnable that scrolls the static PaymentScrollView.scrollView to x 0 and to a y equal to its own
 * getBottom(), the bottom edge in its parent.
 */
package app.evrivex.pecco.com.pecpayment.view;

class KeyboardFirstScrollTask implements Runnable {
    final KeyboardFirstFocusListener focusListener;

    KeyboardFirstScrollTask(KeyboardFirstFocusListener focusListener) {
        this.focusListener = focusListener;
    }

    @Override
    public void run() {
        PaymentScrollView.scrollView.scrollTo(0, PaymentScrollView.scrollView.getBottom());
    }
}
