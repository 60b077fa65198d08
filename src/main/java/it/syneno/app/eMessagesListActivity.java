/*
 * Lists the eMessages stored in the local database and shows an empty-state message when there are
 * none. The list is reloaded on every resume, so entries added in eMessageCreateActivity appear on
 * return. The add button is dimmed and unclickable when exactly five messages exist.
 */
package it.syneno.app;

import adapters.eMessageAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import entities.eMessage;

import java.util.ArrayList;

import tools.manager.SessionManager;

public class eMessagesListActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    TextView txtInfo;
    AppCompatImageView imgPlus;

    eMessageAdapter adapter;
     /**
      * The adapter holds this same list, so it is changed in place and never reassigned.
      */
     ArrayList<eMessage> eMessages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emessage_list);
        if(SessionManager.getInstance(this).selectedTechAir!=null){
            ((TextView)findViewById(R.id.subTitle)).setText(SessionManager.getInstance(this).selectedTechAir.getName());
        }
        recyclerView = findViewById(R.id.recycleView);
        txtInfo = findViewById(R.id.txtMessage);
        imgPlus = findViewById(R.id.barImageRight);

        adapter = new eMessageAdapter(this, eMessages);
        recyclerView.setAdapter(adapter);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clearing and refilling the shared list keeps the adapter's reference valid before
        // notifyDataSetChanged.
        eMessages.clear();
        eMessages.addAll(SessionManager.getInstance(this).db.eMessageDao().getAll());
        adapter.notifyDataSetChanged();

        // INVISIBLE keeps the info text's layout space when it is hidden.
        if(eMessages.size()==0){
            txtInfo.setVisibility(View.VISIBLE);
        }else
            txtInfo.setVisibility(View.INVISIBLE);

        // Exactly five stored messages disable and dim the add button to 40% opacity; any other
        // count re-enables it.
        if(eMessages.size()==5){
            imgPlus.setClickable(false);
            imgPlus.setAlpha(0.4f);
        }else{
            imgPlus.setClickable(true);
            imgPlus.setAlpha(1f);
        }
    }

    public void onClickLeftButton(View view) {
        finish();
    }

    /**
     * Opens the create screen; the new entry shows up here through onResume.
     */
    public void addMessage(View view) {
        startActivity(new Intent(this, eMessageCreateActivity.class));
    }
}
