/*
 * Robolectric tests of the profile screens, run against a stub backend: the user's own profile,
 * another user's profile and rides, editing personal details and the vehicle, changing the photo,
 * and saves or loads that are still pending while the screen pauses, stops or is recreated. Each
 * test first builds backend state with the base class's call, signIn and ride helpers. It then
 * opens a screen and drives it the way a user would. It finishes by reading either the views or,
 * through saved, the fields the backend now holds.
 */
package com.drabetro.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AbsSpinner;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.drabetro.R;
import com.drabetro.testing.AppTestBase;
import com.drabetro.ui.CircularImageView;
import com.drabetro.ui.Spinner;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.Callable;

import stubserver.BackendServer;

public class ProfileTest extends AppTestBase {

    /**
     * Each place is a name followed by two coordinates, all as strings, in the form the ride
     * helper takes for a ride's start and end.
     */
    private static final String[] CHENNAI = {"Chennai", "13.08", "80.27"}, BANGALORE = {"Bangalore", "12.97", "77.59"},
            PUNE = {"Pune", "18.52", "73.86"}, MUMBAI = {"Mumbai", "19.08", "72.88"};

    @Test
    public void ownProfile() throws Exception {
        signIn("me@x.com", "Me Test");
        // Backend calls take alternating key and value arguments; the profile, vehicle and phone
        // steps run before the app starts, so the screen only has to show them.
        call("edit_profile", "name", "Me Test", "gender", "male", "date_of_birth", "1/1/1990",
                "profile_description", "Likes long drives");
        call("add_vehicle", "make", "Honda", "model", "City", "vehicle_number", "TN01", "color", "");
        call("send_pin", "mobile_number", "+919876543210");
        // The PIN is read back from the stub server after send_pin has made one, so verify_user
        // must come after send_pin.
        call("verify_user", "pin", BackendServer.lastPin("me@x.com"));
        ride("me@x.com", CHENNAI, BANGALORE, "2030-01-01 09:00:00");
        startMain();
        // Drawer entry 3 is the one that brings up the ProfileFragment read on the next line.
        drawerTo(3);
        View profile = fragment(main, ProfileFragment.class).getView();
        // Waiting for the vehicle text ensures the profile has loaded before the other fields are
        // checked.
        waitForText(profile, "Honda City");
        assertNotNull(text(profile, "Phone verified"));
        assertNotNull(text(profile, "male"));
        // The birth date is 1 January, so the age is the current year minus 1990 for the whole
        // year; in 2030 the expected text is "40 years".
        assertNotNull(text(profile, (Calendar.getInstance().get(Calendar.YEAR) - 1990) + " years"));
        assertNotNull(text(profile, "Likes long drives"));
        // What gates posting a ride is kept.
        assertEquals("Honda", prefs().getString("vehicle_make", ""));
        // Prefs hold strings, so the verified flag is compared as the text "true" and not as a
        // boolean.
        assertEquals("true", prefs().getString("mobile_verified", ""));
        View detail = fragment(main, DetailFragment.class).getView();
        waitForText(detail, "Me Test");
        // Tab 1 of the detail's TabHost holds the user's rides list, which loads the ride posted
        // above.
        view(detail, TabHost.class, null).setCurrentTab(1);
        waitForText(fragment(main, RidesListFragment.class).getListView(), "Chennai to Bangalore");
    }

    @Test
    public void otherUsersProfileAndRides() throws Exception {
        signIn("ann@x.com", "Ann Lee");
        call("add_vehicle", "make", "Tata", "model", "Nexon", "vehicle_number", "MH12", "color", "");
        ride("ann@x.com", PUNE, MUMBAI, "2030-01-01 09:00:00");
        signIn("me@x.com", "Me Test");
        // The two extras choose whose profile the screen shows and what its title reads.
        Intent intent = new Intent().putExtra("bundle_user_id", "ann@x.com").putExtra("bundle_user_name", "Ann Lee");
        ProfileDetailActivity other = start(ProfileDetailActivity.class, intent);
        assertEquals("Ann Lee", other.getTitle().toString());
        ProfileFragment profile = fragment(other, ProfileFragment.class);
        waitForText(profile.getView(), "Tata Nexon");
        assertNull(text(profile.getView(), "Verify your phone"));
        // None of the three edit buttons may show on someone else's profile; each is expected to
        // be GONE, not just disabled.
        for (int edit : new int[] {R.id.edit_personal, R.id.edit_vehicle, R.id.edit_mobile}) {
            assertEquals(View.GONE, profile.getView().findViewById(edit).getVisibility());
        }
        assertNotNull(text(fragment(other, DetailFragment.class).getView(), "Ann Lee"));
        waitForText(fragment(other, RidesListFragment.class).getListView(), "Pune to Mumbai");
    }

    @Test
    public void editPersonalDetails() throws Exception {
        signIn("me@x.com", "Me Test");
        Activity edit = start(ProfileAddEditActivity.class, fromOwnProfile(R.id.edit_personal));
        EditText name = (EditText) edit.findViewById(R.id.name);
        assertEquals("Me Test", name.getText().toString());
        // A two-letter name is refused: the field gets an error and the screen stays open instead
        // of saving.
        name.setText("Al");
        done(edit, R.id.actionbar_done);
        assertNotNull(name.getError());
        assertFalse(edit.isFinishing());

        name.setText("Alex Me");
        ((RadioGroup) edit.findViewById(R.id.sex)).check(R.id.female);
        ((EditText) edit.findViewById(R.id.about)).setText("Quiet rider");
        // The date field is found under the content root, and clicking it opens the picker that
        // the shadow then returns as the latest dialog.
        click(edit.findViewById(android.R.id.content), R.id.when);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months start at zero, so MARCH is 2; the backend then holds the date as
        // 3/5/1990, month first.
        picker.updateDate(1990, Calendar.MARCH, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        done(edit, R.id.actionbar_done);
        waitForFinish(edit);
        // The stored date is expected to end in a space before its separator; saved appends '|'
        // after each field exactly as the backend returns it.
        assertEquals("Alex Me|female|3/5/1990 |Quiet rider|",
                saved("name", "gender", "date_of_birth", "profile_description"));
    }

    @Test
    public void editVehicle() throws Exception {
        signIn("me@x.com", "Me Test");
        Activity edit = start(ProfileAddVehicle.class, fromOwnProfile(R.id.edit_vehicle));
        final Spinner make = (Spinner) edit.findViewById(R.id.vehicle_make);
        final Spinner model = (Spinner) edit.findViewById(R.id.vehicle_model);
        // Seven entries, and the first is a prompt, as the model list below shows for its own
        // entries.
        assertEquals(7, make.getCount());
        // Make position 2 is Hyundai, which the saved vehicle later confirms.
        pick(make, 2);
        // The model list is filled only after a make is chosen, and not at once, so the test waits
        // for its five entries: a prompt and four models.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return model.getCount() == 5;
            }
        });
        // items puts a space before every entry, hence the leading space before the prompt.
        assertEquals(" Select Model Creta i10 i20 Verna", items(model));
        // Position 3 counts the prompt as 0, then Creta 1, i10 2, so i20 is picked.
        pick(model, 3);
        ((EditText) edit.findViewById(R.id.vehicle_number)).setText("KA05 MN 4321");
        done(edit, R.id.actionbar_done);
        waitForFinish(edit);
        assertEquals("Hyundai|i20|KA05 MN 4321|", saved("vehicle_make", "vehicle_model", "vehicle_number"));
    }

    @Test
    public void changePhoto() throws Exception {
        signIn("me@x.com", "Me Test");
        mediaStore();
        startMain();
        drawerTo(3);
        // Tapping the avatar starts the image editor for a result; the recorded intent is replayed
        // to start it under test.
        view(fragment(main, DetailFragment.class).getView(), CircularImageView.class, null).performClick();
        Profile_edit_image edit = start(Profile_edit_image.class,
                shadowOf(main).getNextStartedActivityForResult().intent);
        // The action bar's edit button brings up the chooser fragment whose camera button is
        // pressed next.
        done(edit, R.id.actionbar_edit);
        click(fragment(edit, Profile_edit_image.AddFileFragment.class).getView(), R.id.button_camera);
        camera(edit, jpeg(200, 100, Color.RED));
        waitForFinish(edit);
        byte[] jpeg = storedImage("me%40x.com.jpg");
        Bitmap stored = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(200, stored.getWidth());
        assertEquals(100, stored.getHeight());
        // JPEG is lossy, so the centre pixel is checked as mostly red within thresholds rather
        // than as an exact colour.
        int pixel = stored.getPixel(100, 50);
        assertTrue(Color.red(pixel) > 0xF0 && Color.green(pixel) < 0x10);
    }

    @Test
    public void storedVehicleIsKept() throws Exception {
        signIn("me@x.com", "Me Test");
        // Vehicle fields seeded only in prefs, with an empty intent, make the screen fill its
        // spinners from the stored values.
        signedIn("me@x.com").putString("vehicle_make", "Honda").putString("vehicle_model", "City")
                .putString("vehicle_number", "TN01").commit();
        Activity edit = start(ProfileAddVehicle.class, new Intent());
        final Spinner model = (Spinner) edit.findViewById(R.id.vehicle_model);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // For Honda the model list holds a prompt and three models; waiting for it ensures
                // the stored model can be selected.
                return model.getCount() == 4;
            }
        });
        assertEquals("City", model.getSelectedItem());
        done(edit, R.id.actionbar_done);
        waitForFinish(edit);
        // Saving without any change sends the stored vehicle unchanged to the backend.
        assertEquals("Honda|City|TN01|", saved("vehicle_make", "vehicle_model", "vehicle_number"));
    }

    /** A save that fails while the screen is in the background, then one answered after a rotation. */
    @Test
    public void failedSaveAfterLeavingScreen() throws Exception {
        signIn("me@x.com", "Me Test");
        // The access token is replaced with one the stub server does not accept, so both saves in
        // the loop fail and show the failure toast.
        prefs().edit().putString("user_name", "Me Test").putString("access_token", "stale").commit();
        for (Class<? extends Activity> type : Arrays.asList(ProfileAddVehicle.class, ProfileAddEditActivity.class)) {
            ActivityController<? extends Activity> c = Robolectric.buildActivity(type, new Intent()).setup();
            // Holding the server's lock across the click and the lifecycle steps keeps the reply
            // from arriving until the screen is already paused, saved and stopped.
            synchronized (server) {
                done(c.get(), R.id.actionbar_done);
                c.pause().saveInstanceState(new Bundle()).stop();
            }
            waitForToast("Profile edit Failed. Try Again.");
            ShadowToast.reset();
            // The second save is sent, and the screen is recreated before its reply can land.
            c.restart().resume();
            synchronized (server) {
                done(c.get(), R.id.actionbar_done);
                c.recreate();
            }
            // No assertion follows: the test passes as long as delivering the late reply to the
            // recreated screen throws nothing.
            Thread.sleep(300);
            idle();
        }
    }

    @Test
    public void ridesListReloadsAfterPause() throws Exception {
        signIn("me@x.com", "Me Test");
        ride("me@x.com", PUNE, MUMBAI, "2030-01-01 09:00:00");
        ActivityController<ProfileDetailActivity> c;
        // The first load is still out when the screen is left.
        synchronized (server) {
            // Building and stopping the screen inside the server's lock keeps the first rides load
            // unanswered until after the stop.
            c = Robolectric.buildActivity(ProfileDetailActivity.class,
                    new Intent().putExtra("bundle_user_id", "me@x.com")).setup();
            idle();
            c.pause().stop();
        }
        // The ride showing after resume proves the list is loaded again, not left waiting on the
        // load that was sent before the pause.
        c.restart().resume();
        waitForText(fragment(c.get(), RidesListFragment.class).getListView(), "Pune to Mumbai");
    }

    @Test
    public void photoAcrossRecreation() throws Exception {
        signIn("me@x.com", "Me Test");
        mediaStore();
        ActivityController<Profile_edit_image> c = Robolectric.buildActivity(Profile_edit_image.class, new Intent()).setup();
        done(c.get(), R.id.actionbar_edit);
        // Rotated while the chooser shows, then while the camera app is in front.
        c.recreate();
        idle();
        click(fragment(c.get(), Profile_edit_image.AddFileFragment.class).getView(), R.id.button_camera);
        // The camera intent must have been started before the second recreation, which drops the
        // activity while the camera is in front.
        assertNotNull(shadowOf(c.get()).getNextStartedActivityForResult());
        c.recreate();
        // The camera's output is written straight to the file the app handed it, then the result
        // comes back with request code 800 and no data.
        Files.write(Media.picture.toPath(), jpeg(1600, 800, Color.RED));
        shadowOf(c.get()).callOnActivityResult(800, Activity.RESULT_OK, null);
        waitForFinish(c.get());
        byte[] jpeg = storedImage("me%40x.com.jpg");
        Bitmap stored = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The 768-bounded upload file, not the preview.
        assertEquals(768, stored.getWidth());
        // 1600 by 800 scaled to a longest side of 768 gives a factor of 0.48, so the height is
        // 384.
        assertEquals(384, stored.getHeight());
    }

    @Test
    public void galleryPickWithoutFilePath() throws Exception {
        signIn("me@x.com", "Me Test");
        mediaStore();
        // A provider under the "docs" authority plays a documents app; its rows have a display
        // name but no file path.
        Robolectric.setupContentProvider(NoPath.class, "docs");
        for (Class<? extends Activity> type : Arrays.asList(ProfileAddEditActivity.class, Profile_edit_image.class)) {
            Activity edit = start(type, new Intent());
            // Request code 801 with a content uri stands for a gallery pick; both screen types
            // receive the same result.
            shadowOf(edit).callOnActivityResult(801, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/1")));
            // The app shows a dialog while reading the picked image; the test waits for it to
            // close, then checks the cursor was closed.
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return !ShadowDialog.getLatestDialog().isShowing();
                }
            });
            assertTrue(NoPath.cursor.isClosed());
        }
    }

    /** A documents app whose rows have no file path. */
    public static class NoPath extends OtherAppProvider {
        /**
         * Static so the test can see the last cursor handed out; each query replaces it.
         */
        static MatrixCursor cursor;

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // The only column is _display_name, so any lookup of a file path column finds nothing.
            cursor = new MatrixCursor(new String[] {"_display_name"});
            cursor.addRow(new Object[] {"a.jpg"});
            return cursor;
        }
    }

    /** The screen the own profile's button starts, once the profile has loaded. */
    private Intent fromOwnProfile(int button) {
        startMain();
        drawerTo(3);
        View profile = fragment(main, ProfileFragment.class).getView();
        // Waiting for profile text makes sure the button acts on loaded data rather than on an
        // empty form.
        waitForText(profile, "male");
        profile.findViewById(button).performClick();
        // The intent the own profile started is handed back so the test can start that screen
        // itself.
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    /**
     * Clicks a button inside the action bar's custom view, then lets the main looper run what the
     * click posted.
     */
    private static void done(Activity activity, int id) {
        ((AppCompatActivity) activity).getSupportActionBar().getCustomView()
                .findViewById(id).performClick();
        idle();
    }

    /** Picks a row of the dropdown as a tap in its list does. */
    private static void pick(final Spinner spinner, final int position) {
        ((AbsSpinner) spinner.getChildAt(0)).setSelection(position);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return spinner.getSelectedItemPosition() == position;
            }
        });
        // Idling after the selection is seen lets work triggered by it, such as loading models,
        // get posted.
        idle();
    }

    /**
     * Each entry is preceded by a space, so the prompt row shows up as a leading space.
     */
    private static String items(Spinner spinner) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < spinner.getCount(); i++) {
            s.append(' ').append(spinner.getAdapter().getItem(i));
        }
        return s.toString();
    }

    /** The fields of the own profile the backend now holds, each followed by '|'. */
    private static String saved(String... fields) throws Exception {
        // Reads the own profile back from the backend; a field missing from its data object makes
        // get return null and the call fail.
        JsonObject data = result(call("my_profile_detail")).getAsJsonObject("data");
        StringBuilder s = new StringBuilder();
        for (String field : fields) {
            s.append(data.get(field).getAsString()).append('|');
        }
        return s.toString();
    }
}
