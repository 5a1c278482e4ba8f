/*
 * Shows a labelled single-line text field for a template entry, with the keyboard type chosen by
 * the caller. Every edit is trimmed and written to the sub-item's "value" entry. The "default"
 * entry appears only as a hint.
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

public class ShortTextCard extends TemplateCard {

    private View baseView;

    public ShortTextCard(ViewGroup parent, final Template.SubItem subItem, int type) {
        super(parent);

        baseView = LayoutInflater.from(getContext()).inflate(R.layout.t_card_short_text, parent, false);

        TextView textView = (TextView) baseView.findViewById(R.id.text1);
        textView.setText(subItem.getMap().get("placeholder"));

        EditText editText = (EditText) baseView.findViewById(R.id.edit1);
        // TemplateCard passes TYPE_CLASS_NUMBER for the phone keys and TYPE_CLASS_TEXT for all
        // other keys that reach the default branch.
        editText.setInputType(type);
        editText.setHint(subItem.getMap().get("default"));
        editText.setText(subItem.getMap().get("value"));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The trimmed text replaces "value" on every change, so the map always holds the
                // latest edit.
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
