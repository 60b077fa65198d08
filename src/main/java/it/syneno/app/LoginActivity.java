/*
 * Runs phone-number login: onClickLogin validates the field, checks the network, asks the backend
 * whether the number exists, then requests an OTP. A verification id opens
 * OtpVerificationActivity, whose RESULT_OK comes back through onActivityResult into login(); a
 * result without an id calls login() directly. An OTP error whose message contains "Error code:39"
 * switches to email-provider sign-in, and if that fails, to creating an email account plus a user
 * document. Every successful path loads all user data and then opens MainActivity. onCreate also
 * fades the form in when the Lottie intro is midway and sets up Bluetooth on API 31+.
 */
package it.syneno.app;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;

import backend.ApiRequest;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import entities.User;

import it.syneno.MyApplication;

import java.util.ArrayList;

import supportUI.MyDialog;
import supportUI.RoundedView;
import supportUI.TextField;

import tools.Utils;
import tools.intents.IntentsParameters;
import tools.manager.BleManager;

/**
 * Registers itself as the phone field's TextFieldListener so onValueChange can enable or disable
 * the login button while the user types.
 */
public class LoginActivity extends KeyboardListenerActivity implements TextField.TextFieldListener {
    RoundedView viewLogin;
    TextField textFieldPhone;
    TextField textFieldPassword;
    LottieAnimationView lottieAnimationView;

    /**
     * Log tag from the runtime class name, for example "LoginActivity".
     */
    private String TAG = getClass().getSimpleName();
    Activity activity;
    /**
     * Request code that onActivityResult matches to recognise the result coming back from
     * OtpVerificationActivity.
     */
    static int  REQUEST_VERIFICATION_OTP = 1;
    /**
     * Set to true only in the OTP error path, just before signInUsingEmail. Nothing in this class
     * sets it back to false, so once set it stays true for this activity instance, and every later
     * email sign-in failure falls through to account creation.
     */
    private boolean isError39;

    /**
     * Views faded in together by the Lottie update listener; their order in this list sets the
     * order of the staggered start delays.
     */
    ArrayList<View> viewsAlpha = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        activity = this;

        viewLogin = findViewById(R.id.viewLogin);
        textFieldPhone = findViewById(R.id.textFieldEmail);
        textFieldPassword = findViewById(R.id.textFieldPassword);
        viewsAlpha.add(findViewById(R.id.textWelcom));
        viewsAlpha.add(findViewById(R.id.textFieldEmail));
        viewsAlpha.add(findViewById(R.id.textFieldPassword));
        viewsAlpha.add(findViewById(R.id.textForgot));
        viewsAlpha.add(findViewById(R.id.viewLogin));
        viewsAlpha.add(findViewById(R.id.viewContentSignup));
        viewsAlpha.add(findViewById(R.id.viewDelear));

        // When the reported animator scale is above zero, the form starts invisible so the
        // listener below can fade it in. With animations off, the views keep their layout alpha
        // and the Lottie jumps straight to its last frame.
        if (Utils.getAnimatorScale(getContentResolver()) > 0) {
            for (View view : viewsAlpha) {
                view.setAlpha(0);
            }
        }

        lottieAnimationView = findViewById(R.id.lottieAnimation);

        lottieAnimationView.addAnimatorUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // Per-listener flag so the fade-in starts only once, even though several animation
            // frames can fall inside the trigger window.
            boolean animate = true;
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                double scale = (float)animation.getAnimatedValue();
                // Uses a window rather than one exact value because frames skip values. For
                // example, frames at 0.54 and then 0.58 trigger on 0.58, and a later frame at 0.61
                // is ignored because animate is already false.
                if (scale <= 0.65 && scale >= 0.55 && animate) {
                    Log.i("*************", ""+animation.getAnimatedValue());
                    animate = false;
                    int delay = 0;
                    for (View view : viewsAlpha) {
                        float alpha = 1.0f;
                        if (view == viewLogin) {
                            // The login button fades only to 0.4 instead of full opacity, which
                            // leaves it looking dimmed next to the other views.
                            alpha = 0.4f;
                        }
                        // Each view starts 50 ms after the previous one. With seven views, the
                        // last starts 300 ms after the first, and each fade lasts 500 ms.
                        view.animate().alpha(alpha).setDuration(500).setStartDelay(delay);
                        delay += 50;
                    }
                };
            }
        });

        if (Utils.getAnimatorScale(getContentResolver()) > 0) {
            lottieAnimationView.setProgress(0f);
            lottieAnimationView.playAnimation();
        } else {
            lottieAnimationView.setProgress(1f);
        }

        textFieldPhone.setTextFieldListener(this);

        // On API 31 and above, Bluetooth access needs runtime permissions. The BleManager
        // singleton is created here only if they are already granted; otherwise the permission
        // request is made instead.
        if (Build.VERSION.SDK_INT >= 31) {
            if (isBluetoothPermissionsEnabled()) {
                BleManager.getInstace(this);
            } else {
                requestBluetoothPermission();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, not just on first creation, so the version check
        // repeats each time the user comes back to this screen.
        MyApplication.checkVersionApp(this);
    }

    public void onClickLogin(View v) {
        // Checks run in this order: phone format, then network. Either failure returns before any
        // dialog is shown, so there is nothing to dismiss.
        if (!textFieldPhone.isPhoneValid()) {
            textFieldPhone.setTextError(getResources().getString(R.string.Error_prefix_number));
            return;
        }

        if (!Utils.isNetworkAvailable()) {
            Toast.makeText(this, R.string.Error_message_no_netowrk, Toast.LENGTH_SHORT).show();
            return;
        }

        // The raw text is kept here and normalized at each use by removing spaces, hyphens and
        // parentheses. For example, "(333) 123-4567" becomes "3331234567".
        String phone = textFieldPhone.editText.getText().toString();

        // The loading dialog is passed along to callSendOtp while the requests continue. Each
        // final branch dismisses it, whether success, "not found" or error.
        MyDialog myDialogLoading = new MyDialog(this, R.layout.dialog_loading, null);
        myDialogLoading.dialog.show();

        ApiRequest.phoneExist(this, phone.replace(" ", "").replace("-", "").replace("(", "").replace(")", ""),
                false,
                new ApiRequest.Response() {
                    @Override
                    public void onComplete(Object result) {
                        // The result is cast to Boolean. False means no account uses this number,
                        // so the error goes on the field and no OTP is sent.
                        if (!((Boolean)result).booleanValue()) {
                            myDialogLoading.dialog.dismiss();
                            textFieldPhone.setTextError(getResources().getString(R.string.Error_message_no_user_phone));
                        } else {
                            callSendOtp(phone.replace(" ", "").replace("-", "").replace("(", "").replace(")", ""), myDialogLoading);
                        }
                    }

                    @Override
                    public void onError(Object error) {
                        myDialogLoading.dialog.dismiss();
                        // Only FirebaseException errors produce a toast. Any other error type just
                        // closes the dialog with no message.
                        if (error instanceof FirebaseException) {
                            FirebaseException e = (FirebaseException) error;
                            Toast.makeText(MyApplication.getContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Receives the already-normalized number and the open loading dialog, and dismisses the dialog
     * before branching. A String result is taken as the verification id; any other result skips
     * OTP entry and calls login().
     */
    private void callSendOtp(String phoneNumber, MyDialog myDialogLoading) {

        ApiRequest.sendOtp(activity, phoneNumber, false, new ApiRequest.ResponseSendOtp() {
            @Override
            public void onComplete(Object object) {
                myDialogLoading.dialog.dismiss();
                if (object instanceof String) {
                    // Passes the normalized number and the verification id to the OTP screen. Its
                    // RESULT_OK comes back to onActivityResult under REQUEST_VERIFICATION_OTP.
                    startActivityForResult(new Intent(activity, OtpVerificationActivity.class)
                            .putExtra(IntentsParameters.Extra.EXTRA_KEY_PHONE_NUMBER, phoneNumber)
                            .putExtra(IntentsParameters.Extra.EXTRA_KEY_PHONE_VERIFICATION_ID, (String) object), REQUEST_VERIFICATION_OTP);

                } else {
                    // No verification id: signed in without entering the OTP
                    login();
                }
            }

            @Override
            public void onError(Object error, int i) {
                myDialogLoading.dialog.dismiss();

                if (error instanceof FirebaseException) {
                    FirebaseException e = (FirebaseException) error;
                    // Matches on the text of the localized message. Any other Firebase error is
                    // only shown as a toast, and non-Firebase errors get the generic message.
                    if (e.getLocalizedMessage().contains("Error code:39")) {
                        isError39 = true;
                        signInUsingEmail(phoneNumber.replace(" ", "").replace("-", "").replace("(", "").replace(")", ""));
                    } else {
                        Toast.makeText(MyApplication.getContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(MyApplication.getContext(), R.string.error_generic, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    private void signInUsingEmail(String phone) {
        String email = phone + "@phone.com";
        String pass = phone;

        ApiRequest.callSignInProviderEmail(email, pass, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                Log.e(TAG, "onComplete: " + task.isSuccessful());
                // An unsuccessful task is only logged here; the failure listener decides whether
                // to fall back to signup.
                if (task.isSuccessful()) {
                   login();
                }

            }
        }, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception error) {
                Log.e(TAG, "onFailure: " + error.getLocalizedMessage());
                if (isError39) {
                    signupEmailPassword(phone);
                }
            }
        });
    }

    /**
     * Needs a signed-in Firebase user, which signupEmailPassword provides. It creates the backend
     * user with empty name, country and email fields and the user's uid, then loads all user data
     * before opening MainActivity.
     */
    private void signupFirebaseDocument(String phone) {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser == null) {
            Toast.makeText(this, R.string.error_generic, Toast.LENGTH_LONG).show();
            return;
        }
        User user = new User();
        user.setFirstName("");
        user.setLastName("");
        user.setPhone(phone);
        user.setCountry("");
        user.setEmail("");
        user.setUid(firebaseUser.getUid());

        MyDialog myDialogLoading = new MyDialog(this, R.layout.dialog_loading, null);
        myDialogLoading.dialog.show();
        Log.d("signup", FirebaseAuth.getInstance().getCurrentUser().getUid());

        ApiRequest.signup(LoginActivity.this, user, false, new ApiRequest.Response() {
            @Override
            public void onComplete(Object result) {
                ApiRequest.getAllUserData(LoginActivity.this, false, new ApiRequest.Response() {
                    @Override
                    public void onComplete(Object result) {
                        myDialogLoading.dialog.dismiss();
                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        // Clears the task so MainActivity becomes the root and Back cannot return
                        // to this login screen.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void onError(Object error) {
                        myDialogLoading.dialog.dismiss();
                        if (error instanceof FirebaseException) {
                            FirebaseException e = (FirebaseException) error;
                            Toast.makeText(MyApplication.getContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

            @Override
            public void onError(Object error) {
                myDialogLoading.dialog.dismiss();
                if (error instanceof FirebaseException) {
                    FirebaseException e = (FirebaseException) error;
                    Toast.makeText(MyApplication.getContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Creates the email-provider account with the same derived address used by signInUsingEmail.
     * Only a successful task continues to signupFirebaseDocument.
     */
    private void signupEmailPassword(String phone) {
        ApiRequest.callSignUpProviderEmail(phone+"@phone.com", phone, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                Log.e("SignUp", "onComplete: callSignInProviderEmail " + task.isComplete());
                if (task.isSuccessful()) {
                    signupFirebaseDocument(phone);
                }
            }
        }, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception error) {
                // Show error on UI
                Log.e("SignUp", "onFailure: " + error.getLocalizedMessage());
                if (error instanceof FirebaseException) {
                    FirebaseException e = (FirebaseException) error;
                    Toast.makeText(MyApplication.getContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK from the OTP screen continues. Leaving that screen with its back button
        // gives the default cancelled result, which is ignored here.
        if (requestCode == REQUEST_VERIFICATION_OTP && resultCode == RESULT_OK) {
            login();
        }
    }

    private void login() {
        // Reads the number from the field again instead of receiving it as a parameter, so it
        // depends on the field still holding the number that was verified.
        String phoneNumber = textFieldPhone.editText.getText().toString();

        MyDialog myDialogLoading = new MyDialog(this, R.layout.dialog_loading, null);
        myDialogLoading.dialog.show();

        ApiRequest.login(this, phoneNumber.replace(" ", "").replace("-", "").replace("(", "").replace(")", ""),
                false,
                new ApiRequest.Response() {
            @Override
            public void onComplete(Object result) {
                ApiRequest.getAllUserData(LoginActivity.this, false, new ApiRequest.Response() {
                    @Override
                    public void onComplete(Object result) {
                        myDialogLoading.dialog.dismiss();
                        // Unlike the signup path, no task-clearing flags are set. finish() is what
                        // removes this screen from the back stack.
                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
                        finish();
                    }

                    @Override
                    public void onError(Object error) {
                        myDialogLoading.dialog.dismiss();
                        if (error instanceof FirebaseException) {
                            FirebaseException e = (FirebaseException) error;
                            Toast.makeText(MyApplication.getContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

            @Override
            public void onError(Object error) {
                myDialogLoading.dialog.dismiss();
                if (error instanceof FirebaseException) {
                    FirebaseException e = (FirebaseException) error;
                    Toast.makeText(MyApplication.getContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    @Override
    public void onValueChange(TextField textField) {
        // Only checks that the field is non-empty. Format validation is left to onClickLogin.
        viewLogin.setEnable(textFieldPhone.editText.getText().length() > 0);
    }

    /**
     * Opens signup on top of this screen without finishing it, so Back returns here.
     */
    public void signup(View view) {
        startActivity(new Intent(this, SignupActivity.class));
    }

    /**
     * Starts the dealer-code flow on top of this screen.
     */
    public void signupDealer(View view) {
        startActivity(new Intent(this, DealerCodeVerificationActivity.class));
    }

}
