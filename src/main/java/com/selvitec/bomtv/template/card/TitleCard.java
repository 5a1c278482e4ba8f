/*
 * Inflates a section heading and exposes only its text view. setTitle returns the card, so calls
 * can be chained.
 */
package com.selvitec.bomtv.template.card;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvitec.bomtv.R;

public class TitleCard {

    private TextView textview;

    public TitleCard(ViewGroup parent) {
        // Only the view with id text1 is kept; getBaseView returns that view, not the inflated
        // root.
        textview = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.t_card_title, parent, false).findViewById(R.id.text1);
    }

    public View getBaseView() {
        return textview;
    }

    public TitleCard setTitle(String title) {
        textview.setText(title);
        return this;
    }
}
