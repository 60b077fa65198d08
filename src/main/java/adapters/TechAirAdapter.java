/*
 * A horizontal RecyclerView adapter that shows one square card per TechAir vest and, for users who
 * are not dealers, a trailing card for adding a new vest. The shared selectedItems index ties the
 * pieces together: setCurrentPage writes it and records the chosen vest in SessionManager,
 * getArmedTechAir moves it to the first armed vest, and onBindViewHolder reads it to set card
 * opacity. No rows are shown while SessionManager has no current user. Each vest card gets its
 * image through Glide, picked from the vest type and, for Tech 3 variants, from the model.
 */
package adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import entities.TechAir;

import it.syneno.app.R;

import java.util.ArrayList;

import tools.Utils;
import tools.manager.SessionManager;

public class TechAirAdapter extends RecyclerView.Adapter<TechAirAdapter.MyViewHolder> {

    Fragment fragment;
    Context context;
    ArrayList<TechAir> techAirs;
    /**
     * Index of the highlighted card; it can equal techAirs.size() when the add card is the current
     * page.
     */
    public int selectedItems = 0;
    final int TYPE_VIEW_TECH_AIR = 1;
    final int TYPE_VIEW_ADD_TECH_AIR = 2;
    SessionManager sessionManager;

    public TechAirAdapter(Fragment fragment, Context context, ArrayList<TechAir> techAirs) {
        this.context = context;
        this.techAirs = techAirs;
        this.fragment = fragment;
        sessionManager = SessionManager.getInstance(context);
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public View view;

        public MyViewHolder(View v) {
            super(v);
            view = v;
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_tech_air, parent, false);

        // Cards are square and 70% of the parent width, e.g. a 1000px wide parent gives 700x700
        // cards.
        int width = (int) (parent.getWidth()  * 0.7);
        int height = width ;
        int widthC = Resources.getSystem().getDisplayMetrics().widthPixels;
        AbsListView.LayoutParams params;
        params = new AbsListView.LayoutParams(width, height);

        // The add card replaces the vest layout but takes the same square size.
        if (viewType == TYPE_VIEW_ADD_TECH_AIR) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_tech_air_add_new, parent, false);

        }
        view.setLayoutParams(params);

        return new MyViewHolder(view);

    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        // The add card sits at position techAirs.size() and has no vest, so binding it must skip
        // techAirs.get.
        if (holder.getItemViewType() != TYPE_VIEW_ADD_TECH_AIR) {
            TechAir techAir = techAirs.get(position);
            int techAirType = techAir.getTechAirType();
            Utils.TechVestType techVestType = Utils.getTechVestType(techAir);
            AppCompatImageView imageView = holder.view.findViewById(com.chaos.view.R.id.image);
            Utils.TechVestBarCodeScanModel modelTech;

            // Tech 3 and Tech 3 V2 resolve a finer model from type, style and colour to choose
            // between leather, black canvas, tan canvas and the default image; Stella shares the
            // default image. The other types use one fixed image each.
            switch (techVestType) {
                case TECH_3:
                    modelTech = Utils.TechVestBarCodeScanModel.getTechModel(techAirType, techAir.getTechStyle(), techAir.getTechColor());
                    switch (modelTech) {
                        case TECH_3_STELLA:
                        case TECH_3_DEFAULT:
                            Glide.with(context).load(R.drawable.tech_air_3_image).into(imageView);
                            break;
                        case TECH_3_LEATHER:
                            Glide.with(context).load(R.drawable.fr_tech_air_3_10_leather_vest_v1).into(imageView);
                            break;
                        case TECH_3_CANVAS_BLACK:
                            Glide.with(context).load(R.drawable.tech_air_3_canvas_10_vest_v1).into(imageView);
                            break;
                        case TECH_3_CANVAS_TAN:
                            Glide.with(context).load(R.drawable.fr_tech_air_3_canvas_86_vest_v1).into(imageView);
                            break;
                    }
                    break;
                case TECH_3_V2:
                    modelTech = Utils.TechVestBarCodeScanModel.getTechModel(techAirType, techAir.getTechStyle(), techAir.getTechColor());
                    switch (modelTech) {
                        case TECH_3_STELLA_V2:
                        case TECH_3_V2_DEFAULT:
                            Glide.with(context).load(R.drawable.tech_air_3_image).into(imageView);
                            break;
                        case TECH_3_LEATHER_V2:
                            Glide.with(context).load(R.drawable.fr_tech_air_3_10_leather_vest_v1).into(imageView);
                            break;
                        case TECH_3_CANVAS_BLACK_V2:
                            Glide.with(context).load(R.drawable.tech_air_3_canvas_10_vest_v1).into(imageView);
                            break;
                        case TECH_3_CANVAS_TAN_V2:
                            Glide.with(context).load(R.drawable.fr_tech_air_3_canvas_86_vest_v1).into(imageView);
                            break;
                    }
                    break;
                case TECH_OFF_ROAD:
                    Glide.with(context).load(R.drawable.tech_air_offroad_3x).into(imageView);
                    break;
                case TECH_AVERTUM:
                    Glide.with(context).load(R.drawable.tech_air_avertum_3x).into(imageView);
                    break;
                case TECH_5:
                    Glide.with(context).load(R.drawable.tech_air_vest).into(imageView);
                    break;
                case TECH_5_PLASMA:
                    Glide.with(context).load(R.drawable.tech_air_5_plasma).into(imageView);
                    break;
                case TECH_7:
                    Utils.TechVestBarCodeScanModel.getTechModel(techAirType, techAir.getTechStyle(), techAir.getTechColor());
                    Glide.with(context).load(R.drawable.tech_air_7_new).into(imageView);
                    break;
                case TECH_10:
                    Glide.with(context).load(R.drawable.tech_air_10_vest_).into(imageView);
                    break;
            }
        }
        // The selected card is fully opaque and all others are half transparent.
        if (selectedItems == position) {
            holder.view.setAlpha(1);
        } else {
            holder.view.setAlpha((float) 0.5);

        }
        // getArmedTechAir also moves the selection to the armed vest
        TechAir techAir = getArmedTechAir();
        if (techAir != null) {
            Utils.TechVestType techVestType = Utils.getTechVestType(techAir);
            // This checks the armed vest's type, not the type of the row being bound. For off-road
            // and Tech 7 it overrides the alpha above: the selected card drops to 0.3 and every
            // other card is hidden at 0.
            switch (techVestType) {
                case TECH_OFF_ROAD:
                case TECH_7:
                    if (selectedItems == position) {
                        holder.view.setAlpha((float) 0.3);
                    } else {
                        holder.view.setAlpha(0);

                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public int getItemCount() {

        // Returning 0 here also keeps getItemViewType from being called while there is no user.
        if (sessionManager.currentUser == null) {
            return 0;
        }
        // Dealers only see vests; other users get one extra row for the add card, e.g. 3 vests
        // give 4 rows with the add card at position 3.
        if (sessionManager.currentUser.isDealer())
            return techAirs.size();
        else
            return techAirs.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Position techAirs.size() exists only for users who are not dealers, so it is the add
        // card.
        if (sessionManager.currentUser.isDealer()) {
            return TYPE_VIEW_TECH_AIR;
        }
        if (position == techAirs.size()) {
            return TYPE_VIEW_ADD_TECH_AIR;
        } else {
            return TYPE_VIEW_TECH_AIR;
        }
    }

    /**
     * Finds the first vest in list order whose state is armed and returns it. When none is armed
     * it returns null and leaves selectedItems unchanged.
     */
    public TechAir getArmedTechAir() {
        int i = 0;
        for (TechAir techAir : techAirs) {
            if (techAir.getState() == TechAir.StateTechAir.armed) {
                selectedItems = i;
                return techAir;
            }
            i++;
        }
        return null;
    }

    /**
     * Any page index is stored, including the add card's. SessionManager's selected vest is
     * updated only for a real vest, so on the add page it keeps the previous vest.
     */
    public void setCurrentPage(int currentPage) {
        selectedItems = currentPage;
        if (currentPage < techAirs.size()) {
            SessionManager.getInstance(context).selectedTechAir = techAirs.get(selectedItems);
        }
    }
}
