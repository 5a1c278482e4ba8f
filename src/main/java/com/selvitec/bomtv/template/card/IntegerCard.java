/*
 * Shows a numeric template field whose value is picked from the inclusive range min to max.
 * Tapping the value row hides the keyboard and opens a dialog. On newer platform levels the dialog
 * holds a NumberPicker; on older ones it holds a plain list of every number. The choice is written
 * both to the on-screen label and to the sub-item's "value" entry as a string.
 */
package com.selvitec.bomtv.template.card;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import androidx.appcompat.app.AlertDialog;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.selvitec.bomtv.R;
import com.selvitec.bomtv.template.Template;

public class IntegerCard extends TemplateCard {

    private View baseView;

    /**
     * min and max are both inclusive; TemplateCard passes 1 to 24 for hours and 0 to 59 for
     * minutes.
     */
    public IntegerCard(final ViewGroup parent, final Template.SubItem subItem, final int min, final int max) {
        super(parent);

        baseView = LayoutInflater.from(getContext()).inflate(R.layout.t_card_picker, parent, false);

        TextView textView = (TextView) baseView.findViewById(R.id.text1);
        textView.setText(subItem.getMap().get("placeholder"));

        final TextView textView2 = (TextView) baseView.findViewById(R.id.text2);
        textView2.setText(subItem.getMap().get("value"));
        // The "default" entry shows as a hint only; it is not stored in "value" unless the user
        // picks it.
        textView2.setHint(subItem.getMap().get("default"));
        baseView.findViewById(R.id.text2_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The keyboard is hidden first, so it does not stay open over the dialog.
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // The dialog width is 300 dp, converted to pixels for this display.
                int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        300,
                        parent.getResources().getDisplayMetrics());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    int value;
                    // The start value comes from the label text, then from the hint, then from
                    // min, each parse failure falling through to the next.
                    try {
                        value = Integer.parseInt(textView2.getText().toString().trim());
                    } catch (Exception e) {
                        try {
                            value = Integer.parseInt(textView2.getHint().toString().trim());
                        } catch (Exception e2) {
                            value = min;
                        }
                    }
                    final NumberPicker picker = new NumberPicker(getContext());
                    picker.setMaxValue(max);
                    picker.setMinValue(min);
                    picker.setValue(value);
                    AlertDialog dialog = new AlertDialog.Builder(getContext())
                            .setView(picker)
                            .setPositiveButton(R.string.confirmation, new DialogInterface.OnClickListener() {
                                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The picked number is stored as a string, the same form the
                                    // label shows.
                                    String value = picker.getValue() + "";
                                    textView2.setText(value);
                                    subItem.getMap().put("value", value);
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                    dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
                } else {
                    // Builds one string for each number in the range; for 0 to 59 that is 60
                    // entries, "0" to "59".
                    final String[] data = new String[max - min + 1];
                    for (int i = 0; i < data.length; i++) {
                        data[i] = (min + i) + "";
                    }

                    AlertDialog dialog = new AlertDialog.Builder(getContext())
                            .setItems(data, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    textView2.setText(data[i]);
                                    subItem.getMap().put("value", data[i]);
                                }
                            })
                            .show();
                    // The list dialog is given a fixed height of 1.5 times its width.
                    dialog.getWindow().setLayout(width, (int) (width * 1.5));
                }
            }
        });
    }

    @Override
    public View getBaseView() {
        return baseView;
    }
}
