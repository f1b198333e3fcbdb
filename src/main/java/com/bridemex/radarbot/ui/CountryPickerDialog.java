/*
 * Lets the user pick the map country from a spinner in a dialog, then reports the choice through
 * CountrySelectionListener once the dialog is dismissed. The constructor looks up the saved
 * country's index. If the saved country is not in the list, the default country is preselected and
 * the dialog gets no cancel button and cannot be cancelled. Accept copies the spinner position
 * into selectedIndex, and onDismiss, which runs on every dismissal, compares that entry's value
 * with the saved country.
 */
package com.bridemex.radarbot.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import com.bridemex.radarbot.AppSettings;
import com.bridemex.radarbot.AppUtils;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.alert.StringPair;
import com.bridemex.radarbot.ui.dialog.CustomDialog;

public class CountryPickerDialog implements DialogInterface.OnDismissListener {
    private AppCompatSpinner spinner;
    private CustomDialog dialog;
    private CountrySelectionListener listener;
    private int selectedIndex;
    private String currentCountry;

    public static void show(Context context, CountrySelectionListener listener) {
        new CountryPickerDialog(context, listener).showDialog();
    }

    private CountryPickerDialog(Context context, CountrySelectionListener listener) {
        spinner = new AppCompatSpinner(context);

        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);

        currentCountry = AppSettings.getMapCountry();
        selectedIndex = AppUtils.getCountryIndex(currentCountry);
        boolean cancelable;
        // -1 means the saved country was not found in AppUtils.getCountries.
        if (selectedIndex == -1) {
            selectedIndex = AppUtils.getCountryIndex(AppUtils.getDefaultCountry());
            cancelable = false;
        } else {
            cancelable = true;
        }

        StringPair[] countries = AppUtils.getCountries();
        for (StringPair pair : countries) {
            // The spinner lists each pair's key, while onDismiss compares the pair's value with
            // the saved country, so adapter positions match indexes into getCountries.
            adapter.add(pair.key);
        }
        spinner.setAdapter(adapter);
        if (selectedIndex != -1) {
            spinner.setSelection(selectedIndex);
        }

        CustomDialog.Builder builder = new CustomDialog.Builder(context);
        builder.setTitle(R.string.country);
        builder.setMessage(R.string.country_selection_message);
        builder.setView(spinner);
        builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only accept updates the index. Cancel or back leaves the starting index, so when
                // the saved country was valid onDismiss reports it as unchanged.
                selectedIndex = spinner.getSelectedItemPosition();
            }
        });
        builder.setCancelable(cancelable);
        // Results are delivered from onDismiss rather than from the button, so every way of
        // closing produces a callback.
        builder.setOnDismissListener(this);
        if (cancelable) {
            builder.setNegativeButton(R.string.cancel, null);
        }
        dialog = builder.create();

        this.listener = listener;
    }

    private void showDialog() {
        // If show throws, the exception is swallowed and no dismissal callback follows.
        try {
            dialog.show();
        } catch (Exception e) {
            // Failures to show the dialog are ignored
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (listener != null) {
            StringPair[] countries = AppUtils.getCountries();
            String key = countries[selectedIndex].value;
            // Example: saved country "ES" and an accepted entry whose value is "ES" gives false;
            // any other value gives true. When the saved country was not found, any accepted entry
            // compares unequal.
            boolean changed = !key.equals(currentCountry);
            listener.onCountrySelected(selectedIndex, changed);
        }
    }

    public interface CountrySelectionListener {
        void onCountrySelected(int index, boolean changed);
    }
}
