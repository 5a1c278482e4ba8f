/*
 * Base class for template cards plus the factories that choose a card for each sub-item.
 * createTextCard picks a card type from the sub-item key. createImageCard gives each image card a
 * unique number, used as both the request code for the image selector and the key in a static
 * registry. parseActivityResult first takes the selector's result and starts the cropper with that
 * number as its tag, then takes the cropper's result and adds the cropped files to the matching
 * card.
 */
package com.selvitec.bomtv.template.card;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import androidx.fragment.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.selvitec.bomtv.ImageCropperActivity;
import com.selvitec.bomtv.ImageSelectorActivity;
import com.selvitec.bomtv.template.Template;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Map;

public abstract class TemplateCard {
    /**
     * Incremented once for each image card created, giving each one a distinct request code.
     */
    private static int tag = 4585;
    //ImageCardList: weakly held, so a card goes with its screen's views and Activity
    private static SparseArray<WeakReference<ImageCard>> mImageCards = new SparseArray<>();

    private Context context;

    public TemplateCard(ViewGroup parent) {
        this.context = parent.getContext();
    }

    public Context getContext() {
        return context;
    }

    public abstract View getBaseView();


    /**
     * Only the exact strings "false" for "required" or "hidden" for "type" hide a card; missing
     * keys count as valid.
     */
    private static boolean validCard(Template.SubItem subItem) {
        if ("false".equals(subItem.getMap().get("required"))
                || "hidden".equals(subItem.getMap().get("type"))) {
            return false;
        }
        return true;
    }

    /**
     * Returns null for a hidden card, so callers must check before adding its view.
     */
    public static TemplateCard createTextCard(ViewGroup parent, Template.SubItem subItem) {
        if (!validCard(subItem)) return null;
        switch (subItem.getKey()) {
            case "s_date":
                return new DateCard(parent, subItem);
            case "s_hour":
                return new IntegerCard(parent, subItem, 1, 24);
            case "s_min":
                return new IntegerCard(parent, subItem, 0, 59);
            case "man_tel":
            case "woman_tel":
            case "hall_tel":
                return new ShortTextCard(parent, subItem, InputType.TYPE_CLASS_NUMBER);
            case "love_text":
            case "thanks_text":
                return new TextAreaCard(parent, subItem);
            case "mb_addr1":
            case "mb_addr2":
                return new LongTextCard(parent, subItem);
            default:
                return new ShortTextCard(parent, subItem, InputType.TYPE_CLASS_TEXT);
        }
    }

    public static ImageCard createImageCard(ViewGroup parent, final Template.SubItem subItem, final Fragment fragment) {
        if (!validCard(subItem)) {
            return null;
        }

        tag++;
        // The index is copied into a final local, so the click listener keeps this card's number
        // even after later cards bump tag.
        final int index = tag;
        final ImageCard card = new ImageCard(parent, subItem);
        card.setOnItemClickListener(new ImageCard.OnItemClickListener() {
            @Override
            public void onItemClick() {
                // The selector is asked for at most max minus the current count images; max falls
                // back to 1 as in ImageCard.
                int count = card.getCount();
                int max;
                try {
                    max = Integer.parseInt(subItem.getMap().get("max"));
                } catch (Exception e) {
                    max = 1;
                }
                Intent intent = ImageSelectorActivity.createIntent(fragment.getActivity(), max - count);
                fragment.startActivityForResult(intent, index);
            }
        });
        // The card is held weakly under its index, so parseActivityResult finds it only while
        // something else still holds the card.
        mImageCards.put(index, new WeakReference<>(card));
        return card;
    }

    /**
     * Only OK results are handled. A null cropper result means the selector returned; otherwise
     * the cropper did.
     */
    public static void parseActivityResult(int requestCode, int resultCode, Intent data, Fragment fragment) {
        if (resultCode == Activity.RESULT_OK) {
            ImageCropperActivity.IntentResult result = ImageCropperActivity.IntentResult.parseActivityResult(requestCode, resultCode, data);
            if (result == null) {//图片选择
                // An unknown request code, or a card already collected, yields null and the result
                // is ignored.
                ImageCard card = mImageCards.get(requestCode, new WeakReference<ImageCard>(null)).get();
                if (card != null) {
                    String[] resultPaths = data.getStringArrayExtra(ImageSelectorActivity.EXTRA_FILE_PATH_ARRAY);
                    assert resultPaths != null;
                    Map<String, String> map = card.getSubItem().getMap();

                    // A folder named from System.nanoTime under the cache directory keeps each
                    // batch of crops apart.
                    File tempFile = new File(card.getContext().getCacheDir().getPath(), "" + System.nanoTime());
                    tempFile.mkdirs();

                    // Each crop gets a folder of its own in it, so a fixed item_file_name is kept
                    // by every image.
                    String[] saveFiles = new String[resultPaths.length];
                    for (int i = 0; i < saveFiles.length; i++) {
                        File saveDir = new File(tempFile.getPath(), "" + i);
                        saveDir.mkdirs();
                        // The name is "item_file_name" when that key exists, else nanoTime plus
                        // the index, for example "123456_0.jpg".
                        saveFiles[i] = new File(
                                saveDir.getPath(),
                                map.containsKey("item_file_name")
                                        ? map.get("item_file_name") : (System.nanoTime() + "_" + i + ".jpg")).getPath();
                    }

                    new ImageCropperActivity.IntentData()
                            .tag(requestCode + "")
                            .cropFiles(resultPaths)
                            .saveFiles(saveFiles)
                            .cropWidth(TextUtils.isEmpty(map.get("frame_crop_x")) ? 0 : Integer.parseInt(map.get("frame_crop_x")))
                            .cropHeight(TextUtils.isEmpty(map.get("frame_crop_y")) ? 0 : Integer.parseInt(map.get("frame_crop_y")))
                            .cropFrameUrl(map.get("png_url"))
                            .cropLayoutInFrame(card.getSubItem().getKey().equals("g_file"))
                            .startActivity(fragment);
                }
            } else {//处理图片裁剪
                // The cropper echoes the tag set above, so parsing it gives back the card index.
                ImageCard card = mImageCards.get(Integer.parseInt(result.getTag()), new WeakReference<ImageCard>(null)).get();
                if (card != null) {
                    for (String path : result.getData()) {
                        // Each add resizes the grid, rewrites "value" and calls the change
                        // listener.
                        card.add(new File(path));
                    }
                }
            }
        }
    }
}
