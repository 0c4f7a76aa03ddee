/*
 * Applies one page's search result on the UI thread. If owner.textSegments holds entries, it jumps
 * to that page when needed and redraws the view. Otherwise it starts the search on the next page,
 * and after the last page it shows a not-found toast, but only when no hit has cleared searchFresh
 * during this search.
 */
package com.garsano.reader_scanner;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.util.StringHelpers;

public class RenderUiUpdate implements Runnable {

    public final RenderTask task;

    public RenderUiUpdate(RenderTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // The progress bar is hidden only while a search is active.
        if (task.owner.searchActive) {
            task.owner.progressBar.setVisibility(View.GONE);
        }
        if (task.owner.textSegments.size() > 0) {

            // pageIndex is 1-based and currentPage is 0-based. For example, a hit on page 3 while
            // page index 2 is showing needs no jump, while from index 0 it calls jumpTo(2).
            if (task.owner.searchActive && task.pageIndex != task.owner.currentPage + 1) {
                task.owner.pdfView.jumpTo(task.pageIndex - 1, false);
            }
            task.owner.pdfView.invalidate();
            // Clearing searchFresh stops a later not-found toast for this query once any page has
            // shown hits.
            task.owner.searchFresh = false;
        } else {
            // The search chains one page at a time. For a 5-page document, an empty page 5 calls
            // searchPageAsync(6), and page 6 fails this test, so the else branch decides on the
            // toast.
            if (task.pageIndex <= task.owner.pdfDocument.getNumberOfPages()) {
                // nothing found on this page, continue with the next one
                if (task.owner.pdfDocument != null && !task.owner.searchQuery.trim().equals("")) {
                    // A blank or whitespace-only query stops the chain.
                    task.owner.searchPageAsync(task.pageIndex + 1, task.owner.searchQuery);
                }
            } else if (task.owner.searchFresh) {
                // For a query of abc, the text is the notfound string followed by a space and
                // "abc" in double quotes.
                String message = StringHelpers.appendTwo(new StringBuilder().append(task.owner.getString(R.string.notfound)).append(" \""), task.query, "\"");
                // Inflate the Layout
                LayoutInflater inflater = task.owner.getLayoutInflater();
                @SuppressLint("InflateParams") View viewLayout = inflater.inflate(R.layout.toast_layout, null);

                // Get the TextView of the Layout
                TextView toastText = viewLayout.findViewById(R.id.txtsms);
                toastText.setText(message);
                toastText.setTextColor(Color.WHITE);
                viewLayout.setPadding(5, 5, 5, 1);
                // Initialize the Toast
                Toast toast = new Toast(task.owner);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.setView(viewLayout);

                // Show the Toast
                toast.show();
            }
        }
    }
}
