/*
 * Robolectric tests of ScanServiceAirbagCodeActivity and the service screens that start it for a
 * result. A code screen's camera button starts the scanner, and a scanned code finishes it with
 * RESULT_OK. That result, fed back with receiveResult, fills one field of the screen that asked.
 * The detector's result is injected by calling the scanner's callback through reflection with
 * proxy stubs, and a refused camera permission closes the scanner with a toast.
 */
package it.syneno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import androidx.camera.core.ImageProxy;
import androidx.camera.view.PreviewView;

import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;

import it.syneno.FakeVestService;
import it.syneno.Fixtures;

import java.lang.reflect.Proxy;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import supportUI.TextField;

/**
 * A service code scanned with the camera. The camera is a device: CameraX starts here with no camera, and ML
 * Kit's detection never completes, so the test plays the detector and hands the scanner's callback the code it read.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanServiceAirbagCodeActivityTest {

    @Test
    public void scannedCodeFillsTheFieldOfTheScreenThatAsked() {
        FakeVestService.dealerWithVest("+393339490001", 2, 2, 0, "TA10S0490001");
        ServiceBatteryCodeActivity battery = Robolectric.buildActivity(ServiceBatteryCodeActivity.class).setup().get();
        battery.findViewById(R.id.btn_camera_new).performClick();
        Intent toScan = shadowOf(battery).getNextStartedActivity();
        // Granting CAMERA before the scanner is built lets it go on to binding the camera, whereas
        // the last test, with no grant, sees a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        ScanServiceAirbagCodeActivity scan = Robolectric.buildActivity(ScanServiceAirbagCodeActivity.class, toScan).setup().get();
        assertTrue(scan.findViewById(R.id.preview_view) instanceof PreviewView);
        // CameraX comes up with no camera here: binding the back camera fails and is logged.
        assertTrue(Fixtures.idleUntil(() -> ShadowLog.getLogsForTag("CodeScanner").stream()
                .anyMatch(log -> log.msg.equals("Camera binding failed"))));

        // Reads the private codeScanner field and its callback field by name, so renaming either
        // breaks this test only at run time; the callback takes the frame and the list of barcodes
        // found.
        Function2<ImageProxy, List<Barcode>, Unit> detected = ReflectionHelpers.getField(
                ReflectionHelpers.getField(scan, "codeScanner"), "callback");
        // The frame stub answers each call with null or 0, and the barcode source stub answers
        // every String-returning call with the code, so whichever text getter the scanner reads
        // yields it.
        detected.invoke(stub(ImageProxy.class, null), List.of(new Barcode(stub(BarcodeSource.class, "E502245NEW01"))));
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());

        // The scanner's result intent is handed back to the battery screen as if the system had
        // returned it.
        shadowOf(battery).receiveResult(toScan, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
        assertEquals("E502245NEW01", ((TextField) battery.findViewById(R.id.txtFieldCodeNewBag)).editText.getText().toString());
    }

    @Test
    public void ecuScreenPutsAScannedAirbagCodeInItsAirbagField() {
        FakeVestService.dealerWithVest("+393339490002", 2, 3, 0, "TA3S0490002");
        ServiceECUCodeActivity ecu = Robolectric.buildActivity(ServiceECUCodeActivity.class).setup().get();
        ecu.findViewById(R.id.btn_camera_new_air_bag_code).performClick();
        Intent toScan = shadowOf(ecu).getNextStartedActivity();
        assertEquals(ScanServiceAirbagCodeActivity.class.getName(), toScan.getComponent().getClassName());

        Intent scanned = new Intent().putExtra("ServiceScannedCode", "BAGSCAN01"); // what the scanner returns
        shadowOf(ecu).receiveResult(toScan, Activity.RESULT_OK, scanned);
        assertEquals("BAGSCAN01", ((TextField) ecu.findViewById(R.id.txtField_new_air_bag_code)).editText.getText().toString());
        // The ECU screen puts the code only in its airbag field; its other new-bag field stays
        // empty.
        assertEquals("", ((TextField) ecu.findViewById(R.id.txtFieldCodeNewBag)).editText.getText().toString());
    }

    @Test
    public void refusedCameraClosesTheScannerWithAMessage() {
        ScanServiceAirbagCodeActivity scan = Robolectric.buildActivity(ScanServiceAirbagCodeActivity.class).setup().get();
        // No permission was granted in this test, so setup asked for CAMERA first.
        ShadowActivity.PermissionsRequest asked = shadowOf(scan).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);

        // The system dialog was shown and the user said no.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        // -1 is PackageManager.PERMISSION_DENIED, the user's refusal.
        scan.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1});
        assertEquals("Camera Permission Denied", ShadowToast.getTextOfLatestToast());
        assertTrue(scan.isFinishing());
    }

    /** An interface's instance answering every call with the given value (or nothing). */
    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, Object answer) {
        // Dynamic proxy over the interface: methods returning String give answer, those returning
        // int give 0, and all others give null.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (self, method, args) -> method.getReturnType() == String.class ? answer
                        : method.getReturnType() == int.class ? 0 : null);
    }
}
