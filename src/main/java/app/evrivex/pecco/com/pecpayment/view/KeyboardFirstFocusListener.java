/*
 * Focus handler that makes the first of the KeyboardView's four fields active. Its steps match
 * KeyboardFirstClickListener: it shows the keyboard panel, greys fields two to four, turns the
 * first blue and sets activeField to 1. It then posts a scroll task, disables the first field and
 * enables the rest.
 */
package app.evrivex.pecco.com.pecpayment.view;

import android.graphics.Color;
import android.view.View;

class KeyboardFirstFocusListener implements View.OnFocusChangeListener {
    final KeyboardView view;

    KeyboardFirstFocusListener(KeyboardView view) {
        this.view = view;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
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
        PaymentScrollView.scrollView.post(new KeyboardFirstScrollTask(this));
        this.view.firstField.setEnabled(false);
        this.view.secondField.setEnabled(true);
        this.view.thirdField.setEnabled(true);
        this.view.fourthField.setEnabled(true);
    }
}
