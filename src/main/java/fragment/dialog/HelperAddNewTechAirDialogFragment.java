/*
 * Shows a full-screen, undimmed dialog that walks the user through a fixed number of help pages in
 * a ViewPager. The adapter creates one HelperFragment per index, and the circle indicator follows
 * the pager's position. The button below the pager advances one page, or closes the dialog on the
 * last page. Each page change calls changeButtonView, which animates the button's stroke colour
 * and swaps its label and text colour. The static pages value is shared by the dialog, the adapter
 * and the page fragments, and each of them compares an index with pages - 1 to tell the final page
 * from the help steps.
 */
package fragment.dialog;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import it.syneno.app.R;

import me.relex.circleindicator.CircleIndicator;

import supportUI.RoundedView;

public class HelperAddNewTechAirDialogFragment extends DialogFragment {

    /**
     * Index pages - 1 (3 with the value 4) is the final page, which gets the scan layout and the
     * Scan label; indexes 0 to 2 are help steps.
     */
    static int pages = 4;
    Dialog dialog;
    Intent intent;

    ViewPager viewPager;
    CircleIndicator circleIndicator;
    RoundedView btnNext;

    DialogFragment currentInstace;
    HelperCollectionPagerAdapter adapter;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.DialogTheme);

        // No title, a transparent background and MATCH_PARENT size let the inflated layout fill
        // the screen; clearing FLAG_DIM_BEHIND leaves whatever is behind the dialog undimmed.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_viewpager, container, false);

        viewPager = view.findViewById(R.id.pager);
        circleIndicator = view.findViewById(R.id.indicator);
        btnNext = view.findViewById(R.id.btnNext);

        // The child fragment manager is used because the page fragments live inside this dialog
        // fragment, not directly in the activity.
        adapter = new HelperCollectionPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);

        circleIndicator.setViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only a selection restyles the button, so page 0 keeps the layout's default
                // button look until the first page change.
                changeButtonView();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        btnNext.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {

                // With pages = 4, clicks on pages 0, 1 and 2 move to pages 1, 2 and 3, and a click
                // on page 3 closes the dialog.
                if (viewPager.getCurrentItem() < pages - 1)
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                else {
                    dismiss();
                }

            }
        });

        return view;
    }

    /**
     * Animates the stroke over 250 ms to the gray text colour on help pages or to the accent
     * colour on the last page, then sets the label to Next or Scan and the text to white or black.
     */
    private void changeButtonView(){
        // Starting from the current stroke colour means a page change during a running animation
        // continues from the visible colour instead of jumping.
        int colorFrom = btnNext.getStorkeColor();
        int colorTo = getResources().getColor(R.color.colorDisableGray);

        if (viewPager.getCurrentItem() < pages - 1){
            colorTo = getResources().getColor(R.color.colorTextGray);
        } else {
            colorTo = getResources().getColor(R.color.colorAccent);
        }

        // ArgbEvaluator blends each colour channel on its own, so the stroke passes through real
        // in-between colours rather than arbitrary packed integers.
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.setDuration(250);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                btnNext.setStrokeColor((int)animator.getAnimatedValue());
            }
        });

        colorAnimation.start();

        // The label must be the first child of btnNext; any other view there makes this cast throw
        // ClassCastException.
        TextView btnText = (TextView) btnNext.getChildAt(0);

        btnText.setText(viewPager.getCurrentItem() < pages - 1 ? R.string.Next : R.string.Scan);

        btnText.setTextColor(viewPager.getCurrentItem() < pages - 1 ? getResources().getColor(R.color.colorTextWhite) : getResources().getColor(R.color.colorTextBlack));
    }

    /**
     * One page of the walkthrough, which learns its index only from the ARG_OBJECT argument set by
     * the adapter and chooses its layout from it.
     */
    public static class HelperFragment extends Fragment {

        public static final String ARG_OBJECT = "object";

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            if (getArguments().getInt(ARG_OBJECT) < pages - 1)
                return inflater.inflate(R.layout.view_helper_add_new_tech_air_1, container, false);
            else
                return inflater.inflate(R.layout.dialog_info_scanqr, container, false);
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            int numberPage = getArguments().getInt(ARG_OBJECT);

            if (numberPage < pages - 1){
                TextView txtButton = view.findViewById(R.id.txtButton);

                // Step text is found by resource name, so index 0 looks up help_message_step1 and
                // index 2 looks up help_message_step3.
                int id = getResources().getIdentifier("help_message_step" + (numberPage + 1), "string", getContext().getPackageName());

                // getIdentifier returns 0 when no such resource exists
                if (id != 0){
                    txtButton.setText(id);
                }else {
                    txtButton.setText("");
                }
            }
        }
    }

    /**
     * Builds a new HelperFragment on each getItem call and passes the position in its arguments,
     * because arguments are kept when the pager destroys and later recreates a page.
     */
    public class HelperCollectionPagerAdapter extends FragmentStatePagerAdapter {
        public HelperCollectionPagerAdapter(@NonNull FragmentManager fm) {
            super(fm);
        }

        @NonNull
        @Override
        public Fragment getItem(int i) {
            Fragment fragment = new HelperFragment();
            Bundle args = new Bundle();
            args.putInt(HelperFragment.ARG_OBJECT, i);
            fragment.setArguments(args);
            return fragment;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            // Position 0 gives the title "OBJECT 1".
            return "OBJECT " + (position + 1);
        }

        @Override
        public int getCount() {
            return pages;
        }
    }

}
