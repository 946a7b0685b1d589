/*
 * Stand-in for PDFView of AndroidPdfViewer (com.github.barteksc:android-pdf-viewer), which is not
 * served (its PdfiumAndroid renderer ships only Android native libraries). Only what the app calls:
 * fromFile(File) and the Configurator's defaultPage, enableAnnotationRendering, onLoad, spacing,
 * onPageError and load. load() draws every page of the file with the platform's
 * android.graphics.pdf.PdfRenderer into an image as wide as the screen, the pages one under the
 * other in this scrolling view, spacing dp apart, and scrolls to the default page (0-based, as in
 * the library). A file that cannot be opened is logged, as the library does when no error listener
 * is set; a page that cannot be drawn goes to the page error listener. PdfRenderer has no switch
 * for annotations before API 35: pages are drawn as its display mode draws them.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;

import java.io.File;
import java.io.IOException;

public class PDFView extends ScrollView {

    private static final String TAG = "PDFView";

    private final LinearLayout pages;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pages = new LinearLayout(context);
        pages.setOrientation(LinearLayout.VERTICAL);
        addView(pages, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    /**
     * Opens and draws every page at once on the calling thread, so onLoad runs before load()
     * returns. The library does this work in the background.
     */
    private void load(Configurator configurator) {
        pages.removeAllViews();
        PdfRenderer renderer;
        try {
            renderer = new PdfRenderer(ParcelFileDescriptor.open(configurator.file, ParcelFileDescriptor.MODE_READ_ONLY));
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Cannot open " + configurator.file, e);
            return;
        }
        int width = getResources().getDisplayMetrics().widthPixels;
        int spacing = Math.round(configurator.spacing * getResources().getDisplayMetrics().density);
        int count = renderer.getPageCount();
        for (int i = 0; i < count; i++) {
            ImageView image = new ImageView(getContext());
            image.setAdjustViewBounds(true);
            try {
                PdfRenderer.Page page = renderer.openPage(i);
                try {
                    Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, width * page.getHeight() / page.getWidth()),
                            Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    image.setImageBitmap(bitmap);
                } finally {
                    page.close();
                }
            } catch (RuntimeException e) {
                if (configurator.onPageErrorListener != null) {
                    configurator.onPageErrorListener.onPageError(i, e);
                }
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = i == 0 ? 0 : spacing;
            pages.addView(image, params);
        }
        renderer.close();
        if (configurator.onLoadCompleteListener != null) {
            configurator.onLoadCompleteListener.loadComplete(count);
        }
        final int defaultPage = Math.max(0, Math.min(configurator.defaultPage, count - 1));
        if (defaultPage > 0) {
            post(new Runnable() {
                @Override
                public void run() {
                    scrollTo(0, pages.getChildAt(defaultPage).getTop());
                }
            });
        }
    }

    /** What load() shows and whom it tells; made by fromFile. */
    public class Configurator {

        private final File file;
        private int defaultPage = 0;
        private int spacing = 0;
        private OnLoadCompleteListener onLoadCompleteListener;
        private OnPageErrorListener onPageErrorListener;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        /**
         * The flag is ignored here. The library draws annotations only when it is true.
         */
        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener onLoadCompleteListener) {
            this.onLoadCompleteListener = onLoadCompleteListener;
            return this;
        }

        public Configurator spacing(int spacing) {
            this.spacing = spacing;
            return this;
        }

        public Configurator onPageError(OnPageErrorListener onPageErrorListener) {
            this.onPageErrorListener = onPageErrorListener;
            return this;
        }

        public void load() {
            PDFView.this.load(this);
        }
    }
}
