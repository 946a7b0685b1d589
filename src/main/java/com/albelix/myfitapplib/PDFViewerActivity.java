/*
 * Shows a PDF whose address is the module's web-view URL, keeping a copy in the app's external
 * Downloads directory. onCreate derives a file name from the URL. If that file already exists, it
 * is rendered at once; otherwise DownloadManager fetches it to that path, and a broadcast receiver
 * opens it when the download finishes. openPdf hands the file to the PDFView, whose load and
 * page-error callbacks only log. Failures to start or finish the download go through
 * showErrorDialog, whose OK button closes the activity.
 */
package com.albelix.myfitapplib;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.ProgressBar;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.albelix.module.WebModule;
import com.albelix.utils.ActionBarUtils;
import com.albelix.utils.BaseActivity;

import java.io.File;

public class PDFViewerActivity extends BaseActivity  implements OnLoadCompleteListener ,OnPageErrorListener {

    String  pdfUrl  =   null ;
    ProgressBar progressBar = null ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdf_viewer_activity);
        ActionBarUtils.setActionBar(this, true);
        updateActionBar();
        getActiveActionBar().setTitle(getModule().getName());
        progressBar = (ProgressBar)findViewById(R.id.prgrass_bar);
        pdfUrl  =   getModule().getWebViewUrl() ;
        // Spaces become underscores, so the name checked here is the same one the download is
        // saved under and reopened from.
        final String fileName = URLUtil.guessFileName(pdfUrl, null, null).replace(" ","_");
        File file   =   new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
        // An existing file is reused without any check on whether it is complete or current, so a
        // later visit skips the network.
        if (file.exists()) {
            openPdf(file);
            progressBar.setVisibility(View.INVISIBLE);
        }else {

            progressBar.setVisibility(View.VISIBLE);
            try {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(pdfUrl));
                request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, fileName);
                final DownloadManager dm = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);
                BroadcastReceiver onComplete = new BroadcastReceiver() {
                    public void onReceive(Context ctxt, Intent intent) {
                        progressBar.setVisibility(View.INVISIBLE);
                        // The receiver unregisters on the first completion broadcast it gets, so
                        // it runs at most once.
                        ctxt.unregisterReceiver(this);
                        // The id comes from the broadcast and is -1 if the extra is absent. If the
                        // cursor is empty, no PDF and no dialog appear, though the progress bar is
                        // already hidden.
                        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                        Cursor cursor = dm.query(new DownloadManager.Query().setFilterById(downloadId));
                        if (cursor.moveToFirst()) {
                            int status      = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                            if (status == DownloadManager.STATUS_SUCCESSFUL){
                                // Rebuilds the same path used as the download destination above,
                                // from the same fileName.
                                File  file     =   new File(ctxt.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
                                openPdf(file);
                            }else {
                               showErrorDialog(getString(R.string.pdf_show_local_error));
                            }
                        }
                        cursor.close();

                    }
                };
                // Registering before enqueue means even a fast download cannot finish before a
                // receiver is listening.
                registerReceiver(onComplete,
                        new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

                dm.enqueue(request);
            }catch (Exception xx){
                // Any exception while building the request, registering or enqueuing lands here
                // and is shown as the same local error.
                progressBar.setVisibility(View.INVISIBLE);
                showErrorDialog(getString(R.string.pdf_show_local_error));
            }
        }

    }

    private  void  openPdf(File file){

        PDFView pdfView = (PDFView)findViewById(R.id.pdfView);
        pdfView.fromFile(file)
                .defaultPage(0)
                .enableAnnotationRendering(true)
                .onLoad(this)
                .spacing(0) // in dp
                .onPageError(this)
                .load();
    }
    @Override
    public void loadComplete(int nbPages) {
        Log.d("loadComplete",Integer.toString(nbPages));
    }

    @Override
    public void onPageError(int page, Throwable t) {
        Log.d("onPageError",Integer.toString(page));
    }

    /**
     * Narrows the inherited module to WebModule, which supplies the name and URL read in onCreate.
     */
    @Override
    public WebModule getModule() {
        return (WebModule) super.getModule();
    }


    /**
     * The only button finishes the activity, so any error shown here ends the viewer. Exceptions
     * from showing the dialog, such as BadTokenException when the window is gone, are printed and
     * swallowed so a late download callback cannot crash.
     */
    private void showErrorDialog(String message) {
        try {
            AlertDialog.Builder builder =  new AlertDialog.Builder(this);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.create().show();
        } catch (WindowManager.BadTokenException wx) {
            wx.printStackTrace();
        }catch (Exception xx){
            xx.printStackTrace();
        }
    }
}
