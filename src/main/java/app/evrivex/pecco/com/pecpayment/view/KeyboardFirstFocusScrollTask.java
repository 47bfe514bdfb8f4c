package app.evrivex.pecco.com.pecpayment.view;

/**
 * Scrolls to the scroll view's bottom coordinate. The x position stays 0.
 */
class KeyboardFirstFocusScrollTask implements Runnable {
    final KeyboardFirstFocusListener focusListener;

    KeyboardFirstFocusScrollTask(KeyboardFirstFocusListener focusListener) {
        this.focusListener = focusListener;
    }

    @Override
    public void run() {
        PaymentScrollView.scrollView.scrollTo(0, PaymentScrollView.scrollView.getBottom());
    }
}
