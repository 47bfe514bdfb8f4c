/*
 * Focus handler that makes the second of the KeyboardView's four fields active. It shows the
 * keyboard panel, greys the text and hints of fields one, three and four, turns the second blue
 * and sets activeField to 2. It then posts KeyboardSecondFocusScrollTask on the shared scroll
 * view, disables the second field and enables the other three.
 */
package app.evrivex.pecco.com.pecpayment.view;

import android.graphics.Color;
import android.view.View;

class KeyboardSecondFocusListener implements View.OnFocusChangeListener {
    final KeyboardView view;

    KeyboardSecondFocusListener(KeyboardView view) {
        this.view = view;
    }

    /**
     * hasFocus is ignored, so these steps run on both focus gain and focus loss; this.view is the
     * KeyboardView, not the parameter.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        this.view.keyboardPanel.setVisibility(View.VISIBLE);
        this.view.firstField.setHintTextColor(Color.parseColor("#616161"));
        this.view.thirdField.setHintTextColor(Color.parseColor("#616161"));
        this.view.fourthField.setHintTextColor(Color.parseColor("#616161"));
        this.view.firstField.setTextColor(Color.parseColor("#616161"));
        this.view.thirdField.setTextColor(Color.parseColor("#616161"));
        this.view.fourthField.setTextColor(Color.parseColor("#616161"));
        this.view.secondField.setHintTextColor(Color.parseColor("#039BE5"));
        this.view.secondField.setTextColor(Color.parseColor("#039BE5"));
        this.view.activeField = 2;
        PaymentScrollView.scrollView.post(new KeyboardSecondFocusScrollTask(this));
        this.view.secondField.setEnabled(false);
        this.view.firstField.setEnabled(true);
        this.view.thirdField.setEnabled(true);
        this.view.fourthField.setEnabled(true);
    }
}
