/*
 * Shows the signed-in user's name, email, formatted phone and country, and turns taps into logout,
 * profile editing, opening the terms page or a confirmed account deletion. onCreateView binds the
 * views and the shared click handler, and onViewCreated wires the delete button separately.
 * onResume re-reads the session's current user every time the fragment becomes visible. The delete
 * confirmation checks connectivity, shows a loader and hands off to the view model. updateNavBar
 * writes this screen's title and the selected vest's name into the hosting MainActivity's bar.
 */
package fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import entities.User;

import it.syneno.app.EditProfileActivity;
import it.syneno.app.MainActivity;
import it.syneno.app.R;
import it.syneno.app.SplashActivity;

import supportUI.MyDialog;
import supportUI.RoundedView;

import tools.PrintLog;
import tools.Utils;
import tools.manager.SessionManager;

public class ProfileFragment extends HomeFragment implements View.OnClickListener {

    /**
     * Inflated layout, kept so the other views can be looked up from it.
     */
    View root;
    TextView txtName, txtEmail, txtPhone, txtCountry;
    RoundedView btnLogout,btnEdit;

    TextView txtTerms;
    MyDialog dialogConfirmDeleteUser;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_profile,container,false);
        txtName = root.findViewById(R.id.txtName);
        txtEmail = root.findViewById(R.id.txtEmail);
        txtPhone = root.findViewById(R.id.txtPhone);
        txtCountry = root.findViewById(R.id.txtCountry);
        btnLogout = root.findViewById(R.id.btnLogout);
        btnEdit = root.findViewById(R.id.btnEdit);
        txtTerms = root.findViewById(R.id.txtTerms);

        btnLogout.setOnClickListener(this);
        btnEdit.setOnClickListener(this);
        txtTerms.setOnClickListener(this);

        // Wraps the label's existing text and spans an underline from 0 to its full length with no
        // flags, so the whole terms text appears as a link.
        SpannableString content = new SpannableString(txtTerms.getText());
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        txtTerms.setText(content);




        return  root;
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The delete button is looked up through the created view and routed to its own handler
        // rather than the shared onClick.
        view.findViewById(R.id.btn_delete_account).setOnClickListener(this::onDeleteProfileClick);
    }

    private void onDeleteProfileClick(View view) {
        showDeleteProfilePopUp();
    }

    /**
     * Builds the dialog options from localized strings plus the ids of the views inside
     * dialog_2_buttons that MyDialog fills. Both listeners read dialogConfirmDeleteUser, which is
     * assigned just before show(), so it is set by the time a button can be pressed.
     */
    private void showDeleteProfilePopUp() {
        MyDialog.MyDialogOption option = new MyDialog.MyDialogOption();
        option.setTitle(getContext().getResources().getString(R.string.Delete_Popup_Title));
        option.setMessage(getContext().getResources().getString(R.string.Delete_Popup_Message));
        option.setButtonTitleCancel(getContext().getResources().getString(R.string.Delete_Popup_Cancel_Button));
        option.setButtonTitleConfirm(getContext().getResources().getString(R.string.Delete_Popup_Yes_Button));

        option.setResTitle(R.id.dialogTitle);
        option.setResMessage(R.id.dialogMessage);
        option.setResButtonConfirm(R.id.dialogBtnConfirm);
        option.setResButtonCancel(R.id.dialogBtnCancel);
        option.setOnClickListenerCancel(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogConfirmDeleteUser.dismiss();

            }
        });
        option.setOnClickListenerConfirm(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a network the toast appears and the dialog stays open, so the user can
                // retry without reopening it.
                if(!Utils.isNetworkAvailable()){
                    Toast.makeText(getContext(), R.string.Error_message_no_netowrk, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Dismisses before showing the loader so the loader is not covered by the dialog,
                // then starts the view model request.
                dialogConfirmDeleteUser.dismiss();
                showLoader();
                getViewModel().callGetAllUserVest();
            }
        });
        dialogConfirmDeleteUser = new MyDialog(getContext(), R.layout.dialog_2_buttons, option);
        dialogConfirmDeleteUser.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("onResume","Profile");
        // Reloading on every resume makes changes made in EditProfileActivity appear when the user
        // comes back.
        this.loadData();
    }

    private void loadData(){
        User user = SessionManager.getInstance(getActivity()).currentUser;
        PrintLog.e("ProfileFragment", "loadData: " + user.getUid());
        // First and last name are joined with a single space.
        txtName.setText(user.getFirstName()+" "+user.getLastName());
        txtEmail.setText(user.getEmail());
        // The user's country is passed as the default region, so a number without an international
        // prefix is formatted by that country's rules.
        txtPhone.setText(PhoneNumberUtils.formatNumber(user.getPhone(),user.getCountry()));
        txtCountry.setText(user.getCountry());
    }

    @Override
    public void onClick(View view) {
        // Taps are told apart by view id, because all three views share this listener.
        if(view.getId() == R.id.btnLogout){
            // The session is cleared before SplashActivity starts. Finishing the host activity
            // keeps Back from returning to the signed-in screens.
            SessionManager.getInstance(getActivity()).logout();
            Intent i = new Intent(getActivity(),SplashActivity.class);
            startActivity(i);
            getActivity().finish();
        }else if(view.getId() == R.id.btnEdit){
            Intent i = new Intent(getActivity(), EditProfileActivity.class);
            startActivity(i);
        }else if(view.getId() == R.id.txtTerms){
            // An ACTION_VIEW intent with an https Uri opens the page in whatever app handles web
            // links.
            Intent i = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.vendor.example/pages/privacy-policy-tech-air-app"));

            startActivity(i);
        }

    }

    @Override
    public void updateNavBar() {

        try {


            // The base bar update runs first. The method then stops if the fragment is detached or
            // the host's title view is not ready yet.
            super.updateNavBar();
            if (getActivity() == null)
                return;
            if (((MainActivity) getActivity()).title == null)
                return;
            SessionManager manager = SessionManager.getInstance(getActivity());
            ((MainActivity) getActivity()).title.setText(R.string.Profile);
            ((MainActivity) getActivity()).barImageRight.setVisibility(View.INVISIBLE);
            ((MainActivity) getActivity()).barImageLeft.setVisibility(View.INVISIBLE);
            // The subtitle shows the selected vest's name only when a vest is selected. Otherwise
            // it is GONE so it takes no space.
            if (manager.selectedTechAir != null) {
                ((MainActivity) getActivity()).subTitle.setVisibility(View.VISIBLE);
                ((MainActivity) getActivity()).subTitle.setText(manager.selectedTechAir.getName());
            } else {
                ((MainActivity) getActivity()).subTitle.setVisibility(View.GONE);
            }
        }catch (Exception e) {
            // Any failure is printed and shown in an alert instead of crashing the screen.
            e.printStackTrace();
            PrintLog.showAlertDialogMessage(requireActivity(), " ProfileFragment updateNavBar " ,e);
        }
    }
}
