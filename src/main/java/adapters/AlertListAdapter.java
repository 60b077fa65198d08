/*
 * Adapts a list of AlertChoiceItem entries into rows for an Android list, each row showing a radio
 * button with the item's title and checked state and a reference image chosen from the item's
 * model type. getView inflates a row only when no view is handed back for reuse, and caches the
 * row's two child views in a ViewHolder stored as the row's tag, so later calls only rebind them.
 * Images are loaded through Glide with the adapter's context.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.bumptech.glide.Glide;

import entities.AlertChoiceItem;

import it.syneno.app.R;

import java.util.ArrayList;

import tools.Utils;

// this class is to display the list of available techVest models, each with a radio button
// and a reference image
public class AlertListAdapter extends BaseAdapter {

    // a collection to store all available techVest models
    ArrayList<AlertChoiceItem> mData;
    // a context to use glide to load the reference image for the techVest model
    Context mContext;
    LayoutInflater inflater;

    /**
     * mData is kept by reference, so changes the caller makes to that list appear on the next
     * getView; the inflater is built once from the same context and reused for every row.
     */
    public AlertListAdapter(ArrayList<AlertChoiceItem> mData, Context mContext) {
        this.mData = mData;
        this.mContext = mContext;
        inflater = LayoutInflater.from(mContext);

    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int i) {
        return mData.get(i);
    }

    /**
     * The id is just the row position, so it only identifies an item while the list order stays
     * the same.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.item_alert_list_vest, null);

            holder = new ViewHolder();
            holder.rdButton = view.findViewById(R.id.rd_tech_3);
            holder.techVestImage = view.findViewById(R.id.img_vest_tech_3);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Checked state and title are set on every call because a reused row still shows the
        // values of the item it displayed before.
        holder.rdButton.setChecked(mData.get(i).isChecked());
        holder.rdButton.setText(mData.get(i).getTitle());

// loading the reference image for the techVest models according to their types
        Utils.TechVestBarCodeScanModel vesTechType = mData.get(i).getTechVestType();
        // Model variants share one picture per family: the four default and Stella types use one
        // image, and each canvas colour and the leather type cover their V2 form as well.
        switch (vesTechType) {

            case TECH_3_DEFAULT:
            case TECH_3_STELLA:
            case TECH_3_V2_DEFAULT:
            case TECH_3_STELLA_V2:

                Glide.with(mContext).load(R.drawable.tech_air_3_image).into(holder.techVestImage);

                break;
            case TECH_3_CANVAS_BLACK:
            case TECH_3_CANVAS_BLACK_V2:

                Glide.with(mContext).load(R.drawable.tech_air_3_canvas_10_vest_v1).into(holder.techVestImage);


                break;
            case TECH_3_CANVAS_TAN:
            case TECH_3_CANVAS_TAN_V2:

                Glide.with(mContext).load(R.drawable.fr_tech_air_3_canvas_86_vest_v1).into(holder.techVestImage);


                break;
            case TECH_3_LEATHER:
            case TECH_3_LEATHER_V2:

                Glide.with(mContext).load(R.drawable.fr_tech_air_3_10_leather_vest_v1).into(holder.techVestImage);


                break;


        }

        return view;
    }

    /**
     * Kept in the row's tag so findViewById runs once per inflated row rather than on every
     * scroll.
     */
    static class ViewHolder {

        RadioButton rdButton;
        ImageView techVestImage;
    }
}
