package com.selvitec.bomtv.fragment;

import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.selvitec.bomtv.R;
import com.selvitec.bomtv.TemplateCreateActivity;
import com.selvitec.bomtv.template.Template;
import com.selvitec.bomtv.template.card.ImageCard;
import com.selvitec.bomtv.template.card.TemplateCard;
import com.selvitec.bomtv.template.card.TitleCard;

/**
 * Edit screen for picture items. Each item gets a title card followed by one image card for each
 * sub-item.
 */
public class TemplateImageFragment extends Fragment {

    public static final String TAG = TemplateImageFragment.class.getSimpleName();
    private static final String ARGS_ITEMS = "ARGS_ITEMS";

    /**
     * The items are passed as a parcelable array, so the items this screen edits are the ones read
     * back from the arguments.
     */
    public static Fragment createFragment(Template.Item... items) {
        Bundle args = new Bundle();
        args.putParcelableArray(ARGS_ITEMS, items);

        Fragment fragment = new TemplateImageFragment();
        // The items are read back from the arguments, which survive re-creation of the fragment,
        // rather than kept in a field.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.t_fragment_write, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Cards are appended in item order to this container of the shared t_fragment_write
        // layout.
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.linearLayout);
        // getParcelableArray hands back a Parcelable[], which cannot be cast straight to
        // Template.Item[], so toItems turns it back into items.
        final Template.Item[] items = TemplateTextFragment.toItems(getArguments().getParcelableArray(ARGS_ITEMS));

        assert items != null;
        for (Template.Item item : items){

            //title
            layout.addView(new TitleCard(layout)
                    .setTitle(item.getTitle())
                    .getBaseView());

            //image
            for (Template.SubItem subitem : item.getSubItems()){
                // Each card opens the image selector from this fragment, so the results come back
                // to onActivityResult here.
                ImageCard card = TemplateCard.createImageCard(layout, subitem, this);
                // Sub-items with no image card are skipped.
                if (card != null){
                    // The image cards follow their item's title card in sub-item order.
                    layout.addView(card.getBaseView());
                }
            }

        }

        //title right button
        ((TemplateCreateActivity) getActivity()).setTitleRightButton(R.string.complete, TemplateTextFragment.createCompleteListener(this, items));
    }

    /**
     * Both the image selector result and the cropper result it leads to are handled by the shared
     * handler, which finds the card by request code or tag.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        TemplateCard.parseActivityResult(requestCode, resultCode, data, this);
    }

    @Override
    public void onDestroyView() {
        // The title button set in onViewCreated is reset once the view is gone, so a later screen
        // does not keep this fragment's complete listener.
        super.onDestroyView();
        ((TemplateCreateActivity) getActivity()).setTitleRightButton("", null);
    }
}
