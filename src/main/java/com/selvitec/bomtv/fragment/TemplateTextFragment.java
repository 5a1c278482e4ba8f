/*
 * Text editing screen for a group of template items. For each item it adds a title card, followed
 * by a text card for each sub-item that TemplateCard.createTextCard returns a card for, into a
 * vertical layout. While the view exists, the activity's title bar shows a Complete button that
 * validates all items and goes back when none fail. The button is cleared again in onDestroyView,
 * and the keyboard is hidden whenever the screen pauses.
 */
package com.selvitec.bomtv.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.selvitec.bomtv.R;
import com.selvitec.bomtv.TemplateCreateActivity;
import com.selvitec.bomtv.template.Template;
import com.selvitec.bomtv.template.card.TemplateCard;
import com.selvitec.bomtv.template.card.TitleCard;

import java.util.Arrays;

public class TemplateTextFragment extends Fragment {

    /**
     * Back stack name used when the confirm screen adds this fragment.
     */
    public static final String TAG = TemplateTextFragment.class.getSimpleName();
    private static final String ARGS_ITEMS = "ARGS_ITEMS";

    /**
     * Takes varargs, so the confirm screen can pass its item array directly; the items travel as a
     * parcelable array in the arguments.
     */
    public static Fragment createFragment(Template.Item... items) {
        Bundle args = new Bundle();
        args.putParcelableArray(ARGS_ITEMS, items);

        Fragment fragment = new TemplateTextFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.t_fragment_write, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.linearLayout);
        // The arguments hold the items as a Parcelable[], which toItems turns back into Item[].
        final Template.Item[] items = toItems(getArguments().getParcelableArray(ARGS_ITEMS));

        assert items != null;
        for (Template.Item item : items){

            //title
            layout.addView(new TitleCard(layout)
                    .setTitle(item.getTitle())
                    .getBaseView());

            //text
            for (Template.SubItem subitem : item.getSubItems()){
                TemplateCard card = TemplateCard.createTextCard(layout, subitem);
                // createTextCard can return null, and such sub-items get no card.
                if (card != null){
                    layout.addView(card.getBaseView());
                }
            }

        }

        //title right button
        ((TemplateCreateActivity) getActivity()).setTitleRightButton(R.string.complete, createCompleteListener(this, items));
    }

    /**
     * The items of the text, picture and video screens. Arguments restored from a parcel give back
     * a plain Parcelable[], so the items are copied into an Item[].
     */
    static Template.Item[] toItems(Parcelable[] parcelables) {
        // Arrays.copyOf with a target array class throws ArrayStoreException if any element is not
        // an Item.
        return Arrays.copyOf(parcelables, parcelables.length, Template.Item[].class);
    }

    /**
     * The title bar's Complete button of the text, picture and video screens: it lists the
     * placeholders of every failed check, or goes back to the confirm screen when none fails.
     */
    static View.OnClickListener createCompleteListener(final Fragment fragment, final Template.Item[] items) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //check
                StringBuilder sb = new StringBuilder();
                for (Template.Item item : items){
                    for (String msg : item.checkValueForString()){
                        // Messages are joined with ", ". For example, failures "A" and "B" give
                        // "A, B", followed by the completion message string.
                        if (sb.length() == 0){
                            sb.append(msg);
                        }else{
                            sb.append(", ").append(msg);
                        }
                    }
                }

                //has failed
                if (sb.length() != 0){
                    Toast.makeText(fragment.getActivity(), sb.toString() + fragment.getString(R.string.template_create_complate_msg), Toast.LENGTH_SHORT).show();
                }else{
                    // With every check passed, going back pops this editor off the back stack and
                    // returns to the confirm screen.
                    fragment.getActivity().onBackPressed();
                }
            }
        };
    }

    @Override
    public void onDestroyView() {
        // After the base teardown, the title bar's right button loses its text and listener, so it
        // does not outlive this screen.
        super.onDestroyView();
        ((TemplateCreateActivity) getActivity()).setTitleRightButton("", null);
    }

    @Override
    public void onPause() {
        super.onPause();
        View view = getView();
        //close keyboard
        if (view != null){
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
