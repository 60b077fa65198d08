/*
 * A RecyclerView adapter for a list of eMessage contacts, headed by one explanatory row. Each
 * contact row shows the full name, a formatted phone number, an enable switch and a delete icon.
 * Switch changes and deletions go to the server through ApiRequest, and the local list is kept in
 * step with the server response. The header is shown only when the list has at least one entry.
 */
package adapters;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import backend.ApiRequest;

import entities.eMessage;

import it.syneno.app.R;

import java.util.ArrayList;

import supportUI.MyDialog;
import supportUI.MySwitchButton;

import tools.Utils;

public class eMessageAdapter extends RecyclerView.Adapter<eMessageAdapter.MyViewHolder> {
    Context context;
    ArrayList<eMessage> eMessages;
    /**
     * View types: the header always takes position 0, and every later position is a contact row.
     */
    final int TYPE_HEADER = 1;
    final int TYPE_EMESSAGE = 2;

    public eMessageAdapter(Context context, ArrayList<eMessage> eMessages) {
        this.context = context;
        this.eMessages = eMessages;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_emessage_header, parent, false);
            return new MyViewHolder(view, viewType);
        }
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_emessage, parent, false);
        return new MyViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        if (holder.type == TYPE_HEADER) {
            TextView txtMessage = holder.view.findViewById(R.id.txtMessage);
            // The header text fills the generic-number string with the name string from resources.
            txtMessage.setText(context.getResources().getString(R.string.emessage_generic_number, context.getResources().getString(R.string.name_in_message)));
            return;
        }

        // position 0 is the header row
        final eMessage eMessage = eMessages.get(position - 1);

        final TextView txtName = holder.view.findViewById(R.id.txtName);
        final TextView txtPhone = holder.view.findViewById(R.id.txtPhone);
        final MySwitchButton switchButton = holder.view.findViewById(R.id.switch_button);
        final AppCompatImageView imgDelete = holder.view.findViewById(R.id.imgDelete);

        switchButton.setChecked(eMessage.isEnable());
        switchButton.setOnCheckedChangeListener(new MySwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final MySwitchButton view, final boolean isChecked) {
                // The text colours follow the switch at once, before the server answers.
                txtName.setTextColor(switchButton.isChecked() ? context.getResources().getColor(R.color.colorTextWhite) : context.getResources().getColor(R.color.colorTextDisable));
                txtPhone.setTextColor(switchButton.isChecked() ? context.getResources().getColor(R.color.colorTextWhite) : context.getResources().getColor(R.color.colorTextDisable));
                // The model is changed before the request is sent. If the request fails, it is set
                // back and the whole list is rebound, which also puts the switch and colours back.
                eMessage.setEnable(isChecked);
                ApiRequest.updateEMessage(context, eMessage, true, new ApiRequest.Response() {
                    @Override
                    public void onComplete(Object object) {
                        new MyDialog(context).show();
                    }

                    @Override
                    public void onError(Object object) {
                        eMessage.setEnable(!isChecked);
                        notifyDataSetChanged();
                    }
                });
            }
        });
        imgDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a network connection, deletion stops here with a toast and no request is
                // sent.
                if (!Utils.isNetworkAvailable()) {
                    Toast.makeText(context, R.string.Error_message_no_netowrk, Toast.LENGTH_SHORT).show();
                    return;
                }
                ApiRequest.deleteEMessage(context, eMessage, true, new ApiRequest.Response() {
                    @Override
                    public void onComplete(Object object) {
                        new MyDialog(context).show();
                        // The entry is removed locally only after the server confirms. When the
                        // last entry goes, getItemCount drops to 0 and the header disappears as
                        // well.
                        eMessages.remove(eMessage);
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Object object) {
                    }
                });
            }
        });
        // The full name is the first name, a space, then the last name.
        txtName.setText(eMessage.getFirstName() + " " + eMessage.getLastName());
        txtPhone.setText(PhoneNumberUtils.formatNumber(eMessage.getPhone()));

        // The initial colours come from the switch state set above: white when enabled, the
        // disabled colour otherwise.
        txtName.setTextColor(switchButton.isChecked() ? context.getResources().getColor(R.color.colorTextWhite) : context.getResources().getColor(R.color.colorTextDisable));
        txtPhone.setTextColor(switchButton.isChecked() ? context.getResources().getColor(R.color.colorTextWhite) : context.getResources().getColor(R.color.colorTextDisable));
    }

    @Override
    public int getItemCount() {
        // An empty list gives 0 rows, so no header either; otherwise there is one extra row, e.g.
        // 2 contacts give 3 rows.
        return eMessages.size() == 0 ? 0 : eMessages.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_HEADER;
        }
        return TYPE_EMESSAGE;
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public View view;
        int type;

        /**
         * The view type is stored at creation so onBindViewHolder can branch on it directly.
         */
        public MyViewHolder(View v, int type) {
            super(v);
            view = v;
            this.type = type;
        }
    }
}
