package app.evrivex.pecco.com.pecpayment.view;

/**
 * Scrolls to the scroll view's bottom coordinate once the second field is active. The x position
 * stays 0.
 */
class KeyboardSecondFocusScrollTask implements Runnable {
    final KeyboardSecondFocusListener focusListener;

    KeyboardSecondFocusScrollTask(KeyboardSecondFocusListener focusListener) {
        this.focusListener = focusListener;
    }

    @Override
    public void run() {
        PaymentScrollView.scrollView.scrollTo(0, PaymentScrollView.scrollView.getBottom());
    }
}
