package com.selvitec.bomtv.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.selvitec.bomtv.R;
import com.selvitec.bomtv.TemplateCreateActivity;
import com.selvitec.bomtv.template.Template;
import com.selvitec.bomtv.template.card.TemplateCard;
import com.selvitec.bomtv.template.card.TitleCard;
import com.selvitec.bomtv.template.card.VideoCard;

import java.util.ArrayList;

/**
 * Edit screen for video items. Each item gets a title card followed by one video card, made from
 * the item's skin selector sub-item and its "xml" data sub-item.
 */
public class TemplateVideoFragment extends Fragment {

    public static final String TAG = TemplateVideoFragment.class.getSimpleName();
    private static final String ARGS_ITEMS = "ARGS_ITEMS";

    /**
     * The two lists are filled together, so row i of the picker list names card i.
     */
    private ArrayList<VideoCard> mVideoCards = new ArrayList<>();
    private ArrayList<String> mVideoTitles = new ArrayList<>();
    /**
     * The card whose skin picker was opened last, which gets the picker's result.
     */
    private VideoCard mPickerCard;

    /**
     * The items are passed as a parcelable array, so the items this screen edits are the ones read
     * back from the arguments.
     */
    public static Fragment createFragment(Template.Item... items) {
        Bundle args = new Bundle();
        args.putParcelableArray(ARGS_ITEMS, items);

        Fragment fragment = new TemplateVideoFragment();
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
        // getParcelableArray hands back a Parcelable[], so toItems turns it back into items.
        final Template.Item[] items = TemplateTextFragment.toItems(getArguments().getParcelableArray(ARGS_ITEMS));

        assert items != null;
        for (Template.Item item : items){

            // The "xml" sub-item holds the card's values; the other visible one selects the skin.
            Template.SubItem selector = null;
            Template.SubItem data = null;
            // The last "xml" sub-item wins. The first sub-item that is neither "xml" nor "hidden"
            // is the selector, and a null type also counts as a selector.
            for (Template.SubItem subitem : item.getSubItems()){
                String type = subitem.getMap().get("type");
                if ("xml".equals(type)){
                    data = subitem;
                }else if (!"hidden".equals(type) && selector == null){
                    selector = subitem;
                }
            }
            // Items without both sub-items get no card.
            if (selector == null || data == null){
                // Such an item gets no title card either.
                continue;
            }

            //title
            layout.addView(new TitleCard(layout)
                    .setTitle(item.getTitle())
                    .getBaseView());

            //video
            VideoCard card = new VideoCard(this, layout, selector, data);
            layout.addView(card.getBaseView());
            mVideoCards.add(card);
            // The title is added at the same index as its card.
            mVideoTitles.add(item.getTitle());
        }

        //title right second button
        if (!mVideoCards.isEmpty()){
            ((TemplateCreateActivity) getActivity()).setTitleRightSecondButton(R.string.template_create_video_picker, new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // One card opens its picker at once; several cards are chosen from a list of
                    // their item titles first.
                    if (mVideoCards.size() == 1){
                        // With a single card there is nothing to choose, so index 0 is opened at
                        // once.
                        openVideoPicker(0, v);
                    }else{
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.template_create_video_picker)
                                .setItems(mVideoTitles.toArray(new String[mVideoTitles.size()]), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // i is the tapped row. Titles were added alongside the
                                        // cards, so it is the card's index even when two titles
                                        // are the same.
                                        openVideoPicker(i, v);
                                    }
                                })
                                .show();
                    }
                }
            });
        }

        //title right button
        ((TemplateCreateActivity) getActivity()).setTitleRightButton(R.string.complete, TemplateTextFragment.createCompleteListener(this, items));
    }

    /**
     * Remembers the card before opening its picker, so the result goes back to that card.
     */
    private void openVideoPicker(int index, View v) {
        // The index is always below mVideoCards.size(), because it is either 0 or a row of the
        // title list.
        mPickerCard = mVideoCards.get(index);
        mPickerCard.getVideoPickerListener().onClick(v);
    }

    /**
     * A picker result goes to the card that opened it. Image selector and cropper results are
     * handled once by the shared handler, which finds the image card by request code or tag.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Picker results go only to the card that opened the picker. If none is remembered, for
        // example after the view was destroyed, the result is dropped.
        if (requestCode == VideoCard.REQUEST_CODE){
            if (mPickerCard != null){
                mPickerCard.parseActivityResult(requestCode, resultCode, data);
            }
        }else{
            // Every other request code goes to the shared handler for the image cards.
            TemplateCard.parseActivityResult(requestCode, resultCode, data, this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each card's network task is cancelled before the lists are cleared, because afterwards
        // nothing refers to the cards.
        for (VideoCard card : mVideoCards){
            card.cancelNetworkTask();
        }
        // A later view starts with its own cards.
        mVideoCards.clear();
        mVideoTitles.clear();
        // A picker result arriving after this is dropped by the null check in onActivityResult.
        mPickerCard = null;
        TemplateCreateActivity activity = (TemplateCreateActivity) getActivity();
        // Both title buttons set in onViewCreated are reset, so the next screen does not keep this
        // fragment's listeners.
        activity.setTitleRightButton("", null);
        activity.setTitleRightSecondButton("", null);
    }
}
