/*
 * Builds an Android dialog from a layout and fills the views the option points at, by view id,
 * with texts, click listeners, a hint, an image, a Lottie repeat mode and a generated numeric
 * code. The constructor applies the option once, and show starts the animation each time the
 * dialog appears. The end of the animation comes either from the Lottie listener or from a timed
 * fallback posted on the main thread, and both go through onAnimationEnd, which runs the option's
 * callback and may close the dialog. For a code dialog, a single text watcher on the PinView
 * checks each full entry against the last code made.
 */
package supportUI;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.chaos.view.PinView;

import it.syneno.app.R;

import java.util.Random;

/**
 * A dialog (theme DialogTheme) built from a layout. The option names the views of that layout
 * (by id) and the texts, listeners, image, animation and one-time code they get. The option may
 * be changed after the dialog is built: updateContentView applies it again.
 */
public class MyDialog {

    /**
     * Time a non-looping animation lasts when its view holds no composition to play.
     */
    private static final long ANIMATION_PLACEHOLDER_MILLIS = 1500;

    /**
     * Built once in the constructor with the given layout; every view lookup in this class goes
     * through its findViewById.
     */
    public Dialog dialog;
    /**
     * Public and replaceable; setMessage, updateContentView and playAnimation check it for null
     * and then do nothing.
     */
    public MyDialogOption option;

    /**
     * Set for the one-argument form: the dialog closes itself when its animation ends.
     */
    private boolean dismissOnAnimationEnd = false;
    /**
     * The latest generated code. The watcher reads this field when an entry is complete, so once
     * updateOtp runs again an earlier code no longer matches.
     */
    private String codeOtp;
    /**
     * Created on the first updateOtp call and then kept, so later calls do not add a second
     * listener to the PinView.
     */
    private TextWatcher otpWatcher;
    /**
     * Bound to the main looper, so the timed animation end runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance because removeCallbacks only drops the Runnable that was posted; a
     * fresh method reference on each call would never be removed.
     */
    private final Runnable animationEnd = this::onAnimationEnd;

    public interface OtpEnter {
        void onOtpEnter(boolean confirm);
    }

    public MyDialog(Context context, @LayoutRes int layout, MyDialogOption option) {
        // Without an option the dialog gets an empty one, which callers may still fill in.
        this.option = option != null ? option : new MyDialogOption();
        dialog = new Dialog(context, R.style.DialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout must be set before updateContentView, or its findViewById calls would find
        // nothing.
        dialog.setContentView(layout);
        // updateContentView overrides this at once with option.cancelable, which is true unless
        // the caller changed it.
        dialog.setCancelable(true);
        updateContentView();
    }

    /**
     * The "done" dialog: plays its animation once, then runs the option's OnAnimationComplete and
     * closes. It cannot be cancelled, so the callback always runs.
     */
    public MyDialog(Context context) {
        // The first pass of updateContentView runs here with an empty option, so it only sets
        // cancelability.
        this(context, R.layout.dialog_loading, new MyDialogOption());
        option.setResAnimation(R.id.lottieAnimation);
        option.setLoop(false);
        option.setCancelable(false);
        dismissOnAnimationEnd = true;
        // The second pass applies the animation id, the single play and the non-cancellable state
        // set above; for example, the repeat count becomes 0 instead of infinite.
        updateContentView();
    }

    public void show() {
        // The dialog is shown first and the animation started after it. Calling show again
        // restarts the animation, because playAnimation clears the old listener and any pending
        // timer.
        dialog.show();
        playAnimation();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isDialogShowing() {
        return dialog.isShowing();
    }

    public void setMessage(String message) {
        if (option == null) return;
        option.setMessage(message);
        // The message is also kept in the option, so a later updateContentView does not bring back
        // the old text. The view itself is only updated when its id is known.
        if (option.resMessage != 0) {
            ((TextView) dialog.findViewById(option.resMessage)).setText(message);
        }
    }

    /**
     * Applies the option to the views. For a one-time-code dialog this also makes a new code and
     * clears what was typed.
     */
    public void updateContentView() {
        if (option == null) return;
        dialog.setCancelable(option.cancelable);

        setText(option.resTitle, option.title);
        setText(option.resMessage, option.message);
        setText(option.resButtonConfirm, option.buttonTitleConfirm);
        setText(option.resButtonCancel, option.buttonTitleCancel);
        if (option.resButtonConfirm != 0) {
            // This runs even when the listener is null, which clears any listener set earlier on
            // that view.
            dialog.findViewById(option.resButtonConfirm).setOnClickListener(option.onClickListenerConfirm);
        }
        if (option.resButtonCancel != 0) {
            dialog.findViewById(option.resButtonCancel).setOnClickListener(option.onClickListenerCancel);
        }
        // An id of 0 means the layout has no such view; a null hint or an image of 0 leaves the
        // view as the layout defines it.
        if (option.resEditText != 0 && option.hintEditText != null) {
            ((EditText) dialog.findViewById(option.resEditText)).setHint(option.hintEditText);
        }
        if (option.resImage != 0 && option.imageResource != 0) {
            ((ImageView) dialog.findViewById(option.resImage)).setImageResource(option.imageResource);
        }
        // Only the repeat mode is set here; playing starts in show.
        if (option.resAnimation != 0) {
            ((LottieAnimationView) dialog.findViewById(option.resAnimation))
                    .setRepeatCount(option.loop ? LottieDrawable.INFINITE : 0);
        }
        // Both ids are needed: the code is shown in one view and typed into the PinView.
        if (option.resCodeOtp != 0 && option.resOtpTextView != 0) {
            updateOtp();
        }
    }

    /**
     * Skips a missing id or a null text, so an unset option field never blanks text the layout
     * already has.
     */
    private void setText(@IdRes int res, String text) {
        if (res != 0 && text != null) {
            ((TextView) dialog.findViewById(res)).setText(text);
        }
    }

    /**
     * Shows a new code of as many digits as the PinView has boxes. When every box is filled, the
     * typed code is compared with it and the result goes to the option's OtpEnter.
     */
    private void updateOtp() {
        final PinView pinView = dialog.findViewById(option.resOtpTextView);
        Random random = new Random();
        StringBuilder code = new StringBuilder();
        // One random digit from 0 to 9 per box. A PinView with 4 boxes gets a code such as 4072,
        // and leading zeros are kept because the code is a string.
        for (int i = 0; i < pinView.getItemCount(); i++) {
            code.append(random.nextInt(10));
        }
        codeOtp = code.toString();
        ((TextView) dialog.findViewById(option.resCodeOtp)).setText(codeOtp);
        // When the watcher already exists, clearing the entry fires it with length 0, which is not
        // a full entry, so nothing is reported.
        pinView.setText("");

        if (otpWatcher == null) {
            otpWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Only a full-length entry is judged. With 4 boxes, typing the third digit
                    // reports nothing, while the fourth reports whether all four equal codeOtp;
                    // deleting and retyping the last digit reports again.
                    if (s.length() == pinView.getItemCount() && option.otpEnter != null) {
                        option.otpEnter.onOtpEnter(s.toString().equals(codeOtp));
                    }
                }
            };
            pinView.addTextChangedListener(otpWatcher);
        }
    }

    private void playAnimation() {
        // Does nothing when no animation view is set in the option.
        if (option == null || option.resAnimation == 0) return;
        LottieAnimationView animationView = dialog.findViewById(option.resAnimation);
        // Clears the listeners and any pending timed end left from an earlier show, so each show
        // handles the end once.
        animationView.removeAllAnimatorListeners();
        handler.removeCallbacks(animationEnd);
        if (animationView.getComposition() == null) {
            // Nothing to play: a non-looping animation ends after a fixed time instead.
            if (!option.loop) {
                handler.postDelayed(animationEnd, ANIMATION_PLACEHOLDER_MILLIS);
            }
            return;
        }
        animationView.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                MyDialog.this.onAnimationEnd();
            }
        });
        // With the repeat count of 0 set by the one-argument form, the listener fires after a
        // single play.
        animationView.playAnimation();
    }

    /**
     * Shared by the Lottie listener and the timed fallback; the callback runs before the dialog
     * closes.
     */
    private void onAnimationEnd() {
        if (option.onCompleteAnimation != null) {
            option.onCompleteAnimation.onComplete();
        }
        if (dismissOnAnimationEnd) {
            dismiss();
        }
    }

    /**
     * Holds only view ids and values; nothing reaches the views until MyDialog applies it. Ids and
     * resources left at 0, and texts left null, are skipped.
     */
    public static class MyDialogOption {

        public interface OnAnimationComplete {
            void onComplete();
        }

        private String title;
        private String message;
        private String buttonTitleCancel;
        private String buttonTitleConfirm;
        private String hintEditText;
        private int resTitle;
        private int resMessage;
        private int resButtonConfirm;
        private int resButtonCancel;
        private int resEditText;
        private int resImage;
        private int imageResource;
        private int resAnimation;
        private int resCodeOtp;
        private int resOtpTextView;
        /**
         * Defaults to true, so the animation repeats forever unless set to false.
         */
        private boolean loop = true;
        private boolean cancelable = true;
        private View.OnClickListener onClickListenerCancel;
        private View.OnClickListener onClickListenerConfirm;
        private OnAnimationComplete onCompleteAnimation;
        private OtpEnter otpEnter;

        public void setTitle(String title) {
            this.title = title;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public void setButtonTitleCancel(String buttonTitleCancel) {
            this.buttonTitleCancel = buttonTitleCancel;
        }

        public void setButtonTitleConfirm(String buttonTitleConfirm) {
            this.buttonTitleConfirm = buttonTitleConfirm;
        }

        public void setHintEditText(String hintEditText) {
            this.hintEditText = hintEditText;
        }

        public void setResTitle(@IdRes int resTitle) {
            this.resTitle = resTitle;
        }

        public void setResMessage(@IdRes int resMessage) {
            this.resMessage = resMessage;
        }

        public void setResButtonConfirm(@IdRes int resButtonConfirm) {
            this.resButtonConfirm = resButtonConfirm;
        }

        public void setResButtonCancel(@IdRes int resButtonCancel) {
            this.resButtonCancel = resButtonCancel;
        }

        public void setResEditText(@IdRes int resEditText) {
            this.resEditText = resEditText;
        }

        /**
         * Returns the id so a caller can look up the EditText in dialog and read what was typed.
         */
        public int getResEditText() {
            return resEditText;
        }

        public void setResImage(@IdRes int resImage) {
            this.resImage = resImage;
        }

        public void setImageResource(@DrawableRes int imageResource) {
            this.imageResource = imageResource;
        }

        public void setResAnimation(@IdRes int resAnimation) {
            this.resAnimation = resAnimation;
        }

        public void setResCodeOtp(@IdRes int resCodeOtp) {
            this.resCodeOtp = resCodeOtp;
        }

        public void setResOtpTextView(@IdRes int resOtpTextView) {
            this.resOtpTextView = resOtpTextView;
        }

        public void setLoop(boolean loop) {
            this.loop = loop;
        }

        public void setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
        }

        public void setOnClickListenerCancel(View.OnClickListener onClickListenerCancel) {
            this.onClickListenerCancel = onClickListenerCancel;
        }

        public void setOnClickListenerConfirm(View.OnClickListener onClickListenerConfirm) {
            this.onClickListenerConfirm = onClickListenerConfirm;
        }

        public void setOnCompleteAnimation(OnAnimationComplete onCompleteAnimation) {
            this.onCompleteAnimation = onCompleteAnimation;
        }

        public void setOtpEnter(OtpEnter otpEnter) {
            this.otpEnter = otpEnter;
        }
    }
}
