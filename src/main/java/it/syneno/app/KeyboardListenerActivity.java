/*
 * Adds to the Bluetooth event base activity a closeKeyboard handler that hides the soft keyboard
 * for a view.
 */
package it.syneno.app;

import android.os.Bundle;
import android.view.View;

import tools.Utils;

public class KeyboardListenerActivity extends ListenerBleEventActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void closeKeyboard(View view) {
        Utils.hideKeyboard(view);
    }
}
