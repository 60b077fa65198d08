/*
 * Ends incoming calls while the signed-in user has do-not-disturb turned on. onReceive reads the
 * phone state from the broadcast. It stops early when no user is signed in or the user's setting
 * is off. On the ringing state it hangs up through TelecomManager on Android 9 and later, or
 * through a reflected internal telephony object on older releases. fun_END_Call is a separate
 * reflective route to the same endCall operation through the system service registry, and
 * onReceive does not call it.
 */
package tools.dnd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Method;

import tools.manager.SessionManager;

public class IncomingCallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            String number = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);

            SessionManager sessionManager = SessionManager.getInstance(context);
            // With no signed-in user there is no setting to consult, so the broadcast is ignored.
            if (sessionManager.currentUser == null) return;

            //Check for DND mode status if it's off than don't make any action
            boolean doNotDisturb = sessionManager.currentUser.doNotDisturb();
            if (!doNotDisturb) return;

            // A missing state extra leaves action null, so this call throws; the outer catch
            // prints the error and no call is ended.
            if (action.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {
                //Ends the call
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // From API 28 TelecomManager offers endCall directly; the null check covers a
                    // device that returns no telecom service.
                    TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
                    if (null != telecomManager) {
                        telecomManager.endCall();
                    }
                } else {

                    TelephonyManager telephonyManager =
                            (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    try {
                        // Below API 28 there is no public hang-up call, so the hidden
                        // getITelephony method is looked up on the manager's runtime class and
                        // made accessible before it is invoked.
                        Method getITelephonyMethod = Class.forName(telephonyManager.getClass().getName()).getDeclaredMethod("getITelephony");
                        getITelephonyMethod.setAccessible(true);
                        Object iTelephony = getITelephonyMethod.invoke(telephonyManager);
                        // endCall is resolved on the concrete class of the returned object rather
                        // than on a known interface; any lookup or invocation failure is printed
                        // and the receiver returns normally.
                        Method endCallMethod = Class.forName(iTelephony.getClass().getName()).getDeclaredMethod("endCall");
                        endCallMethod.invoke(iTelephony);
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }

            }
            if (action.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_OFFHOOK)) {

            }
            if (action.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)) {

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the phone service interface by hand. It resolves the service manager through
     * ServiceManagerNative.asInterface over a local Binder and fetches the binder registered as
     * "phone". It wraps that binder with the first nested class of ITelephony, treated as its
     * stub, and invokes endCall on the result. Every failure is caught and logged under the
     * VoiceCall tag.
     */
    public void fun_END_Call() {
        try {

            Class<?> clasz = Class.forName("com.android.internal.telephony.ITelephony");
            Class<?> stubClass = clasz.getClasses()[0];

            Class<?> ServiceManager =
                    Class.forName("android.os.ServiceManager");

            Class<?> ServiceManagerNative =
                    Class.forName("android.os.ServiceManagerNative");

            Method getService =
                    ServiceManager.getMethod("getService", String.class);

            Method tempInterfaceMethod =
                    ServiceManagerNative.getMethod("asInterface", IBinder.class);

            Binder tmpBinder = new Binder();

            tmpBinder.attachInterface(null, "fake");

            Object args[] = new Object[1];
            args[0] = tmpBinder;

            IBinder phoneBinder = (IBinder) getService.invoke(
                    tempInterfaceMethod.invoke(null, args), "phone");

            Method serviceMethod = stubClass.getMethod("asInterface", IBinder.class);

            args = new Object[1];
            args[0] = phoneBinder;

            Object phone = serviceMethod.invoke(null, args);

            Method endCall = clasz.getMethod("endCall");
            endCall.invoke(phone);

            Log.v("VoiceCall", "Call End Complete.");

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("VoiceCall",
                    "FATAL ERROR: could not connect to telephony subsystem");
            Log.e("VoiceCall", "Exception object: " + e);
        }
    }
}
