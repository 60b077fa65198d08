/*
 * Shows document names in a RecyclerView, one text row per string in files, and reports the name
 * of a tapped row to the DocumentListAdapterCallback given at construction. Rows are inflated from
 * row_file, and their text view is looked up and filled each time a row is bound.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.syneno.app.R;

import java.util.ArrayList;

// this class is to create list including the names of documents
public class DocumentsListAdapter extends RecyclerView.Adapter<DocumentsListAdapter.MyViewHolder> {

    // array list that contains the names of documents
    ArrayList<String> files;
    Context mContext;
    DocumentListAdapterCallback documentListAdapterCallback;


    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public View view;

        public MyViewHolder(View v) {
            super(v);
            view = v;
        }
    }


    /**
     * The list is held by reference, so after the caller changes it the adapter needs a notify
     * call before the RecyclerView shows the change.
     */
    public DocumentsListAdapter(Context context, ArrayList<String> files, DocumentListAdapterCallback documentListAdapterCallback) {
        this.mContext = context;
        this.files = files;
        this.documentListAdapterCallback = documentListAdapterCallback;
    }

    public interface DocumentListAdapterCallback {
        // called with the name of the clicked document
        void onDocumentListItemClick(String documentName);
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent,
                                           int viewType) {
        // create a new view
        View view =  LayoutInflater.from(parent.getContext()).inflate(R.layout.row_file, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {

        TextView name = holder.view.findViewById(R.id.txtName);
        // A new click listener is set on each bind and captures this row's name, so a recycled row
        // reports the document it shows now rather than the one it showed before.
        final String fileName = files.get(position);
        name.setText(fileName);

        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            documentListAdapterCallback.onDocumentListItemClick( fileName);
            }
        });
    }

    /**
     * The count follows files directly; an empty list gives no rows.
     */
    @Override
    public int getItemCount() {
        return files.size();
    }
}
