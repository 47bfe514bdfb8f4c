package app.evrivex.pecco.com.pecpayment.view;

import android.content.Context;
import android.widget.ScrollView;

/**
 * Holds the card form. The last one created is kept in scrollView for the keyboard's scroll tasks.
 */
class PaymentScrollView extends ScrollView {
    static PaymentScrollView scrollView;

    PaymentScrollView(Context context) {
        super(context);
        scrollView = this;
    }
}
