/*
 * Builds the card form: four text fields that never open the system keyboard, and a digit keypad
 * added below them that stays hidden until a field takes focus. Every keypad button reports to
 * onClick, which edits whichever field activeField names. The focus handlers set activeField and
 * show the keypad. This class handles the third and fourth fields, and the first two have their
 * own listener classes.
 */
package app.evrivex.pecco.com.pecpayment.view;

import android.content.Context;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * The card form: card number, PIN2, CVV2 and expiry (YYMM), typed on its own digit keypad
 * (keyboardPanel) into the active field, so the system keyboard never shows the card data.
 */
class KeyboardView extends LinearLayout implements View.OnClickListener, View.OnFocusChangeListener {
    EditText firstField, secondField, thirdField, fourthField;
    LinearLayout keyboardPanel;
    /**
     * 1 to 4 select the first to fourth field; any other value, including the initial 0, makes
     * onClick edit the fourth field.
     */
    int activeField;

    KeyboardView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        firstField = addField("شماره کارت", 16, false);
        secondField = addField("رمز دوم", 12, true);
        thirdField = addField("CVV2", 4, true);
        fourthField = addField("تاریخ انقضا (سال و ماه)", 4, false);
        firstField.setOnFocusChangeListener(new KeyboardFirstFocusListener(this));
        firstField.setOnClickListener(new KeyboardFirstClickListener(this));
        secondField.setOnFocusChangeListener(new KeyboardSecondFocusListener(this));
        thirdField.setOnFocusChangeListener(this);
        fourthField.setOnFocusChangeListener(this);
        keyboardPanel = new LinearLayout(context);
        keyboardPanel.setOrientation(VERTICAL);
        keyboardPanel.setVisibility(GONE);
        // Four rows of keys: three rows of three digits, then a row of two holding the arrow
        // (delete) and 0. Each button has weight 1, so the keys split their row's width evenly.
        for (String keys : new String[]{"123", "456", "789", "←0"}) {
            LinearLayout row = new LinearLayout(context);
            for (char key : keys.toCharArray()) {
                Button button = new Button(context);
                button.setText(String.valueOf(key));
                button.setOnClickListener(this);
                row.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            keyboardPanel.addView(row);
        }
        addView(keyboardPanel);
    }

    EditText addField(String hint, int maxLength, boolean secret) {
        EditText field = new EditText(getContext());
        field.setHint(hint);
        // TYPE_NULL keeps the system keyboard from opening for the field, so input comes only from
        // the keypad.
        field.setInputType(InputType.TYPE_NULL);
        // The filter also applies to setText in onClick: with 16 digits already in the card
        // number, a 17th appended digit is cut back off.
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        if (secret) {
            field.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        addView(field);
        return field;
    }

    /**
     * A keypad key: a digit goes at the end of the active field, the arrow deletes the last one.
     */
    @Override
    public void onClick(View key) {
        EditText field = activeField == 1 ? firstField : activeField == 2 ? secondField : activeField == 3 ? thirdField : fourthField;
        String text = field.getText().toString();
        String digit = ((Button) key).getText().toString();
        // On an empty field Math.max keeps the substring at (0, 0) instead of throwing; for "1234"
        // the arrow leaves "123".
        field.setText(digit.equals("←") ? text.substring(0, Math.max(0, text.length() - 1)) : text + digit);
    }

    /**
     * Makes the third or fourth field active, as the first two fields' handlers do for theirs.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            return;
        }
        keyboardPanel.setVisibility(VISIBLE);
        // Only the third and fourth fields register this listener, so any view other than the
        // third counts as the fourth.
        activeField = view == thirdField ? 3 : 4;
        for (EditText field : new EditText[]{firstField, secondField, thirdField, fourthField}) {
            // The focused field's text and hint turn blue, and the other three turn grey.
            int color = Color.parseColor(field == view ? "#039BE5" : "#616161");
            field.setHintTextColor(color);
            field.setTextColor(color);
            field.setEnabled(field != view);
        }
    }
}
