/*
 * Compound input view that inflates a card-wrapped Material text field. It sets the field's hint,
 * input type and IME action from styled attributes, and shows errors through the card stroke and
 * an error label. When the input type equals the phone class, focusing an empty field prefills the
 * locale's calling code, and each edit is run through libphonenumber. Short text is checked
 * against the default-locale region and longer text against every supported region, and a valid
 * number is rewritten in formatted form. isLocalLocaleNumberChecked carries that short-or-long
 * decision between edits until the phone text becomes blank, and a registered TextFieldListener
 * hears each change.
 */
package supportUI;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import it.syneno.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tools.PrintLog;

public class TextField extends RelativeLayout {

    /**
     * Taken from the runtime class, so a subclass logs under its own name.
     */
    private String TAG = getClass().getSimpleName();
    public TextInputLayout editLayout;
    public TextInputEditText editText;
    public PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
    /**
     * Region code of the default locale when the view is built. It is used for the prefilled code,
     * the first parsing attempt and the length threshold.
     */
    public String localeCountry = Locale.getDefault().getCountry();
    MaterialCardView boxView;
    TextView textError;
    LinearLayout viewContentEdit;
    Context mContext;
    boolean focus = false;
    private TextFieldListener textFieldListener;
    /**
     * False while the text is short enough to be tested only against the locale region. It is set
     * once the text outgrows that length and cleared only when the phone text becomes blank.
     */
    private boolean isLocalLocaleNumberChecked = false;

    public TextField(Context context) {
        super(context);
        init(context, null, -1);
    }

    public TextField(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, -1);
    }

    public TextField(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }


    /**
     * defStyleRes reaches only the superclass; init reads the attributes with a default style
     * resource of 0.
     */
    public TextField(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr);
    }

    //region init
    private void init(final Context context, final AttributeSet attrs, final int defStyle) {
        mContext = context;
        // The TypedArray is recycled further down, after the last attribute read, so every read
        // from it must stay above that call.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.textField, defStyle, 0);
        TypedValue tValue = new TypedValue();
        // The raw value is fetched so that a hint given as a resource reference is resolved
        // through getString. A literal or absent hint takes the else branch, where an absent one
        // yields a null hint.
        array.getValue(R.styleable.textField_android_hint, tValue);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view;
        // paddingBig chooses between two layouts. Both are expected to define the four ids looked
        // up next, since each found view is used without a null check.
        if (array.getBoolean(R.styleable.textField_paddingBig, false))
            view = inflater.inflate(R.layout.text_field_big, this, true);
        else
            view = inflater.inflate(R.layout.text_field, this, true);

        editLayout = view.findViewById(R.id.editLayout);
        editText = view.findViewById(R.id.edit);
        boxView = view.findViewById(R.id.viewContent);
        textError = view.findViewById(R.id.textError);


        if (tValue.type == TypedValue.TYPE_REFERENCE)
            editLayout.setHint(mContext.getResources().getString(tValue.data));
        else
            editLayout.setHint(array.getString(R.styleable.textField_android_hint));

        // The defaults are plain text and the Done action. Phone handling elsewhere tests the
        // input type for exact equality with TYPE_CLASS_PHONE, so a value carrying extra flags is
        // treated as ordinary text.
        editText.setInputType(array.getInteger(R.styleable.textField_android_inputType, InputType.TYPE_CLASS_TEXT));
        editText.setImeOptions(array.getInteger(R.styleable.textField_android_imeOptions, EditorInfo.IME_ACTION_DONE));
        array.recycle();


        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus shows the stroke in the text colour and blur hides it, replacing any error
                // stroke set by setTextError.
                boxView.setStrokeColor(hasFocus ? editText.getCurrentTextColor() : Color.TRANSPARENT);


                if (editText.getInputType() == InputType.TYPE_CLASS_PHONE) {
                    if (hasFocus && editText.getText().length() == 0) {
                        // Prefills "+<calling code> " for the locale region, e.g. region IT gives
                        // "+39 ", then moves the cursor after it. The library returns 0 for an
                        // unknown region, giving "+0 ". This setText also fires the watcher below.
                        editText.setText("+" + phoneNumberUtil.getCountryCodeForRegion(localeCountry) + " ");
                        editText.setSelection(editText.getText().length());
                    }


                }
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Any edit, including the programmatic prefill, clears the shown error first.
                setTextError(null);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Phonenumber.PhoneNumber phoneNumber;
                String enteredText;
                if (editText.getInputType() == InputType.TYPE_CLASS_PHONE) {
                    enteredText = editText.getText().toString();
                    // A blank phone field resets to locale-only checking and returns early, so the
                    // listener is not notified of that change.
                    if (enteredText.trim().isEmpty()) {
                        isLocalLocaleNumberChecked = false;
                        return;
                    }

                    phoneNumber = new Phonenumber.PhoneNumber();
                    phoneNumber.setNumberOfLeadingZeros(1);

                    if (!isLocalLocaleNumberChecked) {
                        int phoneNumberLength = getLocalePhoneNumberLength(localeCountry);
                        // The minus one allows for the leading plus sign. For example, if the
                        // region's example national number has 10 digits, text of up to 11
                        // characters is checked against the locale region. Longer text is left as
                        // typed this time and switches later edits to the all-region search.
                        if ((enteredText.length() - 1) <= phoneNumberLength) {
                            enteredText = getCheckPhoneNumberFromLocaleRegion(enteredText, phoneNumber, localeCountry);
                        } else {
                            isLocalLocaleNumberChecked = true;
                        }
                    } else {
                        enteredText = getCheckPhoneNumberFromAllRegions(enteredText, phoneNumber);
                    }

                    PrintLog.e(TAG, "afterTextChanged: " + enteredText);

                    // Replace the text without re-triggering this watcher
                    editText.removeTextChangedListener(this);
                    // The text is rewritten even when unchanged and the cursor is always put at
                    // the end, so an edit in the middle of the number moves the caret to the end.
                    editText.setText(enteredText);
                    editText.setSelection(enteredText.length());
                    editText.addTextChangedListener(this);


                }

                // Non-phone fields reach this on every change, and phone fields reach it after the
                // rewrite.
                if (textFieldListener != null) {
                    textFieldListener.onValueChange(TextField.this);
                }
            }
        });
    }

    //endregion

    public interface TextFieldListener {
        /**
         * Called from afterTextChanged with this view, after any phone rewrite.
         */
        @Deprecated
        void onValueChange(TextField view);
    }

    private String getCheckPhoneNumberFromLocaleRegion(String enteredText,
                                                       Phonenumber.PhoneNumber phoneNumber,
                                                       String localeCountry) {
        // Returns the text unchanged unless it is possible, parses, and is valid for the given
        // region. A parse failure is only printed to stderr and also leaves the text as typed. The
        // parsed result is written into the caller's PhoneNumber.
        try {
            if (phoneNumberUtil.isPossibleNumber(enteredText, localeCountry)) {
                phoneNumberUtil.parse(enteredText, localeCountry, phoneNumber);
                boolean isValid = phoneNumberUtil.isValidNumberForRegion(phoneNumber, localeCountry);
                Log.e(TAG, "getCheckPhoneNumberFromLocaleRegion: is Locale Valid " + isValid + " " + localeCountry);
                if (isValid) {
                    enteredText = getLocaleCountryNumber(enteredText, phoneNumber);

                }
            }
        } catch (NumberParseException e) {
            System.err.println("NumberParseException was thrown: " + e.toString());
        }
        return enteredText;
    }

    private String getCheckPhoneNumberFromAllRegions(String enteredText,
                                                     Phonenumber.PhoneNumber phoneNumber) {
        try {
            // The locale region is tried first, so it wins over any other region where the same
            // text is valid. It may appear again among the supported regions.
            List<String> regions = new ArrayList();
            regions.add(localeCountry);
            regions.addAll(phoneNumberUtil.getSupportedRegions());

            // The first region where the text is both possible and valid decides the formatting.
            // The same PhoneNumber object is reused for every parse.
            for (String region : regions) {
                if (phoneNumberUtil.isPossibleNumber(enteredText, region)) {
                    phoneNumberUtil.parse(enteredText, region, phoneNumber);

                    if (isLocaleNumberValid(phoneNumber, region)) {
                        enteredText = getLocaleCountryNumber(enteredText, phoneNumber);
                        break;
                    }
                }
            }
        } catch (NumberParseException e) {
            // A parse exception ends the whole search, not just the current region, and the text
            // is returned as it stood.
            System.err.println("NumberParseException was thrown: " + e.toString());
        }
        return enteredText;
    }

    private String getLocaleCountryNumber(String enteredText, Phonenumber.PhoneNumber phoneNumber) {
        // The national number is a long, so its digits carry no trunk zero. Prefixing "0" rebuilds
        // the zero-led national form, e.g. national number 123456 becomes "0123456".
        String nationalNumberForZero = "0" + phoneNumber.getNationalNumber();

        if (!String.valueOf(phoneNumber.getNationalNumber()).startsWith("+")
                || !String.valueOf(phoneNumber.getNationalNumber()).startsWith(
                String.valueOf(phoneNumber.getCountryCode()))) {
            // If the typed text holds that zero-prefixed form, the result is "+<code> " followed
            // by the library's national format. Otherwise the library's international format is
            // returned.
            if (enteredText.contains(nationalNumberForZero)) {
                enteredText = "+" + phoneNumber.getCountryCode() + " "
                        + phoneNumberUtil.format(phoneNumber,
                        PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
            } else {
                enteredText = phoneNumberUtil.format(phoneNumber,
                        PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            }
        }
        return enteredText;
    }

    /**
     * Counts the digits of the library's example national number for the region. Without example
     * metadata the library returns null, and the length is then 0.
     */
    public int getLocalePhoneNumberLength(String regionCode) {
        Phonenumber.PhoneNumber exampleNumber = phoneNumberUtil.getExampleNumber(regionCode);
        if (exampleNumber == null) {
            return 0;
        }
        // The digit count of the long ignores any leading zeros of the national number.
        String length = String.valueOf(exampleNumber.getNationalNumber());
        int phoneNumberLength = length.length();
        Log.e(TAG, "getLocalePhoneNumberLength: " + length + " " + phoneNumberLength);
        return length.length();
    }

    private boolean isLocaleNumberValid(Phonenumber.PhoneNumber phoneNumber, String localeRegion) {
        return phoneNumberUtil.isValidNumberForRegion(phoneNumber, localeRegion);
    }

    private void checkPhoneNumberFormat(String phone) {

        // Parses against the locale region and only logs whether the number is valid and, if it
        // is, its code and national number. Nothing is returned, and parse errors go to stderr.
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            Phonenumber.PhoneNumber parse = util.parse(phone, localeCountry);
            boolean isValid = util.isValidNumber(parse);
            Log.e(TAG, "checkPhoneNumberFormat: " + isValid);
            if (isValid) {
                Log.e(TAG, "TextField  Phone Code " + parse.getCountryCode());
                Log.e(TAG, "TextField  Phone No. " + parse.getNationalNumber());
            }
        } catch (NumberParseException e) {
            System.err.println("NumberParseException was thrown: " + e.toString());
        }
    }

    public void setTextFieldListener(TextFieldListener textFieldListener) {
        this.textFieldListener = textFieldListener;
    }

    //Error
    public void setTextError(String value) {
        // Any non-null value, even an empty string, colours the stroke with the error label's
        // colour. Null clears both, which the text watcher does before every edit.
        if (value != null) {
            boxView.setStrokeColor(textError.getCurrentTextColor());
            textError.setText(value);
        } else {
            boxView.setStrokeColor(Color.TRANSPARENT);
            textError.setText("");
        }

    }

    public boolean isPhoneValid() {
        // Fields whose type is not exactly the phone class always count as valid.
        if (editText.getInputType() == InputType.TYPE_CLASS_PHONE) {
            try {
                Phonenumber.PhoneNumber phoneNumber;
                String enteredText = editText.getText().toString().trim();
                // Trimmed text beginning with +262 is accepted without parsing.
                if (enteredText.indexOf("+262", 0) == 0) {
                    return true;
                }

                List<String> regions = new ArrayList();
                regions.add(localeCountry);
                regions.addAll(phoneNumberUtil.getSupportedRegions());

                for (String region : regions) {
                    if (phoneNumberUtil.isPossibleNumber(enteredText, region)) {
                        phoneNumber = phoneNumberUtil.parse(enteredText, region);
                        boolean isValid = phoneNumberUtil.isValidNumberForRegion(phoneNumber, region);

                        // Validity alone is not enough: the text must also contain "+" and the
                        // parsed calling code, so a number typed in national form without its
                        // prefix is rejected.
                        if (isValid && enteredText.contains("+" + phoneNumber.getCountryCode())) {
                            return true;
                        }
                    }
                }

            } catch (NumberParseException e) {
                System.err.println("NumberParseException was thrown: " + e.toString());
                // One parse failure returns false at once and skips the remaining regions.
                return false;
            }

            return false;
        } else return true;
    }
}
