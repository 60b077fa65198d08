/*
 * Wraps Firebase Auth, Firestore, Firebase Storage and Volley HTTP calls in static methods for
 * accounts, rides, emergency contacts, vests, reports, firmware, PDF documents, algorithm files,
 * ride elevations and CSV code lists. Most methods follow one pattern: build a loading MyDialog
 * and show it when asked, start an asynchronous task, then on success copy the change into
 * SessionManager's local database and session fields, dismiss the dialog and call back through
 * Response, ResponseSendOtp or ApiResponse. Storage paths for user data are built from
 * SessionManager's currentUser uid, so a user must be in the session before those calls.
 * Multi-step flows (report uploads, PDF downloads, elevation chunks) chain callbacks and keep
 * their progress in static fields, so each must finish before another of its kind starts.
 */
package backend;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;
import com.google.firebase.firestore.WriteBatch;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.ListResult;
import com.google.firebase.storage.StorageException;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.google.gson.Gson;

import entities.Point;
import entities.Ride;
import entities.TechAir;
import entities.TechAirBlue;
import entities.User;
import entities.eMessage;

import it.syneno.MyApplication;
import it.syneno.app.BuildConfig;
import it.syneno.app.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import supportUI.MyDialog;

import tools.CSVFile;
import tools.PreferenceHandler;
import tools.PrintLog;
import tools.Utils;
import tools.manager.SessionManager;
import tools.manager.StoreLocalManager;

/**
 * Everything here is static except updateLocalDbWithFirebaseBlueVest and
 * isFirebaseInflatorStorageFileModified. There are no instance fields, and getAllUserData creates
 * a throwaway instance just to call the former.
 */
public class ApiRequest {

    private static String TAG = "ApiRequest";

    /**
     * Storage folder that getCurrentFileAlgorithm lists and that downloadFileAlgorithm uses as its
     * base reference. Unlike the templates below, it has no format placeholder.
     */
    private static String rootDocumentsAlgorithm = "TechAirModel/algorithm";
    /**
     * Format template whose %s becomes a vest type folder; with "X" it gives
     * "TechAirModel/X/documentsPdf". downloadTech7FilesDocumentPdf appends "/typeModel/lang" to
     * it, while the other PDF methods use it as it is.
     */
    private static String rootDocumentsPdf = "TechAirModel/%s/documentsPdf";
    /**
     * Templates with one %s, the shape the firmware methods take as rootFirebasePath;
     * "TechAirModel/%s/firmware/display" filled with "X" becomes
     * "TechAirModel/X/firmware/display".
     */
    public static String rootDocumentsFirmware = "TechAirModel/%s/firmware";
    public static String rootDocumentsDisplayFirmware = "TechAirModel/%s/firmware/display";
    /**
     * Top-level storage folder for per-user files. Paths below it look like
     * users/<uid>/rides/<rideId>/points.json, users/<uid>/checklist/<millis>.jpg or
     * users/<uid>/reports/<reportId>/<name>.
     */
    private static String rootStorage = "users";
    public static String rootFilesCodeListChassis = "code_List_Files";
    public static String rootFilesCodeListInflator = "code_List_Files";

    private static ListenerRegistration listenerRegistration;

    /**
     * Starts Firebase phone-number verification with a 60-second timeout. Firebase answers through
     * three callbacks: an instant or automatic verification signs in at once through
     * callSignInProvider, a sent SMS code reports the verification id, and a failure reports the
     * exception. responseCallback.onComplete therefore receives either a String verification id or
     * a PhoneAuthCredential, and callers must check which one they got.
     */
    public static void sendOtp(Context context, String phone, Boolean showLoading, final ResponseSendOtp responseCallback) {
        // The dialog is built even when showLoading is false, because every callback path below
        // dismisses it without checking.
        MyDialog myDialogLoading = new MyDialog(context, R.layout.dialog_loading, null);
        if (showLoading)
            myDialogLoading.show();

        PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            @Override
            public void onVerificationCompleted(final PhoneAuthCredential phoneAuthCredential) {
                Log.e(TAG, "onVerificationCompleted");
                // The dialog stays up here. callSignInProvider dismisses it when sign-in finishes,
                // so the caller hears nothing until then.
                ApiRequest.callSignInProvider(myDialogLoading, phoneAuthCredential, responseCallback);
            }


            @Override
            public void onVerificationFailed(FirebaseException e) {
                Log.e(TAG, "onVerificationFailed: " + new Gson().toJson(e));
                myDialogLoading.dismiss();
                if (responseCallback != null) {
                    // 0 is the only code passed anywhere in this class, so the code does not tell
                    // one kind of failure from another.
                    responseCallback.onError(e, 0);
                }

            }

            @Override
            public void onCodeSent(final String id, PhoneAuthProvider.ForceResendingToken forceResendingToken) {
                super.onCodeSent(id, forceResendingToken);
                Log.e(TAG, "onCodeSent");
                myDialogLoading.dismiss();
                if (responseCallback != null) {
                    // The id is the verification id. The caller needs it, together with the SMS
                    // code the user types, to build a credential.
                    responseCallback.onComplete(id);
                }
            }
        };

        // setActivity needs an Activity, so a non-Activity context throws ClassCastException at
        // this cast before verification starts.
        PhoneAuthProvider.verifyPhoneNumber(PhoneAuthOptions.newBuilder()
                .setPhoneNumber(phone)
                .setCallbacks(mCallbacks)
                .setTimeout(60L, TimeUnit.SECONDS)
                .setActivity((Activity) context)
                .build()
        );

    }


    /**
     * Signs in with a phone credential and passes the credential itself to onComplete, not the
     * AuthResult. Any sign-in failure, including an invalid code, goes to onError with code 0.
     */
    private static void callSignInProvider(final MyDialog myDialogLoading, final PhoneAuthCredential phoneAuthCredential, final ResponseSendOtp response) {
        FirebaseAuth.getInstance().signInWithCredential(phoneAuthCredential)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        myDialogLoading.dismiss();

                        if (task.isSuccessful()) {
                            // Sign in success
                            if (response != null)
                                response.onComplete(phoneAuthCredential);
                        } else {
                            // Sign in failed
                            Log.w("OtpVerification", "signInWithCredential:failure", task.getException());
                            // The invalid-code case is only recognised and cast into a local. It
                            // reaches the caller through the same onError call as every other
                            // failure.
                            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                                // The verification code entered was invalid
                                FirebaseAuthInvalidCredentialsException e = (FirebaseAuthInvalidCredentialsException) task.getException();
                            }
                            if (response != null)
                                response.onError(task.getException(), 0);

                        }
                    }
                });
    }


    /**
     * Creates an email/password account. A Play services Task calls complete listeners on failure
     * as well, so on failure both callback and onFailureListener run.
     */
    public static void callSignUpProviderEmail(final String email, final String password, OnCompleteListener<AuthResult> callback, OnFailureListener onFailureListener) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(callback)
                .addOnFailureListener(onFailureListener);
    }

    /**
     * Signs in an existing email/password account, with the same listener behaviour as
     * callSignUpProviderEmail: a failed sign-in reaches both the complete listener and the failure
     * listener.
     */
    public static void callSignInProviderEmail(final String email, final String password, OnCompleteListener<AuthResult> callback, OnFailureListener onFailureListener) {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(callback)
                .addOnFailureListener(onFailureListener);
    }


    /**
     * Finds the user document whose phone field equals the given number. The read goes to the
     * server only, so it fails when offline instead of falling back to cached data. On a match,
     * the mapped User is stored in the local database and as the session user before
     * onComplete(user). No match gives onError(""), while a query failure gives onError with the
     * exception, so callers can tell the two apart by type.
     */
    public static void login(final Context context, String phone, Boolean showLoading, final Response response) {

        final MyDialog myDialogLoading = new MyDialog(context, R.layout.dialog_loading, null);
        if (showLoading)
            myDialogLoading.show();


        FirebaseFirestore.getInstance().collection("users")
                .whereEqualTo("phone", phone)
                .get(Source.SERVER)
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                        // The loop returns on the first document, so if several users share the
                        // phone number, only the first one the query yields is logged in.
                        for (QueryDocumentSnapshot document : queryDocumentSnapshots) {
                            User user = document.toObject(User.class);
                            // The document id is the uid that editProfile and signup use as the
                            // key of users/<uid>, so it is copied onto the user.
                            user.setUid(document.getId());
                            Log.i("userId", document.getId());
                            user.setDoNotDisturb(document.getBoolean("doNotDisturb"));

                            // The local database and session are updated before the callback, so
                            // code run from onComplete sees this user.
                            SessionManager.getInstance(context).db.userDao().insert(user);
                            SessionManager.getInstance(context).currentUser = user;

                            myDialogLoading.dismiss();
                            if (response != null)
                                response.onComplete(user);
                            return;
                        }

                        myDialogLoading.dismiss();
                        // An empty string means no user has this phone number; query failures pass
                        // an Exception instead.
                        if (response != null)
                            response.onError("");

                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.w(TAG, "Listen failed.", e);
                myDialogLoading.dismiss();
                if (response != null)
                    response.onError(e);
            }
        });
    }


    /**
     * Asks the backend function checkNumberExistence whether a phone number is registered, POSTing
     * it as the form field phone. The base URL is the system property functions.url when set, else
     * BuildConfig.SERVER_URL. onComplete gets a boolean: the JSON field exists, or false when that
     * field is absent. Unparsable JSON and network errors both reach onError as a message string.
     */
    public static void phoneExist(final Context context, final String phone, Boolean showLoading, final Response responseCallback) {
        final MyDialog myDialogLoading = new MyDialog(context, R.layout.dialog_loading, null);
        if (showLoading)
            myDialogLoading.show();

        SingletonRequestVolley.getInstance(context).getRequestQueue().add(new StringRequest(Request.Method.POST,
                System.getProperty("functions.url", BuildConfig.SERVER_URL) + "/checkNumberExistence",
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        myDialogLoading.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            boolean exists = false;
                            if (jsonObject.has("exists"))
                                exists = jsonObject.getBoolean("exists");
                            if (responseCallback != null)
                                responseCallback.onComplete(exists);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (responseCallback != null)
                                responseCallback.onError(e.getLocalizedMessage());
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                myDialogLoading.dismiss();

                if (responseCallback != null)
                    responseCallback.onError(error.getLocalizedMessage());

            }
        }) {


            // No headers are added, so this call goes out without the bearer token that
            // techAirExist attaches.
            @Override
            public java.util.Map<String, String> getHeaders() throws AuthFailureError {
                java.util.Map<String, String> params = new HashMap<String, String>();

                return params;
            }

            @Override
            protected java.util.Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("phone", phone);
                return params;
            }
        });
    }


    /**
     * Updates the editable profile fields of users/<uid>, then makes the given object the session
     * user and its local copy. update() fails if the document does not exist, so signup must have
     * created it first.
     */
    public static void editProfile(final Context context, final User user, Boolean showLoading, final Response response) {
        final MyDialog myDialogLoading = new MyDialog(context, R.layout.dialog_loading, null);
        if (showLoading)
            myDialogLoading.show();


        FirebaseFirestore db = FirebaseFirestore.getInstance();

        Map<String, Object> updateUserMap = new HashMap<>();
        updateUserMap.put("firstName", user.getFirstName());
        updateUserMap.put("lastName", user.getLastName());
        updateUserMap.put("country", user.getCountry());
        updateUserMap.put("email", user.getEmail().toLowerCase().trim());
        updateUserMap.put("phone", user.getPhone());
        updateUserMap.put("recordRide", user.recordRide());
        updateUserMap.put("doNotDisturb", user.doNotDisturb());
        updateUserMap.put("unitOfMeasurement", user.getUnitOfMeasurement());

        db.collection("users").document(user.getUid())
                .update(updateUserMap)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {

                        // The session user changes only after the server accepts the update. On
                        // failure, both the session and the local row keep their old values.
                        SessionManager.getInstance(context).currentUser = user;
                        SessionManager.getInstance(context).db.userDao().insert(user);

                        myDialogLoading.dismiss();
                        if (response != null)
                            response.onComplete("");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        myDialogLoading.dismiss();
                        if (response != null)
                            response.onError(e);
                    }
                });
    }


    /**
     * Creates or overwrites users/<uid> with set(), so an existing document loses any field not in
     * the map. The uid must already be on the user, because the document id comes from it. On
     * success the user becomes the session user and is stored locally.
     */
    public static void signup(final Context context, final User user, Boolean showLoading, final Response response) {
        final MyDialog myDialogLoading = new MyDialog(context, R.layout.dialog_loading, null);
        if (showLoading)
            myDialogLoading.show();

        FirebaseFirestore db = FirebaseFirestore.getInstance();

        Map<String, Object> addUserMap = new HashMap<>();
        addUserMap.put("firstName", user.getFirstName());
        addUserMap.put("lastName", user.getLastName());
        addUserMap.put("country", user.getCountry());
        // As in editProfile, a null email throws here, and only the server copy is normalized.
        addUserMap.put("email", user.getEmail().toLowerCase().trim());
        addUserMap.put("phone", user.getPhone());
        addUserMap.put("recordRide", user.recordRide());
        addUserMap.put("doNotDisturb", user.doNotDisturb());
        addUserMap.put("dealer", user.isDealer());
        addUserMap.put("dealerLevel", user.getDealerLevel());
        addUserMap.put("unitOfMeasurement", user.getUnitOfMeasurement());

        // Address, VAT number and postal code are written only for dealers. For other users they
        // are left out, and because set() replaces the document, any earlier values disappear.
        if (user.isDealer()) {
            addUserMap.put("address", user.getAddress());
            addUserMap.put("vatNumber", user.getVatNumber());
            addUserMap.put("postalCode", user.getPostalCode());
        }


        db.collection("users").document(user.getUid())
                .set(addUserMap)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {

                        SessionManager.getInstance(context).currentUser = user;
                        SessionManager.getInstance(context).db.userDao().insert(user);

                        myDialogLoading.dismiss();
                        if (response != null)
                            response.onComplete("");


                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        myDialogLoading.dismiss();
                        if (response != null)
                            response.onError(e);
                    }
                });

    }


    /**
     * Pulls the session user's data from the server in three steps that run one after another:
     * vests from techAir, then rides, then emergency contacts from aMessages. Each step filters by
     * the session user's uid and inserts the results into the local database. onComplete fires
     * only after the third query. A failure at any step reports the exception and skips the
     * remaining steps, but rows stored by earlier steps stay. The session's currentUser must be
     * set first.
     */
    public static void getAllUserData(final Context context, Boolean showLoading, final Response response) {
        final MyDialog myDialogLoading = new MyDialog(context, R.layout.dialog_loading, null);
        if (showLoading)
            myDialogLoading.show();

        final User user = SessionManager.getInstance(context).currentUser;

        final FirebaseFirestore dbFirebase = FirebaseFirestore.getInstance();

        // Each of the three reads uses Source.SERVER, so an offline device fails at this first
        // step.
        dbFirebase.collection("techAir")
                .whereEqualTo("uid", user.getUid())
                .get(Source.SERVER)
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                        for (QueryDocumentSnapshot document : queryDocumentSnapshots) {
                            TechAir techAir = document.toObject(TechAir.class);
                            techAir.setId(document.getId());
                            SessionManager.getInstance(context).db.techAirDao().inser(techAir);
                            // Starts a separate lookup in techAirBlue for this vest's serial
                            // number. It is not waited for, so its local insert can land after
                            // onComplete has fired.
                            new ApiRequest().updateLocalDbWithFirebaseBlueVest(techAir.getSerialNumber());
                        }


                        dbFirebase.collection("rides")
                                .whereEqualTo("uid", user.getUid())
                                .get(Source.SERVER)
                                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                                    @Override
                                    public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                                        for (QueryDocumentSnapshot document : queryDocumentSnapshots) {
                                            Ride ride = document.toObject(Ride.class);
                                            ride.setId(document.getId());
                                            // Rides loaded from the server are marked synched, the
                                            // same state addOrUpdateRide sets after a successful
                                            // write.
                                            ride.setSyncState(Ride.SyncState.synched);
                                            SessionManager.getInstance(context).db.rideDao().inser(ride);

                                            Log.i("getAllUserData", "" + document.getData());
                                        }

                                        dbFirebase.collection("aMessages")
                                                .whereEqualTo("uid", user.getUid())
                                                .get(Source.SERVER)
                                                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                                                    @Override
                                                    public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                                                        for (QueryDocumentSnapshot document : queryDocumentSnapshots) {
                                                            eMessage eMessage = document.toObject(eMessage.class);
                                                            eMessage.setId(document.getId());
                                                            SessionManager.getInstance(context).db.eMessageDao().inser(eMessage);
                                                        }

                                                        // Reached only after all three collections have been
                                                        // stored locally.
                                                        myDialogLoading.dismiss();
                                                        if (response != null)
                                                            response.onComplete("");
                                                    }
                                                })
                                                .addOnFailureListener(new OnFailureListener() {
                                                    @Override
                                                    public void onFailure(@NonNull Exception e) {
                                                        if (e != null) {
                                                            Log.w(TAG, "Listen failed.", e);
                                                            myDialogLoading.dismiss();
                                                            if (response != null)
                                                                response.onError(e);
                                                            return;
                                                        }
                                                    }
                                                });
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        if (e != null) {
                                            Log.w(TAG, "Listen failed.", e);
                                            myDialogLoading.dismiss();
                                            if (response != null)
                                                response.onError(e);
                                            return;
                                        }
                                    }
                                });
                    }

                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                if (e != null) {
                    Log.w(TAG, "Listen failed.", e);
                    myDialogLoading.dismiss();
                    if (response != null)
                        response.onError(e);
                    return;
                }
            }
        });
    }


//    RIDES

    public static void addOrUpdateRideWithElevation(final Context context, final Ride ride, Boolean showLoading, final Response response) {
        // Adds elevations to the ride's points, writes the ride document, then starts uploads of
        // points.json and log.txt with no callback and reports success without waiting for them.
        // Context must be an Activity because it is cast for isFinishing, which is checked before
        // each show or dismiss so no dialog call reaches a closing activity. The nested calls pass
        // showLoading false, so only this dialog appears.
        final MyDialog myDialogLoading = new MyDialog(context, R.layout.dialog_loading, null);
        if (showLoading && !((Activity) context).isFinishing())
            myDialogLoading.show();

        // Points not held in memory are loaded from the local file first; otherwise
        // getElevationPoints would see an empty list and skip the lookup.
        if (ride.getPoints().size() == 0)
            ride.loadPointsFromFile();

        ApiRequest.getElevationPoints(context, ride, false, new Response() {
            @Override
            public void onComplete(Object value) {
                ApiRequest.addOrUpdateRide(context, ride, false, new Response() {
                    @Override
                    public void onComplete(Object value) {
                        // Both uploads start only after the Firestore write succeeded.
                        // uploadFileLogRide sets serverDataPath after its upload, which comes
                        // after the document was written here, so the document holds the path
                        // value from before this upload.
                        ApiRequest.uploadFilePointsRide(context, ride, false, null);
                        ApiRequest.uploadFileLogRide(context, ride, false, null);
                        if (!((Activity) context).isFinishing()) {
                            myDialogLoading.dismiss();
                        }
                        if (response != null)
                            response.onComplete("");
                    }

                    @Override
                    public void onError(Object value) {
                        if (!((Activity) context).isFinishing()) {
                            myDialogLoading.dismiss();
                        }
                        // Both error paths pass "" rather than the cause, so callers only learn
                        // that the chain stopped.
                        if (response != null)
                            response.onError("");
                    }
                });
            }

            @Override
            public void onError(Object value) {
                if (!((Activity) context).isFinishing()) {
                    myDialogLoading.dismiss();
                }
                if (response != null)
                    response.onError("");
            }
        });
    }


    /**
     * Writes the ride to rides/<id> with set(), replacing the whole document, and adds the device
     * model, OS and app version from Utils. The keys are the names toObject(Ride.class) maps back
     * in getAllUserData, so renaming one breaks that mapping. On success the ride is marked
     * synched and inserted or updated locally.
     */
    public static void addOrUpdateRide(final Context context, final Ride ride, Boolean showLoading, final Response response) {
        final MyDialog myDialogLoading = new MyDialog(context, R.layout.dialog_loading, null);
        // isFinishing requires an Activity context, as in addOrUpdateRideWithElevation.
        if (showLoading && !((Activity) context).isFinishing())
            myDialogLoading.show();

        FirebaseFirestore db = FirebaseFirestore.getInstance();

        Map<String, Object> data = new HashMap<>();
        data.put("serialNumber", ride.getSerialNumber());
        data.put("uid", ride.getUid());
        data.put("name", ride.getName());
        data.put("timeStart", ride.getTimeStart());
        data.put("timeLast", ride.getTimeLast());
        data.put("averageSpeed", ride.getAverageSpeed());
        data.put("averageRoll", ride.getAverageRoll());
        data.put("maxSpeed", ride.getMaxSpeed());
        data.put("maxRoll", ride.getMaxRoll());
        data.put("lenght", ride.getLenght());
        data.put("serverDataPath", ride.getServerDataPath());
        data.put("model", Utils.getModel());
        data.put("os", Utils.getOs());
        data.put("appVersion", Utils.getAppVersion());
        data.put("motorcycleModel", ride.getMotorcycleModel());
        data.put("description", ride.getDescription());
        data.put("image", ride.getImage());

        // The document id comes from ride.getId(), the same id that names the ride's storage
        // folder under users/<uid>/rides.
        db.collection("rides").document(ride.getId())
                .set(data)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        if (!((Activity) context).isFinishing())
                            myDialogLoading.dismiss();

                        // The sync state changes only after the server confirms. On failure the
                        // local row is left as it was.
                        ride.setSyncState(Ride.SyncState.synched);
                        SessionManager.getInstance(context).db.rideDao().inserOrUpdate(ride);

                        if (response != null)
                            response.onComplete("");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        if (!((Activity) context).isFinishing())
                            myDialogLoading.dismiss();
                        if (response != null)
                            response.onError(e);
                    }
                });
    }


    /**
     * Deletes rides/<id>, and only after that succeeds removes the local points JSON file and the
     * local ride row, so a failed delete leaves the local copy in place. The storage files under
     * users/<uid>/rides/<id> are not touched here; deleteFilePointsRide and deleteFileImageRide
     * handle those.
     */
    public static void deleteRide(final Context context, final Ride ride, Boolean showLoading, final Response response) {
        final MyDialog myDialogLoading = new MyDialog(context, R.layout.dialog_loading, null);
        if (showLoading)
            myDialogLoading.show();

        FirebaseFirestore db = FirebaseFirestore.getInstance();

        db.collection("rides")
                .document(ride.getId())
                .delete()
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        myDialogLoading.dismiss();

                        StoreLocalManager.deleteFileJsonPointsRide(ride);

                        SessionManager.getInstance(context).db.rideDao().delete(ride);

                        if (response != null)
                            response.onComplete("");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        myDialogLoading.dismiss();
                        if (response != null)
                            response.onError(e);
                    }
                });
    }


    /**
     * Downloads users/<uid>/rides/<id>/points.json into the local file StoreLocalManager gives for
     * the ride. The path matches uploadFilePointsRide, so the uid in the session decides which
     * user's folder is read. Failures pass the exception's message string.
     */
    public static void downloadFilePointsRide(final Context context, final Ride ride, Boolean showLoading, final Response response) {
        final MyDialog myDialogLoading = new MyDialog(context, R.layout.dialog_loading, null);
        if (showLoading)
            myDialogLoading.show();

        User currentUser = SessionManager.getInstance(context).currentUser;

        StorageReference storageRef = FirebaseStorage.getInstance().getReference();
        StorageReference fileRef = storageRef.child(rootStorage + "/" + currentUser.getUid() + "/rides/" + ride.getId() + "/points.json");
        File localFile = StoreLocalManager.gatFileJsonPointsRide(ride);

        fileRef.getFile(localFile)
                .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                        myDialogLoading.dismiss();

                        if (response != null)
                            response.onComplete("");

                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                myDialogLoading.dismiss();
                if (response != null)
                    response.onError(exception.getLocalizedMessage());
            }
        });
    }

    /**
     * Downloads the ride's img.jpg from the same per-ride folder into the local image file
     * StoreLocalManager gives for the ride.
     */
    public static void downloadFileImageRide(final Context context, final Ride ride, Boolean showLoading, final Response response) {
        final MyDialog myDialogLoading = new MyDialog(context, R.layout.dialog_loading, null);
        if (showLoading)
            myDialogLoading.show();

        User currentUser = SessionManager.getInstance(context).currentUser;

        StorageReference storageRef = FirebaseStorage.getInstance().getReference();
        StorageReference fileRef = storageRef.child(rootStorage + "/" + currentUser.getUid() + "/rides/" + ride.getId() + "/img.jpg");
        File localFile = StoreLocalManager.getFileImageRide(ride);

        fileRef.getFile(localFile)
                .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                        myDialogLoading.dismiss();

                        if (response != null)
                            response.onComplete("");

                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                myDialogLoading.dismiss();
                // A 404 means the server has no image for this ride, so the local image file is
                // deleted to match. Other failures leave it as it was. In both cases onError gets
                // the message.
                if (exception instanceof StorageException
                        && ((StorageException) exception).getHttpResultCode() == 404) {
                    StoreLocalManager.deleteFileImageRide(ride);
                }
                if (response != null)
                    response.onError(exception.getLocalizedMessage());
            }
        });
    }


    /**
     * Removes the ride's img.jpg from storage. A 404 counts as success, because the end state of
     * no image on the server already holds. Other failures report the message.
     */
    public static void deleteFileImageRide(final Context context, Ride ride, Boolean showLoading, final Response response) {
        final MyDialog myDialogLoading = new MyDialog(context, R.layout.dialog_loading, null);
        if (showLoading)
            myDialogLoading.show();

        User currentUser = SessionManager.getInstance(context).currentUser;

        StorageReference storageRef = FirebaseStorage.getInstance().getReference();
        StorageReference fileRef = storageRef.child(rootStorage + "/" + currentUser.getUid() + "/rides/" + ride.getId() + "/img.jpg");

        fileRef.delete()
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        myDialogLoading.dismiss();

                        if (response != null)
                            response.onComplete("");

                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                myDialogLoading.dismiss();
                if (exception instanceof StorageException
                        && ((StorageException) exception).getHttpResultCode() == 404) {
                    if (response != null)
                        response.onComplete("");
                } else {
                    if (response != null)
                        response.onError(exception.getLocalizedMessage());
                }


            }
        });
    }


    /**
     * Uploads the local points JSON to users/<uid>/rides/<id>/points.json, and on success writes
     * the ride to the local database. If the local file does not exist, only the stack trace is
     * printed and neither callback runs.
     */
    public static void uploadFilePointsRide(final Context context, final Ride ride, Boolean showLoading, final Response response) {
        final MyDialog myDialogLoading = new MyDialog(context, R.layout.dialog_loading, null);
        if (showLoading)
            myDialogLoading.show();

        User currentUser = SessionManager.getInstance(context).currentUser;

        StorageReference storageRef = FirebaseStorage.getInstance().getReference();
        StorageReference spaceRef = storageRef.child(rootStorage + "/" + currentUser.getUid() + "/rides/" + ride.getId() + "/points.json");
        File localFile = StoreLocalManager.gatFileJsonPointsRide(ride);

        InputStream pointStream = null;
        try {
            pointStream = new FileInputStream(localFile);

            UploadTask uploadTask = spaceRef.putStream(pointStream);
            uploadTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    myDialogLoading.dismiss();
                    if (response != null)
                        response.onError(exception.getLocalizedMessage());
                }
            }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                    SessionManager.getInstance(context).db.rideDao().inserOrUpdate(ride);
                    myDialogLoading.dismiss();

                    if (response != null)
                        response.onComplete("");


                }
            });
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }


    /**
     * Uploads the ride's local log file as log.txt in the ride's storage folder. On success, the
     * upload session URI becomes the ride's serverDataPath in the local database only; the
     * Firestore document gets it on the next addOrUpdateRide. If the local file does not exist,
     * the stack trace is printed and no callback runs.
     */
    public static void uploadFileLogRide(final Context context, final Ride ride, Boolean showLoading, final Response response) {
        final MyDialog myDialogLoading = new MyDialog(context, R.layout.dialog_loading, null);
        if (showLoading)
            myDialogLoading.show();

        User currentUser = SessionManager.getInstance(context).currentUser;

        StorageReference storageRef = FirebaseStorage.getInstance().getReference();
        StorageReference spaceRef = storageRef.child(rootStorage + "/" + currentUser.getUid() + "/rides/" + ride.getId() + "/log.txt");
        File localFile = StoreLocalManager.gatFileLogRide(ride);

        InputStream pointStream = null;
        try {
            pointStream = new FileInputStream(localFile);

            UploadTask uploadTask = spaceRef.putStream(pointStream);
            uploadTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    myDialogLoading.dismiss();
                    if (response != null)
                        response.onError(exception.getLocalizedMessage());
                }
            }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    ride.setServerDataPath(taskSnapshot.getUploadSessionUri().toString());
                    SessionManager.getInstance(context).db.rideDao().inserOrUpdate(ride);
                    myDialogLoading.dismiss();

                    if (response != null)
                        response.onComplete("");

                }
            });
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads the ride's local image as img.jpg, the name downloadFileImageRide and
     * deleteFileImageRide use. Unlike the points and log uploads, a missing local file dismisses
     * the dialog and reports onError.
     */
    public static void uploadFileImageRide(final Context context, final Ride ride, Boolean showLoading, final Response response) {
        final MyDialog myDialogLoading = new MyDialog(context, R.layout.dialog_loading, null);
        if (showLoading)
            myDialogLoading.show();

        User currentUser = SessionManager.getInstance(context).currentUser;


        StorageReference storageRef = FirebaseStorage.getInstance().getReference();
        StorageReference spaceRef = storageRef.child(rootStorage + "/" + currentUser.getUid() + "/rides/" + ride.getId() + "/img.jpg");
        File localFile = StoreLocalManager.getFileImageRide(ride);

        InputStream pointStream = null;
        try {
            pointStream = new FileInputStream(localFile);

            UploadTask uploadTask = spaceRef.putStream(pointStream);
            uploadTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    myDialogLoading.dismiss();
                    if (response != null)
                        response.onError(exception.getLocalizedMessage());
                }
            }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                    SessionManager.getInstance(context).db.rideDao().inserOrUpdate(ride);
                    myDialogLoading.dismiss();

                    if (response != null)
                        response.onComplete("");
                }
            });
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            myDialogLoading.dismiss();
            if (response != null)
                response.onError(e.getLocalizedMessage());
        }
    }

    /**
     * Uploads the checklist image from StoreLocalManager to users/<uid>/checklist/<millis>.jpg.
     * The current time in the name gives each upload a new name. Through the raw ApiResponse,
     * success passes "" and failure passes a message string.
     */
    public static void uploadFileImageCheckList(final Context context, Boolean showLoading, final ApiResponse response) {
        final MyDialog myDialogLoading = new MyDialog(context, R.layout.dialog_loading, null);
        if (showLoading)
            myDialogLoading.show();

        User currentUser = SessionManager.getInstance(context).currentUser;


        StorageReference storageRef = FirebaseStorage.getInstance().getReference();
        // The time is read again on the next line, so the logged name can differ by a few
        // milliseconds from the stored one.
        Log.e(TAG, "uploadFileImageCheckList: " + rootStorage + "/" + currentUser.getUid() + "/checklist/" + String.valueOf(System.currentTimeMillis()) + ".jpg");
        StorageReference spaceRef = storageRef.child(rootStorage + "/" + currentUser.getUid() + "/checklist/" + String.valueOf(System.currentTimeMillis()) + ".jpg");
        File localFile = StoreLocalManager.getFileImageCheckList();

        InputStream pointStream = null;
        try {
            pointStream = new FileInputStream(localFile);

            UploadTask uploadTask = spaceRef.putStream(pointStream);
            uploadTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    myDialogLoading.dismiss();
                    if (response != null)
                        response.onApiResponseFailed(exception.getLocalizedMessage());
                }
            }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    myDialogLoading.dismiss();
                    if (response != null)
                        response.onApiResponseSuccess("");
                }
            });
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            myDialogLoading.dismiss();
            if (response != null)
                response.onApiResponseFailed(e.getLocalizedMessage());
        }
    }


    /**
     * Removes the ride's points.json from storage. Unlike deleteFileImageRide, a 404 is reported
     * through onError like any other failure.
     */
    public static void deleteFilePointsRide(final Context context, final Ride ride, Boolean showLoading, final Response response) {
        final MyDialog myDialogLoading = new MyDialog(context, R.layout.dialog_loading, null);
        if (showLoading)
            myDialogLoading.show();

        User currentUser = SessionManager.getInstance(context).currentUser;

        StorageReference storageRef = FirebaseStorage.getInstance().getReference();
        StorageReference fileRef = storageRef.child(rootStorage + "/" + currentUser.getUid() + "/rides/" + ride.getId() + "/points.json");
        fileRef.delete()
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        myDialogLoading.dismiss();
                        if (response != null)
                            response.onError(exception.getLocalizedMessage());
                    }
                }).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                myDialogLoading.dismiss();

                if (response != null)
                    response.onComplete("");

            }
        });
    }



//    EMERGENCY MESSAGES

    public static void addEMessage(final Context context, final eMessage eMessage, Boolean showLoading, final Response response) {
        // Adds an emergency contact as a new aMessages document with a Firestore-generated id. The
        // id is copied onto the object before it is stored locally, so updateEMessage and
        // deleteEMessage can later address the same document.
        final MyDialog myDialogLoading = new MyDialog(context, R.layout.dialog_loading, null);
        if (showLoading)
            myDialogLoading.show();

        User currentUser = SessionManager.getInstance(context).currentUser;

        FirebaseFirestore db = FirebaseFirestore.getInstance();

        Map<String, Object> data = new HashMap<>();
        data.put("firstName", eMessage.getFirstName());
        data.put("lastName", eMessage.getLastName());
        data.put("phone", eMessage.getPhone());
        data.put("enable", eMessage.isEnable());
        data.put("uid", eMessage.getUid());


        db.collection("aMessages")
                .add(data)
                .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                    @Override
                    public void onSuccess(DocumentReference documentReference) {

                        eMessage.setId(documentReference.getId());

                        SessionManager.getInstance(context).db.eMessageDao().inser(eMessage);
                        myDialogLoading.dismiss();

                        if (response != null)
                            response.onComplete("");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        myDialogLoading.dismiss();
                        if (response != null)
                            response.onError(e);
                    }
                });
    }


    /**
     * Deletes the contact's aMessages document, then its local row.
     */
    public static void deleteEMessage(final Context context, final eMessage eMessage, Boolean showLoading, final Response response) {
        final MyDialog myDialogLoading = new MyDialog(context, R.layout.dialog_loading, null);
        if (showLoading)
            myDialogLoading.show();

        User currentUser = SessionManager.getInstance(context).currentUser;

        FirebaseFirestore db = FirebaseFirestore.getInstance();

        db.collection("aMessages")
                .document(eMessage.getId())
                .delete()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // A Task calls complete listeners on failure as well. This early return
                        // leaves failures to the failure listener below and keeps onComplete from
                        // firing for a delete that did not happen.
                        if (!task.isSuccessful())
                            return;
                        SessionManager.getInstance(context).db.eMessageDao().delete(eMessage);
                        myDialogLoading.dismiss();
                        if (response != null)
                            response.onComplete("");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        myDialogLoading.dismiss();
                        if (response != null)
                            response.onError(e);
                    }
                });


    }

    /**
     * Sends only the enable flag to aMessages/<id>, then passes the whole object to the local DAO.
     * Other fields changed on the object therefore reach the local database but not the server.
     */
    public static void updateEMessage(final Context context, final eMessage eMessage, Boolean showLoading, final Response response) {
        final MyDialog myDialogLoading = new MyDialog(context, R.layout.dialog_loading, null);
        if (showLoading)
            myDialogLoading.show();

        User currentUser = SessionManager.getInstance(context).currentUser;

        FirebaseFirestore db = FirebaseFirestore.getInstance();


        Map<String, Object> updatemap = new HashMap<>();
        updatemap.put("enable", eMessage.isEnable());


        db.collection("aMessages")
                .document(eMessage.getId())
                .update(updatemap)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {

                        SessionManager.getInstance(context).db.eMessageDao().inser(eMessage);
                        myDialogLoading.dismiss();
                        if (response != null)
                            response.onComplete("");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        myDialogLoading.dismiss();
                        if (response != null)
                            response.onError(e);
                    }
                });
    }


    /**
     * Asks the backend function checkTechAirExistence whether a vest with this chassis number
     * exists, sending a freshly refreshed Firebase ID token as a bearer header. The chain is
     * token, then GET, then onComplete with the exists flag, which is false when absent. A
     * signed-in Firebase user is required: getCurrentUser() returns null otherwise and the call
     * throws before any request. The dialog exists only when showLoading is true, hence the null
     * checks before each dismiss.
     */
    public static void techAirExist(final Context context, final String chassisNumber, Boolean showLoading, final Response responseCallback) {
        MyDialog myDialogLoading = null;
        if (showLoading) {
            myDialogLoading = new MyDialog(context, R.layout.dialog_loading, null);
            myDialogLoading.show();
        }
        final MyDialog finalMyDialogLoading = myDialogLoading;
        // true forces a token refresh from the server instead of using a cached token, so the
        // request waits for that round trip.
        FirebaseAuth.getInstance().getCurrentUser().getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
            public void onComplete(@NonNull Task<GetTokenResult> task) {
                if (task.isSuccessful()) {
                    String idToken = task.getResult().getToken();

                    final String token = idToken;

                    RequestQueue queue = SingletonRequestVolley.getInstance(context).getRequestQueue();
                    // Uri.encode escapes the serial for the query string; "AB 12/3" becomes
                    // "AB%2012%2F3".
                    String url = System.getProperty("functions.url", BuildConfig.SERVER_URL) + "/checkTechAirExistence?serialNumber=" + Uri.encode(chassisNumber);
                    PrintLog.e(TAG, "onComplete: techAirExist url " + url);


                    StringRequest stringRequest = new StringRequest(Request.Method.GET,
                            url,
                            new com.android.volley.Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    PrintLog.e(TAG, "onResponse: " + response);
                                    if (finalMyDialogLoading != null && finalMyDialogLoading.isDialogShowing())
                                        finalMyDialogLoading.dismiss();
                                    try {
                                        JSONObject jsonObject = new JSONObject(response);
                                        boolean exists = false;
                                        if (jsonObject.has("exists"))
                                            exists = jsonObject.getBoolean("exists");
                                        if (responseCallback != null)
                                            responseCallback.onComplete(exists);

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        if (responseCallback != null)
                                            responseCallback.onError(e.getLocalizedMessage());
                                    }
                                }
                            }, new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (finalMyDialogLoading != null && finalMyDialogLoading.isDialogShowing())
                                finalMyDialogLoading.dismiss();

                            if (responseCallback != null)
                                responseCallback.onError(error.getLocalizedMessage());

                        }
                    }) {

                        @Override
                        public java.util.Map<String, String> getHeaders() throws AuthFailureError {
                            java.util.Map<String, String> params = new HashMap<String, String>();
                            // token is captured from the outer callback and sent as "Bearer
                            // <token>".
                            params.put("Authorization", "Bearer " + token);
                            return params;
                        }
                    };

                    queue.add(stringRequest);
                } else {

                    if (finalMyDialogLoading != null && finalMyDialogLoading.isDialogShowing())
                        finalMyDialogLoading.dismiss();

                    if (responseCallback != null)
                        responseCallback.onError(task.getException().getLocalizedMessage());

                }
            }
        });
    }

    /**
     * Writes a vest to techAir/<id> with set(), using the id already on the object, then stores it
     * locally and makes it the session's selected vest. set() replaces the document, so if it
     * already existed, the server drops fields this map omits, such as techVariant,
     * workingMinutes, numberOfDeployments and the inflator fields.
     */
    public static void addTechAir(final Context context, final TechAir techAir, Boolean showLoading, final Response response) {
        MyDialog myDialogLoading = null;
        if (showLoading) {
            myDialogLoading = new MyDialog(context, R.layout.dialog_loading, null);
            myDialogLoading.show();
        }


        User currentUser = SessionManager.getInstance(context).currentUser;


        FirebaseFirestore db = FirebaseFirestore.getInstance();

        Map<String, Object> data = new HashMap<>();
        data.put("macAddress", techAir.getMacAddress());
        data.put("serialNumber", techAir.getSerialNumber());
        data.put("createTime", techAir.getCreateTime());
        data.put("name", techAir.getName());
        data.put("techStyle", techAir.getTechStyle());
        data.put("uid", techAir.getUid());

        data.put("bleVersion", techAir.getBleVersion());
        data.put("techAirType", techAir.getTechAirType());

        data.put("techColor", techAir.getTechColor());
        data.put("firmware", techAir.getFirmware());
        data.put("firmware_tech10_display", techAir.getFirmware_tech10_display());


        final MyDialog finalMyDialogLoading = myDialogLoading;
        db.collection("techAir").document(techAir.getId())
                .set(data)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {

                        SessionManager.getInstance(context).db.techAirDao().inser(techAir);
                        SessionManager.getInstance(context).selectedTechAir = techAir;
                        if (finalMyDialogLoading != null && finalMyDialogLoading.isDialogShowing())
                            finalMyDialogLoading.dismiss();
                        if (response != null)
                            response.onComplete("");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        if (finalMyDialogLoading != null && finalMyDialogLoading.isDialogShowing())
                            finalMyDialogLoading.dismiss();
                        if (response != null)
                            response.onError(e);
                    }
                });
    }


    /**
     * Reads techAir/<techAirUid> and copies its macAddress into the local row with that id. If the
     * document does not exist, getString returns null and the DAO receives that null.
     */
    public static void getSpecificTechAirMacAddress(final Context context, final String techAirUid, Boolean showLoading, final Response response) {
        final MyDialog myDialogLoading = new MyDialog(context, R.layout.dialog_loading, null);
        if (showLoading)
            myDialogLoading.show();

        User currentUser = SessionManager.getInstance(context).currentUser;


        FirebaseFirestore db = FirebaseFirestore.getInstance();

        Map<String, Object> data = new HashMap<>();


        db.collection("techAir")
                .document(techAirUid)
                .get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentReference) {

                        Log.e(TAG, "onSuccess: Tech vest info " + new Gson().toJson(documentReference));

                        SessionManager.getInstance(context).db.techAirDao().updateMacAddressField(documentReference.getString("macAddress"), techAirUid);

                        myDialogLoading.dismiss();
                        if (response != null)
                            response.onComplete("");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        myDialogLoading.dismiss();
                        if (response != null)
                            response.onError(e);
                    }
                });
    }

    /**
     * Fixed-field wrapper over updateTechAirField. Only the inflator fields are copied locally
     * there, so a firmware value written here changes on the server but not in the local row.
     */
    public static void updateTechAirFirmware(final Context context, final TechAir techAir, Object fieldValue, Boolean showLoading, final Response response) {
        updateTechAirField(context, techAir, "firmware", fieldValue, showLoading, response);
    }

    /**
     * Same as updateTechAirFirmware, for firmware_tech10_display, the key addTechAir also writes.
     */
    public static void updateTechAir10FirmwareDisplay(final Context context, final TechAir techAir, Object fieldValue, Boolean showLoading, final Response response) {
        updateTechAirField(context, techAir, "firmware_tech10_display", fieldValue, showLoading, response);
    }


    /**
     * Sends all six fields updateTechAirMultipleField builds, so every one of them on techAir must
     * hold its current value.
     */
    public static void updateTechAir7NameAndStyle(final Context context, final TechAir techAir, Boolean showLoading, final Response response) {
        updateTechAirMultipleField(context, techAir, showLoading, response);
    }

    /**
     * Writes the value under zeroDeploymentsPopup on the server only.
     */
    public static void updateTechAirLeftDeploymentTimeStamp(final Context context, final TechAir techAir, Object fieldValue, Boolean showLoading, final Response response) {
        updateTechAirField(context, techAir, "zeroDeploymentsPopup", fieldValue, showLoading, response);
    }

    /**
     * Changes serialNumber on the server only; the local row and the object keep the old number.
     */
    public static void updateTechAir10OriginalSerialNumber(final Context context, final TechAir techAir, Object fieldValue, Boolean showLoading, final Response response) {
        updateTechAirField(context, techAir, "serialNumber", fieldValue, showLoading, response);
    }

    /**
     * Shares updateTechAirMultipleField with updateTechAir7NameAndStyle, so name, style, type and
     * variant are rewritten along with the two counters.
     */
    public static void updateTechAirWorkingMinutesAndNumberOfDeployments(final Context context, final TechAir techAir, Boolean showLoading, final Response response) {
        updateTechAirMultipleField(context, techAir, showLoading, response);
    }

    /**
     * The caller picks the field. Names equal to inflator_1 or inflator_2, ignoring case, are also
     * stored locally, and for those the value must be a String.
     */
    public static void updateTechAirLeftRightInflator(final Context context, final TechAir techAir, String fieldName, Object fieldValue, Boolean showLoading, final Response response) {
        updateTechAirField(context, techAir, fieldName, fieldValue, showLoading, response);
    }

    /**
     * Updates one field of techAir/<id>. After the server accepts it, inflator_1 and inflator_2
     * values are also set on the object and in the local row found by the vest's serial number.
     * Every other field changes only on the server. Dialog handling matches techAirExist.
     */
    private static void updateTechAirField(final Context context, final TechAir techAir, final String fieldName, final Object fieldValue, Boolean showLoading, final Response response) {
        MyDialog myDialogLoading = null;
        if (showLoading) {
            myDialogLoading = new MyDialog(context, R.layout.dialog_loading, null);
            myDialogLoading.show();
        }


        final MyDialog finalMyDialogLoading = myDialogLoading;
        FirebaseFirestore.getInstance().collection("techAir")
                .document(techAir.getId())
                .update(fieldName, fieldValue)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // fieldValue must be a String for these two names, because it is cast when
                        // copied onto the object and the local row.
                        if (fieldName.equalsIgnoreCase("inflator_1")) {
                            techAir.setInflator_1((String) fieldValue);
                            SessionManager.getInstance(context).db.techAirDao().updateInflator_1_Field((String) fieldValue, techAir.getSerialNumber());
                        }
                        if (fieldName.equalsIgnoreCase("inflator_2")) {
                            techAir.setInflator_2((String) fieldValue);
                            SessionManager.getInstance(context).db.techAirDao().updateInflator_2_Field((String) fieldValue, techAir.getSerialNumber());
                        }

                        if (finalMyDialogLoading != null && finalMyDialogLoading.isDialogShowing())
                            finalMyDialogLoading.dismiss();
                        if (response != null)
                            response.onComplete("");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        if (finalMyDialogLoading != null && finalMyDialogLoading.isDialogShowing())
                            finalMyDialogLoading.dismiss();
                        if (response != null)
                            response.onError(e);
                    }
                });
    }


    /**
     * Updates six fields of techAir/<id> with update(), so fields outside the map, such as
     * firmware or the inflators, keep their server values. The object is then stored locally and
     * made the selected vest.
     */
    private static void updateTechAirMultipleField(final Context context, final TechAir techAir, Boolean showLoading, final Response response) {
        MyDialog myDialogLoading = null;
        if (showLoading) {
            myDialogLoading = new MyDialog(context, R.layout.dialog_loading, null);
            myDialogLoading.show();
        }


        User currentUser = SessionManager.getInstance(context).currentUser;


        FirebaseFirestore db = FirebaseFirestore.getInstance();

        Map<String, Object> data = new HashMap<>();
        data.put("name", techAir.getName());
        data.put("techStyle", techAir.getTechStyle());
        data.put("techAirType", techAir.getTechAirType());
        data.put("techVariant", techAir.getTechVariant());
        data.put("workingMinutes", techAir.getWorkingMinutes());
        data.put("numberOfDeployments", techAir.getNumberOfDeployments());

        final MyDialog finalMyDialogLoading = myDialogLoading;
        db.collection("techAir").document(techAir.getId())
                .update(data)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {

                        SessionManager.getInstance(context).db.techAirDao().inser(techAir);
                        SessionManager.getInstance(context).selectedTechAir = techAir;
                        if (finalMyDialogLoading != null && finalMyDialogLoading.isDialogShowing())
                            finalMyDialogLoading.dismiss();
                        if (response != null)
                            response.onComplete("");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        if (finalMyDialogLoading != null && finalMyDialogLoading.isDialogShowing())
                            finalMyDialogLoading.dismiss();
                        if (response != null)
                            response.onError(e);
                    }
                });
    }


    /**
     * Deletes techAir/<id> and then the local row, and clears the session's selected vest whether
     * or not it was this one.
     */
    public static void deleteTechAir(final Context context, final TechAir techAir, Boolean showLoading, final Response response) {
        final MyDialog myDialogLoading = new MyDialog(context, R.layout.dialog_loading, null);
        if (showLoading)
            myDialogLoading.show();

        User currentUser = SessionManager.getInstance(context).currentUser;


        FirebaseFirestore db = FirebaseFirestore.getInstance();


        db.collection("techAir").document(techAir.getId())
                .delete()
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {

                        SessionManager.getInstance(context).db.techAirDao().delete(techAir);
                        SessionManager.getInstance(context).selectedTechAir = null;
                        myDialogLoading.dismiss();
                        if (response != null)
                            response.onComplete("");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        myDialogLoading.dismiss();
                        if (response != null)
                            response.onError(e);
                    }
                });
    }

    /**
     * Deletes every listed techAir document in one WriteBatch. A batch commits all of its deletes
     * or none, and Firestore caps a batch at 500 writes. The local database and session are not
     * changed. Success passes Pair(null, true) and failure passes Pair(null, exception). The
     * callback must not be null, because neither path checks it.
     */
    public static void deleteTechAirBatch(List<String> techAirUidSelected, final ApiResponse<Pair<TechAir, Boolean>, Pair<TechAir, Exception>> techAirApiResponse) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        WriteBatch batch = db.batch();


        CollectionReference collectionReference = FirebaseFirestore.getInstance().collection("techAir");
        for (Iterator<String> it = techAirUidSelected.iterator(); it.hasNext(); ) {
            String item = it.next();
            batch.delete(collectionReference.document(item));
        }
        // Commit the batch
        batch.commit().addOnSuccessListener(aVoid -> {
            Log.i(TAG, "Selected items have been removed.");
            techAirApiResponse.onApiResponseSuccess(new Pair<TechAir, Boolean>(null, true));
        }).addOnFailureListener(e -> {
            Log.e("TAG", "Failed to remove selected items.", e);
            techAirApiResponse.onApiResponseFailed(new Pair<TechAir, Exception>(null, e));
        });


    }


    /**
     * Deletes only users/<uid> for the session user. Vests, rides, emergency contacts, storage
     * files and the Firebase Auth account are left as they are. Success passes true.
     */
    public static void deleteUserAccount(Boolean showLoading, final ApiResponse<Boolean, Exception> response) {
        User currentUser = SessionManager.getInstance(MyApplication.getContext()).currentUser;
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.collection("users")
                .document(currentUser.getUid())
                .delete()
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {

                        if (response != null)
                            response.onApiResponseSuccess(true);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        if (response != null)
                            response.onApiResponseFailed(e);
                    }
                });
    }


    /**
     * Reads the session user's vests from the server and stores each one locally. It returns a
     * Pair of the ids in query order and a map from id to vest. The success path calls response
     * without a null check, so response must not be null.
     */
    public static void getUserAllTechAirVest(Boolean showLoading, final ApiResponse<Pair<List<String>, HashMap<String, TechAir>>, Exception> response) {
        User currentUser = SessionManager.getInstance(MyApplication.getContext()).currentUser;
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.collection("techAir")
                .whereEqualTo("uid", currentUser.getUid())
                .get(Source.SERVER)
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                        List<String> techAirUids = new ArrayList<>();
                        HashMap<String, TechAir> hashTechAir = new HashMap<>();
                        for (QueryDocumentSnapshot document : queryDocumentSnapshots) {
                            TechAir techAir = document.toObject(TechAir.class);
                            techAir.setId(document.getId());
                            techAirUids.add(document.getId());
                            hashTechAir.put(document.getId(), techAir);
                            SessionManager.getInstance(MyApplication.getContext()).db.techAirDao().inser(techAir);
                        }


                        response.onApiResponseSuccess(new Pair<>(techAirUids, hashTechAir));
                    }

                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                if (e != null) {
                    Log.w(TAG, "Listen failed.", e);
                    if (response != null)
                        response.onApiResponseFailed(e);
                    return;
                }
            }
        });
    }


    /**
     * Writes a report document first; once it has an id, uploads the checklist image to
     * users/<uid>/reports/<reportId>/<millis>.jpg. The file argument only decides whether an
     * upload happens; the bytes come from StoreLocalManager.getFileImageCheckList. Success passes
     * true after an upload but the DocumentReference when there is none, so the raw ApiResponse
     * receives two different types.
     */
    public static void sendReportChkListImage(Activity activity, final File file, Map<String, Object> data, final ApiResponse response) {
        User currentUser = SessionManager.getInstance(activity).currentUser;
        StorageReference storageRef = FirebaseStorage.getInstance().getReference();


        sendReportDb(data, new ApiResponse<DocumentReference, Exception>() {
            @Override
            public void onApiResponseSuccess(DocumentReference value) {
                String id = value.getId();

                if (file != null) {
                    ApiRequest.uploadFileStorage(storageRef.child(rootStorage + "/" + currentUser.getUid() + "/reports/" + id + "/" + String.valueOf(System.currentTimeMillis()) + ".jpg"), response);
                } else {
                    if (response != null)
                        response.onApiResponseSuccess(value);
                }
            }

            @Override
            public void onApiResponseFailed(Exception value) {
                // response is used here without a null check.
                response.onApiResponseFailed(value);
            }
        });


    }


    /**
     * Adds device model, OS and app version to the caller's map, changing it in place, and adds
     * the map to reports with a generated id. The resulting reference goes to response.
     */
    private static void sendReportDb(Map<String, Object> data, final ApiResponse<DocumentReference, Exception> response) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();

        data.put("model", Utils.getModel());
        data.put("os", Utils.getOs());
        data.put("appVersion", Utils.getAppVersion());

        db.collection("reports")
                .add(data)
                .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                    @Override
                    public void onSuccess(DocumentReference documentReference) {
                        response.onApiResponseSuccess(documentReference);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        response.onApiResponseFailed(e);
                    }
                });
    }


    /**
     * Uploads the checklist image to the given reference. If the image cannot be opened, the
     * failure callback runs.
     */
    private static void uploadFileStorage(StorageReference storageRef, final ApiResponse<Boolean, Exception> response) {
        // The source file is the same checklist image that uploadFileImageCheckList uses; only the
        // target reference differs.
        File localFile = StoreLocalManager.getFileImageCheckList();

        InputStream pointStream = null;
        try {
            pointStream = new FileInputStream(localFile);

            UploadTask uploadTask = storageRef.putStream(pointStream);
            uploadTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    if (response != null)
                        response.onApiResponseFailed(exception);
                }
            }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    if (response != null)
                        response.onApiResponseSuccess(true);
                }
            });
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            if (response != null)
                response.onApiResponseFailed(e);
        }


    }


    /**
     * Writes a report document, with device info added to the caller's map, then uploads the given
     * files one at a time under users/<uid>/reports/<reportId>/ through uploadFileLogReport. That
     * method deletes each local file after its upload. The chain keeps its position in the static
     * fileIndex and its callback in responseFileUploaded. An empty list completes right after the
     * document write. A failing file stops the chain with onError, and the earlier files stay
     * uploaded and deleted locally.
     */
    public static void sendReport(final Context context, final ArrayList<File> files, final Map<String, Object> data, Boolean showLoading, final Response response) {
        final MyDialog myDialogLoading = new MyDialog(context, R.layout.dialog_loading, null);
        if (showLoading)
            myDialogLoading.show();

        User currentUser = SessionManager.getInstance(context).currentUser;

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        FirebaseStorage firebaseStorage = FirebaseStorage.getInstance();

        data.put("model", Utils.getModel());
        data.put("os", Utils.getOs());
        data.put("appVersion", Utils.getAppVersion());


        db.collection("reports")
                .add(data)
                .addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
                    @Override
                    public void onSuccess(DocumentReference documentReference) {

                        // Reset at the start of each run, because the static still holds the count
                        // from the last report.
                        ApiRequest.fileIndex = 0;
                        String reportId = documentReference.getId();

                        if (files.size() == 0) {
                            myDialogLoading.dismiss();
                            if (response != null)
                                response.onComplete("");
                            return;
                        }


                        // Uploads the files one after another
                        responseFileUploaded = new Response() {
                            @Override
                            public void onComplete(Object value) {
                                // Advances first, then checks the end. With three files, files[0]
                                // is sent first; its success makes fileIndex 1 and sends files[1],
                                // then 2 and files[2], then 3, which is >= 3, so the chain
                                // finishes.
                                fileIndex++;
                                if (fileIndex >= files.size()) {
                                    myDialogLoading.dismiss();
                                    if (response != null)
                                        response.onComplete("");
                                    return;
                                }
                                // Passing responseFileUploaded again makes the next upload
                                // re-enter this same callback.
                                ApiRequest.uploadFileLogReport(context, reportId, files.get(fileIndex), responseFileUploaded);
                            }

                            @Override
                            public void onError(Object value) {
                                myDialogLoading.dismiss();
                                if (response != null)
                                    response.onError(value);
                            }
                        };

                        ApiRequest.uploadFileLogReport(context, documentReference.getId(), files.get(fileIndex), responseFileUploaded);

                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        myDialogLoading.dismiss();
                        if (response != null)
                            response.onError(e);
                    }
                });

    }

    /**
     * Callback that chains the elevation chunks of getElevationPoints; executeGetelevation calls
     * it once per chunk.
     */
    static ApiRequest.Response internalResponse;
    /**
     * Callback that chains the file uploads of sendReport.
     */
    static ApiRequest.Response responseFileUploaded;
    /**
     * Callback that chains the downloads in both document-PDF methods.
     */
    static ApiRequest.Response responeDowlonadedFile;
    /**
     * The current elevation chunk is the half-open range [startIndex, endIndex) of ride points.
     * executeGetelevation reads both ends when building the request body and when writing results
     * back.
     */
    static int startIndex;
    static int endIndex;

    /**
     * Position of the file sendReport is uploading.
     */
    static int fileIndex;
    /**
     * Index of the next PDF to fetch in the PDF download chains; it runs one ahead of the file in
     * flight.
     */
    static int indexFileDowload;


    private static void uploadFileLogReport(Context context, String reportId, File uploadFile, final Response response) {
        User currentUser = SessionManager.getInstance(context).currentUser;

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        FirebaseStorage storage = FirebaseStorage.getInstance();


        StorageReference storageRef = storage.getReference();
        StorageReference fileRef = storageRef.child(rootStorage + "/" + currentUser.getUid() + "/reports/" + reportId + "/" + uploadFile.getName());


        // If the file cannot be opened, the stack trace is printed and onError runs, which ends
        // the sendReport chain.
        try {
            InputStream pointStream = new FileInputStream(uploadFile);
            UploadTask uploadTask = fileRef.putStream(pointStream);
            uploadTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    if (response != null)
                        response.onError(exception.getLocalizedMessage());
                }
            }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    String serverPath = taskSnapshot.getUploadSessionUri().toString();
                    // Once deleted, passing the same File to a later sendReport fails at this file
                    // with FileNotFoundException.
                    uploadFile.delete();
                    if (response != null)
                        response.onComplete("");

                }
            });
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            if (response != null)
                response.onError(e.getLocalizedMessage());
        }
    }


    /**
     * Downloads a firmware file. The storage folder comes from filling rootFirebasePath's %s with
     * a vest folder: TECH_5_PLASMA and TECH_3_V2 use StoreLocalManager's constants, and any other
     * type uses getTechAirType(). For example, "TechAirModel/%s/firmware" with type "X" gives
     * "TechAirModel/X/firmware", and filename is looked up inside it. The local target comes from
     * StoreLocalManager.createFileFirmware.
     */
    public static void downloadFileFirmware(final Context context, TechAir techAir, final String filename, String rootFirebasePath, String fileLocalFolderName, Boolean showLoading, final Response response) {
        PrintLog.d(TAG, "downloadFileFirmware: " + new Gson().toJson(techAir));
        final MyDialog myDialogLoading = new MyDialog(context, R.layout.dialog_loading, null);
        if (showLoading)
            myDialogLoading.show();

        User currentUser = SessionManager.getInstance(context).currentUser;

        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = null;
        switch (Utils.getTechVestType(techAir)) {
            case TECH_5_PLASMA:
                storageRef = storage.getReference(String.format(rootFirebasePath, StoreLocalManager.TECH_5_PLASMA_FILE));
                break;
            case TECH_3_V2:
                storageRef = storage.getReference(String.format(rootFirebasePath, StoreLocalManager.TECH_3_V2_FILE));

                break;
            default:
                // The default branch is last, so it needs no break.
                storageRef = storage.getReference(String.format(rootFirebasePath, techAir.getTechAirType()));

        }

        StorageReference fileRef = storageRef.child(filename);
        File localFile = StoreLocalManager.createFileFirmware(techAir, filename, fileLocalFolderName);

        fileRef.getFile(localFile)
                .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                        myDialogLoading.dismiss();

                        if (response != null)
                            response.onComplete("");

                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                myDialogLoading.dismiss();
                if (response != null)
                    response.onError(exception.getLocalizedMessage());
            }
        });
    }

    /**
     * Same folder choice and download as downloadFileFirmware, but with no dialog and no Context
     * parameter.
     */
    public static void downloadFileFirmwareAvailable(TechAir techAir, final String filename, String rootFirebasePath, String fileLocalFolderName, final Response response) {
        PrintLog.d(TAG, "downloadFileFirmware: " + new Gson().toJson(techAir));

        User currentUser = SessionManager.getInstance(MyApplication.getContext()).currentUser;

        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = null;
        switch (Utils.getTechVestType(techAir)) {
            case TECH_5_PLASMA:
                storageRef = storage.getReference(String.format(rootFirebasePath, StoreLocalManager.TECH_5_PLASMA_FILE));
                break;
            case TECH_3_V2:
                storageRef = storage.getReference(String.format(rootFirebasePath, StoreLocalManager.TECH_3_V2_FILE));

                break;
            default:
                storageRef = storage.getReference(String.format(rootFirebasePath, techAir.getTechAirType()));

        }

        StorageReference fileRef = storageRef.child(filename);
        File localFile = StoreLocalManager.createFileFirmware(techAir, filename, fileLocalFolderName);

        fileRef.getFile(localFile)
                .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {

                        if (response != null)
                            response.onComplete("");

                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                if (response != null)
                    response.onError(exception.getLocalizedMessage());
            }
        });
    }


    /**
     * Lists one page of at most one item in the vest's firmware folder and passes that item's name
     * to onComplete. An empty folder and a failed listing both call onError(null), so callers
     * cannot tell them apart. Subfolders such as the display firmware folder come back as
     * prefixes, not items, so they are never reported as the file.
     */
    public static void getCurrentFileFirmwareAvailable(TechAir techAir, String rootFirebasePath, final Response response) {
        StorageReference storageRef = FirebaseStorage.getInstance().getReference();

        PrintLog.e(TAG, "getCurrentFileFirmware: what Tech air type >>>> " + techAir.getTechAirType());
        StorageReference firmwareRef = null;
        switch (Utils.getTechVestType(techAir)) {
            case TECH_5_PLASMA:
                firmwareRef = storageRef.child(String.format(rootFirebasePath, StoreLocalManager.TECH_5_PLASMA_FILE));
                break;
            case TECH_3_V2:
                firmwareRef = storageRef.child(String.format(rootFirebasePath, StoreLocalManager.TECH_3_V2_FILE));

                break;
            default:
                firmwareRef = storageRef.child(String.format(rootFirebasePath, techAir.getTechAirType()));

        }


        // list(1) asks for a single result, so only the first item the listing returns is
        // considered.
        Task<ListResult> taskList = firmwareRef.list(1);
        taskList.addOnSuccessListener(new OnSuccessListener<ListResult>() {
            @Override
            public void onSuccess(ListResult listResult) {
                if (response != null) {
                    if (listResult.getItems().size() > 0) {
                        String file = listResult.getItems().get(0).getName();
                        response.onComplete(file);
                    } else {
                        response.onError(null);
                    }
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                if (response != null)
                    response.onError(null);
            }
        });
    }

    /**
     * Same lookup as getCurrentFileFirmwareAvailable, with a loading dialog. dismiss() can throw
     * IllegalArgumentException when the dialog's window is no longer attached, for example after
     * its activity closed, so those throws are caught and ignored.
     */
    public static void getCurrentFileFirmware(final Context context, TechAir techAir, Boolean showLoading, String rootFirebasePath, final Response response) {

        final MyDialog myDialogLoading = new MyDialog(context, R.layout.dialog_loading, null);
        if (showLoading)
            myDialogLoading.show();

        StorageReference storageRef = FirebaseStorage.getInstance().getReference();

        PrintLog.e(TAG, "getCurrentFileFirmware: what Tech air type >>>> " + techAir.getTechAirType());
        StorageReference firmwareRef = null;
        switch (Utils.getTechVestType(techAir)) {
            case TECH_5_PLASMA:
                firmwareRef = storageRef.child(String.format(rootFirebasePath, StoreLocalManager.TECH_5_PLASMA_FILE));
                break;
            case TECH_3_V2:
                firmwareRef = storageRef.child(String.format(rootFirebasePath, StoreLocalManager.TECH_3_V2_FILE));

                break;
            default:
                firmwareRef = storageRef.child(String.format(rootFirebasePath, techAir.getTechAirType()));

        }


        Task<ListResult> taskList = firmwareRef.list(1);
        taskList.addOnSuccessListener(new OnSuccessListener<ListResult>() {
            @Override
            public void onSuccess(ListResult listResult) {
                try {
                    myDialogLoading.dismiss();
                    if (response != null) {
                        if (!listResult.getItems().isEmpty()) {
                            String file = listResult.getItems().get(0).getName();
                            response.onComplete(file);
                        } else {
                            response.onError(null);
                        }
                    }
                } catch (IllegalArgumentException e) {

                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                try {
                    myDialogLoading.dismiss();
                } catch (IllegalArgumentException e1) {

                }
                if (response != null)
                    response.onError(null);
            }
        });
    }

    /**
     * Syncs the local PDFs for one vest type, model variant and language; type "X", typeModel "M"
     * and lang "en" give "TechAirModel/X/documentsPdf/M/en". It lists that folder and queues names
     * for which StoreLocalManager.existDocumentPdf returns false. It passes the server names to
     * deleteAllDocumentsPdfNotPresentOnServer, then downloads the queued files one at a time
     * through the static responeDowlonadedFile and indexFileDowload. onComplete runs when nothing
     * is queued or the last download ends; the first failed download stops the chain.
     */
    public static void downloadTech7FilesDocumentPdf(final Context context, final TechAir techAir, Boolean showLoading, String typeModel, String lang, final Response response) {
        final MyDialog myDialogLoading = new MyDialog(context, R.layout.dialog_loading, null);
        if (showLoading)
            myDialogLoading.show();

        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReference();

        String documentFilePath = String.format(rootDocumentsPdf, techAir.getTechAirType()) + "/" + typeModel + "/" + lang;


        StorageReference fileMetaRef = storageRef.child(documentFilePath);

        fileMetaRef.listAll()
                .addOnSuccessListener(new OnSuccessListener<ListResult>() {
                    // Lives in the listener object, so each listing starts with an empty queue.
                    ArrayList<String> files = new ArrayList<>();

                    @Override
                    public void onSuccess(final ListResult listResult) {


                        ArrayList<String> tempAll = new ArrayList<>();
                        for (StorageReference item : listResult.getItems()) {
                            Log.e(TAG, "downloadTech7FilesDocumentPdf onSuccess: ================> " + item.getName());
                            tempAll.add(item.getName());
                            boolean fileExist = StoreLocalManager.existDocumentPdf(documentFilePath, item.getName());
                            Log.e(TAG, "downloadTech7FilesDocumentPdf onSuccess: ================> " + fileExist);
                            if (!fileExist) {
                                files.add(item.getName());
                            }
                            StoreLocalManager.deleteAllDocumentsPdfNotPresentOnServer(documentFilePath, tempAll);
                        }

                        indexFileDowload = 0;

                        // Downloads the missing files one after another
                        responeDowlonadedFile = new Response() {
                            @Override
                            public void onComplete(Object value) {
                                // indexFileDowload points at the next file. With files [a, b], a
                                // is sent and the index becomes 1; when a finishes, 1 < 2 sends b
                                // and the index becomes 2; when b finishes, 2 is not < 2, so the
                                // chain ends.
                                if (indexFileDowload < files.size()) {
                                    downloadFileDocumentPdf(context, documentFilePath, files.get(indexFileDowload), false, responeDowlonadedFile);
                                    indexFileDowload++;
                                } else {
                                    try {
                                        myDialogLoading.dismiss();
                                    } catch (IllegalArgumentException e) {
                                    }
                                    if (response != null)
                                        response.onComplete("");
                                }
                            }

                            @Override
                            public void onError(Object value) {
                                myDialogLoading.dismiss();
                                if (response != null)
                                    response.onError(value);
                            }
                        };

                        // The first download starts here and the index moves past it, so the
                        // callback continues from the second file.
                        if (files.size() > 0) {
                            downloadFileDocumentPdf(context, documentFilePath, files.get(0), false, responeDowlonadedFile);
                            indexFileDowload++;
                        } else {
                            myDialogLoading.dismiss();
                            if (response != null)
                                response.onComplete("");

                        }
                    }
                }).

                addOnFailureListener(new OnFailureListener() {
                                         @Override
                                         public void onFailure(@NonNull Exception exception) {
                                             myDialogLoading.dismiss();
                                             if (response != null)
                                                 response.onError(exception.getLocalizedMessage());
                                         }
                                     }

                );
    }

    /**
     * Same syncing as downloadTech7FilesDocumentPdf, for the vest's top-level documentsPdf folder,
     * chosen by vest type like the firmware methods. The full list of server names goes to
     * StoreLocalManager.deleteAllDocumentsPdfNotPresentOnServer once, after the loop.
     */
    public static void downloadFilesDocumentPdf(final Context context, final TechAir techAir, Boolean showLoading, final Response response) {
        final MyDialog myDialogLoading = new MyDialog(context, R.layout.dialog_loading, null);
        if (showLoading)
            myDialogLoading.show();

        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReference();

        StorageReference fileMetaRef = null;

        switch (Utils.getTechVestType(techAir)) {
            case TECH_5_PLASMA:
                fileMetaRef = storageRef.child(String.format(rootDocumentsPdf, StoreLocalManager.TECH_5_PLASMA_FILE));
                break;
            case TECH_3_V2:
                fileMetaRef = storageRef.child(String.format(rootDocumentsPdf, StoreLocalManager.TECH_3_V2_FILE));

                break;
            default:
                fileMetaRef = storageRef.child(String.format(rootDocumentsPdf, techAir.getTechAirType()));

        }


        fileMetaRef.listAll()
                .addOnSuccessListener(new OnSuccessListener<ListResult>() {
                    ArrayList<String> files = new ArrayList<>();

                    @Override
                    public void onSuccess(final ListResult listResult) {

                        ArrayList<String> tempAll = new ArrayList<>();
                        for (StorageReference item : listResult.getItems()) {
                            tempAll.add(item.getName());
                            boolean fileExist = StoreLocalManager.existDocumentPdf(techAir, item.getName());
                            if (!fileExist) {
                                files.add(item.getName());
                            }

                        }

                        StoreLocalManager.deleteAllDocumentsPdfNotPresentOnServer(techAir, tempAll);


                        indexFileDowload = 0;

                        // Downloads the missing files one after another
                        responeDowlonadedFile = new Response() {
                            @Override
                            public void onComplete(Object value) {
                                if (indexFileDowload < files.size()) {
                                    downloadFileDocumentPdf(context, techAir, files.get(indexFileDowload), false, responeDowlonadedFile);
                                    indexFileDowload++;
                                } else {
                                    try {
                                        myDialogLoading.dismiss();
                                    } catch (IllegalArgumentException e) {
                                    }
                                    if (response != null)
                                        response.onComplete("");
                                }
                            }

                            @Override
                            public void onError(Object value) {
                                myDialogLoading.dismiss();
                                if (response != null)
                                    response.onError(value);
                            }
                        };

                        if (files.size() > 0) {
                            downloadFileDocumentPdf(context, techAir, files.get(0), false, responeDowlonadedFile);
                            indexFileDowload++;
                        } else {
                            myDialogLoading.dismiss();
                            if (response != null)
                                response.onComplete("");
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                myDialogLoading.dismiss();
                if (response != null)
                    response.onError(exception.getLocalizedMessage());
            }
        });
    }


    /**
     * Downloads one PDF from <documentFilePath>/<filename> into the local file StoreLocalManager
     * creates for that path and name. This overload serves downloadTech7FilesDocumentPdf, whose
     * folder includes model and language; both calls pass showLoading false.
     */
    private static void downloadFileDocumentPdf(Context context, String documentFilePath, String filename, Boolean showLoading, final Response response) {
        final MyDialog myDialogLoading = new MyDialog(context, R.layout.dialog_loading, null);
        if (showLoading)
            myDialogLoading.show();

        User currentUser = SessionManager.getInstance(context).currentUser;


        StorageReference storageRef = FirebaseStorage.getInstance().getReference();
        StorageReference fileRef = storageRef.child(documentFilePath + "/" + filename);
        File localFile = StoreLocalManager.createFileDocumentsPdf(documentFilePath, filename);

        Log.e(TAG, "downloadFileDocumentPdf: localFile fileName ====> " + filename);
        Log.e(TAG, "downloadFileDocumentPdf: localFile documentFilePath ====> " + documentFilePath);
        Log.e(TAG, "downloadFileDocumentPdf: localFile====> " + localFile);


        fileRef.getFile(localFile)
                .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                        myDialogLoading.dismiss();

                        if (response != null)
                            response.onComplete("");

                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                myDialogLoading.dismiss();
                if (response != null)
                    response.onError(exception.getLocalizedMessage());
            }
        });
    }

    /**
     * Overload for downloadFilesDocumentPdf. It rebuilds the folder from the vest type with the
     * same choice used for the listing, so the file is fetched from the folder that was listed.
     */
    private static void downloadFileDocumentPdf(Context context, TechAir techAir, String filename, Boolean showLoading, final Response response) {
        final MyDialog myDialogLoading = new MyDialog(context, R.layout.dialog_loading, null);
        if (showLoading)
            myDialogLoading.show();

        User currentUser = SessionManager.getInstance(context).currentUser;


        StorageReference storageRef = FirebaseStorage.getInstance().getReference();

        StorageReference fileRef = null;
        switch (Utils.getTechVestType(techAir)) {
            case TECH_5_PLASMA:
                fileRef = storageRef.child(String.format(rootDocumentsPdf, StoreLocalManager.TECH_5_PLASMA_FILE) + "/" + filename);
                break;
            case TECH_3_V2:
                fileRef = storageRef.child(String.format(rootDocumentsPdf, StoreLocalManager.TECH_3_V2_FILE) + "/" + filename);
                break;
            default:
                fileRef = storageRef.child(String.format(rootDocumentsPdf, techAir.getTechAirType()) + "/" + filename);
                break;
        }


        File localFile = StoreLocalManager.createFileDocumentsPdf(techAir, filename);

        fileRef.getFile(localFile)
                .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                        myDialogLoading.dismiss();

                        if (response != null)
                            response.onComplete("");

                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                myDialogLoading.dismiss();
                if (response != null)
                    response.onError(exception.getLocalizedMessage());
            }
        });
    }


    /**
     * Lists the algorithm folder for one item and passes its name to onComplete. An empty folder
     * or a failed listing calls onError(null). Dismiss errors are ignored as in
     * getCurrentFileFirmware.
     */
    public static void getCurrentFileAlgorithm(final Context context, Boolean showLoading, final Response response) {

        final MyDialog myDialogLoading = new MyDialog(context, R.layout.dialog_loading, null);
        if (showLoading)
            myDialogLoading.show();


        StorageReference firmwareRef = FirebaseStorage.getInstance().getReference().child(rootDocumentsAlgorithm);


        Task<ListResult> taskList = firmwareRef.list(1);
        taskList.addOnSuccessListener(new OnSuccessListener<ListResult>() {
            @Override
            public void onSuccess(ListResult listResult) {
                try {
                    myDialogLoading.dismiss();
                } catch (IllegalArgumentException e) {
                }
                if (response != null) {
                    if (listResult.getItems().size() > 0) {
                        String file = listResult.getItems().get(0).getName();
                        response.onComplete(file);
                    } else {
                        response.onError(null);
                    }
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                try {
                    myDialogLoading.dismiss();
                } catch (IllegalArgumentException e1) {
                }
                if (response != null)
                    response.onError(null);
            }
        });
    }


    /**
     * Downloads the named file from the algorithm folder into the local file
     * StoreLocalManager.createFileAlgorithm returns.
     */
    public static void downloadFileAlgorithm(final Context context, final String filename, Boolean showLoading, final Response response) {
        final MyDialog myDialogLoading = new MyDialog(context, R.layout.dialog_loading, null);
        if (showLoading)
            myDialogLoading.show();

        User currentUser = SessionManager.getInstance(context).currentUser;


        FirebaseStorage storage = FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReference(rootDocumentsAlgorithm);

        StorageReference fileRef = storageRef.child(filename);
        File localFile = StoreLocalManager.createFileAlgorithm(filename);


        fileRef.getFile(localFile)
                .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                        myDialogLoading.dismiss();

                        if (response != null)
                            response.onComplete("");

                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                myDialogLoading.dismiss();
                if (response != null)
                    response.onError(exception.getLocalizedMessage());
            }
        });
    }


    /**
     * Sets an elevation on each ride point by posting coordinates to an elevation lookup service
     * in chunks of 400, one request at a time, through internalResponse and the static startIndex
     * and endIndex. After the last chunk, the points are saved as JSON and reloaded from that file
     * before onComplete. A ride with no points completes at once, with no dialog and no request.
     * Any chunk failure ends the run with onError("").
     */
    public static void getElevationPoints(final Context context, final Ride ride, Boolean showLoading, final Response responseCallback) {
        final MyDialog myDialogLoading = new MyDialog(context, R.layout.dialog_loading, null);
        myDialogLoading.option.setResMessage(R.id.dialogMessage);

        if (ride.getPoints().size() == 0) {
            if (responseCallback != null)
                responseCallback.onComplete("");
            return;
        }

        if (showLoading)
            myDialogLoading.show();


        // Elevations are requested in chunks of 400 points
        startIndex = 0;
        // For 950 points the chunks are [0,400), [400,800) and [800,950).
        endIndex = 400;

        endIndex = Math.min(ride.getPoints().size(), endIndex);

        String percentage = ((startIndex * 100) / ride.getPoints().size()) + "%";


        internalResponse = new Response() {
            @Override
            public void onComplete(Object value) {

                // endIndex is clamped with Math.min, so after the last chunk it equals the point
                // count exactly. For 950 points: 400 is not 950, so the range advances to
                // [400,800); 800 is not 950, so it advances to [800,950); 950 equals 950, so the
                // points are saved and the run finishes.
                if (endIndex == ride.getPoints().size()) {

                    myDialogLoading.dismiss();

                    // Saving happens only here, after every chunk succeeded; the reload then
                    // replaces the in-memory points with what was written.
                    ride.savePointsInJsonFormat();
                    ride.reloadPointsFromFile();

                    if (responseCallback != null)
                        responseCallback.onComplete("");

                } else {
                    endIndex += 400;
                    startIndex += 400;
                    endIndex = Math.min(ride.getPoints().size(), endIndex);

                    String percentage = ((startIndex * 100) / ride.getPoints().size()) + "%";

                    executeGetelevation(context, ride, internalResponse);
                }
            }

            @Override
            public void onError(Object value) {
                // Elevations set by earlier chunks stay on the in-memory points but are not saved,
                // because saving happens only after the last chunk.
                myDialogLoading.dismiss();

                if (responseCallback != null)
                    responseCallback.onError("");

            }
        };

        executeGetelevation(context, ride, internalResponse);


    }

    /**
     * Sends one chunk. getBody turns points [startIndex, endIndex) into
     * {"locations":[{"latitude":..,"longitude":..},...]}, and the response writes each result's
     * elevation back to the point at the same offset. The URL is the system property elevation.url
     * when set. Both ends read the static range, which stays fixed until internalResponse advances
     * it after this response, so the request and its results refer to the same points.
     */
    private static void executeGetelevation(Context context, Ride ride, Response internalResponse) {
        RequestQueue queue = SingletonRequestVolley.getInstance(context).getRequestQueue();
        String url = System.getProperty("elevation.url", "https://api.open-elevation.com/api/v1/lookup");
        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {

                    JSONObject responseJsonObject = new JSONObject(response);

                    JSONArray results = responseJsonObject.getJSONArray("results");


                    for (int i = 0; i < results.length(); i++) {

                        JSONObject result = new JSONObject(results.getString(i));
                        // getInt drops any fractional part, so 123.7 becomes 123.
                        int elevation = result.getInt("elevation");

                        // Result i belongs to point startIndex + i, so the service must answer in
                        // request order, with one result per location.
                        ride.getPoints().get(startIndex + i).setElevation(elevation);

                    }

                    if (internalResponse != null)
                        internalResponse.onComplete("");


                } catch (JSONException e) {
                    e.printStackTrace();

                    if (internalResponse != null)
                        internalResponse.onError(e.getLocalizedMessage());
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (internalResponse != null)
                    internalResponse.onError(error.getLocalizedMessage());

            }
        }) {


            @Override
            public java.util.Map<String, String> getHeaders() throws AuthFailureError {
                java.util.Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json");
                return params;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {


                JSONObject jsonObject = new JSONObject();
                JSONArray jsonArrayLatLong = new JSONArray();

                try {

                    // subList's end is exclusive, and endIndex is clamped to the point count, so
                    // the chunk never reads past the last point.
                    List<Point> tempList = new ArrayList<>(ride.getPoints().subList(startIndex, endIndex));

                    for (Point point : tempList) {
                        JSONObject jsonObjectPoint = new JSONObject();
                        jsonObjectPoint.put("latitude", point.getLatitude());
                        jsonObjectPoint.put("longitude", point.getLongitude());
                        jsonArrayLatLong.put(jsonObjectPoint);
                    }

                    jsonObject.put("locations", jsonArrayLatLong);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return jsonObject.toString().getBytes();
            }
        };

        // The arguments are initial timeout in milliseconds (0), retry count (5) and backoff
        // multiplier (1f), so a failed chunk is retried up to five times before the error listener
        // runs.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                5,
                1f));

        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    /**
     * Returns the CSV code list at folderRef/filename. It downloads again only when the storage
     * object's updated time differs from the time saved for that file name; otherwise it returns
     * the list cached in preferences. folderRef goes through String.format with no arguments, so
     * it must hold no % specifiers; a template like rootDocumentsFirmware would throw
     * MissingFormatArgumentException. response must not be null on the unchanged and failure
     * paths.
     */
    public void isFirebaseInflatorStorageFileModified(final String filename,
                                                      final String folderRef,
                                                      final ApiResponse<List<String>, Exception> response) {

        FirebaseStorage.getInstance()
                .getReference(String.format(folderRef))
                .child(filename)
                .getMetadata()
                .addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
                    @Override
                    public void onSuccess(StorageMetadata metadata) {
                        Log.e(TAG, "onSuccess: " + metadata.getUpdatedTimeMillis());

                        PreferenceHandler preferenceHandler = new PreferenceHandler();
                        long milliSeconds = preferenceHandler.getFirebaseCsvFileMilliSeconds(filename);
                        if (milliSeconds != metadata.getUpdatedTimeMillis()) {
                            // The new time is stored only after the download and parse succeed, so
                            // a failed download is tried again on a later call.
                            final long updatedTimeMillis = metadata.getUpdatedTimeMillis();
                            ApiRequest.downloadStorageFileVestList(filename, folderRef, new ApiResponse<List<String>, Exception>() {
                                @Override
                                public void onApiResponseSuccess(List<String> value) {
                                    preferenceHandler.saveFirebaseCsvFileMilliSeconds(filename, updatedTimeMillis);
                                    if (response != null)
                                        response.onApiResponseSuccess(value);
                                }

                                @Override
                                public void onApiResponseFailed(Exception value) {
                                    if (response != null)
                                        response.onApiResponseFailed(value);
                                }
                            });
                        } else {
                            // This is the cached list downloadStorageFileVestList saved under the
                            // same file name.
                            List<String> list = preferenceHandler.getCsvList(filename);
                            response.onApiResponseSuccess(list);
                        }

                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                response.onApiResponseFailed(exception);
            }
        });
    }


    /**
     * Downloads serverRootPath/filename into the local file StoreLocalManager.createFile builds
     * and reads it back through the content resolver. It parses the file with CSVFile and saves
     * the list in preferences under filename before reporting it. serverRootPath has the same
     * String.format rule as folderRef in isFirebaseInflatorStorageFileModified.
     */
    public static void downloadStorageFileVestList(String filename, String serverRootPath, final ApiResponse<List<String>, Exception> response) {
        StorageReference fileRef = FirebaseStorage.getInstance()
                .getReference(String.format(serverRootPath))
                .child(filename);

        final File localFile = StoreLocalManager.createFile(filename, serverRootPath);
        Log.e(TAG, "downloadStorageFileVestList: " + localFile.getAbsolutePath());
        fileRef.getFile(localFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                // Any read or parse error is printed and reported through onApiResponseFailed.
                try {
                    PreferenceHandler preferenceHandler = new PreferenceHandler();
                    InputStream is = MyApplication.getContext().getContentResolver().openInputStream(Uri.fromFile(localFile));
                    CSVFile csvFile = new CSVFile(is);

                    List<String> list = csvFile.read();

                    preferenceHandler.saveCsvList(filename, list);

                    if (response != null)
                        response.onApiResponseSuccess(list);

                } catch (Exception e) {
                    e.printStackTrace();
                    if (response != null)
                        response.onApiResponseFailed(e);
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                if (response != null)
                    response.onApiResponseFailed(exception);
            }
        });
    }


    /**
     * Looks up at most one techAirBlue document with this serial number and stores it locally with
     * its document id. No result does nothing, and failures are only logged, so callers such as
     * getAllUserData hear nothing of this lookup.
     */
    private void updateLocalDbWithFirebaseBlueVest(String chassisNumberBlue) {

        FirebaseFirestore.getInstance()
                .collection("techAirBlue")
                .whereEqualTo("serialNumber", chassisNumberBlue)
                .limit(1)
                .get()
                .addOnCompleteListener(task -> {
                    // The complete listener also runs on failure; this check keeps getResult,
                    // which throws on a failed task, from being read then.
                    if (task.isSuccessful()) {
                        boolean isEmpty = task.getResult().isEmpty();
                        Log.e(TAG, "updateLocalDbWithFirebaseBlueVest: " + isEmpty);
                        if (!isEmpty) {
                            TechAirBlue techAir = task.getResult().getDocuments().get(0).toObject(TechAirBlue.class);
                            techAir.setId(task.getResult().getDocuments().get(0).getId());
                            SessionManager.getInstance(MyApplication.getContext()).db.blueTechAirDao().insert(techAir);
                        }
                    }

                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.e("FirebaseApiModel", "blueVestTestApi whereEqualTo onFailure: " + e.getLocalizedMessage());
            }
        });
    }


    /**
     * Callback for phone sign-in. onComplete gets the verification id String after a code is sent,
     * or the PhoneAuthCredential after a successful sign-in. onError gets the exception and the
     * code 0 in every call shown here.
     */
    public interface ResponseSendOtp {
        void onComplete(Object value);

        void onError(Object value, int code);
    }

    /**
     * General callback used by most methods. Success values are "" except login (User), phoneExist
     * and techAirExist (Boolean), and the firmware and algorithm lookups (file name String).
     * onError may get an Exception, a message String, "" or null.
     */
    @Deprecated
    public interface Response {
        void onComplete(Object value);

        void onError(Object value);
    }


    /**
     * Typed callback, where T1 is the success value and T2 the failure value. Raw uses here pass
     * "", Boolean or DocumentReference on success and a String or Exception on failure.
     */
    public interface ApiResponse<T1, T2> {
        void onApiResponseSuccess(T1 value);

        void onApiResponseFailed(T2 value);
    }


}
