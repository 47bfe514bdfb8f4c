/*
 * Click handler that makes the first of the KeyboardView's four fields the active one. It shows
 * the keyboard panel, sets the text and hint of the other three fields to grey and of the first to
 * blue, and sets activeField to 1. It then posts a scroll of the shared payment scroll view and
 * disables the first field while enabling the other three.
 */
package app.evrivex.pecco.com.pecpayment.view;

import android.graphics.Color;
import android.view.View;

class KeyboardFirstClickListener implements View.OnClickListener {

    final KeyboardView view;

    KeyboardFirstClickListener(KeyboardView view) {
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        this.view.keyboardPanel.setVisibility(View.VISIBLE);
        this.view.secondField.setHintTextColor(Color.parseColor("#616161"));
        this.view.thirdField.setHintTextColor(Color.parseColor("#616161"));
        this.view.fourthField.setHintTextColor(Color.parseColor("#616161"));
        this.view.secondField.setTextColor(Color.parseColor("#616161"));
        this.view.thirdField.setTextColor(Color.parseColor("#616161"));
        this.view.fourthField.setTextColor(Color.parseColor("#616161"));
        this.view.firstField.setHintTextColor(Color.parseColor("#039BE5"));
        this.view.firstField.setTextColor(Color.parseColor("#039BE5"));
        this.view.activeField = 1;
        // Posted rather than run directly, so the scroll runs later from the UI thread's message
        // queue.
        PaymentScrollView.scrollView.post(new KeyboardSecondScrollTask(this));
        this.view.firstField.setEnabled(false);
        this.view.secondField.setEnabled(true);
        this.view.thirdField.setEnabled(true);
        this.view.fourthField.setEnabled(true);
    }
}
