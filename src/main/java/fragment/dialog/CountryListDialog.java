/*
 * Shows every ISO country by its English name in one alphabetical list and reports the tapped name
 * through a callback. The names are built per dialog instance into the countries array. That one
 * array is both the list shown and the array the click handler indexes, so tap positions and names
 * stay aligned.
 */
package fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import it.syneno.app.R;

import java.text.Collator;
import java.util.Locale;
import java.util.TreeSet;

/**
 * A list of the country names in English, in alphabetical order. A tap hands the name to the
 * callback and closes the list.
 */
public class CountryListDialog extends DialogFragment {

    public interface CountryNameSelectedCallback {
        void onCountryNameSelected(String countryName);
    }

    public String[] countries = countryNames();

    private CountryNameSelectedCallback countryNameSelectedCallback;

    private static String[] countryNames() {
        // Names are sorted by English collation rather than raw string order, and any names the
        // collator treats as equal are kept only once.
        TreeSet<String> names = new TreeSet<>(Collator.getInstance(Locale.ENGLISH));
        for (String code : Locale.getISOCountries()) {
            names.add(new Locale("", code).getDisplayCountry(Locale.ENGLISH));
        }
        return names.toArray(new String[0]);
    }

    public void setCountryNameSelectedCallback(CountryNameSelectedCallback countryNameSelectedCallback) {
        this.countryNameSelectedCallback = countryNameSelectedCallback;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme)
                .setTitle(R.string.Country)
                .setItems(countries, (dialog, which) -> {
                    // With no callback set, a tap only closes the dialog.
                    if (countryNameSelectedCallback != null) {
                        countryNameSelectedCallback.onCountryNameSelected(countries[which]);
                    }
                    dismiss();
                })
                .create();
    }
}
