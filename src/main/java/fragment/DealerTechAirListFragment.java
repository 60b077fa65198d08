/*
 * Shows the current user's TechAir devices in a searchable list and lets the user pick one as the
 * selected device. Each rebuild reads the user's devices from the local database through the
 * session manager, filters them by the search text and puts the session's selected device first.
 * Picking a row stores the choice in the session, removes this fragment and notifies the parent
 * fragment. The host MainActivity's nav bar is reset on every reload and resume.
 */
package fragment;

import adapters.TechAirListVerticalAdapter;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import entities.TechAir;
import entities.User;

import it.syneno.app.MainActivity;
import it.syneno.app.R;

import java.util.ArrayList;

import tools.PrintLog;
import tools.Utils;
import tools.manager.SessionManager;

public class DealerTechAirListFragment  extends Fragment implements View.OnClickListener{

    SearchView searchView;
    CardView btnAddTechAir ;
    RecyclerView recyclerView;
    TechAirListVerticalAdapter adapter;

    SessionManager sessionManager;

    /**
     * allTechAirs holds every device read from the database; techAirs is the filtered, ordered
     * subset the adapter shows.
     */
    ArrayList<TechAir> allTechAirs = new ArrayList<>();
    ArrayList<TechAir> techAirs = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_dealer_list_techair, container, false);

        sessionManager = SessionManager.getInstance(getContext());

        searchView = root.findViewById(R.id.searchView);
        btnAddTechAir = root.findViewById(R.id.btnAddTechAir);
        recyclerView = root.findViewById(R.id.recycleView);

        btnAddTechAir.setOnClickListener(this);

        // The adapter keeps this techAirs reference, so reloadData clears and refills the same
        // list instead of replacing it.
        adapter = new TechAirListVerticalAdapter(this, getContext(), techAirs);
        recyclerView.setAdapter(adapter);

        // Every keystroke re-reads the database and filters again. Submit only hides the keyboard,
        // and returning false keeps the SearchView's default handling.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Utils.hideKeyboard(root);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                reloadData();
                return false;
            }
        });

        reloadData();

        return root;
    }



    public void reloadData(){
        Log.i("Settings", "reload ******");
        if(sessionManager == null)
            return;

        if(sessionManager.currentUser == null)
            return;

        User user  = sessionManager.currentUser;

        allTechAirs.clear();
        allTechAirs.addAll(sessionManager.db.techAirDao().getAllUserTechAir(sessionManager.currentUser.getUid()));

        techAirs.clear();

        // An empty query matches every device, because any string contains the empty string.
        String filter = searchView.getQuery().toString().toLowerCase();

        // the selected one is skipped here because it is put at the head below
        for(TechAir techAir: allTechAirs){
            // Keeps a device if it is not the selected one and its name or serial number contains
            // the query, ignoring case. For example, query "ab" keeps a device named "Lab". The
            // selected device is then put at index 0 even when it doesn't match the query.
            if(!(sessionManager.selectedTechAir != null && sessionManager.selectedTechAir.getId().equals(techAir.getId())) && (techAir.getName().toLowerCase().contains(filter) || techAir.getSerialNumber().toLowerCase().contains(filter))){
                techAirs.add(techAir);
            }
        }

        //assegno in testa quella selezionata
        if(sessionManager.selectedTechAir != null)
            techAirs.add(0, sessionManager.selectedTechAir);


        adapter.notifyDataSetChanged();



        updateNavBar();

    }



    @Override
    public void onClick(View v) {
        if(v == btnAddTechAir){
            ((MainActivity)getActivity()).addNewTechAir();
        }
    }


    /**
     * position indexes the displayed techAirs list, so 0 is the selected device when one exists.
     * This fragment must be a child of MyTechAirFragment.
     */
    public void selectTechAir(int position){
        MyTechAirFragment parentFragment = (MyTechAirFragment)getParentFragment();

        sessionManager.selectedTechAir = techAirs.get(position);

        // commitNow removes the fragment at once, so the parent's callback runs after the removal
        // is done.
        getFragmentManager().beginTransaction().remove(this).commitNow();

        parentFragment.onDealerListTechAirSelected();

    }


    @Override
    public void onResume() {
        super.onResume();
        updateNavBar();
    }

    /**
     * Any failure here, such as a host that is not MainActivity, is shown in an alert dialog.
     */
    public void updateNavBar(){

        try {
            ((MainActivity) getActivity()).title.setText(R.string.My_TechAir);

            ((MainActivity) getActivity()).barImageRight.setVisibility(View.INVISIBLE);
            ((MainActivity) getActivity()).barImageLeft.setVisibility(View.INVISIBLE);
            ((MainActivity) getActivity()).subTitle.setVisibility(View.GONE);
        }catch (Exception e){
            e.printStackTrace();
            PrintLog.showAlertDialogMessage(requireActivity(), " DealerTechAirListFragment ",e);
        }

    }

}
