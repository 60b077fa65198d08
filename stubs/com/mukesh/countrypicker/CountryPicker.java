// Stand-in for the country picker library (a country list dialog): lists java.util.Locale's countries with libphonenumber's dial codes.
package com.mukesh.countrypicker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class CountryPicker extends DialogFragment {
    private static final String ARG_TITLE = "title";

    private CountryPickerListener listener;

    public static CountryPicker newInstance(String title) {
        CountryPicker picker = new CountryPicker();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        picker.setArguments(args);
        return picker;
    }

    public void setListener(CountryPickerListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null) getDialog().setTitle(requireArguments().getString(ARG_TITLE));
        // Each row: {English name, ISO code}, sorted by name.
        List<String[]> countries = new ArrayList<>();
        for (String code : Locale.getISOCountries()) {
            countries.add(new String[]{new Locale("", code).getDisplayCountry(Locale.ENGLISH), code});
        }
        countries.sort(Comparator.comparing(c -> c[0]));
        List<String> names = new ArrayList<>();
        for (String[] c : countries) names.add(c[0]);

        // A plain list of names, unlike the library's picker, which also has a search field and
        // flag images.
        ListView list = new ListView(requireContext());
        list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            String[] c = countries.get(position);
            int dialCode = PhoneNumberUtil.getInstance().getCountryCodeForRegion(c[1]);
            // libphonenumber gives 0 for a region it has no calling code for, which becomes an
            // empty dial code here; the flag resource is always 0, where the library passes a real
            // drawable.
            listener.onSelectCountry(c[0], c[1], dialCode == 0 ? "" : "+" + dialCode, 0);
        });
        return list;
    }
}
