/*
 * Backs a RecyclerView list in which each row inflates the platform's one-line list layout and
 * shows the address of the device at the same position in the devices list, whose size is the item
 * count.
 */
package adapters;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Rows of Bluetooth LE devices, each shown by its address.
 */
public class LeDeviceListAdapter extends RecyclerView.Adapter<LeDeviceListAdapter.MyViewHolder> {

    private final Context context;
    private final ArrayList<BluetoothDevice> devices = new ArrayList<>();

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView text;

        public MyViewHolder(View v) {
            super(v);
            // android.R.id.text1 is the TextView inside simple_list_item_1, the layout that
            // onCreateViewHolder inflates.
            text = v.findViewById(android.R.id.text1);
        }
    }

    public LeDeviceListAdapter(Context context) {
        this.context = context;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row to the parent itself.
        View v = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        holder.text.setText(devices.get(position).getAddress());
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }
}
