/*
 * Member-less marker type. ScanListeners holds one, and PdfViewHolder implements it.
 */
package app.scan.view;

public interface ViewHandle {
}
