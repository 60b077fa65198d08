/*
 * Lets the user choose a time window for ride statistics, then opens RideStatsActivity with a
 * FilterRide as the intent extra. The three fixed choices close the dialog and launch the activity
 * at once. The period choice creates a range filter and chains two date pickers, first the start
 * date and then the end date, and launches only after the end date is confirmed. The filterRide
 * field carries that partly built filter across the picker callbacks.
 */
package fragment.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;

import it.syneno.app.R;
import it.syneno.app.RideStatsActivity;

import tools.FilterRide;
import tools.intents.IntentsParameters;

public class MyRideStatsFilterDialog extends DialogFragment implements View.OnClickListener {

    Dialog dialog;
    Intent intent;
    /**
     * Must outlive onClick for the range choice, because the picker callbacks fill in its start
     * and end times later.
     */
    FilterRide filterRide = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.DialogTheme);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // The entry and exit animation style is set on the window attributes here, before the
        // dialog is shown.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_show_stats_for, container, false);

        TextView txtClose = view.findViewById(R.id.txtClose);

        txtClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing through txtClose launches nothing.
                dismiss();
            }
        });

        View viewAll = view.findViewById(R.id.viewAll);
        View viewLastWeek = view.findViewById(R.id.viewLastWeek);
        View viewLastMonth = view.findViewById(R.id.viewLastMonth);
        View viewPeriod = view.findViewById(R.id.viewPeriod);

        // All four rows share this fragment's onClick, which tells them apart by view id.
        viewAll.setOnClickListener(this);
        viewLastWeek.setOnClickListener(this);
        viewLastMonth.setOnClickListener(this);
        viewPeriod.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.viewAll){
            dismiss();
            filterRide = new FilterRide(FilterRide.Type.all);
            startActivity(new Intent(getActivity(), RideStatsActivity.class).putExtra(IntentsParameters.Extra.EXTRA_KEY_OBJECT, filterRide));
        }else if (view.getId() == R.id.viewLastWeek){
            dismiss();
            filterRide = new FilterRide(FilterRide.Type.lastWeek);
            startActivity(new Intent(getActivity(), RideStatsActivity.class).putExtra(IntentsParameters.Extra.EXTRA_KEY_OBJECT, filterRide));
        }else if (view.getId() == R.id.viewLastMonth){
            dismiss();
            filterRide = new FilterRide(FilterRide.Type.lastMonth);
            startActivity(new Intent(getActivity(), RideStatsActivity.class).putExtra(IntentsParameters.Extra.EXTRA_KEY_OBJECT, filterRide));
        }else if (view.getId() == R.id.viewPeriod){
            // The dialog stays open here and closes only when an end date is confirmed, so backing
            // out of either picker returns the user to this list.
            filterRide = new FilterRide(FilterRide.Type.range);

            selectStartTime();
        }
    }

    /**
     * Confirming a date stores it as the start time and opens the end picker; leaving the picker
     * without confirming ends the chain, with no times set on filterRide.
     */
    private void selectStartTime(){
        MaterialDatePicker.Builder<Long> builder = MaterialDatePicker.Builder.datePicker();
        builder.setTitleText(R.string.Select_a_start_date);
        final MaterialDatePicker<Long> materialDatePicker = builder.build();

        materialDatePicker.addOnPositiveButtonClickListener(new MaterialPickerOnPositiveButtonClickListener<Long>() {
            @Override
            public void onPositiveButtonClick(Long selection) {
                // The selection is the chosen day as a Long in epoch milliseconds.
                filterRide.setStartTime(selection);

                selectEndTime();
            }
        });

        materialDatePicker.show(getFragmentManager(), materialDatePicker.toString());
    }

    /**
     * Confirming closes this dialog, stores the end time and launches the statistics screen with
     * both times on the range filter.
     */
    private void selectEndTime(){
        MaterialDatePicker.Builder<Long> builder = MaterialDatePicker.Builder.datePicker();
        builder.setTitleText(R.string.Select_a_end_date);
        final MaterialDatePicker<Long> materialDatePicker = builder.build();

        materialDatePicker.addOnPositiveButtonClickListener(new MaterialPickerOnPositiveButtonClickListener<Long>() {
            @Override
            public void onPositiveButtonClick(Long selection) {
                dismiss();

                filterRide.setEndTime(selection);
                startActivity(new Intent(getActivity(), RideStatsActivity.class).putExtra(IntentsParameters.Extra.EXTRA_KEY_OBJECT, filterRide));
            }
        });

        materialDatePicker.show(getFragmentManager(), materialDatePicker.toString());
    }

}
