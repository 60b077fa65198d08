/*
 * A vertical list of vests for DealerTechAirListFragment, one row per TechAir showing its name and
 * serial number. Tapping a row hands its position back to the fragment's selectTechAir. The row
 * whose id matches SessionManager's selectedTechAir is drawn highlighted.
 */
package adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import entities.TechAir;

import fragment.DealerTechAirListFragment;

import it.syneno.app.R;

import java.util.ArrayList;

import tools.manager.SessionManager;

public class TechAirListVerticalAdapter extends RecyclerView.Adapter<TechAirListVerticalAdapter.MyViewHolder> {

    Context mContext;
    ArrayList<TechAir> techAirs;
    DealerTechAirListFragment fragment;

    public TechAirListVerticalAdapter(DealerTechAirListFragment fragment, Context context, ArrayList<TechAir> techAirs) {
        this.fragment = fragment;
        this.mContext = context;
        this.techAirs = techAirs;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_tech_air_list, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        TextView txtName = holder.view.findViewById(R.id.txtName);
        TextView txtSerialNumber = holder.view.findViewById(R.id.txtSerialNumber);
        final TechAir techAir = techAirs.get(position);
        txtName.setText(techAir.getName());
        txtSerialNumber.setText(techAir.getSerialNumber());
        // The position is captured when the row is bound, so the fragment receives the index the
        // row had at bind time.
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.selectTechAir(position);
            }
        });

        // Rows are matched by id with equals, so a different object with the same id still
        // highlights. When nothing is selected, every row stays plain. Both branches set the
        // background and both text colours because recycled rows keep their previous colours.
        if (SessionManager.getInstance(mContext).selectedTechAir == null || !techAir.getId().equals(SessionManager.getInstance(mContext).selectedTechAir.getId())) {
            holder.view.setBackgroundColor(Color.TRANSPARENT);
            txtName.setTextColor(Color.WHITE);
            txtSerialNumber.setTextColor(Color.WHITE);
        } else {
            holder.view.setBackgroundColor(mContext.getResources().getColor(R.color.colorPrimary));
            txtName.setTextColor(mContext.getResources().getColor(R.color.colorAccent));
            txtSerialNumber.setTextColor(mContext.getResources().getColor(R.color.colorAccent));
        }
    }

    @Override
    public int getItemCount() {
        return techAirs.size();
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public View view;

        public MyViewHolder(View v) {
            super(v);
            view = v;
        }
    }


}
