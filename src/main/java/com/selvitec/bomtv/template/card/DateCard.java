/*
 * Builds a picker row from one sub-item's map: "placeholder" labels the row, "value" fills the
 * shown date and "default" becomes its hint. A tap on the row hides the keyboard, opens a date
 * dialog at the best starting date it can parse, and on confirm writes the new date both to the
 * shown text and back into that same map. Nothing is kept apart from the view, so the sub-item
 * itself carries the edit to whatever reads it later.
 */
package com.selvitec.bomtv.template.card;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.TextView;

import com.selvitec.bomtv.R;
import com.selvitec.bomtv.template.Template;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Form card for a date, chosen in a date dialog and stored as text in "value" as yyyy-MM-dd.
 */
public class DateCard extends TemplateCard {

    /**
     * Inflated once in the constructor and handed out by getBaseView; the card never adds it to
     * the parent itself.
     */
    private View baseView;

    public DateCard(final ViewGroup parent, final Template.SubItem subItem) {
        super(parent);

        // attachToRoot is false, so the parent only supplies layout params and the caller adds the
        // view, as the fragments do with layout.addView(card.getBaseView()).
        baseView = LayoutInflater.from(getContext()).inflate(R.layout.t_card_picker, parent, false);

        TextView textView = (TextView) baseView.findViewById(R.id.text1);
        textView.setText(subItem.getMap().get("placeholder"));

        final TextView textView2 = (TextView) baseView.findViewById(R.id.text2);
        // With no "value" in the map the text is empty, so the "default" hint set next is what
        // shows.
        textView2.setText(subItem.getMap().get("value"));
        textView2.setHint(subItem.getMap().get("default"));
        baseView.findViewById(R.id.text2_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides a keyboard left open by another field before the dialog covers the screen.
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // The starting date comes from the shown value, then the "default" hint, then
                // today, whichever first parses as yyyy-MM-dd.
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                // Strict parsing rejects a value such as 2015-13-40 instead of rolling it into a
                // later date, so that value falls through to the next source.
                format.setLenient(false);
                try {
                    // An empty text throws a ParseException here, and a missing hint in the next
                    // step throws too; catching Exception covers both, so the dialog always opens.
                    calendar.setTime(format.parse(textView2.getText().toString().trim()));
                } catch (Exception e) {
                    try {
                        calendar.setTime(format.parse(textView2.getHint().toString().trim()));
                    } catch (Exception e2) {
                        calendar = Calendar.getInstance();
                    }
                }

                // The dialog takes the month 0-based, as Calendar.MONTH already gives it, so no
                // shift is needed on the way in.
                new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // The month comes 0-based, so May 20, 2015 gives "2015-05-20".
                        String value = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, dayOfMonth);
                        textView2.setText(value);
                        // The sub-item's own map is changed, so the edit lives in the template
                        // data and not only in the view.
                        subItem.getMap().put("value", value);
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
                        .show();
            }
        });
    }

    @Override
    public View getBaseView() {
        return baseView;
    }
}
