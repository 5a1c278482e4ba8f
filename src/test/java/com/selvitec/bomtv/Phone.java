package com.selvitec.bomtv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import backend.BackendServer;

import com.selvitec.bomtv.data.Client;
import com.selvitec.bomtv.data.SignIn;

/**
 * The device's part under Robolectric: the backend stand-in that the JVM's proxy settings point
 * the app's hosts at, the permissions an install grants, and a back stack that opens the
 * activities the app starts, hands results back and resumes what lies below, as Android would.
 * Intents for other apps (share, viewer, camera) are kept in {@link #outside}.
 */
public final class Phone {

    /**
     * Started on first use and kept for the sandbox's remaining tests; backend() is synchronized
     * so concurrent callers start only one server.
     */
    private static BackendServer backend;

    public final List<Intent> outside = new ArrayList<>();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Parallel lists with one index per activity; remove() keeps them aligned.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Intent> startIntents = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    /**
     * The main looper's time as of the last idle(), which moves it on by the real time elapsed
     * since.
     */
    private long clock = System.currentTimeMillis();

    public Phone() {
        // Each Robolectric sandbox has its own backend; point the proxy at this one.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + backend().port());
        try {
            String[] permissions = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            // Grants every permission the manifest requests, so runtime permission checks pass as
            // after an install.
            shadowOf(app).grantPermissions(permissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // These lists are static, so photos and scans of an earlier test would otherwise still be
        // listed.
        MediaProvider.photos.clear();
        MediaProvider.scanned.clear();
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    public static synchronized BackendServer backend() {
        try {
            if (backend == null) backend = BackendServer.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return backend;
    }

    /**
     * Leaves the app signed in as the one test user, as SignInActivity does: registered on the
     * backend, with its phone and number kept by Client.
     */
    public static int signIn() throws Exception {
        String phone = "01012345678";
        int number = SignIn.settingUser("", "check", phone, "");
        // A 0 from "check" means the phone is not registered yet; "insert" registers it.
        if (number == 0) number = SignIn.settingUser("", "insert", phone, "");
        Client.setPhoneNumber(phone);
        Client.setUserNumber(number);
        return number;
    }

    /** Opens the launcher activity of the manifest, as tapping the app's icon does. */
    public Activity openApp() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return open(intent);
    }

    public <T extends Activity> T launch(Class<T> activity) {
        return activity.cast(open(new Intent(app, activity)));
    }

    public Activity open(Intent intent) {
        // -1 marks a plain start; close() hands a result back only for a request code of 0 or
        // more.
        return open(intent, -1);
    }

    private Activity open(Intent intent, int requestCode) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            // Android's order: the activity below pauses before the new one is created. It stops
            // after that, and is dropped and destroyed if it finished itself meanwhile.
            if (below != null) below.pause();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            stack.add(controller);
            startIntents.add(intent);
            requestCodes.add(requestCode);
            if (below != null) {
                below.stop();
                if (below.get().isFinishing()) {
                    remove(below);
                    below.destroy();
                }
            }
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The system takes the top activity down (a rotation, or the app's process reclaimed in the
     * background) and makes it again from its saved state, parcelled as Android keeps it.
     */
    public Activity recreate() {
        ActivityController<? extends Activity> old = stack.get(stack.size() - 1);
        Bundle state = new Bundle();
        // State is saved between pause and stop, as the system does.
        old.pause().saveInstanceState(state).stop().destroy();
        // The round trip through a Parcel makes values that cannot be parcelled fail here as on a
        // device. The activity gets back new objects, not the ones it saved.
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(state);
        parcel.setDataPosition(0);
        state = parcel.readBundle(Phone.class.getClassLoader());
        parcel.recycle();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(old.get().getClass(), old.getIntent()).setup(state);
        // Replaced in place, so its start intent and request code still apply.
        stack.set(stack.size() - 1, controller);
        return controller.get();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    public List<Activity> activities() {
        List<Activity> list = new ArrayList<>();
        for (ActivityController<? extends Activity> controller : stack) list.add(controller.get());
        return list;
    }

    /** Presses the device's Back key on the top activity. */
    public void back() {
        top().onBackPressed();
        idle();
    }

    /**
     * Runs what is due on the main looper with the clock following real time, opens started
     * activities and closes finished ones.
     */
    public void idle() {
        long now = System.currentTimeMillis();
        // Clamped at 0 in case the wall clock steps back. E.g. 250 ms since the last idle runs
        // whatever was posted due within those 250 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
        clock = now;
        follow();
    }

    /** Moves the device clock on by the given time, running what falls due. */
    public void advance(long millis) {
        // Leaves clock alone, so the next idle() still moves on by the real time since the last
        // one, on top of this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        follow();
    }

    /** Idles until the condition holds, failing after 20 s of real time. */
    public void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            // Checked before the deadline, so a condition met on the last round still passes.
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                // Gives background threads, such as network calls, time to progress between
                // rounds.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void follow() {
        boolean changed = true;
        // One change per pass, then rescan: opening or closing an activity changes the top.
        while (changed && !stack.isEmpty()) {
            changed = false;
            ShadowActivity shadow = shadowOf(top());
            ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
            if (started != null) {
                // Activity.startActivity goes through startActivityForResult with -1, so each
                // start is recorded in both queues. Drop it from the plain one too.
                shadow.getNextStartedActivity();
                changed = true;
                if (isOwn(started.intent)) open(started.intent, started.requestCode);
                else outside.add(started.intent);
            }
            // From the top down, closing only one finishing activity per pass.
            for (int i = stack.size() - 1; i >= 0 && !changed; i--) {
                if (stack.get(i).get().isFinishing()) {
                    close(stack.get(i));
                    changed = true;
                }
            }
        }
    }

    private boolean isOwn(Intent intent) {
        ComponentName component = intent.getComponent();
        // Only explicit intents that resolve in this app's manifest count as its own.
        return component != null && app.getPackageManager().resolveActivity(intent, 0) != null;
    }

    private void close(ActivityController<? extends Activity> controller) {
        int index = stack.indexOf(controller);
        // Only the top was resumed; those below are already paused and stopped.
        boolean wasTop = index == stack.size() - 1;
        if (wasTop) controller.pause();
        ActivityController<? extends Activity> below = index > 0 ? stack.get(index - 1) : null;
        Intent startIntent = startIntents.get(index);
        int requestCode = requestCodes.get(index);
        remove(controller);
        // As onActivityResult does on Android, the result reaches the activity below before it
        // resumes, and only for a start made for a result.
        if (below != null && requestCode >= 0) {
            ShadowActivity shadow = shadowOf(controller.get());
            shadowOf(below.get()).receiveResult(startIntent, shadow.getResultCode(), shadow.getResultIntent());
        }
        if (below != null && wasTop) below.restart().resume();
        if (wasTop) controller.stop();
        controller.destroy();
    }

    private void remove(ActivityController<? extends Activity> controller) {
        int index = stack.indexOf(controller);
        stack.remove(index);
        startIntents.remove(index);
        requestCodes.remove(index);
    }

    /** The texts a person sees on the activity's screen, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (View view : shownViews(activity.getWindow().getDecorView(), TextView.class::isInstance)) {
            CharSequence text = ((TextView) view).getText();
            // An empty field reads as its hint.
            if (text.length() == 0) text = ((TextView) view).getHint();
            if (text != null && text.length() > 0) texts.add(text.toString());
        }
        return texts;
    }

    /** The shown views under root that pass the test, in layout order. */
    private static List<View> shownViews(View root, Predicate<View> test) {
        List<View> views = new ArrayList<>();
        // isShown also checks the ancestors, so a hidden subtree is skipped whole.
        if (!root.isShown()) return views;
        if (test.test(root)) views.add(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            views.addAll(shownViews(((ViewGroup) root).getChildAt(i), test));
        }
        return views;
    }

    /** Draws the activity's window as the screen shows it and writes it as a PNG file. */
    public static File picture(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Needs a laid-out window: a width or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory.
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The shown views with that id in the activity's window, in layout order. */
    public static List<View> views(Activity activity, int id) {
        return shownViews(activity.getWindow().getDecorView(), view -> view.getId() == id);
    }

    /** Hands another app's result for that intent (e.g. the camera's) to the top activity. */
    public void answer(Intent intent, int resultCode, Intent data) {
        // Removed so the intent counts as answered.
        outside.remove(intent);
        shadowOf(top()).receiveResult(intent, resultCode, data);
        idle();
    }

    /**
     * Puts a photo in the device's media store: a JPEG of that size and colour in a folder of its
     * own, taken at that time (ms). Real JPEG data needs native graphics.
     */
    public File addPhoto(int width, int height, int color, long dateTaken) throws IOException {
        File dir = new File(app.getCacheDir(), "DCIM");
        dir.mkdirs();
        File file = new File(dir, "IMG_" + dateTaken + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            jpeg(width, height, color, out);
        }
        // Rows are {DATA path, DATE_TAKEN}, the cursor's two columns in query().
        MediaProvider.photos.add(new Object[]{file.getPath(), dateTaken});
        return file;
    }

    /** The camera app: takes a photo into the capture intent's EXTRA_OUTPUT and answers OK. */
    public void takePhoto(Intent capture, int width, int height, int color) throws IOException {
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // For a content Uri from call(), openFile() resolves it back to the scanned file.
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            jpeg(width, height, color, out);
        }
        answer(capture, Activity.RESULT_OK, null);
    }

    private static void jpeg(int width, int height, int color, OutputStream out) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
    }

    /**
     * The device's media store: its images table (the photos added, sorted by DATE_TAKEN when
     * asked) and its file scan (a file:// output of an intent is turned into a content Uri).
     */
    public static class MediaProvider extends ContentProvider {
        static final List<Object[]> photos = new ArrayList<>();
        static final List<File> scanned = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            List<Object[]> rows = new ArrayList<>(photos);
            // Only a DATE_TAKEN sort is applied, ascending unless the order ends with " DESC".
            // Other orders keep the order the photos were added in.
            if (sortOrder != null && sortOrder.startsWith(MediaStore.Images.Media.DATE_TAKEN)) {
                rows.sort(Comparator.comparing(row -> (Long) row[1]));
                if (sortOrder.endsWith(" DESC")) Collections.reverse(rows);
            }
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN});
            for (Object[] row : rows) cursor.addRow(row);
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            scanned.add(new File(arg));
            Bundle out = new Bundle();
            // Numbered from 1: the second file scanned gets a Uri ending in 2, and openFile()
            // reads scanned.get(1).
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/" + scanned.size()));
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = scanned.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The first shown view of that type on the activity's screen, or null. */
    public static <T extends View> T shown(Activity activity, Class<T> type) {
        List<View> views = shownViews(activity.getWindow().getDecorView(), type::isInstance);
        return views.isEmpty() ? null : type.cast(views.get(0));
    }

    /** The shown text view that reads exactly that text, or null. */
    public static TextView text(Activity activity, String text) {
        List<View> views = shownViews(activity.getWindow().getDecorView(),
                view -> view instanceof TextView && text.contentEquals(((TextView) view).getText()));
        return views.isEmpty() ? null : (TextView) views.get(0);
    }

    /**
     * Pulls a SwipeRefreshLayout down with a finger and lets go, as a person refreshes a list. Its
     * spinner then ends its animation as the next frames drawn would (none are drawn here), which
     * starts the refresh.
     */
    public void pull(ViewGroup layout) throws ReflectiveOperationException {
        long time = SystemClock.uptimeMillis();
        // The finger starts at the top and ends 300 dp below, e.g. 600 px at density 2.
        float x = layout.getWidth() / 2f, far = layout.getResources().getDisplayMetrics().density * 300;
        // Two moves: one for the layout to take over the gesture, one to drag the spinner.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            layout.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, action == MotionEvent.ACTION_DOWN ? 0 : far, 0));
        }
        // Runs the spinner's 300 ms of movement.
        advance(300);
        // The spinner is the layout's ImageView child; its animation listener fires from
        // onAnimationEnd.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof ImageView) end.invoke(layout.getChildAt(i));
        }
        idle();
    }

    /** Taps the item with that title in the popup menu last shown. */
    public void choose(String title) {
        ListView list = (ListView) shownViews(shadowOf(app).getLatestPopupWindow().getContentView(), ListView.class::isInstance).get(0);
        for (int i = 0; i < list.getCount(); i++) {
            if (title.contentEquals(((MenuItem) list.getItemAtPosition(i)).getTitle())) {
                // Child i is the item at position i only while the list shows its first item at
                // the top.
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }
}
