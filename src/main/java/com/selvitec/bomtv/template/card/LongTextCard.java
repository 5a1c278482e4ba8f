/*
 * Shows a labelled multi-line text field for a template entry and writes each edit straight into
 * the sub-item's "value" entry. The stored value is the trimmed text, but the field on screen
 * keeps what was typed.
 */
package com.selvitec.bomtv.template.card;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selvitec.bomtv.R;
import com.selvitec.bomtv.template.Template;

public class LongTextCard extends TemplateCard {
    private View baseView;

    public LongTextCard(ViewGroup parent, final Template.SubItem subItem) {
        super(parent);

        baseView = LayoutInflater.from(getContext()).inflate(R.layout.t_card_long_text, parent, false);

        TextView textView = (TextView) baseView.findViewById(R.id.text1);
        textView.setText(subItem.getMap().get("placeholder"));

        EditText editText = (EditText) baseView.findViewById(R.id.edit1);
        editText.setHint(subItem.getMap().get("default"));
        // The stored value is set before the watcher is added, so loading it does not write it
        // back.
        editText.setText(subItem.getMap().get("value"));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Runs on every keystroke; trimming means leading and trailing spaces never reach
                // the map.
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
