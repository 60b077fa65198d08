/*
 * Opens MainActivity's rides tab for a signed-in user and checks its list, its placeholder texts
 * and what tapping rows does. RideFixtures creates vests and straight rides in Room. A tap on a
 * synced ride starts MyRideDetailActivity; a draft asks to sync and upload; a ride whose points
 * exist only under storage-bucket asks to download them first. Uploads and downloads are checked
 * as files under the app's files directory, and sync state is checked through Room and Firestore.
 * The statistics row leads through a filter dialog to RideStatsActivity.
 */
package fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FirebaseFirestore;

import entities.Ride;
import entities.TechAir;
import entities.User;

import it.syneno.Fixtures;
import it.syneno.HomeFixtures;
import it.syneno.RideFixtures;
import it.syneno.app.MainActivity;
import it.syneno.app.MyRideDetailActivity;
import it.syneno.app.R;
import it.syneno.app.RideStatsActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tools.FilterRide;
import tools.intents.IntentsParameters;

/** The rides of the selected vest, opening a ride (sync a draft, download its points), the stats filter. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class MyRidesFragmentTest {
    /**
     * Milliseconds in a day. Rides are placed whole days before now, which is read once when the
     * test instance is made.
     */
    private static final long DAY = 86_400_000L;
    private final long now = System.currentTimeMillis();
    private MainActivity main;
    private RecyclerView list;
    private User user;

    /**
     * Signs in a plain user (not a dealer, level 0) and returns a vest that becomes the session's
     * selection, which is why a later test has to select its first vest again.
     */
    private TechAir signedInWithVest(String phone) {
        user = Fixtures.signIn(phone, false, 0);
        return RideFixtures.selectedVest(user);
    }

    /** The user opens the app and taps the rides tab. */
    private void openRidesTab() {
        main = HomeFixtures.openMain();
        list = RideFixtures.ridesTab(main);
    }

    /**
     * Depth-first walk that adds the text of every view with the id, the view itself included, in
     * layout order; only rows the list has attached as children are seen.
     */
    private static void texts(View view, int id, List<String> into) {
        if (view.getId() == id) into.add(((TextView) view).getText().toString());
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) texts(((android.view.ViewGroup) view).getChildAt(i), id, into);
        }
    }

    private List<String> shown(int id) {
        List<String> found = new ArrayList<>();
        texts(list, id, found);
        return found;
    }

    /** The first card of "Last rides": the newest ride. */
    private View newestCard() {
        // The inner recycleView holds the "Last rides" cards, and its first child is the newest
        // ride.
        return ((RecyclerView) list.findViewById(R.id.recycleView)).getChildAt(0);
    }

    @Test
    public void listShowsTheRidesOfTheSelectedVestNewestFirst() {
        TechAir vest = signedInWithVest("+393337400001");
        TechAir other = RideFixtures.selectedVest(user);
        // The other vest's ride is the newest of all, half a day old, so seeing the selected
        // vest's ride as the first length proves the other ride is filtered out.
        RideFixtures.straightRide(other, now - DAY / 2, 3);
        HomeFixtures.session().selectedTechAir = vest;
        // Four rides, one to four days back. The newest (i = 1) shows 0,33 km and the oldest (i =
        // 4) shows 0,67 km.
        for (int i = 1; i <= 4; i++) RideFixtures.straightRide(vest, now - i * DAY, 3 + i);
        openRidesTab();

        assertEquals("My rides", main.title.getText().toString());
        assertEquals(vest.getName(), main.subTitle.getText().toString());
        List<String> sections = new ArrayList<>();
        texts(list, R.id.txtName, sections);
        texts(list, R.id.txtSection, sections);
        // txtName holds the statistics row and txtSection holds the section titles, so together
        // they read Statistics, Last rides, Other rides in that order.
        assertEquals(List.of("Statistics", "Last rides", "Other rides"), sections);
        // Three of the four rides sit under Last rides, which leaves the oldest as the single row
        // below.
        assertEquals(3, ((RecyclerView) list.findViewById(R.id.recycleView)).getAdapter().getItemCount());
        List<String> lengths = shown(R.id.textRideLength);
        // Lengths are shown with a comma as the decimal mark.
        assertEquals("0,33 km", lengths.get(0));
        // the oldest ride is the single row under "Other rides"
        assertEquals("0,67 km", lengths.get(lengths.size() - 1));
        assertEquals(" 1m ", shown(R.id.textRideTime).get(lengths.size() - 1));
    }

    @Test
    public void withoutRidesOrWithoutVestTheListSaysWhy() {
        signedInWithVest("+393337400002");
        openRidesTab();
        // Page 1 of the tab adapter is the rides page, and its placeholder explains why the list
        // is empty.
        TextView help = main.tabsPagerAdapter.getItem(1).getView().findViewById(R.id.lblPlaceholder);
        assertEquals("No rides recorded with this vest", help.getText().toString());

        // A second user who has no selected vest gets the other placeholder.
        Fixtures.signIn("+393337400003", false, 0);
        HomeFixtures.session().selectedTechAir = null;
        openRidesTab();
        help = main.tabsPagerAdapter.getItem(1).getView().findViewById(R.id.lblPlaceholder);
        assertEquals("Select a vest to see its rides", help.getText().toString());
    }

    @Test
    public void tappingASyncedRideOpensItsDetail() {
        TechAir vest = signedInWithVest("+393337400004");
        Ride ride = RideFixtures.straightRide(vest, now - DAY, 4);
        openRidesTab();
        newestCard().performClick();

        // The tap starts MyRideDetailActivity with the ride's id as its extra.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MyRideDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ride.getId(), next.getStringExtra(IntentsParameters.Extra.EXTRA_KEY_RIDE));
    }

    @Test
    public void aDraftRideIsUploadedWhenTheUserSyncsIt() {
        TechAir vest = signedInWithVest("+393337400005");
        Ride ride = RideFixtures.straightRide(vest, now - DAY, 4);
        // The ride is rewritten in Room as a draft, so the tap asks to sync instead of opening the
        // ride.
        ride.setSyncState(Ride.SyncState.draft);
        HomeFixtures.session().db.rideDao().inserOrUpdate(ride);
        openRidesTab();
        newestCard().performClick();
        Dialog sync = ShadowDialog.getLatestDialog();
        assertEquals("Sync ride", ((TextView) sync.findViewById(R.id.dialogTitle)).getText().toString());
        sync.findViewById(R.id.dialogBtnConfirm).performClick();

        // The upload is checked as the points.json file in the user's and ride's folder under
        // storage-bucket. idleUntil waits for it, after which Room holds the ride as synched and
        // its Firestore document carries the vest's serial.
        File uploaded = new File(RuntimeEnvironment.getApplication().getFilesDir(),
                "storage-bucket/users/" + user.getUid() + "/rides/" + ride.getId() + "/points.json");
        assertTrue(Fixtures.idleUntil(uploaded::exists));
        assertEquals(Ride.SyncState.synched, HomeFixtures.session().db.rideDao().getSessionRide(ride.getId()).getSyncState());
        assertEquals(vest.getSerialNumber(), FirebaseFirestore.getInstance().collection("rides").document(ride.getId()).get()
                .getResult().getData().get("serialNumber"));
    }

    /** A synced ride whose points are only in the cloud (as after signing in on a new phone). */
    private Ride rideWithPointsOnlyInTheCloud(String phone) throws Exception {
        // The points file is moved from the local ridesPoints folder to the bucket path, so the
        // ride is synced but has no local points. The tap at the end brings up the download
        // dialog.
        Ride ride = RideFixtures.straightRide(signedInWithVest(phone), now - DAY, 4);
        File local = new File(RuntimeEnvironment.getApplication().getFilesDir(), user.getUid() + "/ridesPoints/" + ride.getId() + "/points.json");
        File cloud = new File(RuntimeEnvironment.getApplication().getFilesDir(),
                "storage-bucket/users/" + user.getUid() + "/rides/" + ride.getId() + "/points.json");
        cloud.getParentFile().mkdirs();
        Files.move(local.toPath(), cloud.toPath());
        openRidesTab();
        newestCard().performClick();
        return ride;
    }

    @Test
    public void pointsMissingHereAreDownloadedBeforeTheRideOpens() throws Exception {
        Ride ride = rideWithPointsOnlyInTheCloud("+393337400006");
        Dialog download = ShadowDialog.getLatestDialog();
        assertEquals("Download ride", ((TextView) download.findViewById(R.id.dialogTitle)).getText().toString());
        download.findViewById(R.id.dialogBtnConfirm).performClick();
        File local = new File(RuntimeEnvironment.getApplication().getFilesDir(), user.getUid() + "/ridesPoints/" + ride.getId() + "/points.json");
        // Waits first for the local file to hold data and then for the dialog to close, two
        // separate steps of the download.
        assertTrue(Fixtures.idleUntil(() -> local.length() > 0));
        assertTrue(Fixtures.idleUntil(() -> !download.isShowing()));

        // With the points now present, a second tap opens the ride at once.
        newestCard().performClick();
        assertEquals(ride.getId(), shadowOf(main).getNextStartedActivity().getStringExtra(IntentsParameters.Extra.EXTRA_KEY_RIDE));
    }

    @Test
    public void downloadWithoutNetworkSaysSoAndKeepsTheDialog() throws Exception {
        rideWithPointsOnlyInTheCloud("+393337400007");
        Dialog download = ShadowDialog.getLatestDialog();
        // Clearing the active network makes the confirm refuse to download: the toast says so and
        // the dialog stays open for a retry.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        download.findViewById(R.id.dialogBtnConfirm).performClick();

        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
        assertTrue(download.isShowing());
    }

    @Test
    public void statisticsRowOpensTheFilterAndItsChoiceOpensTheStats() {
        RideFixtures.straightRide(signedInWithVest("+393337400008"), now - DAY, 4);
        openRidesTab();
        // The first txtName view is the Statistics row; idle lets its filter dialog appear.
        list.findViewById(R.id.txtName).performClick();
        Fixtures.idle();
        Dialog filter = ShadowDialog.getLatestDialog();
        filter.findViewById(R.id.viewLastWeek).performClick();
        Fixtures.idle();

        // The chosen filter travels as a FilterRide extra whose time label is "Last week".
        Intent stats = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RideStatsActivity.class.getName(), stats.getComponent().getClassName());
        assertEquals("Last week", ((FilterRide) stats.getSerializableExtra(IntentsParameters.Extra.EXTRA_KEY_OBJECT)).getLabelTime());
    }
}
