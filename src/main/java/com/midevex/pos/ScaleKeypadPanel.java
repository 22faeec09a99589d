/*
 * Builds a vertical panel with a 4×3 keypad and three read-only fields for weight, rate and total.
 * Each key is forwarded as its label to keyPressed, and taps on the rate field go to openKeyboard.
 * None of the fields accept keyboard input; the owner writes their text through the weight, rate
 * and total views it can reach. editable turns the keys and the rate tap on or off, and draft
 * shows or hides a helper hint under the rate box. The panel starts locked.
 */
package com.midevex.pos;

import android.content.Context;
import android.content.res.Configuration;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.widget.TextViewCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Owns only scale-local rate-entry presentation. It contains no transport, network, or sale state. */
final class ScaleKeypadPanel extends LinearLayout {
    /**
     * Package-visible so the owning screen can set the shown values directly.
     */
    final TextInputEditText weight, rate, total;
    final TextInputLayout rateBox;
    private final List<MaterialButton> keys = new ArrayList<>();
    /**
     * Holds the last draft state, so the helper text is only reset when that state actually
     * changes.
     */
    private boolean editing;

    ScaleKeypadPanel(Context context, String unit, Consumer<String> keyPressed, Runnable openKeyboard) {
        super(context);
        setOrientation(VERTICAL);

        // The four rows in display order; the backspace glyph is sent to keyPressed as-is on a
        // short tap.
        String[][] rows = {{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {".", "0", "⌫"}};
        for (String[] row : rows) {
            LinearLayout line = new LinearLayout(context);
            addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            for (String key : row) {
                MaterialButton button = new MaterialButton(context, null,
                        com.google.android.material.R.attr.materialButtonOutlinedStyle);
                button.setText(key);
                button.setAllCaps(false);
                button.setTextSize(22);
                button.setMinWidth(0);
                button.setMinimumWidth(0);
                button.setMinHeight(0);
                button.setMinimumHeight(0);
                button.setCornerRadius(dp(8));
                button.setInsetTop(0);
                button.setInsetBottom(0);
                // Zero width with weight 1 splits each row into three equal cells; the 46dp height
                // becomes 40dp in landscape through dp.
                LayoutParams cell = new LayoutParams(0, dp(46), 1);
                cell.setMargins(dp(3), dp(2), dp(3), dp(2));
                line.addView(button, cell);
                button.setOnClickListener(ignored -> keyPressed.accept(key));
                if ("⌫".equals(key)) {
                    button.setContentDescription(tr("Delete rate digit; hold to clear",
                            "قیمت کا ہندسہ مٹائیں؛ مکمل صاف کرنے کے لیے دبائے رکھیں"));
                    // A long press on backspace sends "clear" instead. Returning true consumes the
                    // press, so the click listener does not also fire.
                    button.setOnLongClickListener(ignored -> {
                        keyPressed.accept("clear");
                        return true;
                    });
                }
                keys.add(button);
            }
        }

        LinearLayout fields = new LinearLayout(context);
        LayoutParams fieldRow = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        fieldRow.topMargin = dp(8);
        addView(fields, fieldRow);
        TextInputLayout weightBox = field(fields, tr("Weight", "وزن") + " (" + unit + ")");
        weight = (TextInputEditText) weightBox.getEditText();
        rateBox = field(fields, tr("Rate", "قیمت") + " Rs/" + unit);
        rate = (TextInputEditText) rateBox.getEditText();
        // The rate field only reacts when editable has made it clickable.
        rate.setOnClickListener(ignored -> openKeyboard.run());
        TextInputLayout totalBox = field(fields, tr("Total", "کل") + " Rs");
        total = (TextInputEditText) totalBox.getEditText();
        // The panel starts locked until the owner enables it.
        editable(false);
    }

    private TextInputLayout field(LinearLayout row, String hint) {
        TextInputLayout box = new TextInputLayout(getContext());
        box.setHint(hint);
        box.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_OUTLINE);
        box.setBoxCornerRadii(dp(8), dp(8), dp(8), dp(8));
        LayoutParams boxParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
        boxParams.setMargins(dp(3), 0, dp(3), 0);
        row.addView(box, boxParams);
        TextInputEditText input = new TextInputEditText(getContext());
        input.setSingleLine(true);
        // Turning off the soft keyboard, the key listener, focus and the cursor means the text
        // changes only through setText.
        input.setShowSoftInputOnFocus(false);
        input.setInputType(InputType.TYPE_NULL);
        input.setKeyListener(null);
        input.setFocusable(false);
        input.setCursorVisible(false);
        // Saved state is turned off, so a rebuilt panel shows "—" instead of restored old values.
        input.setSaveEnabled(false);
        input.setPadding(dp(9), dp(14), dp(6), dp(12));
        input.setText("—");
        input.setTextSize(20);
        // Long values shrink from 20sp down to 12sp in 1sp steps instead of being cut off.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(input, 12, 20, 1, TypedValue.COMPLEX_UNIT_SP);
        // The 60dp field height becomes 52dp in landscape through dp.
        box.addView(input, new LayoutParams(LayoutParams.MATCH_PARENT, dp(60)));
        return box;
    }

    void editable(boolean value) {
        for (View key : keys) key.setEnabled(value);
        // Only the rate field's clickability changes; the weight and total fields are never
        // interactive.
        rate.setClickable(value);
    }

    void draft(boolean value) {
        // Calling it again with the same value does not reset the helper text.
        if (editing == value) return;
        editing = value;
        rateBox.setHelperText(value ? tr("Before tax · save", "ٹیکس سے پہلے · محفوظ کریں") : null);
    }

    private int dp(int value) {
        // Landscape uses shorter keys and fields.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Only the exact values 46 and 60 are remapped, for example 46 becomes 40; margins and
            // radii such as 3 or 8 pass through unchanged. Orientation is read at the moment of
            // the call, so the sizes are fixed when the panel is built.
            if (value == 46) value = 40;
            if (value == 60) value = 52;
        }
        return NativeCustomerUi.dp(getContext(), value);
    }
    private String tr(String english, String urdu) { return NativeCustomerUi.tr(getContext(), english, urdu); }
}
