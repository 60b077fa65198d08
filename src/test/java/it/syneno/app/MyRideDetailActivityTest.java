/*
 * Robolectric tests of the ride detail screen, opened with the ride's id as an intent extra and
 * given a fake map through PlayServicesMaps. Each test first calls recorded, which signs in, picks
 * a vest and stores a ride built from Location fixes, and then open. The helpers share the fields:
 * cloud and local build paths from user and ride, so they work only after recorded. maps and
 * detail exist only after open. The tests check the map, the chart and the seek bar, and the
 * elevation download. They also cover photos, sharing, GPX export and deletion, comparing the
 * results with Firestore, the local database and files in the app's files directory.
 */
package it.syneno.app;

import static it.syneno.RideFixtures.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.firestore.FirebaseFirestore;
import com.suke.widget.SwitchButton;

import entities.Ride;
import entities.TechAir;
import entities.User;

import it.syneno.Fixtures;
import it.syneno.HomeFixtures;
import it.syneno.PlayServicesMaps;
import it.syneno.RideFixtures;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.FunctionsServer;

import supportUI.ColoredPolylineRollTileOverlay;
import supportUI.ColoredPolylineVelocityTileOverlay;

import tools.intents.IntentsParameters;

/** A ride's detail screen, opened as the rides list opens it, its map given by the maps runtime's part. */
@RunWith(RobolectricTestRunner.class)
public class MyRideDetailActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private User user;
    private Ride ride;
    private PlayServicesMaps maps;
    private ActivityController<MyRideDetailActivity> controller;
    private MyRideDetailActivity detail;

    /**
     * The ride's start time is taken from the first fix's time, so at least one fix is needed;
     * with none, fixes[0] throws.
     */
    private Ride recorded(String phone, Location... fixes) {
        user = Fixtures.signIn(phone, false, 0);
        TechAir vest = RideFixtures.selectedVest(user);
        ride = RideFixtures.recordedRide(vest, fixes[0].getTime(), fixes);
        return ride;
    }

    /**
     * onMapReady is called by hand with the fake map once setup has idled. The screen then gets
     * 300 ms more of main-looper time so work it posts with a delay has run before the assertions.
     */
    private void open() throws Exception {
        maps = PlayServicesMaps.install();
        controller = Robolectric.buildActivity(MyRideDetailActivity.class, new Intent(app, MyRideDetailActivity.class)
                .putExtra(IntentsParameters.Extra.EXTRA_KEY_RIDE, ride.getId())).setup();
        detail = controller.get();
        Fixtures.idle();
        detail.onMapReady(maps.map);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private String text(int id) {
        return HomeFixtures.text(detail, id);
    }

    /**
     * Path of a ride file in the storage-bucket copy, keyed by user uid and ride id; cloud("") is
     * the ride's folder.
     */
    private File cloud(String name) {
        return new File(app.getFilesDir(), "storage-bucket/users/" + user.getUid() + "/rides/" + ride.getId() + "/" + name);
    }

    /**
     * Path of a ride file kept on the device under the user's ridesPoints; local("") is the ride's
     * folder.
     */
    private File local(String name) {
        return new File(app.getFilesDir(), user.getUid() + "/ridesPoints/" + ride.getId() + "/" + name);
    }

    /** Opens the menu and taps its item: 0 share, 1 GPX export, 2 delete. */
    private void menu(int item) {
        // Opens the menu anchored on the subtitle. The chosen row's child view, position and id
        // are all passed as the same index.
        detail.showMenu(detail.findViewById(R.id.subTitle));
        ListView items = detail.powerMenu.getListView();
        items.performItemClick(items.getChildAt(item), item, item);
        Fixtures.idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void mapChartAndSeekBarFollowTheRide() throws Exception {
        // the second fix lies within 30 m of the first and is left out when the ride is read back
        recorded("+393337600001", at(45.0, 0, 0), at(45.0002, 5_000, 4), at(45.001, 10_000, 12.5f), at(45.002, 20_000, 27.8f),
                at(45.003, 30_000, 27.8f));
        // The length is the track from 45.0 to 45.003 latitude: 0.003 degrees at about 111 km per
        // degree, about 333 m, shown as "0,33 km". The polyline keeps 4 of the 5 fixes.
        open();

        assertEquals("0,33 km", text(R.id.textRideLength));
        assertEquals(4, maps.polylines.get(0).getPoints().size());
        assertTrue(maps.tileOverlays.get(0).getTileProvider() instanceof ColoredPolylineVelocityTileOverlay);
        assertEquals(new LatLng(45.0, 9.0), maps.marker);
        // The first point's speed is 0 and there is no altitude yet, so the card offering an
        // elevation download is visible.
        assertEquals("0 km/h", text(R.id.textPointSpeed));
        assertEquals("--", text(R.id.textPointAltitude));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.cardDownloadElevation).getVisibility());

        SeekBar seekBar = detail.findViewById(R.id.seekBar);
        // With 4 points kept the bar runs from 0 to 3, one step per point.
        assertEquals(3, seekBar.getMax());
        // One step right moves to the third fix, recorded 10 000 ms in: its 12.5 m/s × 3.6 gives
        // "45 km/h" and "10s".
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals("45 km/h", text(R.id.textPointSpeed));
        assertEquals("10s", text(R.id.textPointDuration));
        assertEquals(new LatLng(45.001, 9.0), maps.marker);

        // Tapping the map on a point moves the seek bar to that point. 27.8 m/s × 3.6 = 100.08,
        // shown as "100 km/h".
        maps.tap(new LatLng(45.002, 9.0));
        assertEquals(2, seekBar.getProgress());
        assertEquals(new LatLng(45.002, 9.0), maps.marker);
        assertEquals("100 km/h", text(R.id.textPointSpeed));
        // A tap away from the track leaves the progress at 2.
        maps.tap(new LatLng(45.0025, 9.01));
        assertEquals(2, seekBar.getProgress());

        // the switch's animation ends before the legend changes; a toggle back shows the speed legend again
        SwitchButton leanAngle = detail.findViewById(R.id.switch_button);
        TextView speedLabel = detail.findViewById(R.id.textSpeed);
        leanAngle.toggle();
        Fixtures.idleFor(1000);
        // The lean-angle legend tops out at ">30", and a second tile overlay, the roll one, is
        // added.
        assertEquals(">30", text(R.id.legendVal4));
        assertEquals(2, maps.tileOverlays.size());
        assertTrue(maps.tileOverlays.get(1).getTileProvider() instanceof ColoredPolylineRollTileOverlay);
        assertEquals(detail.getColor(R.color.colorTextGray), speedLabel.getCurrentTextColor());
        leanAngle.toggle();
        Fixtures.idleFor(1000);
        // Toggling back restores the speed legend from "0-50" to ">110 km/h" and the accent colour
        // of the speed label.
        assertEquals(">110 km/h", text(R.id.legendVal4));
        assertEquals("0-50", text(R.id.legendVal1));
        assertEquals(detail.getColor(R.color.colorAccent), speedLabel.getCurrentTextColor());
    }

    @Test
    public void downloadedElevationsFillTheChartAndTheAltitudes() throws Exception {
        // Four fixes 0.1 degrees and 400 s apart. The ride has no altitude data, so the download
        // card shows.
        recorded("+393337600002", at(45.0, 0, 30), at(45.1, 400_000, 30), at(45.2, 800_000, 30), at(45.3, 1_200_000, 30));
        open();
        // The server starts only after open and is stopped in finally, so a failing wait does not
        // leave it running for the next test.
        FunctionsServer server = FunctionsServer.start();
        try {
            // Tapping the card asks for confirmation; the card hides once the heights have
            // arrived.
            detail.findViewById(R.id.cardDownloadElevation).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.dialogBtnConfirm).performClick();
            assertTrue(Fixtures.idleUntil(() -> detail.findViewById(R.id.cardDownloadElevation).getVisibility() == View.GONE));
        } finally {
            server.stop();
        }

        assertEquals(View.GONE, detail.findViewById(R.id.textNoAltitudeData).getVisibility());
        // The lowest and highest heights are those the server gives for the first and last points,
        // and the current point is the first.
        assertEquals(FunctionsServer.elevation(45.0, 9.0) + " m", text(R.id.textMinAltitude));
        assertEquals(FunctionsServer.elevation(45.3, 9.0) + " m", text(R.id.textMxAltitude));
        assertEquals(FunctionsServer.elevation(45.0, 9.0) + " m", text(R.id.textPointAltitude));
        // the line runs evenly from the block's first height to its last
        LineChart chart = detail.findViewById(R.id.chart);
        assertEquals(4, chart.getData().getDataSetByIndex(0).getEntryCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(FunctionsServer.elevation(45.0 + i / 10.0, 9.0), chart.getData().getDataSetByIndex(0).getEntryForIndex(i).getY(), 0.01);
        }
        // The heights are also uploaded: the cloud points.json gains an elevation field, read here
        // for the fourth point.
        assertTrue(Fixtures.idleUntil(() -> cloud("points.json").exists()));
        JSONArray uploaded = new JSONArray(new String(Files.readAllBytes(cloud("points.json").toPath())));
        assertEquals(FunctionsServer.elevation(45.3, 9.0), uploaded.getJSONObject(3).getLong("elevation"));
    }

    @Test
    public void editedModelAndDescriptionAreSavedWhenTheScreenCloses() throws Exception {
        recorded("+393337600003", at(45.0, 0, 10), at(45.001, 10_000, 10));
        open();
        ((supportUI.TextField) detail.findViewById(R.id.txtFieldMotorcycle)).editText.setText("Naked 900");
        ((supportUI.TextField) detail.findViewById(R.id.txtFieldDescription)).editText.setText("Lake loop");
        detail.onClickLeftButton(null);
        controller.pause().stop().destroy();

        Ride saved = HomeFixtures.session().db.rideDao().getSessionRide(ride.getId());
        assertEquals("Naked 900", saved.getMotorcycleModel());
        assertEquals("Lake loop", saved.getDescription());
        // The Firestore write lands later, so the test waits until the document has data.
        assertTrue(Fixtures.idleUntil(() -> FirebaseFirestore.getInstance().collection("rides").document(ride.getId()).get().getResult().getData() != null));
        assertEquals("Lake loop", FirebaseFirestore.getInstance().collection("rides").document(ride.getId()).get().getResult().getData().get("description"));
    }

    @Test
    public void aPickedPhotoIsKeptAndUploadedThenDeleted() throws Exception {
        recorded("+393337600004", at(45.0, 0, 10), at(45.001, 10_000, 10));
        open();
        RelativeLayout photo = detail.findViewById(R.id.viewSwitcherPhoto);
        // Child 0 is the view shown while the ride has no photo.
        assertEquals(View.VISIBLE, photo.getChildAt(0).getVisibility());

        detail.onClickChoosePhoto(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogBtnChoose).performClick();
        Intent gallery = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // Five bytes are enough here; the local copy measured below must keep exactly these 5
        // bytes.
        File picked = new File(app.getCacheDir(), "picked.jpg");
        Files.write(picked.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        // Delivers the picked file to the screen as the gallery's answer.
        shadowOf(detail).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // Once uploaded, the photo exists both in the cloud folder and locally, and child 1, the
        // photo view, is shown.
        assertTrue(Fixtures.idleUntil(() -> cloud("img.jpg").exists()));
        assertEquals(5, local("img.jpg").length());
        assertEquals(View.VISIBLE, photo.getChildAt(1).getVisibility());

        detail.deleteImage(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogBtnConfirm).performClick();
        // Confirmed deletion removes the cloud copy and brings back the no-photo view; the local
        // copy goes too.
        assertTrue(Fixtures.idleUntil(() -> !cloud("img.jpg").exists() && photo.getChildAt(0).getVisibility() == View.VISIBLE));
        assertFalse(local("img.jpg").exists());

        // With the network off, choosing a photo only shows a toast.
        HomeFixtures.network(false);
        detail.onClickChoosePhoto(null);
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareModeSharesTheMapWithTheRideInfo() throws Exception {
        recorded("+393337600005", at(45.0, 0, 10), at(45.001, 10_000, 10));
        open();
        // Share mode shows the share layout and hides the position marker; the left button leaves
        // it.
        menu(0);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.contentShare).getVisibility());
        assertFalse(maps.markerVisible);
        detail.onClickLeftButton(null);
        assertEquals(View.GONE, detail.findViewById(R.id.contentShare).getVisibility());

        menu(0);
        // Sharing writes imgShare.jpg into the files directory and starts an ACTION_SEND for a
        // JPEG. It also leaves share mode and shows the marker again.
        detail.onClickShare(null);
        Intent share = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        assertTrue(new File(app.getFilesDir(), "imgShare.jpg").length() > 0);
        assertEquals(View.GONE, detail.findViewById(R.id.contentShare).getVisibility());
        assertTrue(maps.markerVisible);
    }

    @Test
    public void gpxExportSharesTheTrack() throws Exception {
        recorded("+393337600006", at(45.0, 0, 10), at(45.001, 10_000, 10), at(45.002, 20_000, 10));
        open();
        menu(1);
        // The GPX file is written off the main thread, so the test waits for the share intent to
        // be started.
        assertTrue(Fixtures.idleUntil(() -> shadowOf(detail).peekNextStartedActivityForResult() != null));

        Intent share = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("My rides: " + ride.getName(), share.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is handed over through the app's content provider authority, not as a file
        // path.
        assertEquals("it.syneno.app.provider", stream.getAuthority());
        String gpx = new String(Files.readAllBytes(new File(app.getFilesDir(), "gpx/" + ride.getName() + ".gpx").toPath()));
        // Splitting on "<trkpt " gives one piece more than there are points, so 3 means all three
        // fixes. They lie about 111 m apart, so none is dropped.
        assertEquals(3, gpx.split("<trkpt ").length - 1);
        assertTrue(gpx.contains("<trkpt lat=\"45.002\" lon=\"9.0\">"));
        // The fix at 20 000 ms is written as UTC time counted from the epoch:
        // 1970-01-01T00:00:20Z.
        assertTrue(gpx.contains("<time>1970-01-01T00:00:20Z</time>"));

        // the share app's answer is not a picked photo
        shadowOf(detail).receiveResult(share, Activity.RESULT_OK, null);
        Fixtures.idle();
        assertFalse(local("img.jpg").exists());
    }

    /** The ride as a sync leaves it: its document in Firestore and its points in Storage. */
    private void synced() throws Exception {
        Map<String, Object> doc = new HashMap<>();
        doc.put("serialNumber", ride.getSerialNumber());
        FirebaseFirestore.getInstance().collection("rides").document(ride.getId()).set(doc);
        cloud("").mkdirs();
        Files.copy(local("points.json").toPath(), cloud("points.json").toPath());
    }

    @Test
    public void deletingTheRideRemovesItEverywhereAndClosesTheScreen() throws Exception {
        recorded("+393337600007", at(45.0, 0, 10), at(45.001, 10_000, 10));
        synced();
        open();
        ((supportUI.TextField) detail.findViewById(R.id.txtFieldMotorcycle)).editText.setText("Naked 900");
        // The model is edited before deleting, to show that the later destroy does not save it
        // again.
        menu(2);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogBtnConfirm).performClick();

        // The cloud points go first; the screen then finishes within the next 2 s.
        assertTrue(Fixtures.idleUntil(() -> !cloud("points.json").exists()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(detail.isFinishing());
        controller.pause().stop().destroy(); // the edit made before deleting is not written back
        Fixtures.idle();
        // After the screen is destroyed, the local database row, the Firestore data and the local
        // ride folder are all gone.
        assertNull(HomeFixtures.session().db.rideDao().getSessionRide(ride.getId()));
        assertNull(FirebaseFirestore.getInstance().collection("rides").document(ride.getId()).get().getResult().getData());
        assertFalse(local("").exists());
    }

    @Test
    public void deletingWithoutNetworkSaysSoAndKeepsTheRide() throws Exception {
        recorded("+393337600008", at(45.0, 0, 10), at(45.001, 10_000, 10));
        open();
        menu(2);
        // The network is switched off after the confirm dialog opens but before it is confirmed.
        HomeFixtures.network(false);
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.dialogBtnConfirm).performClick();

        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
        // The dialog stays open and the ride stays in the local database.
        assertTrue(confirm.isShowing());
        assertNotNull(HomeFixtures.session().db.rideDao().getSessionRide(ride.getId()));
    }
}
