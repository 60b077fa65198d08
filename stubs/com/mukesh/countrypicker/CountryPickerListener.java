// Stand-in for the country picker library (a country list dialog): told which country the user tapped.
package com.mukesh.countrypicker;

public interface CountryPickerListener {
    /** code is the ISO 3166 two-letter code, dialCode like "+39"; flagDrawableResID is 0 (no flag art). */
    void onSelectCountry(String name, String code, String dialCode, int flagDrawableResID);
}
