package it.syneno;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModel;

import it.syneno.app.R;

import supportUI.MyDialog;

import viewModel.ViewModelSource;

/**
 * Base of the screens: hands out their ViewModel (to the screen and its fragments), owns the
 * loader dialog that fragments open, and checks or asks for the Bluetooth permissions of
 * Android 12 and later.
 */
public abstract class NewBaseActivity<T extends ViewModel> extends AppCompatActivity implements ViewModelSource<T> {

    /**
     * Same request code as BleManager uses for these permissions.
     */
    private static final int REQUEST_BLUETOOTH_PERMISSIONS = 10231;
    private static final String[] BLUETOOTH_PERMISSIONS = new String[]{
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT
    };

    private MyDialog dialogLoader;

    /**
     * None by default. Screens with a ViewModel return it.
     */
    @Override
    public T getViewModel() {
        return null;
    }

    /**
     * True below Android 12, where these permissions are granted at install.
     */
    public boolean isBluetoothPermissionsEnabled() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        for (String permission : BLUETOOTH_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void requestBluetoothPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityCompat.requestPermissions(this, BLUETOOTH_PERMISSIONS, REQUEST_BLUETOOTH_PERMISSIONS);
        }
    }

    public void showLoader() {
        if (dialogLoader == null) {
            dialogLoader = new MyDialog(this, R.layout.dialog_loading, null);
        }
        dialogLoader.show();
    }

    public void dismissLoader() {
        if (dialogLoader != null) {
            dialogLoader.dismiss();
        }
    }
}
