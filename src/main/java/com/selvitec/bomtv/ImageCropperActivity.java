/*
 * Lets the user crop a series of images one page at a time, then writes each crop as a JPEG and
 * returns the paths to the caller. IntentData carries the request in as intent extras, and
 * parseIntentData reads it back in onCreate. CropperPagerAdapter holds one ImageCropperFragment
 * per input file, and the left and right buttons are the only way to move between pages. When a
 * frame URL is given, FrameLoadTask downloads the overlay and works out a Rect that every fragment
 * uses as its crop layout. CropTask reads each fragment's crop in page order and hands an
 * IntentResult back through setResult, which parseActivityResult unpacks on the caller's side.
 */
package com.selvitec.bomtv;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import android.support.v4.os.AsyncTaskCompat;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selvitec.bomtv.view.SwipeSettingViewPager;
import com.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

public class ImageCropperActivity extends AppCompatActivity {
	/**
	 * Shared by IntentData.startActivity and IntentResult.parseActivityResult, so a result is only
	 * accepted for a request this class launched.
	 */
	private static final int REQUEST_CODE = 6235;

	private IntentData mData;

	private TextView mLeftButtonText;
	private TextView mRightButtonText;

	private SwipeSettingViewPager mViewPager;
	private CropperPagerAdapter mPagerAdapter;
	private ImageView mFrameImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_cropper);

		mData = IntentData.parseIntentData(getIntent());

		mLeftButtonText = (TextView) findViewById(R.id.image_cropper_activity_left_button_text);
		mRightButtonText = (TextView) findViewById(R.id.image_cropper_activity_right_button_text);

		findViewById(R.id.image_cropper_activity_left_button).setOnClickListener(mButtonClickListener);
		findViewById(R.id.image_cropper_activity_right_button).setOnClickListener(mButtonClickListener);

		mPagerAdapter = new CropperPagerAdapter(getSupportFragmentManager(),
				mData.cropFiles, mData.cropWidth, mData.cropHeight);

		mViewPager = (SwipeSettingViewPager) findViewById(R.id.image_cropper_activity_viewpager);
		mViewPager.setSwipeEnabled(false);
		// Keeps every page alive, so each fragment still has its crop view when CropTask reads the
		// crops and when setCropLayoutRect reaches all fragments.
		mViewPager.setOffscreenPageLimit(mData.cropFiles.length);
		mViewPager.addOnPageChangeListener(mPagerPageChangeListener);
		mViewPager.setAdapter(mPagerAdapter);

		mFrameImage = (ImageView) findViewById(R.id.image_cropper_activity_frame);
		// The overlay is disabled, which is meant to leave touches to the cropper pages underneath
		// it.
		mFrameImage.setEnabled(false);
		if ( ! TextUtils.isEmpty(mData.cropFrameUrl)) {
			AsyncTaskCompat.executeParallel(new FrameLoadTask());
		}

		// Called by hand so the button labels and icons match page 0 from the start, before any
		// page change has happened.
		mPagerPageChangeListener.onPageSelected(0);
	}

	private View.OnClickListener mButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
				case R.id.image_cropper_activity_left_button : {

					int index = mViewPager.getCurrentItem();
					// On the first page the left button cancels, so the activity finishes with no
					// result set.
					if (index == 0) {
						finish();
					}
					else {
						mViewPager.setCurrentItem(index - 1);
					}
					break;
				}
				case R.id.image_cropper_activity_right_button : {

					int index = mViewPager.getCurrentItem();
					// On the last page the right button starts the crop and save instead of moving
					// forward.
					if (index == mPagerAdapter.getCount() - 1) {
						AsyncTaskCompat.executeParallel(new CropTask());
					}
					else {
						mViewPager.setCurrentItem(index + 1);
					}
					break;
				}
			}
		}
	};

	private ViewPager.SimpleOnPageChangeListener mPagerPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {

			if (position == 0) {
				mLeftButtonText.setText(R.string.cancel);
				mLeftButtonText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_cancel, 0, 0, 0);

			}
			else {
				mLeftButtonText.setText(R.string.previous);
				mLeftButtonText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}

			if (position == mPagerAdapter.getCount() - 1) {
				mRightButtonText.setText(R.string.complete);
				mRightButtonText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_accept, 0, 0, 0);

			}
			else {
				mRightButtonText.setText(R.string.next);
				mRightButtonText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
		}
	};

	/**
	 * Runs once the right button is pressed on the last page, and finishes the activity whether
	 * the save works or fails.
	 */
	private class CropTask extends AsyncTask<Object, Object, IntentResult> {

		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			// The final false makes the dialog non-cancelable, so the user cannot leave while
			// files are being written.
			dialog = ProgressDialog.show(ImageCropperActivity.this, "", getString(R.string.please_wait), true , false);
		}

		@Override
		protected IntentResult doInBackground(Object... params) {
			IntentResult result = new IntentResult();
			result.tag = mData.tag;
			// The result array is saveFiles itself, each entry set again once its crop is written.
			result.data = mData.saveFiles;

			// One failure stops the loop and gives no result, so the activity finishes without
			// RESULT_OK.
			try {
				for( int i = 0 ; i < mPagerAdapter.getCount() ; i++ ) {
					File file = new File( mData.saveFiles[i] );
					Bitmap bitmap = mPagerAdapter.getItem(i).getCropImage();
					// Each crop is written to the save path at the same index, so saveFiles needs
					// at least as many entries as there are pages.
					FileOutputStream out = new FileOutputStream(file);
					// A quality of 100 is the highest JPEG setting.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.close();
					bitmap.recycle();

					result.data[i] = file.getPath();
				}
			}
			catch(Exception e) {
				e.printStackTrace();
				result = null;
			}

			return result;
		}

		@Override
		protected void onPostExecute(IntentResult result) {
			dialog.dismiss();

			if (result != null) {
				Intent intent = result.toIntent();
				setResult(RESULT_OK, intent);
			}
			else {
				Toast.makeText(ImageCropperActivity.this, R.string.has_failed, Toast.LENGTH_SHORT).show();
			}
			// The activity finishes in both cases. On failure the caller gets no RESULT_OK and
			// parseActivityResult returns null.
			ImageCropperActivity.this.finish();
		}
	};

	/**
	 * Publishes the downloaded bitmap to the UI thread as progress, and returns the rectangle in
	 * view pixels that the cropper pages should use, or null if the download or decoding throws.
	 */
	private class FrameLoadTask extends AsyncTask<Object, Bitmap, Rect> {

		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			// Both views stay hidden until a crop rect is ready, so the pages are never shown with
			// the wrong layout.
			mFrameImage.setVisibility(View.INVISIBLE);
			mViewPager.setVisibility(View.INVISIBLE);
			dialog = ProgressDialog.show(ImageCropperActivity.this, "", getString(R.string.please_wait), true , false);
		}

		@Override
		protected Rect doInBackground(Object... params) {
			try {
				InputStream frameStream = new URL(mData.cropFrameUrl).openStream();
				Bitmap frameBitmap = BitmapFactory.decodeStream(frameStream);
				frameStream.close();
				publishProgress(frameBitmap);

				// give the image view time to lay out the frame before measuring it
				Thread.sleep(1000);

				int frameWidth = mFrameImage.getWidth();
				int frameHeight = mFrameImage.getHeight();
				int imageWidth = frameBitmap.getWidth();
				int imageHeight = frameBitmap.getHeight();

				// Starts inverted, with the extreme values, so the first qualifying pixel replaces
				// them. If no pixel qualifies, the rect keeps these starting values.
				Rect frameRect = new Rect(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
				if( mData.cropLayoutInFrame ) {
					// map every view pixel back into bitmap coordinates and bound the transparent area
					float[] points = new float[frameWidth * frameHeight * 2];
					for (int x = 0; x < frameWidth; x++) {
						for (int y = 0; y < frameHeight; y++) {
							// Points are stored column by column, two floats each. For example,
							// with frameHeight 100, view pixel (3, 5) sits at indices 610 and 611.
							points[x * frameHeight * 2 + y * 2 + 0] = x;
							points[x * frameHeight * 2 + y * 2 + 1] = y;
						}
					}

					Matrix invertMatrix = new Matrix();
					// The image matrix maps bitmap coordinates to view coordinates, so its inverse
					// takes each view pixel back to the bitmap pixel it shows.
					mFrameImage.getImageMatrix().invert(invertMatrix);
					invertMatrix.mapPoints(points);

					for (int x = 0; x < frameWidth; x++) {
						for (int y = 0; y < frameHeight; y++) {
							int cropX = (int) points[x * frameHeight * 2 + y * 2 + 0];
							int cropY = (int) points[x * frameHeight * 2 + y * 2 + 1];

							// View pixels that fall outside the bitmap, for example in letterbox
							// bands, are skipped before getPixel.
							if (cropX >= 0 && cropX <= imageWidth - 1 && cropY >= 0 && cropY <= imageHeight - 1) {
								// The unsigned shift keeps only the top byte of the ARGB colour,
								// giving an alpha from 0 to 255.
								int alpha = frameBitmap.getPixel(cropX, cropY) >>> 24;
								if (alpha == 0) {
									if (x < frameRect.left) {
										frameRect.left = x;
									} else if (x > frameRect.right) {
										frameRect.right = x;
									}

									if (y < frameRect.top) {
										frameRect.top = y;
									} else if (y > frameRect.bottom) {
										frameRect.bottom = y;
									}
								}
							}
						}
					}
				}
				else {
					// Fits the bitmap to the view width and centres it vertically. For example,
					// with a 1080x1920 view and a 540x400 bitmap, the ratio is 2 and the scaled
					// height is 800. With 960 as half the view height, top is 560 and bottom is
					// 1360.
					float ratio = (float)frameWidth / imageWidth;

					frameRect.left = 0;
					frameRect.right = frameWidth;
					frameRect.top = Math.round((frameHeight / 2) - ((imageHeight * ratio) / 2));
					frameRect.bottom = Math.round((frameHeight / 2) + ((imageHeight * ratio) / 2));
				}

				return frameRect;
			}
			catch(Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onProgressUpdate(Bitmap... values) {
			// Runs on the UI thread, so the bitmap is placed before the background thread sleeps
			// and then reads the view size.
			mFrameImage.setImageBitmap(values[0]);
		}

		@Override
		protected void onPostExecute(Rect result) {
			dialog.dismiss();

			mFrameImage.setVisibility(View.VISIBLE);
			mViewPager.setVisibility(View.VISIBLE);

			if( result != null ) {
				mPagerAdapter.setCropLayoutRect(result);
			}
			else {
				// A missing rect ends the activity, since the pages would otherwise have no crop
				// layout from the frame.
				finish();
				Toast.makeText(ImageCropperActivity.this, R.string.has_failed, Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Holds one fragment per path, in the same order as cropFiles, and that index is also the
	 * index into saveFiles.
	 */
	public static class CropperPagerAdapter extends FragmentPagerAdapter {

		private ImageCropperFragment[] fragments;

		public CropperPagerAdapter(FragmentManager fm, String[] paths, int width, int height) {
			super(fm);

			// Fragments are built once up front, and instantiateItem puts in their place any that
			// the fragment manager restored, so getItem returns the pages shown, which CropTask
			// reads from.
			fragments = new ImageCropperFragment[paths.length];
			for( int i = 0 ; i < fragments.length ; i++ ) {
				fragments[i] = ImageCropperFragment.createFragment(paths[i], width, height);
			}
		}

		@Override
		public ImageCropperFragment getItem(int position) {
			return fragments[position];
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The instance returned by the superclass may be a restored fragment rather than the
			// one built in the constructor, so the array slot is replaced with it.
			fragments[position] = (ImageCropperFragment) super.instantiateItem(container, position);
			return fragments[position];
		}

		@Override
		public int getCount() {
			return fragments.length;
		}

		/**
		 * Sends the same rect, in view pixels of the frame overlay, to every page.
		 */
		public void setCropLayoutRect(Rect rect) {
			for( ImageCropperFragment fragment : fragments ) {
				fragment.setCropLayoutRect(rect);
			}
		}
	}

	/**
	 * Shows one image in a crop view with a fixed aspect ratio. A progress bar is shown until the
	 * decoded bitmap arrives from a background task.
	 */
	public static class ImageCropperFragment extends Fragment {

		private static final String ARGS_IMAGE_PATH = "ARGS_IMAGE_PATH";
		private static final String ARGS_IMAGE_WIDTH = "ARGS_IMAGE_WIDTH";
		private static final String ARGS_IMAGE_HEIGHT = "ARGS_IMAGE_HEIGHT";

		/**
		 * Passes the settings as arguments so they are read back in onCreate, including after the
		 * fragment is recreated.
		 */
		public static ImageCropperFragment createFragment(String imagePath, int imageWidth, int imageHeight) {
			Bundle args = new Bundle();
			args.putString(ARGS_IMAGE_PATH, imagePath);
			args.putInt(ARGS_IMAGE_WIDTH, imageWidth);
			args.putInt(ARGS_IMAGE_HEIGHT, imageHeight);

			ImageCropperFragment fragment = new ImageCropperFragment();
			fragment.setArguments(args);
			return fragment;
		}

		private CropImageView mCropImageView;
		private ProgressBar mProgressBar;

		private String imagePath;
		private int imageWidth;
		private int imageHeight;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			imagePath = getArguments().getString(ARGS_IMAGE_PATH);
			imageWidth = getArguments().getInt(ARGS_IMAGE_WIDTH);
			imageHeight = getArguments().getInt(ARGS_IMAGE_HEIGHT);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			mProgressBar = new ProgressBar(getActivity());
			mProgressBar.setLayoutParams(new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT
					, Gravity.CENTER));

			mCropImageView = new CropImageView(getActivity());
			mCropImageView.setFixedAspectRatio(true);
			// When either size is zero or negative, no ratio is set here and only the fixed-ratio
			// flag applies.
			if (imageWidth > 0 && imageHeight > 0) {
				mCropImageView.setAspectRatio(imageWidth, imageHeight, true);
			}
			// Hidden until ImageProcessingTask delivers the bitmap, and the progress bar shows
			// until then.
			mCropImageView.setVisibility(View.GONE);
			mCropImageView.setLayoutParams(new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));

			FrameLayout layout = new FrameLayout(getActivity());
			layout.addView(mProgressBar);
			layout.addView(mCropImageView);
			return layout;
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);

			// Decoding starts only once the view exists, because onPostExecute writes into
			// mProgressBar and mCropImageView.
			AsyncTaskCompat.executeParallel(new ImageProcessingTask());
		}

		/**
		 * When both sizes are positive, the crop is scaled to exactly imageWidth by imageHeight,
		 * for example 300x390. Otherwise the crop is returned at the size it was cut.
		 */
		public Bitmap getCropImage() {
			if (imageWidth > 0 && imageHeight > 0) {
				return Bitmap.createScaledBitmap(
						mCropImageView.getCroppedImage(),
						imageWidth,
						imageHeight,
						true);
			} else {
				return mCropImageView.getCroppedImage();
			}
		}

		public void setCropLayoutRect(Rect rect) {
			mCropImageView.setCropLayout(rect);
		}

		private class ImageProcessingTask extends AsyncTask<Object, Object, Bitmap> {

			@Override
			protected Bitmap doInBackground(Object[] params) {
				File imageFile = new File(imagePath);

				// grow the sample size until the decoded image is below 2000px on both sides
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				// The loop raises this to 1 before the first pass. Each pass only reads the bounds
				// for the current sample size. For example, a 3000x2000 file gives 3000 at size 1
				// and then 1500x1000 at size 2, where the loop stops.
				options.inSampleSize = 0;
				do {
					options.inSampleSize++;
					BitmapFactory.decodeFile(imageFile.getPath(), options);
				}
				while (options.outHeight >= 2000 || options.outWidth >= 2000);
				// The last inSampleSize found is kept, and this decode reads the pixels at that
				// reduced size.
				options.inJustDecodeBounds = false;

				return BitmapFactory.decodeFile(imageFile.getPath(), options);
			}

			@Override
			protected void onPostExecute(Bitmap image) {
				mProgressBar.setVisibility(View.GONE);
				mCropImageView.setVisibility(View.VISIBLE);
				mCropImageView.setImageBitmap(image);
			}
		}
	}

	/**
	 * Holds the request settings with defaults, and each setter returns this so calls can be
	 * chained before startActivity. The same keys are used to write and read the extras.
	 */
	public static class IntentData {
		private static final String TAG = "TAG";
		private static final String CROP_FILES = "CROP_FILES";
		private static final String SAVE_FILES = "SAVE_FILES";
		private static final String CROP_WIDTH = "CROP_WIDTH";
		private static final String CROP_HEIGHT = "CROP_HEIGHT";
		private static final String CROP_FRAME_URL = "CROP_FRAME_URL";
		private static final String CROP_LAYOUT_IN_FRAME = "CROP_LAYOUT_IN_FRAME";

		private String tag = "";
		private String[] cropFiles = new String[0];
		private String[] saveFiles = new String[0];
		private int cropWidth = 0;
		private int cropHeight = 0;
		private String cropFrameUrl = "";
		private boolean cropLayoutInFrame = false;

		public IntentData tag(String tag) {
			this.tag = tag;
			return this;
		}

		public IntentData cropFiles(String[] cropFiles) {
			this.cropFiles = cropFiles;
			return this;
		}

		public IntentData saveFiles(String[] saveFiles) {
			this.saveFiles = saveFiles;
			return this;
		}

		public IntentData cropWidth(int cropWidth) {
			this.cropWidth = cropWidth;
			return this;
		}

		public IntentData cropHeight(int cropHeight) {
			this.cropHeight = cropHeight;
			return this;
		}

		public IntentData cropFrameUrl(String cropFrameUrl) {
			this.cropFrameUrl = cropFrameUrl;
			return this;
		}

		public IntentData cropLayoutInFrame(boolean cropLayoutInFrame) {
			this.cropLayoutInFrame = cropLayoutInFrame;
			return this;
		}

		/**
		 * Started through the fragment, so the result is delivered to that fragment's
		 * onActivityResult, where parseActivityResult can read it.
		 */
		public void startActivity(Fragment fragment) {
			Intent intent = new Intent(fragment.getActivity(), ImageCropperActivity.class);
			intent.putExtra(TAG, tag);
			intent.putExtra(CROP_FILES, cropFiles);
			intent.putExtra(SAVE_FILES, saveFiles);
			intent.putExtra(CROP_WIDTH, cropWidth);
			intent.putExtra(CROP_HEIGHT, cropHeight);
			intent.putExtra(CROP_FRAME_URL, cropFrameUrl);
			intent.putExtra(CROP_LAYOUT_IN_FRAME, cropLayoutInFrame);
			fragment.startActivityForResult(intent, REQUEST_CODE);
		}

		public static IntentData parseIntentData(Intent intent) {
			IntentData data = new IntentData();
			// Absent string and array extras come back as null rather than the field defaults.
			data.tag = intent.getStringExtra(TAG);
			data.cropFiles = intent.getStringArrayExtra(CROP_FILES);
			data.saveFiles = intent.getStringArrayExtra(SAVE_FILES);
			data.cropWidth = intent.getIntExtra(CROP_WIDTH, 0);
			data.cropHeight = intent.getIntExtra(CROP_HEIGHT, 0);
			// A missing height gives a 1:1.3 ratio. For example, a width of 300 gives a height of
			// 390. When the width is also 0, both stay 0, and the fragments then skip the fixed
			// ratio and the scaling.
			if (data.cropHeight == 0) {
				data.cropHeight = (int) (data.cropWidth * 1.3f);
			}
			data.cropFrameUrl = intent.getStringExtra(CROP_FRAME_URL);
			data.cropLayoutInFrame = intent.getBooleanExtra(CROP_LAYOUT_IN_FRAME, false);
			return data;
		}
	}

	/**
	 * Carries the caller's tag back, along with the saved file paths in page order.
	 */
	public static class IntentResult {
		private static final String TAG = "TAG";
		private static final String DATA = "DATA";

		private String tag = "";
		private String[] data = new String[0];

		public String getTag() {
			return tag;
		}

		public String[] getData() {
			return data;
		}

		public Intent toIntent() {
			Intent intent = new Intent();
			intent.putExtra(TAG, tag);
			intent.putExtra(DATA, data);
			return intent;
		}

		public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent data) {
			// Returns null for any other request code, and for a cancel or failure, so callers can
			// pass every result through here.
			if ((REQUEST_CODE == requestCode) && (RESULT_OK == resultCode)) {
				IntentResult result = new IntentResult();
				result.tag = data.getStringExtra(TAG);
				result.data = data.getStringArrayExtra(DATA);
				return result;
			}
			return null;
		}
	}
}
