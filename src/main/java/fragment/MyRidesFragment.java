/*
 * Lists the rides recorded by the session's selected TechAir for the current user. They are
 * grouped into a block of up to three recent rides followed by the older ones. On each resume a
 * background task reads the rides from the local database, builds adapter items and caches them
 * per serial number in techRides. Before that load, any cached items for the serial are shown at
 * once, and afterwards the cache replaces the displayed list. Tapping a ride either offers to sync
 * a draft, offers to download missing point data, or opens the detail screen.
 */
package fragment;

import adapters.MyRidesAdapter;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import backend.ApiRequest;

import com.airbnb.lottie.LottieAnimationView;

import entities.Ride;

import fragment.dialog.MyRideStatsFilterDialog;

import it.syneno.MyApplication;
import it.syneno.app.MainActivity;
import it.syneno.app.MyRideDetailActivity;
import it.syneno.app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Objects;

import supportUI.MyDialog;

import tools.PrintLog;
import tools.Utils;
import tools.intents.IntentsParameters;
import tools.manager.SessionManager;
import tools.manager.StoreLocalManager;

public class MyRidesFragment extends HomeFragment{

    private String TAG = getClass().getSimpleName();

    SessionManager sessionManager;
    RecyclerView recyclerView;
    MyRidesAdapter adapter;
    MyDialog dialogLoading;
    LottieAnimationView lottieAnimationView;
    TextView txtHelp;

    View root;
    /**
     * Shared with the adapter. It is only ever cleared and refilled in place, so the adapter's
     * reference stays valid.
     */
    ArrayList<MyRidesAdapter.Item> items = new ArrayList<>();

    //gestisce le informazioni per combinazione Tecair
    HashMap<String, ArrayList<MyRidesAdapter.Item>> techRides = new HashMap<>();

    /**
     * Kept as a field so the button listeners built in showDetailRide can dismiss the dialog,
     * which is created after them.
     */
    MyDialog dialogConfirmDownloadRide;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_my_rides, container, false);

        sessionManager = SessionManager.getInstance(getContext());

        recyclerView = root.findViewById(R.id.my_recycler_view);

        // Cleared before the adapter is built, so a recreated view does not start with items from
        // an earlier view.
        items.clear();
        adapter = new MyRidesAdapter(this, items, getContext());



        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);

        lottieAnimationView = root.findViewById(R.id.lottieAnimation);
        txtHelp = root.findViewById(R.id.lblPlaceholder);

        // Shown by TaskLoadRides before each load and dismissed when the load finishes.
        dialogLoading = new MyDialog(getContext(), R.layout.dialog_loading, null);

        return root;
    }



    @Override
    public void onResume() {
        super.onResume();

        PrintLog.e(TAG, "APPLICATION_DUMP_LOG onResume MyRides "+getLifecycle().getCurrentState());
        // Reloads only when the lifecycle is actually RESUMED, and fetches the session manager
        // again first.
        if(getLifecycle().getCurrentState().equals(Lifecycle.State.RESUMED)) {
            sessionManager = SessionManager.getInstance(getContext());

            //fermo lo scroll prima di ricaricare i rides
            recyclerView.stopScroll();

            reloadRides();
        }
    }



    /**
     * With no selected TechAir there is nothing to load, so the placeholder text explains this and
     * the list is hidden.
     */
    public void reloadRides(){
        try {
            if (sessionManager.selectedTechAir != null) {

                recyclerView.setVisibility(View.VISIBLE);
                // The thread-pool executor lets this load run alongside other AsyncTasks instead
                // of queuing behind them on the default serial executor.
                new TaskLoadRides().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            } else {
                txtHelp.setText(R.string.no_vest_selected_message);
                recyclerView.setVisibility(View.INVISIBLE);
            }
        }catch (Exception e){
            PrintLog.showAlertDialogMessage(MyApplication.getContext(), "reloadRides ",e);

        }
    }

    /**
     * Three paths. A draft ride gets a sync dialog. A non-draft ride whose points file is not
     * stored locally gets a download dialog. Any other ride opens at once.
     */
    public void showDetailRide(Ride ride, View view){

        if(ride.getSyncState() == Ride.SyncState.draft) {

                MyDialog.MyDialogOption option = new MyDialog.MyDialogOption();
                option.setTitle(getContext().getResources().getString(R.string.Sync_ride_title));
                option.setMessage(getContext().getResources().getString(R.string.Info_sync_ride));
                option.setButtonTitleCancel(getContext().getResources().getString(R.string.Later));
                option.setButtonTitleConfirm(getContext().getResources().getString(R.string.Yes));

                option.setResTitle(R.id.dialogTitle);
                option.setResMessage(R.id.dialogMessage);
                option.setResButtonConfirm(R.id.dialogBtnConfirm);
                option.setResButtonCancel(R.id.dialogBtnCancel);

                option.setOnClickListenerCancel(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Choosing Later still opens the ride, just without syncing it.
                        dialogConfirmDownloadRide.dismiss();
                        openRide(ride, view);
                    }
                });

                option.setOnClickListenerConfirm(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Confirming syncs the ride but does not open it. Without a network only a
                        // toast is shown and the dialog stays open.
                        if (Utils.isNetworkAvailable()) {
                            dialogConfirmDownloadRide.dismiss();

                            //sincronizzo con il server
                            ride.savePointsInJsonFormat();
                            sessionManager.db.rideDao().inserOrUpdate(ride);
                            ApiRequest.addOrUpdateRide(getContext(), ride, true, new ApiRequest.Response() {
                                @Override
                                public void onComplete(Object response) {

                                    //upload dei punti
                                    ApiRequest.uploadFilePointsRide(getContext(), ride, false, null);

                                    //upload del log
                                    ApiRequest.uploadFileLogRide(getContext(), ride, false, null);

                                    adapter.notifyDataSetChanged();
                                }

                                @Override
                                public void onError(Object error) {
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        } else {
                            Toast.makeText(getContext(), R.string.Error_message_no_netowrk, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                dialogConfirmDownloadRide = new MyDialog(getContext(), R.layout.dialog_2_buttons, option);
                dialogConfirmDownloadRide.show();
        }else if(StoreLocalManager.existFilePointsRide(ride)==false){

                MyDialog.MyDialogOption option = new MyDialog.MyDialogOption();
                option.setTitle(getContext().getResources().getString(R.string.Download_ride_title));
                option.setMessage(getContext().getResources().getString(R.string.Info_download_ride));
                option.setButtonTitleCancel(getContext().getResources().getString(R.string.Cancel));
                option.setButtonTitleConfirm(getContext().getResources().getString(R.string.Yes));

                option.setResTitle(R.id.dialogTitle);
                option.setResMessage(R.id.dialogMessage);
                option.setResButtonConfirm(R.id.dialogBtnConfirm);
                option.setResButtonCancel(R.id.dialogBtnCancel);

            option.setOnClickListenerCancel(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel here only closes the dialog; unlike the draft case, the ride is not
                    // opened.
                    dialogConfirmDownloadRide.dismiss();
                }
            });
                option.setOnClickListenerConfirm(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Utils.isNetworkAvailable()) {
                            dialogConfirmDownloadRide.dismiss();

                            ApiRequest.downloadFilePointsRide(getContext(), ride, true, new ApiRequest.Response() {

                                @Override
                                public void onComplete(Object response) {
                                    // Points are also loaded from the file on error, so whatever
                                    // is on disk is used and the list is refreshed either way.
                                    ride.loadPointsFromFile();
                                    adapter.notifyDataSetChanged();
                                }

                                @Override
                                public void onError(Object error) {
                                    ride.loadPointsFromFile();
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        } else {
                            Toast.makeText(getContext(), R.string.Error_message_no_netowrk, Toast.LENGTH_SHORT).show();
                        }                    }
                });
                dialogConfirmDownloadRide = new MyDialog(getContext(), R.layout.dialog_2_buttons, option);
                dialogConfirmDownloadRide.show();

                return;


        }else{
            openRide(ride, view);
        }
    }

    /**
     * Starts MyRideDetailActivity with only the ride id as extra. In both branches the row's title
     * view animates as the shared element named "title".
     */
    private void openRide(Ride ride, View view){

        if(view.findViewById(R.id.map)!= null){
            Pair<View, String> pair2 =  Pair.create(view.findViewById(R.id.map), "map");
            Pair<View, String> pair1 = Pair.create(view.findViewById(R.id.viewContentTitle), "title");

            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(getActivity(), pair1);
            startActivity(new Intent(getContext(), MyRideDetailActivity.class)
                            .putExtra(IntentsParameters.Extra.EXTRA_KEY_RIDE, ride.getId()),
                    options.toBundle());

        }else{
            Pair<View, String> pair1 = Pair.create(view.findViewById(R.id.viewContentTitle), "title");

            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(getActivity(), pair1);
            startActivity(new Intent(getContext(), MyRideDetailActivity.class)
                            .putExtra(IntentsParameters.Extra.EXTRA_KEY_RIDE, ride.getId()),
                    options.toBundle());
        }
    }

    /**
     * Returns early when detached or before MainActivity's title view exists. The subtitle shows
     * the selected TechAir's name, or is hidden when none is selected.
     */
    @Override
    public void updateNavBar() {

        try {

            super.updateNavBar();
            if(getActivity() == null)
            {
                return;
            }

            if(((MainActivity)getActivity()).title == null) {
                return;
            }
            ((MainActivity)getActivity()).title.setText(R.string.My_Rides);
            ((MainActivity)getActivity()).barImageRight.setVisibility(View.INVISIBLE);
            ((MainActivity)getActivity()).barImageLeft.setVisibility(View.INVISIBLE);

            if(sessionManager.selectedTechAir != null){
                ((MainActivity)getActivity()).subTitle.setVisibility(View.VISIBLE);
                ((MainActivity)getActivity()).subTitle.setText(sessionManager.selectedTechAir.getName());
            }else{
                ((MainActivity)getActivity()).subTitle.setVisibility(View.GONE);
            }
        }catch (Exception e){
            e.printStackTrace();
            PrintLog.showAlertDialogMessage(requireActivity(), " MyRidesFragment updateNavBar ",e);
        }
    }

    /**
     * The dialog is tagged with its class name in the activity's fragment manager.
     */
    public void showFilterStats(){
        MyRideStatsFilterDialog myRideFilterDialogFragment = new MyRideStatsFilterDialog();
        myRideFilterDialogFragment.show(getActivity().getSupportFragmentManager(),myRideFilterDialogFragment.getClass().getName());
    }

    /**
     * onPreExecute runs on the main thread and shows the cached items. doInBackground builds fresh
     * items into the cache. onPostExecute copies the cache into the displayed list.
     * doInBackground's String result is always empty and is not read.
     */
    private class TaskLoadRides extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            try{
                PrintLog.e(TAG, "APPLICATION_DUMP_LOG MyRidesFragment TaskLoadRides  preExecute");
                dialogLoading.dialog.show();

                    items.clear();

            // Showing the cached list for this serial first avoids an empty screen while the
            // database is read. With no cache entry, the list stays empty until the load ends.
            if(sessionManager.selectedTechAir != null && techRides.containsKey(sessionManager.selectedTechAir.getSerialNumber())) {
                    items.addAll(techRides.get(sessionManager.selectedTechAir.getSerialNumber()));
            }

                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                PrintLog.showAlertDialogMessage(getContext(), "TaskLoadRides",e);
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            PrintLog.e(TAG, "APPLICATION_DUMP_LOG MyRidesFragment TaskLoadRides  started");
            try {
                // Returns early when the fragment is detached or no TechAir is selected. The cache
                // is left untouched, so onPostExecute keeps what was already shown.
                if (getContext() == null) {
                    return "";
                }

                if (isAdded() == false) {
                    return "";
                }

                if (sessionManager.selectedTechAir == null) {
                    return "";
                }

                ArrayList<Ride> machineRides = new ArrayList<>();
                // Rides are filtered by the selected TechAir's serial number and the current
                // user's uid.
                machineRides.addAll(sessionManager.db.rideDao().getAllTechAirRides(sessionManager.selectedTechAir.getSerialNumber(), sessionManager.currentUser.getUid()));


                Collections.sort(machineRides, new Comparator<Ride>() {
                    @Override
                    public int compare(Ride ride, Ride t1) {
                        return Long.compare(t1.getTimeStart(),ride.getTimeLast());
                    }
                });

                ArrayList<MyRidesAdapter.Item> newItems = new ArrayList<>();

                // For example, with 5 rides the items are a "Last rides" section, one Row3Ride of
                // the first three, an "Other rides" section and two RowRide rows. With 2 rides
                // there is only the section and a Row3Ride of two. With none the list is empty and
                // is still cached.
                if(machineRides.size() > 0) {
                    newItems.add(new MyRidesAdapter.Section(MyApplication.getContext().getResources().getString(R.string.Last_rides)));
                    ArrayList<Ride> lastRides = new ArrayList<>();
                    ArrayList<Ride> olderRides = new ArrayList<>();
                    for (int i = 0; i < machineRides.size(); i++) {
                        if (i < 3)
                            lastRides.add(machineRides.get(i));
                        else
                            olderRides.add(machineRides.get(i));
                    }

                    newItems.add(new MyRidesAdapter.Row3Ride(lastRides));

                    // The second section appears only when there are at least three rides; with
                    // exactly three it is a header with no rows under it.
                    if (lastRides.size() == 3) {
                        newItems.add(new MyRidesAdapter.Section(getResources().getString(R.string.Other_rides)));

                        for (Ride ride : olderRides) {
                            newItems.add(new MyRidesAdapter.RowRide(ride));
                        }
                    }
                }

                //salvo i rides di questa tecair
                techRides.put(sessionManager.selectedTechAir.getSerialNumber(), newItems);

            } catch (Exception e) {
                // The cache entry is written last, so any failure here leaves the previous entry
                // for this serial in place.
                PrintLog.showAlertDialogMessage(MyApplication.getContext(), "Error do in background ",e);
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            try{
                PrintLog.e(TAG, "APPLICATION_DUMP_LOG MyRidesFragment TaskLoadRides  onPostExecute");

                if (getContext() != null) {
                    isAdded();
                }

                // Dismissed before the early return, so the dialog is not left showing when no
                // TechAir is selected.
                dialogLoading.dialog.dismiss();

                if(sessionManager.selectedTechAir == null || sessionManager.selectedTechAir.getSerialNumber() == null )
                {
                    return;
                }

                // Reads the cache for the serial selected now. If the selection changed during the
                // load, the new serial's entry is used if one exists.
                if(techRides.containsKey(sessionManager.selectedTechAir.getSerialNumber())) {
                    items.clear();
                    items.addAll(Objects.requireNonNull(techRides.get(sessionManager.selectedTechAir.getSerialNumber())));
                    adapter.notifyDataSetChanged();
                }

                // An empty result, such as a TechAir with no rides, shows the no-rides placeholder
                // in place of the list.
                if (items.size() == 0) {
                    txtHelp.setText(R.string.no_rides_for_vest);
                    recyclerView.setVisibility(View.INVISIBLE);
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                }

                adapter.notifyDataSetChanged();

            } catch (Exception e) {
                PrintLog.showAlertDialogMessage(getContext(), "TaskLoadRides",e);
            }

        }
    }




}
