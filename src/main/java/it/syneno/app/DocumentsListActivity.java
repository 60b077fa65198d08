/*
 * Shows the PDF documents stored on the device for the session's selected device and opens a
 * tapped one in an external viewer. onCreate attaches an adapter to the shared filesName list,
 * then checkDocuments either downloads the files first when a network is available or lists what
 * is already stored. Type 6 devices take a separate path: it picks a region code and a variant
 * label, downloads by that pair and lists by it. The pair is kept in the techVariant and variant
 * fields so the click callback can find the same files later. Every refresh clears filesName,
 * refills it and notifies the adapter.
 */
package it.syneno.app;

import adapters.DocumentsListAdapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import backend.ApiRequest;

import it.syneno.MyApplication;
import it.syneno.NewBaseActivity;

import java.io.File;
import java.util.ArrayList;

import supportUI.MyDialog;

import tools.Utils;
import tools.manager.SessionManager;
import tools.manager.StoreLocalManager;

import viewModel.BaseViewModel;

public class DocumentsListActivity extends NewBaseActivity<BaseViewModel> {

    /**
     * Region code and variant label last requested for a type 6 device. Only
     * downLoadDocumentTech7PdfFile sets them and the click callback reads them; they stay empty
     * until a type 6 download starts.
     */
    String techVariant = "";
    String variant = "";

    MyDialog dialogNotDocuments;
    MyDialog dialogLoading;
    Context context;
    SessionManager sessionManager;
    RecyclerView recyclerView;
    /**
     * The adapter receives this list by reference, so the reload methods change it in place
     * instead of replacing it.
     */
    ArrayList<String> filesName = new ArrayList<>();
    DocumentsListAdapter adapter;
    /**
     * Maps a tapped name to a local file and offers it to any app that can view its MIME type.
     */
    DocumentsListAdapter.DocumentListAdapterCallback documentListAdapterCallback = new DocumentsListAdapter.DocumentListAdapterCallback() {
        @Override
        public void onDocumentListItemClick(String fileName) {

            // The default lookup runs for every device. For type 6 its result is replaced by a
            // lookup that also uses the stored techVariant and variant.
            File file = StoreLocalManager.getFileDocumentPdfByLocale(SessionManager.getInstance(DocumentsListActivity.this).selectedTechAir,fileName);
            if (SessionManager.getInstance(DocumentsListActivity.this).selectedTechAir.getTechAirType() == 6) {
                file =  StoreLocalManager.getFileDocumentPdfByLocale(String.valueOf(SessionManager.getInstance(DocumentsListActivity.this).selectedTechAir.getTechAirType()), techVariant, variant, fileName);
            }

            // A null file means nothing matched on disk, so the tap does nothing.
            if (file != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // NEW_TASK is required because the intent is started from the application context
                // rather than from this activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                // The content URI comes from the FileProvider with authority packageName +
                // ".provider". Together with FLAG_GRANT_READ_URI_PERMISSION, it lets the receiving
                // app read the file.
                Uri uri = FileProvider.getUriForFile(DocumentsListActivity.this, getApplicationContext().getPackageName() + ".provider", file);
                intent.setDataAndType(uri, Utils.getMimeType(file.getAbsolutePath()));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // If no installed app handles the MIME type, the exception is only logged and
                // nothing is shown.
                try {
                    MyApplication.getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_documents);
        context = this;
        sessionManager = SessionManager.getInstance(this);

        // The adapter is created before checkDocuments runs, so the reload methods always have an
        // adapter to notify.
        adapter = new DocumentsListAdapter(this, filesName, documentListAdapterCallback);
        recyclerView = findViewById(R.id.recycleView);
        recyclerView.setAdapter(adapter);

        checkDocuments();
    }

    private void checkDocuments() {

        if (Utils.isNetworkAvailable()) {

            // Whichever download callback fires, success or error, dismisses this loading dialog.
            dialogLoading = new MyDialog(context, R.layout.dialog_loading, null);
            dialogLoading.show();

            // The type 6 path needs a non-null selected device. Every other case, including a null
            // device, goes to the general download.
            if (sessionManager.selectedTechAir != null && sessionManager.selectedTechAir.getTechAirType() == 6) {
                checkDocumentTech7PdfFile();
            } else {
                downLoadDocumentPdfFile();
            }

        } else {

            // With no network, the list is built from disk, and the retry dialog appears only if
            // that leaves it empty.
            reloadData();

            if (filesName.size() == 0) {

                MyDialog.MyDialogOption option = new MyDialog.MyDialogOption();
                option.setTitle(getResources().getString(R.string.Documents));
                option.setMessage(getResources().getString(R.string.Not_documents_local));
                option.setButtonTitleCancel(getResources().getString(R.string.Cancel));
                option.setButtonTitleConfirm(getResources().getString(R.string.Try_again));
                option.setResTitle(R.id.dialogTitle);
                option.setResMessage(R.id.dialogMessage);
                option.setResButtonConfirm(R.id.dialogBtnConfirm);
                option.setResButtonCancel(R.id.dialogBtnCancel);

                option.setOnClickListenerCancel(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialogNotDocuments.dismiss();
                        finish();
                    }
                });
                option.setOnClickListenerConfirm(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialogNotDocuments.dismiss();
                        // Retry runs the whole check again. It downloads if the network is back,
                        // or shows this dialog again if the device is still offline with no files.
                        checkDocuments();
                    }
                });
                dialogNotDocuments = new MyDialog(this, R.layout.dialog_2_buttons, option);
                dialogNotDocuments.show();
            }
        }
    }

    /**
     * Turns the double-inflation flag and the variant number into the pair used for download and
     * listing. For example, double inflation with variant 2 gives ("int", "v2"), and single
     * inflation with variant 3 gives ("jp", "v3").
     */
    private void checkDocumentTech7PdfFile() {
        final boolean getisDoubleInflation = sessionManager.selectedTechAir.getisDoubleInflation();
        final int techVariant = sessionManager.selectedTechAir.getTechVariant();

        if (getisDoubleInflation) {
            switch (techVariant) {
                case 1:
                    downLoadDocumentTech7PdfFile("int", "v1");
                    break;
                case 2:
                    downLoadDocumentTech7PdfFile("int", "v2");
                    break;
                case 3:
                    downLoadDocumentTech7PdfFile("int", "v3");
                    break;
            }
        } else {
            switch (techVariant) {
                case 1:
                    downLoadDocumentTech7PdfFile("jp", "v1");
                    break;
                case 2:
                    downLoadDocumentTech7PdfFile("jp", "v2");
                    break;
                case 3:
                    downLoadDocumentTech7PdfFile("jp", "v3");
                    break;
            }
        }
    }

    private void downLoadDocumentTech7PdfFile(String techVariant, String variant) {
        // The pair is stored before the request, so a later tap looks up files with the same pair
        // used for the listing.
        this.techVariant = techVariant;
this.variant = variant;
        // Success and error both dismiss the loader and list from disk, so a failed download still
        // shows files stored earlier.
        ApiRequest.downloadTech7FilesDocumentPdf(context,sessionManager.selectedTechAir, false, techVariant, variant,new ApiRequest.Response() {
            @Override
            public void onComplete(Object value) {
                dialogLoading.dismiss();
                reloadDataTech7(techVariant, variant);
            }

            @Override
            public void onError(Object value) {
                dialogLoading.dismiss();
                reloadDataTech7(techVariant, variant);
            }
        });
    }

    private void downLoadDocumentPdfFile() {
        // Works like the type 6 path: either outcome dismisses the loader and reloads from disk.
        ApiRequest.downloadFilesDocumentPdf(context,sessionManager.selectedTechAir, false, new ApiRequest.Response() {
            @Override
            public void onComplete(Object value) {
                dialogLoading.dismiss();
                reloadData();
            }

            @Override
            public void onError(Object value) {
                dialogLoading.dismiss();
                reloadData();
            }
        });
    }


    /**
     * Rebuilds the list from the distinct stored document names for the selected device.
     */
    private void reloadData() {
        filesName.clear();
        filesName.addAll(StoreLocalManager.getDistinctFilesNameDocument(sessionManager.selectedTechAir));
        adapter.notifyDataSetChanged();
    }

    /**
     * Type 6 form of reloadData, which keeps only stored names matching the region code and
     * variant label.
     */
    private void reloadDataTech7(String techVariant, String variant) {
        filesName.clear();
        filesName.addAll(StoreLocalManager.getDistinctFilesNameDocument(sessionManager.selectedTechAir, techVariant, variant));
        adapter.notifyDataSetChanged();
    }

    public void onClickLeftButton(View view) {
        finish();
    }
}
