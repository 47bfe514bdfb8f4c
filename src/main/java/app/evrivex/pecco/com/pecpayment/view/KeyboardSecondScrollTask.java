/*
 * Runnable, posted by KeyboardFirstClickListener, that scrolls PaymentScrollView.scrollView to x 0
 * and y equal to its getBottom() value.
 */
package app.evrivex.pecco.com.pecpayment.view;

class KeyboardSecondScrollTask implements Runnable {
    final KeyboardFirstClickListener clickListener;

    KeyboardSecondScrollTask(KeyboardFirstClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void run() {
        PaymentScrollView.scrollView.scrollTo(0, PaymentScrollView.scrollView.getBottom());
    }
}
