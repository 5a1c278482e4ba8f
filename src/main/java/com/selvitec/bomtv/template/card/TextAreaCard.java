/*
 * Shows a text area for a template entry with two ways to fill it: typing, or picking a preset
 * line from a dialog built from the sub-item's string list. Picking a line puts it into the edit
 * text, whose watcher then writes the trimmed text to the "value" entry, so both ways reach the
 * map by one path.
 */
package com.selvitec.bomtv.template.card;

import android.content.DialogInterface;
import androidx.appcompat.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.selvitec.bomtv.R;
import com.selvitec.bomtv.template.Template;

public class TextAreaCard extends TemplateCard {

    private View baseView;
    private EditText editText;

    public TextAreaCard(ViewGroup parent, final Template.SubItem subItem) {
        super(parent);
        final String title = subItem.getMap().get("placeholder");

        baseView = LayoutInflater.from(getContext()).inflate(R.layout.t_card_text_area, parent, false);

        TextView textView = (TextView) baseView.findViewById(R.id.text1);
        // Both labels join the "placeholder" title with a fixed string, one for writing and one
        // for choosing.
        textView.setText(title + getContext().getString(R.string.template_create_picture_write));
        textView = (TextView) baseView.findViewById(R.id.text2);
        textView.setText(title + getContext().getString(R.string.template_create_picture_select));

        // 16 dp of padding is added on every side of each list row in the dialog.
        final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                16,
                parent.getResources().getDisplayMetrics());

        baseView.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(getContext())
                        .setTitle(title)
                        .setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, subItem.getStrList()) {
                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                View view = super.getView(position, convertView, parent);
                                view.setPadding(padding, padding, padding, padding);
                                return view;
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // setText fires the watcher below, which stores the chosen line in
                                // "value".
                                editText.setText(subItem.getStrList().get(i));
                            }
                        })
                        .show();
            }
        });

        // The field is assigned after the button listener is made; that listener reads it only on
        // a click, after construction ends.
        editText = (EditText) baseView.findViewById(R.id.edit1);
        // The stored value is set before the watcher is added, so loading it does not write it
        // back.
        editText.setText(subItem.getMap().get("value"));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                subItem.getMap().put("value", charSequence.toString().trim());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    @Override
    public View getBaseView() {
        return baseView;
    }
}
