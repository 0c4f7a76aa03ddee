/*
 * Shows a PDF and lets the user annotate it on an overlay view. onCreate takes the file Uri from
 * the launching intent, reads the last viewed page from a SQLite table, probes the file with iText
 * on a worker thread, and then starts the PDFView load, asking for a password first when the probe
 * reports encryption. Touches on the DrawingView overlay go to PageTouchListener, which, according
 * to the tool flags the toolbar buttons set, appends strokes, rectangles, free text and text
 * markups to list fields that the app.pdf helper classes also read and write. drawAnnotations
 * replays those lists onto a rendered page bitmap for export, undoLast removes the selected or
 * latest item, and onStop and onBackPressed store the page number and start the annotation save.
 * Positions move between screen pixels, a base page space of pageBaseWidth by pageBaseHeight with
 * y growing downward, and PDF points with y growing upward.
 */
package com.garsano.reader_scanner;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import app.pdf.AnnotationBounds;
import app.pdf.AddTextCancelListener;
import app.pdf.CopyClickListener;
import app.pdf.DeleteAnnotsTask;
import app.pdf.DrawingState;
import app.pdf.FileDatabase;
import app.pdf.FreeTextItem;
import app.pdf.HighlightAnnotation;
import app.pdf.HighlightClickListener;
import app.pdf.ImageState;
import app.pdf.InkAnnotation;
import app.pdf.LoadCallback;
import app.pdf.MarkerItem;
import app.pdf.MarkupType;
import app.pdf.StrokeWidthSeekListener;
import app.pdf.PageTextLoader;
import app.pdf.PasswordLoadCallback;
import app.pdf.PdfActivityHolder;
import app.pdf.PdfViewCallback;
import app.pdf.ColorSelectionListener;
import app.pdf.ColorDragTarget;
import app.pdf.TextChunk;
import app.pdf.PendingShape;
import app.pdf.PointScale;
import app.pdf.PageBounds;
import app.pdf.AddTextOkListener;
import app.pdf.SaveAnnotationsTask;
import app.pdf.ShapeSettings;
import app.pdf.StrikeoutClickListener;
import app.pdf.SuccessCallback;
import app.pdf.UnderlineClickListener;
import app.pdf.UnsupportedErrorCallback;
import app.pdf.ViewMenuListener;
import app.scan.callback.ScanCallback;
import app.pdf.scroll.ScrollHandle;
import app.pdf.source.UriSource;
import app.util.StringHelpers;
import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;
import com.itextpdf.text.exceptions.BadPasswordException;
import com.itextpdf.text.io.RandomAccessSource;
import com.itextpdf.text.io.RandomAccessSourceFactory;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.RandomAccessFileOrArray;

import com.garsano.reader_scanner.colorview.CustomView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfAnnotation;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfBorderDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfStamper;
import com.google.mlkit.nl.languageid.LanguageIdentification;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The activity is handed to each PDFView configurator as pageListener in loadDocument, and it
 * passes itself to every listener and task class it creates; those classes work on its public
 * fields.
 */
public class PdfViewActivity extends AppCompatActivity
                                             implements ScanCallback {

    /**
     * Renders the document; its zoom and scroll offsets feed screenToPage, and loadDocument sets
     * its draw listener to a PdfViewCallback, so invalidate calls here repaint through that
     * listener.
     */
    public PDFView pdfView;
    /**
     * Read by removePageAnnotations, drawAnnotations and extractPageText with 1-based page
     * numbers, currentPage + 1, and must hold the open document before any of them runs.
     */
    public PdfReader pdfDocument ;
    public PDFView.Configurator pendingLoad;
    /**
     * currentPage is 0-based and follows onPageChanged; lastPage is the page to open at, read from
     * the database in onCreate or from saved instance state, and passed as defaultPage in
     * loadDocument.
     */
    public int currentPage = 0, lastPage=0;
    public Uri fileUri;
    public ProgressBar progressBar ;
    public TextView label ;
    public EditText pageNumInput ;
    /**
     * Keys are 1-based page numbers whose text extractPageText has loaded; it is a concurrent map
     * because the worker thread writes it while the UI thread reads it.
     */
    public Map<Integer, Boolean> loadedPages ;
    public FileDatabase dbHelper ;
    /**
     * Empty means no password. It is set only after the password dialog's OK, kept across
     * recreation through onSaveInstanceState, and passed to PageTextLoader.
     */
    public String password ="";
    /**
     * Search hits built by collectSearchHits, each rectangle stored as fractions of its page's
     * width and height; the search view's close listener empties it.
     */
    public final List<TextChunk> textSegments= new CopyOnWriteArrayList<>();
    public String searchQuery ="",fileTitle="";
    public SearchView searchView ;
    public boolean searchActive=false, searchFresh=true;
    public FloatingActionButton menuFab, removeAnnotsFab ,exportImageFab, editModeFab;
    public Animation fabOpen, fabClose, rotateClock, rotateAntiClock;
    public TextView exportImageLabel, removeAnnotsLabel, editModeLabel ;
    public Boolean isOpen = false;
    /**
     * dirty gates the save in onBackPressed; touch handling sets it after a hit on an annotation,
     * a finished stroke, a rectangle or a text markup. copyMode makes a select-mode drag copy text
     * instead of marking it.
     */
    public boolean dirty=false, copyMode =false;
    /**
     * Rectangles drawn in rect mode, with corners in base page space and again as percentages of
     * pageBaseWidth and pageBaseHeight; writeShapeAnnot uses the percentages.
     */
    public List<PendingShape>shapeAnnots=new CopyOnWriteArrayList<>();
    /**
     * Last touch-down position and latest move or up position in screen pixels; addFreeText places
     * new text at the touch-down point.
     */
    public float downX=0,downY=0, upX=0,upY=0;
    /**
     * penColor and strokeWidth are copied into each new stroke and rectangle; the stroke dialog's
     * OK also copies shapeOpacity into the last rectangle.
     */
    public int nans=0,totalToSave=0, penColor= Color.RED,  shapeOpacity=200;
    public int strokeWidth=8;
    /**
     * Freehand strokes; currentStroke is the one being drawn, already in the list from touch-down
     * so redraws show it while the finger moves.
     */
    public List<InkAnnotation>freeHandStrokes=new CopyOnWriteArrayList<>();
    public InkAnnotation currentStroke;
    /**
     * Rectangle annotations with bounds in base page space for hit tests and pdfRect in PDF points
     * for drawAnnotations.
     */
    public final List<HighlightAnnotation>boxAnnots=new CopyOnWriteArrayList<>();
    /**
     * Base page space that stored coordinates use; a page point at x 360 is 50 percent of the
     * default 720 width.
     */
    public float pageBaseWidth=720,pageBaseHeight=1300;
    public ImageButton drawButton, highlightButton, selectTextButton, clearButton,colorButton,addTextButton ;
    public DrawingView drawingView;
    /**
     * Each tool button's listener sets its own flag and clears the other three tool flags, so from
     * the buttons only one of draw, rect, select and add-text is on at a time. editBarVisible
     * follows the edit-mode button.
     */
    public boolean drawMode=false, rectMode=false, selectMode=false, editBarVisible =false;
    /**
     * Corners of the select-mode drag in base page space; undoLast clears selectionStart.
     */
    public PointF selectionStart, selectionEnd ;
    /**
     * One entry per text chunk passed to loadTextBoxes, with bounds in base page space and the
     * selected and consumed flags that groupSelectedText and the copy path use.
     */
    public final List<ShapeSettings>textBoxes=new CopyOnWriteArrayList<>();
    /**
     * textMarkups entries are matched against currentPage directly, while markupsLayer entries
     * built by groupSelectedText carry 1-based page numbers.
     */
    public final List<DrawingState> textMarkups=new CopyOnWriteArrayList<>();
    /**
     * Copied into each markup groupSelectedText builds; drawAnnotations compares it with the
     * MarkupType values.
     */
    public int markupType=0;
    public TextView fileNameView;
    public Snackbar markupSnackbar;
    /**
     * Recomputed by findAnnotationAt on every touch event; undoLast removes the item it points to
     * and then clears it.
     */
    public MarkerItem selectedAnnot;
    /**
     * Items undoLast removed, each flagged removed; a plain list, touched only from the UI thread
     * in this class.
     */
    public final List<MarkerItem>undoStack=new ArrayList<>();
    public final List<DrawingState>markupsLayer=new CopyOnWriteArrayList<>();
    public final List<FreeTextItem>freeTexts=new CopyOnWriteArrayList<>();
    public boolean addTextMode=false;
    /**
     * Maps a language code to a font file in assets; filled at the end of onCreate, and
     * addFreeText falls back to calibri.ttf for a code with no entry.
     */
    public final HashMap<String,String>fontByLang=new HashMap<>();
    public final List<ImageState>stampAnnots =new CopyOnWriteArrayList<>();
    public final List<FreeTextItem>callouts=new CopyOnWriteArrayList<>();
    public final List<InkAnnotation>inkSigns=new CopyOnWriteArrayList<>();
    /**
     * Passed to the configurator as its night-mode setting, and picks the title of the first popup
     * menu item.
     */
    public boolean nightMode=false;
    /**
     * Last touched point of the colour wheel (CustomView writes it), replayed when the dialog opens again.
     */
    public int colorTouchX=0, colorTouchY=0;

    /**
     * Wires the toolbar, tool buttons, search view and floating menu, resolves the file Uri,
     * restores the last page, and starts the document probe on a worker thread; the load itself
     * begins only once the probe's result reaches the UI thread.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
        {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.activity_pdf_view);
         Toolbar toolbar = findViewById(R.id.toolbar);
         if (toolbar != null)
            {
              setSupportActionBar(toolbar);
              // getSupportActionBar can return null; the catch keeps onCreate going without the up
              // arrow in that case.
              try
               {
                getSupportActionBar().setDisplayHomeAsUpEnabled( true);
               }
              catch(NullPointerException ex)
               {
                 ex.printStackTrace();
               }
            }
         label=findViewById(R.id.lbl);
         // Concurrent because extractPageText's worker thread writes it.
         loadedPages=new ConcurrentHashMap<>();
         progressBar=findViewById(R.id.progress);
         dbHelper = new FileDatabase(this);
         pdfView=findViewById(R.id.pdfView);
         pageNumInput=findViewById(R.id.txtInputPageNum);
         drawingView=findViewById(R.id.drawview);
         fileNameView=findViewById(R.id.txtfilename);
         // The overlay stays hidden until a tool button or the edit-mode button shows it, so
         // touches reach the PDF view while reading.
         drawingView.setVisibility(View.GONE);
         drawButton=findViewById(R.id.btdrawing);
         highlightButton =findViewById(R.id.bthighlight);
         selectTextButton=findViewById(R.id.btselecttext);
         clearButton=findViewById(R.id.btclear);
         colorButton=findViewById(R.id.btcolorsetting);
         ImageButton settingsBtn = findViewById(R.id.setting);
         addTextButton=findViewById(R.id.btaddtext);
         String action, type;
         settingsBtn.setOnClickListener(new View.OnClickListener()
          {
           @Override
           public void onClick(View v)
            {
              showPopupMenu(PdfViewActivity.this, v);
            }
         });
         // Toggles add-text mode. Turning it on switches the other tools and copy mode off, resets
         // their icons, stops any rectangle preview and dismisses the markup bar.
         addTextButton.setOnClickListener(new View.OnClickListener()
           {
            @Override
            public void onClick(View v)
            {
             if(drawingView.getVisibility()!= View.VISIBLE)
                drawingView.setVisibility(View.VISIBLE);
             if(!addTextMode)
              {
                addTextButton.setImageResource(R.drawable.ic_baseline_text_fields_sel24);
                drawButton.setImageResource(R.drawable. ic_baseline_draw_24);
                selectTextButton.setImageResource(R.drawable.ic_baseline_select_all_24);
                highlightButton.setImageResource(R.drawable.ic_baseline_check_box_outline24);
                addTextMode =true;
                drawMode= false; selectMode =false;
                copyMode=false;
                drawingView.drawing=false;
                rectMode=false;
                if(markupSnackbar!=null)
                   markupSnackbar.dismiss();
              }
             else
              {
                addTextButton.setImageResource(R.drawable.ic_baseline_text_fields_24);
                addTextMode =false;
              }
            }
        });
        // Toggles rect mode, the rectangle tool; nothing happens until a document has loaded and
        // pdfFile is set.
        highlightButton.setOnClickListener(new View.OnClickListener()
          {
           @Override
           public void onClick(View v)
           {
            if (pdfView.pdfFile==null) return;//empty pdf
            if(drawingView.getVisibility()!= View.VISIBLE)
                     drawingView.setVisibility(View.VISIBLE);
            if(!rectMode)
              {
               highlightButton.setImageResource(R.drawable.ic_baseline_check_box_outline_sel24);
               rectMode =true;
               drawButton.setImageResource(R.drawable. ic_baseline_draw_24);
               selectTextButton.setImageResource(R.drawable.ic_baseline_select_all_24);
               addTextButton.setImageResource(R.drawable.ic_baseline_text_fields_24);
               drawMode= false; selectMode =false; addTextMode=false;
               copyMode=false;
               if(markupSnackbar!=null)
                  markupSnackbar.dismiss();
              }
             else
              {
               highlightButton.setImageResource(R.drawable.ic_baseline_check_box_outline24);
               rectMode =false;
              }
           }
        });
        // Toggles select mode. The first time it is turned on, the markup bar is built inside an
        // indefinite Snackbar and kept in markupSnackbar; later toggles only show that same bar
        // again.
        selectTextButton.setOnClickListener(new View.OnClickListener()
         {
           @Override
           public void onClick(View v)
            {
                if (pdfView.pdfFile==null) return;//empty pdf
                if(drawingView.getVisibility()!= View.VISIBLE)
                   drawingView.setVisibility(View.VISIBLE);
                if(!selectMode)//select text
                  {
                    selectTextButton.setImageResource(R.drawable.ic_baseline_select_all_sel24);
                    selectMode =true;
                    drawButton.setImageResource(R.drawable. ic_baseline_draw_24);
                    highlightButton.setImageResource(R.drawable.ic_baseline_check_box_outline24);
                    addTextButton.setImageResource(R.drawable.ic_baseline_text_fields_24);
                    drawMode= false; rectMode=false; addTextMode=false;
                    drawingView.drawing=false;
                    if(markupSnackbar==null)
                     {
                          markupSnackbar =Snackbar.make(drawingView,"",Snackbar.LENGTH_INDEFINITE);
                          // The Snackbar's own text view is hidden and the inflated bar is added
                          // at index 0 with the height set to 400 pixels, so only the highlight,
                          // strikeout, underline and copy buttons show.
                          FrameLayout snackbarView = (Snackbar.SnackbarLayout) markupSnackbar.getView();
                          TextView snackbarTextView = snackbarView.findViewById(R.id.snackbar_text);
                          if (snackbarTextView != null)
                             snackbarTextView.setVisibility(View.INVISIBLE);
                          LayoutInflater inflater = PdfViewActivity.this.getLayoutInflater();
                          View parentLayout = inflater.inflate(R.layout.dialog_markup_layout,null);
                          ImageButton highlightBtn =  parentLayout.findViewById(R.id.bthili);
                          highlightBtn.setOnClickListener(new HighlightClickListener(PdfViewActivity.this));
                          ImageButton strikeoutBtn= parentLayout.findViewById(R.id.btstrikethr);
                          strikeoutBtn.setOnClickListener(new StrikeoutClickListener(PdfViewActivity.this));
                          ImageButton underlineBtn = parentLayout.findViewById(R.id.btunderline);
                          underlineBtn.setOnClickListener(new UnderlineClickListener(PdfViewActivity.this));
                          ImageButton copyBtn=parentLayout.findViewById(R.id.btcopy);
                          copyBtn.setOnClickListener(new CopyClickListener(PdfViewActivity.this));
                          snackbarView.setPadding(0, 0, 0, 10);
                          snackbarView.addView(parentLayout, 0);
                          snackbarView.getLayoutParams().height=400;
                     }
                    // show the markup bar
                    markupSnackbar.show();
                  }
                else
                  {
                    selectTextButton.setImageResource(R.drawable.ic_baseline_select_all_24);
                    selectMode =false;
                  }
            }
         });
        // Toggles draw mode for freehand strokes, switching the other tools and copy mode off and
        // dismissing the markup bar.
        drawButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
             if(drawingView.getVisibility()!= View.VISIBLE)
                  drawingView.setVisibility(View.VISIBLE);
             if(!drawMode)
               {
                drawButton.setImageResource(R.drawable. ic_baseline_draw_sel24);
                drawMode = true;
                highlightButton.setImageResource(R.drawable.ic_baseline_check_box_outline24);
                rectMode=false;
                selectTextButton.setImageResource(R.drawable.ic_baseline_select_all_24);
                addTextButton.setImageResource(R.drawable.ic_baseline_text_fields_24);
                selectMode =false; drawingView.drawing=false; addTextMode=false;
                copyMode=false;
                 if(markupSnackbar!=null)
                    markupSnackbar.dismiss();
               }
             else
               {
                drawButton.setImageResource(R.drawable. ic_baseline_draw_24);
                drawMode = false;
               }
            }
        });
       // Three launch paths set fileUri: the list-view action with the Uri string in "fpath", the
       // "viewpdf" action with it in "uri", or a system VIEW or SEND whose type ends in "pdf",
       // such as application/pdf, with the Uri in the intent data or the stream extra.
       Intent intent = getIntent();
       action = intent.getAction();type=intent.getType();
       if (action != null && action.equals("com.garsano.ilovepdf_viewlistaction"))
         {
          fileUri = Uri.parse(intent.getStringExtra("fpath"));
          fileTitle = DocumentFile.fromSingleUri(PdfViewActivity.this, fileUri).getName();
          if(fileTitle ==null) fileTitle ="";
         }
       else if (action != null && action.equals("viewpdf"))
        {
         fileUri = Uri.parse(intent.getStringExtra("uri"));
         fileTitle = DocumentFile.fromSingleUri(PdfViewActivity.this, fileUri).getName();
          if(fileTitle ==null) fileTitle ="";
        }
       else
        {
          String actionName = intent.getAction();
          if (Intent.ACTION_VIEW.equals(actionName) && type!=null && type.endsWith("pdf"))
             fileUri = intent.getData();
          else if (Intent.ACTION_SEND.equals(actionName) && type!=null && type.endsWith("pdf"))
                   fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
          fileTitle = DocumentFile.fromSingleUri(PdfViewActivity.this, fileUri).getName();
         }
       // Looks up the row keyed by the Uri string and reads its "lpv" column as the page to open.
       // No row leaves page 0, and any exception is printed so the viewer still opens at page 0.
       try
        {
         String fileName = fileUri.toString();
         String[] columns = {"lpv"};
         String[] args = new String[1];
         int savedPage = 0;
         args[0] = fileName;
         SQLiteDatabase db = dbHelper.getReadableDatabase();
         Cursor cursor = db.query("tblfilespa", columns, "filename=?", args, null, null, null);
         if (cursor != null && cursor.moveToFirst())
           {
            savedPage = cursor.getInt(cursor.getColumnIndex("lpv"));
            cursor.close();
           }
         else if(cursor!=null) cursor.close();
         db.close();
         lastPage = savedPage;
        }catch(Exception ex){ex.printStackTrace();}
     // A single-thread executor runs the probe; calling shutdown right after submitting lets the
     // queued task finish and then lets the thread end.
     ExecutorService executor = Executors.newFixedThreadPool(1);
     executor.execute(new Runnable()
         {
            @Override
           public void run()//load document on a separate thread
            {
             // openDocument does file I/O, so it runs on the worker; every view change goes back
             // through runOnUiThread.
             int result = openDocument(PdfViewActivity.this);
             runOnUiThread(new Runnable()
                 {
                    @Override
                    public void run()
                        {
                         progressBar.setVisibility(View.GONE);
                         // -1 means no password is needed, so the load starts with an empty
                         // password and the page controls appear.
                         if(result==-1)//no password
                           {
                            loadDocument(PdfViewActivity.this,"");
                            pageNumInput.setVisibility(View.VISIBLE);
                            label.setVisibility(View.VISIBLE);
                           }
                         else if(result==300) //encrypted document
                           {
                             //prompt to enter password
                             AlertDialog.Builder builder = new AlertDialog.Builder(PdfViewActivity.this);
                             String passInfo =getString(R.string.passinfo);
                             builder.setTitle(passInfo);
                             final EditText input = new EditText(PdfViewActivity.this);
                             input.setInputType(InputType.TYPE_CLASS_TEXT);
                             builder.setView(input);
                             String ok=PdfViewActivity.this.getString(R.string.ok);
                             builder.setPositiveButton(ok, new DialogInterface.OnClickListener()
                                 {
                                  @Override
                                  public void onClick(DialogInterface dialog, int which)
                                    {
                                     // An empty entry goes down loadDocument's no-password branch.
                                     // password is stored after the load has been started.
                                     String pwd=input.getText().toString();
                                     loadDocument(PdfViewActivity.this,pwd);
                                     password =pwd;
                                    }
                             });
                             String cancel=PdfViewActivity.this.getString(R.string.cancel);
                             builder.setNegativeButton(cancel, new DialogInterface.OnClickListener()
                                 {
                                  @Override
                                  public void onClick(DialogInterface dialog, int which)
                                    {
                                     // Cancelling leaves no document loaded, with the progress bar
                                     // already hidden.
                                     dialog.cancel();
                                    }
                             });
                             builder.show();
                           }else
                           {
                            String message= PdfViewActivity.this.getString(R.string.openerr);
                            LayoutInflater inflater = PdfViewActivity.this.getLayoutInflater();
                            View toastLayout = inflater.inflate(R.layout.toast_layout,null);
                            TextView toastText= toastLayout.findViewById( R.id.txtsms);
                            toastText.setText( message);toastText.setTextColor(Color.WHITE);
                            toastLayout.setPadding(5,5,5,1);
                            Toast toast=new Toast(PdfViewActivity.this);
                            toast.setDuration(Toast.LENGTH_SHORT);
                            toast.setView(toastLayout);
                            toast.show();
                            // Any other result shows the open-error toast and hides the viewer's
                            // controls.
                            hideEditControls(PdfViewActivity.this);
                           }
                        }
                });
          }
    });
    executor.shutdown();
    // Entering 3 sets currentPage to 2 and jumps there. An empty field gives 0 and a number above
    // the page count is outside the range, so both are ignored; text that does not parse as an int
    // throws NumberFormatException, which is caught and printed.
    pageNumInput.addTextChangedListener(new TextWatcher()
      {
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            try {
                int pageNum=0;
                String pageInput = s.toString();
                if (!pageInput.equals("")) {
                    pageNum = Integer.parseInt(pageInput);
                }
                if (pdfView != null && pageNum <= pdfView.getPageCount() && pageNum >0) {
                    currentPage = pageNum > 0 ? pageNum - 1 : pageNum;
                    pdfView.jumpTo(currentPage,false);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        public void afterTextChanged(Editable s) {
        }
    }
    );
   // Caps PDFView zoom at 7.
   pdfView.setMaxZoom(7f);
   searchView=findViewById(R.id.search);
   searchView.setOnSearchClickListener(new View.OnClickListener()
     {
       @Override
       public void onClick(View v)
       {
        //hide page no controls
        pageNumInput.setVisibility(View.GONE);
        label.setVisibility(View.GONE);
       }
     });
  searchView.setOnCloseListener(new SearchView.OnCloseListener()
    {
      @Override
      public boolean onClose()
       {
        // the search ends: its hits go and the page controls come back
        searchActive=false; textSegments.clear(); pdfView.invalidate();
        pageNumInput.setVisibility(View.VISIBLE);
        label.setVisibility(View.VISIBLE);
        return false;
       }
    });
   searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
    {
      @Override
      public boolean onQueryTextChange(String query)
       {
          // Returning false leaves the default handling to SearchView; searching starts only on
          // submit.
          return false;
       }
      @Override
      public boolean onQueryTextSubmit(String query)
       {
        //search display
        searchQuery =query.replace(".","");
        // Dots were stripped from the query, so "a.b" searches for "ab". A blank query still sets
        // searchActive but starts no search; otherwise the search begins at currentPage + 1, the
        // 1-based number of the shown page.
        searchActive=  true; searchFresh=true;
        if(!searchQuery.trim().equals(""))
           searchPageAsync(currentPage+1,searchQuery);
        return false;
       }
  });
  menuFab = findViewById(R.id.fab);
  removeAnnotsFab =findViewById(R.id.fab1);
  exportImageLabel=findViewById(R.id.textview_image);
  exportImageFab =findViewById(R.id.fab2);
  editModeFab =findViewById(R.id.fab3);
  editModeLabel=findViewById(R.id.textview_editmode);
  fabClose= AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_close);
  fabOpen= AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_open);
  rotateClock= AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_rotate_clock);
  rotateAntiClock= AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_rotate_anticlock);
  removeAnnotsLabel=findViewById(R.id.textview_annots);
  // isOpen records whether the secondary buttons are shown; each tap runs the matching open or
  // close animations and flips it.
  menuFab.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
       {
        // Toggles the three secondary buttons and their labels. Only removeAnnotsFab and exportImageFab change
        // clickability.
        if(isOpen)
          {
            removeAnnotsLabel.setVisibility(View.INVISIBLE);exportImageLabel.setVisibility(View.INVISIBLE);editModeLabel.setVisibility(View.INVISIBLE);
            exportImageFab.startAnimation(fabClose);removeAnnotsFab.startAnimation(fabClose);editModeFab.startAnimation(fabClose);
            menuFab.startAnimation(rotateAntiClock);
            exportImageFab.setClickable(false);
            removeAnnotsFab.setClickable(false);
            isOpen =false;
          }
       else
          {
           removeAnnotsLabel.setVisibility(View.VISIBLE);exportImageLabel.setVisibility(View.VISIBLE);editModeLabel.setVisibility(View.VISIBLE);
           exportImageFab.startAnimation(fabOpen);removeAnnotsFab.startAnimation(fabOpen);editModeFab.startAnimation(fabOpen);
           menuFab.startAnimation(rotateClock);exportImageFab.setClickable(true);removeAnnotsFab.setClickable(true);isOpen =true;
          }
       }
    });
   editModeFab.setOnClickListener(new View.OnClickListener()
     {
      @Override
      public void onClick(View v)
       {
        // The edit bar holds the tool buttons.
        LinearLayout linearLayout= findViewById(R.id.editbar);
        // Toggles the menu exactly as a tap on menuFab would.
        menuFab.performClick();
        // Showing the bar also shows the overlay and loads the current page's text boxes for
        // select mode; onPageChanged repeats the load while the bar stays visible. Hiding it hides
        // the overlay but leaves the tool flags as they were.
        if(!editBarVisible)
         {
           linearLayout.setVisibility(View.VISIBLE);
           drawingView.setVisibility(View.VISIBLE);
           editBarVisible =true;
           extractPageText();
         }
         else
          {
           linearLayout.setVisibility(View.GONE);
           drawingView.setVisibility(View.GONE);
           editBarVisible =false;
          }
       }
    });
  // Removes the annotations of the shown page, both from the file and from the in-memory lists.
  removeAnnotsFab.setOnClickListener(new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
           removePageAnnotations(PdfViewActivity.this);
        }
      });
   // Renders the shown page with its annotations to a JPEG and offers to share it.
   exportImageFab.setOnClickListener(new View.OnClickListener()
     {
       @Override
       public void onClick(View v)
       {
         exportPageAsImage(PdfViewActivity.this);
       }
     });
    // A true result from undoLast means something changed, so both views repaint and the rectangle
    // preview stops; false hides the clear button. An index past the end of a list inside undoLast
    // also lands here and hides the button.
    clearButton.setOnClickListener(view ->  {
                                               try{
                                                   if(undoLast())
                                                   {
                                                    pdfView.invalidate();
                                                    drawingView.drawing=false;
                                                    drawingView.invalidate();
                                                   }
                                                   else
                                                       clearButton.setVisibility(View.GONE);
                                                   }
                                               catch(ArrayIndexOutOfBoundsException ex)
                                                  {clearButton.setVisibility(View.GONE);}
                                                 });
    colorButton.setOnClickListener(new View.OnClickListener()
                                   {
                                       @Override
                                       public void onClick(View v)
                                        {
                                           showStrokeDialog(PdfViewActivity.this);
                                        }
                                       });
       // "und" is the code ML Kit language identification returns when it finds no language, so it
       // maps to the default font; codes not in the map also fall back to calibri.ttf in
       // addFreeText.
       fontByLang.put("und","calibri.ttf");
       fontByLang.put("km","Hanuman-Regular.ttf");
       fontByLang.put("th","Sarabun-Regular.ttf");
       fontByLang.put("my","Padauk-Regular.ttf");
       fontByLang.put("lo","NotoSansLao-Regular.ttf");
       fontByLang.put("te","Mandali-Regular.ttf");
       fontByLang.put("hi","NotoSerifDevanagari-Regular.ttf");
       fontByLang.put("ne","NotoSerifDevanagari-Regular.ttf");
       fontByLang.put("mr","NotoSerifDevanagari-Regular.ttf");
       fontByLang.put("ur","NotoNastaliqUrdu-Regular.ttf");
       fontByLang.put("so","NotoNastaliqUrdu-Regular.ttf");
       fontByLang.put("pa","NotoNastaliqUrdu-Regular.ttf");
       fontByLang.put("bn","BalooDa2-Regular.ttf");
       fontByLang.put("ta","Catamaran-VariableFont_wght.ttf");
       fontByLang.put("ja","MPLUS1p-Regular.ttf");
       fontByLang.put("ko","NanumGothicCoding-Regular.ttf");
        }

    /**
     * Handles touches on the overlay. Every event first runs a hit test; with no tool on and no
     * hit it returns false and leaves the event unconsumed, otherwise it acts by the active mode
     * and consumes the event.
     */
    public class PageTouchListener implements View.OnTouchListener
        {
        @Override
        public boolean onTouch(View v, MotionEvent event)
         {
          DrawingView drawingView =(DrawingView)v;
          // Runs on move and up as well as down, so selectedAnnot reflects the latest position; a
          // hit marks the document dirty, repaints and shows the clear button.
          selectedAnnot =findAnnotationAt(PdfViewActivity.this,event.getX(), event.getY());
          if(selectedAnnot !=null)
            {
              pdfView.invalidate();
              clearButton.setVisibility(View.VISIBLE);
              dirty=true;
            }
          if(!rectMode && !drawMode && !selectMode && !addTextMode && !copyMode && selectedAnnot==null) return false;
          if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
             // The overlay's left and top keep the drag start for its preview; downX and downY
             // keep it for the up handler and for addFreeText.
             drawingView.left = event.getX();drawingView.top = event.getY();
             downX = drawingView.left; downY= drawingView.top;
             if(drawMode)
               {
                // The first point goes into base page space and into percentages: a page point at
                // x 180 with base width 720 gives xPercent 25.
                currentStroke = new InkAnnotation();
                PointScale pt = new PointScale(screenToPage(downX,downY));
                pt.xPercent=pt.point.x/pageBaseWidth*100;
                pt.yPercent=pt.point.y/pageBaseHeight*100;
                currentStroke.points.add(pt);
                currentStroke.color= penColor;
                currentStroke.strokeWidth = strokeWidth;
                currentStroke.page= currentPage;currentStroke.editable =true;
                freeHandStrokes.add(currentStroke);
                pdfView.invalidate();
               }
             else
             if(rectMode)
              {
                drawingView.invalidate();
                drawingView.drawing = true;
              }
            else if (selectMode)//select text
              {
               drawingView.invalidate();
              }
            else if(addTextMode)
              {
               // The dialog opens on touch-down; AddTextOkListener gets the EditText and, through
               // the activity, the touch-down point kept in downX and downY.
               AlertDialog.Builder builder = new AlertDialog.Builder(PdfViewActivity.this);
               final EditText textView = new EditText(PdfViewActivity.this);
               textView.setSingleLine(false);
               textView.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
               textView.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE);
               textView.setVerticalScrollBarEnabled(true);
               textView.setMovementMethod(ScrollingMovementMethod.getInstance());
               textView.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
               textView.setPadding(10, 10, 10, 10);
               textView.setHint("Enter text");
               textView.setBackgroundColor(Color.TRANSPARENT);
               builder.setView(textView);
               String ok=PdfViewActivity.this.getString(R.string.ok);
               builder.setPositiveButton(ok, new AddTextOkListener(PdfViewActivity.this,textView));
               String cancel=PdfViewActivity.this.getString(R.string.cancel);
               builder.setNegativeButton(cancel, new AddTextCancelListener(PdfViewActivity.this));
               builder.show();
        }
      }else
      {
       // Every event other than down lands here, so up and cancel also move the drag end.
       drawingView.right = event.getX();
       drawingView.bottom = event.getY();
       upX=drawingView.right;upY=drawingView.bottom;//save x and Y for that point
       if (event.getAction() == MotionEvent.ACTION_MOVE)
        {
          if(drawMode)
            {
             PointScale pt = new PointScale(screenToPage(upX,upY));
             pt.xPercent=pt.point.x/pageBaseWidth*100;
             pt.yPercent=pt.point.y/pageBaseHeight*100;
             currentStroke.points.add(pt);pdfView.invalidate();
            }
          else
          if(rectMode)
           {
            drawingView.invalidate();
            drawingView.drawing = true;pdfView.invalidate();
           }
         else
          if (selectMode) // Text selection mode or copy
            {
             // The selection moves only when the drag exceeds 5 pixels on both axes, so a straight
             // horizontal drag of 100 by 3 pixels leaves it where it was.
             float dx=Math.abs(upX-downX);
             float dy=Math.abs(downY-upY);
             if(dx>5 && dy>5)
              {
                selectionStart = screenToPage(drawingView.left, drawingView.top);
                selectionEnd = screenToPage(drawingView.right, drawingView.bottom);
                pdfView.invalidate();
              }
            }
         }//end of move event
       else //on touch up
         if(event.getAction()== MotionEvent.ACTION_UP)
           {
            if(drawMode)
             {
              dirty=true; pdfView.invalidate();
             }
           else if(rectMode) //rectangle saved
             {
              dirty=true;
              // Both corners go through screenToPage. The constructor gets start.x, start.y,
              // end.y, end.x in that order, and the percentages repeat the corners relative to the
              // base size: a start.x of 180 gives leftPercent 25.
              PointF start = screenToPage(downX,downY);
              PointF end = screenToPage(upX,upY);
              PendingShape shape = new PendingShape(start.x, start.y, end.y, end.x,currentPage, "");
              shape.color=penColor;shape.strokeWidth=strokeWidth;
              shape.leftPercent=start.x/pageBaseWidth*100;
              shape.topPercent=start.y/pageBaseHeight*100;
              shape.rightPercent=end.x/pageBaseWidth*100;
              shape.bottomPercent=end.y/pageBaseHeight*100;
              shapeAnnots.add(shape);
              pdfView.invalidate();
              drawingView.drawing=false;drawingView.invalidate();
              clearButton.setVisibility(View.VISIBLE);

             }
            else if(selectMode)
             {
              // Without copy mode the selection becomes a text markup through groupSelectedText,
              // which also marks the boxes consumed.
              if(!copyMode)//select text
                 {
                  groupSelectedText();dirty=true;
                 }
              else
                //copy selected text
                {
                 // index follows the loop position, so textBoxes.get(index).chunk is the current
                 // box's chunk and seeds previousBox with the first selected chunk.
                 int index=0;TextChunk previousBox=null;String text="", allText="";
                 for(ShapeSettings box :textBoxes)
                  {
                     // A change in rect.getTop() starts a new line, with a newline between lines.
                     // Selected "Hel" and "lo" on one line and "World" on the next give
                     // "Hello\nWorld". Clearing selected makes the next copy start fresh.
                     if(box.selected && !box.consumed)
                       {
                        box.selected = false;
                        if(previousBox==null)
                           previousBox =textBoxes.get(index).chunk;
                        if(box.chunk.rect.getTop()==previousBox.rect.getTop())
                           text=StringHelpers.newBuilder(text).append(box.chunk.text).toString();
                        else
                          {
                           if(!text.trim().equals(""))
                              allText =StringHelpers.concatPair(allText,StringHelpers.concatPair(text,"\n"));
                           previousBox =box.chunk;text =previousBox.text;
                          }
                      }
                 index++;
                  }
               // The last line is appended without a trailing newline.
               allText=StringHelpers.concatPair(allText,text);
               if(!allText.equals(""))
                 {
                  // Puts the text on the clipboard under the label "Copy text" and confirms with a
                  // toast; an empty result shows the no-text toast instead.
                  ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                  ClipData clip = ClipData.newPlainText("Copy text",allText);
                  clipboard.setPrimaryClip(clip);
                  String message = PdfViewActivity.this.getString(R.string.savclip);
                  LayoutInflater inflater = PdfViewActivity.this.getLayoutInflater();
                  View toastLayout = inflater.inflate(R.layout.toast_layout,null);
                  TextView toastText = toastLayout.findViewById(R.id.txtsms);
                  toastText.setText(message);
                  toastText.setTextColor(Color.WHITE);
                  toastLayout.setPadding(5, 5, 5, 1);
                  Toast toast =  new Toast(PdfViewActivity.this);
                  toast.setDuration(Toast.LENGTH_SHORT);
                  toast.setView(toastLayout);
                  toast.show();
                 }
                else
                 {
                  String message = PdfViewActivity.this.getString(R.string.notext);
                  LayoutInflater inflater = PdfViewActivity.this.getLayoutInflater();
                  View toastLayout = inflater.inflate(R.layout.toast_layout,null);
                  TextView toastText = toastLayout.findViewById(R.id.txtsms);
                  toastText.setText(message);
                  toastText.setTextColor(Color.WHITE);
                  toastLayout.setPadding(5, 5, 5, 1);
                  Toast toast =  new Toast(PdfViewActivity.this);
                  toast.setDuration(Toast.LENGTH_SHORT);
                  toast.setView(toastLayout);
                  toast.show();
                 }
               }

              }
            // The clear button appears after every up event handled here.
            clearButton.setVisibility(View.VISIBLE);
          }
        }
       // The overlay takes the PDF view's zoom on every handled event.
       drawingView.zoom= pdfView.getZoom();
       return true;
      }
     }

    // -1: opened, 300: password required, 400: cannot be opened
    public static int openDocument(PdfViewActivity activity)
    {try
        {
          // Opens the Uri as a file stream and wraps its channel for iText. A stream that is not a
          // FileInputStream throws ClassCastException, which the last catch turns into 400.
          FileChannel channel =((FileInputStream)activity.getContentResolver().openInputStream(activity.fileUri)).getChannel() ;
          RandomAccessSource byteSource = new RandomAccessSourceFactory().createBestSource(channel);
          RandomAccessFileOrArray fileAccess = new RandomAccessFileOrArray(byteSource);
          // Opened with a null password; the BadPasswordException catch comes first, so an
          // encrypted file reports 300 rather than the general 400.
          PdfReader pdfReader = new PdfReader(fileAccess,null);
          // Only a probe: page 1 is selected and the reader closed, so nothing of it stays on the
          // activity.
          pdfReader.selectPages("1");
          pdfReader.close();
          return -1;
        }
      catch(BadPasswordException ex)
       {
        return 300;
       }
      catch(IOException ex)
        {
        ex.printStackTrace();
        return 400;
        }
      catch(Exception ex)
      {
        ex.printStackTrace();
        return 400;
      }
    }

  /**
   * Builds and starts the view load. A non-empty password is passed on and completion goes to
   * PasswordLoadCallback; otherwise completion goes to LoadCallback. Both open at lastPage and use
   * nightMode as the night-mode setting, which showPopupMenu also reads.
   */
  public static void loadDocument(PdfViewActivity activity, String password)
   {
    // The two branches set the same viewing options; only the password branch sets config.password
    // and an error listener, both listeners there being PasswordLoadCallback.
    if (!password.equals(""))
      {
       PDFView.Configurator config = activity.pdfView.new Configurator(new UriSource(activity.fileUri));
       config.defaultPage = activity.lastPage;
       config.pageListener = activity;
       config.enableSwipe = true;
       config.swipeHorizontal = false;
       config.nightMode = activity.nightMode;
       config.scrollHandle = new ScrollHandle(activity);
       config.enableDoubletap = true;
       config.enableAnnotationRendering = true;
       config.enableAntialiasing = true;
       config.password = password;
       config.loadCompleteListener = new PasswordLoadCallback(activity);
       config.errorListener = new PasswordLoadCallback(activity);
       config.autoSpacing = true;
       // pendingLoad keeps the configurator so the lines after the branches can add to it before
       // loading.
       activity.pendingLoad = config;
        }
    else
     {
      PDFView.Configurator config = activity.pdfView.new Configurator(new UriSource(activity.fileUri));
      config.defaultPage = activity.lastPage;
      config.pageListener = activity;
      config.enableSwipe = true;
      config.swipeHorizontal = false;
      config.nightMode = activity.nightMode;
      config.scrollHandle = new ScrollHandle(activity);
      config.enableDoubletap = true;
      config.enableAnnotationRendering = true;
      config.enableAntialiasing = true;
      config.autoSpacing = true;
      config.loadCompleteListener = new LoadCallback(activity);
      activity.pendingLoad = config;
      }
    // The draw and render listeners go on whichever configurator was built, before load() starts.
    activity.pendingLoad.onDrawListener = new PdfViewCallback(activity);
    activity.pendingLoad.onRenderListener = new PdfActivityHolder(activity);
    activity.pendingLoad.load();
   }

   /**
    * Called when the file cannot be opened; hides the floating menu, the page number input, its
    * label and the search view.
    */
   public static void hideEditControls(PdfViewActivity activity)
     {
      activity.menuFab.setVisibility(View.GONE);
      activity.pageNumInput.setVisibility(View.GONE);
      activity.label.setVisibility(View.GONE);
      activity.searchView.setVisibility(View.GONE);
     }

   /**
    * PDFView reports the page shown (0-based). The edit bar works on the current page, so its text
    * boxes are loaded when it is open.
    */
   @Override
   public void onPageChanged(int page, int pageCount)
     {
      // currentPage is 0-based, so the label shows page + 1: the first of 12 pages reads "1 / 12".
      currentPage = page;
      label.setText((page + 1) + " / " + pageCount);
      if(editBarVisible)
         extractPageText();
     }

   /**
    * Deletes every annotation of the shown page from the file and drops the shown page's strokes,
    * rectangles and box annotations from memory. The page is stamped through iText into
    * tempedit.pdf in the external cache, and only when that succeeds is the temp file copied over
    * the original; the copy step then runs DeleteAnnotsTask on the UI thread with the temp file.
    */
   public static void removePageAnnotations(PdfViewActivity activity)
  {
    int indexToRemove=0;
    boolean error = false;
    File tempFile = new File( StringHelpers.appendTwo(new StringBuilder().append(activity.getExternalCacheDir()) ,File.separator,"tempedit.pdf") );
    try {
       // iText pages are 1-based, hence currentPage + 1; getAsArray gives null when the page has
       // no Annots array, and the stamping then goes ahead with nothing removed from the file.
       final PdfArray annots = activity.pdfDocument.getPageN(activity.currentPage + 1).getAsArray(PdfName.ANNOTS);
       FileOutputStream tempOut = new FileOutputStream(tempFile);
       PdfStamper stamper = new PdfStamper(activity.pdfDocument, tempOut);
       if ( annots != null)
         {
          int size =  annots.size() ;
          // An empty array shows the no-annotations toast, closes the temp stream and returns
          // before anything is copied.
          if(size<=0)
            {
             String noAnnots =activity.getString(R.string.noannots);
             LayoutInflater inflater = activity.getLayoutInflater();
             View toastLayout = inflater.inflate(R.layout.toast_layout,null);
             TextView toastText = toastLayout.findViewById(R.id.txtsms);
             toastText.setText(noAnnots);
             toastText.setTextColor(Color.WHITE);
             toastLayout.setPadding(5,5,5,1);
             Toast toast =  new Toast(activity);
             toast.setDuration(Toast.LENGTH_SHORT);
             toast.setView(toastLayout);
             toast.show();
             tempOut.close();
             return;
            }
          else
            if (size > 0)
             {
              // Removing index 0 size times empties the array: with 3 entries, each removal shifts
              // the rest forward into slot 0.
              for (int i = 0; i < size; i++)
               {
                annots.remove(indexToRemove);//remove existing annotations
               }
             }
          }
       // The lists are CopyOnWriteArrayLists, so removing inside the for-each is allowed; each
       // loop walks a snapshot taken when it began.
       for(InkAnnotation item: activity.freeHandStrokes)
        {
         if(item.page==activity.currentPage)
           activity.freeHandStrokes.remove(item);
        }
       for(HighlightAnnotation item: activity.boxAnnots)
        {
         if(item.page==activity.currentPage)
           activity.boxAnnots.remove(item);
        }
       for(PendingShape item: activity.shapeAnnots)
        {
           if(item.page==activity.currentPage)
            activity.shapeAnnots.remove(item);
        }
       // Closing the stamper writes the edited document to the temp file.
       stamper.close();
    }
    catch (Exception e)
      {
       error = true;
       e.printStackTrace();
      }
     // The original is written only when stamping succeeded, since "wt" opens it for writing and
     // truncates it first.
     if(!error)//copy temp if no error
      {
       try (FileInputStream fis = new FileInputStream(tempFile);
            FileOutputStream fos = (FileOutputStream) activity.getContentResolver().openOutputStream(activity.fileUri, "wt"))
         {
          if(fos!=null)
            {
             // Copies in 4096-byte chunks until read returns -1.
             byte[] buf = new byte[4096];
             int length;
             while((length = fis.read(buf, 0, buf.length)) != -1) {
                  fos.write(buf, 0, length);
        }
                fos.flush();
                fis.close();
                fos.close();
                // Reached only when the output stream opened.
                activity.runOnUiThread(new DeleteAnnotsTask(activity,tempFile));
           }
         }catch(Exception ex){ex.printStackTrace();}
      }
     }

  /**
   * Renders the shown page with PdfRenderer, scales it down, draws the annotations over it and
   * shares it as a JPEG. PdfRenderer counts pages from 0, so currentPage is used directly here.
   */
  public static void exportPageAsImage(PdfViewActivity activity)
    {
     try
       {
        ParcelFileDescriptor fileDescriptor =activity.getContentResolver().openFileDescriptor(activity.fileUri, "r");
        PdfRenderer renderer = new PdfRenderer(fileDescriptor);
        PdfRenderer.Page page = renderer.openPage(activity.currentPage);
        int renderDpi = 192; // DPI
        // Page sizes are in points, 72 per inch, so a 612 by 792 page renders at 192 DPI as 1632
        // by 2112 pixels.
        int width = (int) (page.getWidth() * renderDpi / 72.0);
        int height = (int) (page.getHeight() * renderDpi / 72.0);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // White fill first, so any area the page render leaves transparent comes out white in the
        // JPEG.
        canvas.drawColor(Color.WHITE);
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
        int targetDpi = 150; // desired resolution in DPI
        int dpi = 72; // PDF points per inch
        // The cap is the page width at 150 DPI: a 612-point page gives 1275 pixels.
        int maxWidth = page.getWidth() * targetDpi / dpi;
        int pageW = bitmap.getWidth();
        int pageH = bitmap.getHeight();
        int newWidth;
        int newHeight;
        // Landscape case: a 792 by 612 page renders as 2112 by 1632, the cap is 1650, so the size
        // becomes 1650 by 1632 * 1650 / 2112 = 1275.
        if (pageW > pageH && pageW > maxWidth) {
            newWidth = maxWidth;
            newHeight = (int) (((float)pageH) * maxWidth / pageW);
        }
        else {
            newWidth = pageW;
            newHeight = pageH;
        }
        // pages already within the limit are kept as rendered
        if (pageW <= pageH || pageW > maxWidth) {
            // Portrait case: a 1632 by 2112 render under a cap of 1275 gets height 1275 and width
            // 1632 * 1275 / 2112, which truncates to 985.
            if (pageW < pageH && pageH >maxWidth) {
                newHeight = maxWidth;
                newWidth = (int) (((float)pageW) * maxWidth / pageH);
            }
            if (pageW >= pageH || pageH > maxWidth) {
                // Square renders over the cap become cap by cap.
                if (pageW == pageH && pageW > maxWidth) {
                    newHeight = newWidth = maxWidth;
                }
                // This point is reached only when one of the cases above changed the size. Renders
                // already within the cap skip the copy. The old bitmap is recycled once the scaled
                // copy exists, so only the new bitmap may be used after this.
                if (pageW != pageH || pageW > maxWidth) {
                   // To proportionately scale the image, calculate the ratio
                   int bitmapWidth = bitmap.getWidth();
                   int bitmapHeight = bitmap.getHeight();
                   float scaleWidth = ((float) newWidth) / bitmapWidth;
                   float scaleHeight = ((float) newHeight) / bitmapHeight;
                   // create a matrix for the manipulation
                   Matrix matrix = new Matrix();
                   matrix.postScale(scaleWidth, scaleHeight);
                   // recreate the new Bitmap
                   Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, false);
                   bitmap.recycle();
                   bitmap = resizedBitmap;
                }
            }
        }
        // Annotations are drawn after scaling, at the final bitmap size.
        activity.drawAnnotations(bitmap);
        // Written to img.jpg in the app's external files directory at JPEG quality 95, then shared
        // through FileProvider under the app's own authority string; any exception shows its
        // message in a toast.
        FileOutputStream fos = new FileOutputStream(activity.getExternalFilesDir(null)+ File.separator+"img.jpg");
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
        fos.close();
        page.close();
        renderer.close();
        fileDescriptor.close();
        activity.shareFile("image/*", FileProvider.getUriForFile(activity, "com.garsano.reader_scanner", new File(activity.getExternalFilesDir(null)+ File.separator+"img.jpg")));
       }
      catch (Exception e)
       {
        e.printStackTrace();String message = e.getMessage();
        LayoutInflater inflater = activity.getLayoutInflater();
        View toastLayout = inflater .inflate(R.layout.toast_layout,null);
        TextView toastText = toastLayout.findViewById( R.id.txtsms);
        toastText.setText( message);
        toastText.setTextColor(Color.WHITE);
        toastLayout.setPadding(5,5,5,1);
        Toast toast =  new Toast(activity);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(toastLayout);
        toast.show();
       }
     }

 /**
  * Draws the in-memory annotations of currentPage onto a bitmap of any size. Entries kept in PDF
  * points are scaled by the bitmap size over the page size in points, with y flipped; entries kept
  * in base page space are scaled by the bitmap size over pageBaseWidth and pageBaseHeight. Every
  * block sets the style, colour and width it needs, since they all share one Paint.
  */
 public final void drawAnnotations(Bitmap bitmap)
    {
     MarkupType strikeout; MarkupType underline;
     MarkupType highlight ;
     underline =  MarkupType.UNDERLINE;
     strikeout =  MarkupType.STRIKETRHOUGH;
     highlight =  MarkupType.HIGHLIGHT;
     Canvas canvas = new Canvas(bitmap);
     float actualWidth = bitmap.getWidth();
     float actualHeight = bitmap.getHeight();
     Paint paint = new Paint();
     paint.setStyle(Paint.Style.STROKE);
     paint.setAntiAlias(true);
     paint.setDither(true);
     paint.setStrokeJoin(Paint.Join.ROUND);
     paint.setStrokeCap(Paint.Cap.ROUND);
     // The document is addressed with currentPage + 1 here, as in removePageAnnotations.
     float pdfWidth = pdfDocument.getPageSize(currentPage + 1).getWidth();
     float pdfHeight = pdfDocument.getPageSize(currentPage + 1).getHeight();
     canvas.save();
     // Box annotations use pdfRect; x scales directly, so a left edge of 306 on a 612-point page
     // over a 985-pixel bitmap lands at 492.5.
     for(HighlightAnnotation box : boxAnnots)
       {
        if(currentPage ==box.page)
          {
            paint.setColor(box.color);
            paint.setStrokeWidth(box.strokeWidth);
            RectF rect = new RectF( box.pdfRect.getLeft() * actualWidth /pdfWidth,
                                   StringHelpers.computeOffset(box.pdfRect.getTop(), actualHeight, pdfHeight, actualHeight),
                                   box.pdfRect.getRight() * actualWidth / pdfWidth,
                                   StringHelpers.computeOffset(box.pdfRect.getBottom(), actualHeight, pdfHeight, actualHeight) );
            canvas.drawRect(rect, paint);
          }
        }
       canvas.restore();
       //ink
       Path path = new Path();
       canvas.save();
       // Each stroke is one path from its first point through the rest; the path is reset after
       // drawing so strokes do not join. Every stroke made by touch has at least its touch-down
       // point, which get(0) relies on.
       for (InkAnnotation stroke : freeHandStrokes)
       {
        if (currentPage== stroke.page)
          { paint.setColor(stroke.color);
            paint.setStrokeWidth(stroke.strokeWidth);
            List<PointScale>points=stroke.points;
            path.moveTo(points.get(0).point.x * actualWidth / pageBaseWidth,
                        points.get(0).point.y  * actualHeight /pageBaseHeight);
            for(int k=1;k<points.size();k++)
             {
              path.lineTo(points.get(k).point.x * actualWidth / pageBaseWidth,
                         points.get(k).point.y * actualHeight / pageBaseHeight);
             }
            canvas.drawPath(path, paint);
            path.reset();
          }
       }
     canvas.restore();
     //sign
     Path signPath=new Path();
      // Signatures are built the same way but filled, at twice their stroke width, and drawn at
      // half size through the matrix below.
      for(InkAnnotation sign:inkSigns)
        {
         if(currentPage ==sign.page)
           {
            canvas.save();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(sign.color);
            paint.setStrokeWidth(sign.strokeWidth*2);
            List<PointScale>points=sign.points;
            signPath.moveTo(points.get(0).point.x * actualWidth / pageBaseWidth,
                             points.get(0).point.y  * actualHeight /pageBaseHeight);
            for(int k=1;k<points.size();k++)
              {
               signPath.lineTo(points.get(k).point.x * actualWidth / pageBaseWidth,
                               points.get(k).point.y * actualHeight / pageBaseHeight);
              }
           // The matrix is still identity when mapRect runs, so signBounds keeps the scaled bounds. The
           // signature is then drawn at half size, pivoting on the left edge shifted by offsetX
           // and on the vertical centre.
           Matrix matrix = new Matrix();
           RectF signBounds =new RectF(sign.bounds.left * actualWidth / pageBaseWidth,
                    sign.bounds.top * actualHeight / pageBaseHeight,
                    sign.bounds.right * actualWidth / pageBaseWidth,
                    sign.bounds.bottom * actualHeight / pageBaseHeight);
           matrix.mapRect(signBounds);
            float scaleX = 0.5f;float scaleY = 0.5f;
           matrix.postScale(scaleX, scaleY, signBounds.left - sign.offsetX,  signBounds.centerY());
           signPath.transform(matrix);
           canvas.drawPath(signPath,paint);
           signPath.reset();
         canvas.restore();
         }
      }
     canvas.save();
     //text markup
     for  (DrawingState textMarkup : textMarkups)
        {
         if(currentPage ==textMarkup.page)// on current page
           {
            // markupType holds the markup kind and is compared with the MarkupType values;
            // color is the paint colour. Highlights are filled at alpha 100 of 255.
            if(textMarkup.markupType==highlight.value)
             {
                  paint.setStyle(Paint.Style.FILL);
                  paint.setColor(textMarkup.color);
                  paint.setAlpha(100);
                  for (AnnotationBounds r : textMarkup.items)
                    {
                     RectF bounds = new RectF(r.pdfRect.getLeft() * actualWidth / pdfWidth,
                                        StringHelpers.computeOffset(r.pdfRect.getTop(), actualHeight, pdfHeight, actualHeight),
                                        r.pdfRect.getRight() * actualWidth / pdfWidth,
                                        actualHeight - (r.pdfRect.getBottom() * actualHeight/ pdfHeight)
                                      );
                     canvas.drawRect(bounds, paint);
                    }
             }
            else
              if (textMarkup.markupType==strikeout.value)
                 {
                   paint.setStyle(Paint.Style.STROKE);
                   paint.setStrokeWidth(2);
                   paint.setColor(textMarkup.color);
                   for (AnnotationBounds r : textMarkup.items)
                     {
                      // Strikeout runs through the middle of the line box: top minus half the
                      // height, converted to pixels and flipped.
                      float firstLineY = actualHeight - ((r.pdfRect.getTop() - (r.pdfRect.getHeight())/2) * actualHeight / pdfHeight);
                      canvas.drawLine(
                                      r.pdfRect.getLeft() * actualWidth / pdfWidth,
                                      firstLineY,
                                      r.pdfRect.getRight() * actualWidth / pdfWidth,
                                      firstLineY, paint);
                      }
                 }
              else
                if(textMarkup.markupType==underline.value)
                 {
                   paint.setStyle(Paint.Style.STROKE);
                   paint.setStrokeWidth(2);
                   paint.setColor(textMarkup.color);
                   for (AnnotationBounds r : textMarkup.items)
                     {
                      // Underline runs 2 points below the box bottom: a bottom of 700 on a
                      // 792-point page drawn 1275 pixels high gives 1275 - 698 * 1275 / 792, about
                      // 151.3.
                      float firstLineY = actualHeight - ((r.pdfRect.getBottom() - 2) * actualHeight/ pdfHeight);
                      canvas.drawLine(
                                      r.pdfRect.getLeft() * actualWidth / pdfWidth,
                                      firstLineY,
                                      r.pdfRect.getRight() * actualWidth / pdfWidth,
                                      firstLineY,paint
                                     );
                     }
                 }//end of underline
            }
        }
     canvas.restore();
     canvas.save();
     //rect
     for(PendingShape shape : shapeAnnots)
        {
          // Rectangles are kept in base page space, so they scale by pageBaseWidth and
          // pageBaseHeight like strokes.
          if(currentPage ==shape.page)
           {
            canvas.save();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(shape.strokeWidth);
            paint.setColor(shape.color);
            canvas.drawRect(new RectF( shape.left * actualWidth /pageBaseWidth,
                                        shape.top * actualHeight /pageBaseHeight,
                                        shape.right * actualWidth /pageBaseWidth,
                                        shape.bottom * actualHeight /pageBaseHeight ),
                                        paint
                            );
            canvas.restore();
           }
        }
     for(DrawingState markup : markupsLayer)
      {
          if(markup.page!=currentPage+1) continue;// markups made here count pages from 1
          if(markup.markupType==highlight.value)
           {
            canvas.save();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(markup.color);
            paint.setAlpha(100);
            for (AnnotationBounds r : markup.items)
              {
               RectF bounds = new RectF( r.pdfRect.getLeft() * actualWidth /pdfWidth,
                                            StringHelpers.computeOffset(r.pdfRect.getTop(), actualHeight, pdfHeight, actualHeight),
                                            r.pdfRect.getRight() * actualWidth / pdfWidth,
                                            actualHeight - (r.pdfRect.getBottom() * actualHeight /pdfHeight)
                                        );
               canvas.drawRect(bounds, paint);
              }
            canvas.restore();
           }
         else
          if (markup.markupType==strikeout.value)
           {
          canvas.save();
          paint.setStyle(Paint.Style.STROKE);
          paint.setColor(markup.color);
          paint.setStrokeWidth(3);
          for (AnnotationBounds r : markup.items)
           {
            // The absolute height is used here, so the line sits at the middle even when getHeight
            // comes out negative.
            float firstLineY = actualHeight - ((r.pdfRect.getTop() - (Math.abs( r.pdfRect.getHeight())/2)) * actualHeight / pdfHeight);
            canvas.drawLine(
                             r.pdfRect.getLeft() * actualWidth / pdfWidth,
                             firstLineY,
                             r.pdfRect.getRight() * actualWidth / pdfWidth,
                             firstLineY,  paint
                          );
           }
         }
        else
         if(markup.markupType==underline.value)
         {
          paint.setStyle(Paint.Style.STROKE);
          paint.setColor(markup.color);
          paint.setStrokeWidth(2);
          for (AnnotationBounds r : markup.items)
            {
             // The underline y comes from StringHelpers.computeOffset with actualHeight + 2 as its
             // last argument, where the textMarkups block above subtracts 2 points from the bottom
             // instead.
             float firstLineY = StringHelpers.computeOffset(r.pdfRect.getBottom(), actualHeight, pdfHeight, (actualHeight+2));
             canvas.drawLine(
                              r.pdfRect.getLeft() * actualWidth / pdfWidth,
                              firstLineY,
                              r.pdfRect.getRight() * actualWidth / pdfWidth,
                              firstLineY,paint
                            );
             }
          }//end of underline
      }
     canvas.save();
     for(FreeTextItem freeText:freeTexts)
     {
      if(currentPage ==freeText.page)
       {
        paint.setTextSize(14);
        paint.setStyle(Paint.Style.FILL);
        // The font is loaded from assets only for items flagged isNew, which addFreeText sets;
        // other items draw with whatever typeface the paint already holds.
        if (freeText.isNew==true)
        {
         if(freeText.fontName==null) freeText.fontName ="calibri.ttf";
         paint.setTypeface(Typeface.createFromAsset(getAssets(), freeText.fontName));
        }
        paint.setColor(freeText.color);String[] lines=freeText.text.split("\n");
        for(int i=0;i<lines.length;i++)
            {
             float textY= (freeText.bounds.top+i*20)* actualHeight/pageBaseHeight;
             canvas.drawText(lines[i], freeText.bounds.left * actualWidth/pageBaseWidth, textY,paint);
            }
       }
     }
    canvas.save();
    for(FreeTextItem callout: callouts)
     {
      if(currentPage ==callout.page)
      {
       paint.setTextSize(14);paint.setStyle(Paint.Style.FILL);
       Paint paintRect = new Paint();
       // The callout box is a rounded rectangle filled with a gradient from white at its top-left
       // corner to fillColor at its bottom-right corner.
       Shader shader = new LinearGradient(callout.bounds.left* actualWidth/pageBaseWidth, callout.bounds.top* actualHeight/pageBaseHeight,
                                          callout.bounds.right* actualWidth/pageBaseWidth,callout.bounds.bottom* actualHeight/pageBaseHeight,
                                          Color.WHITE,callout.fillColor, Shader.TileMode.CLAMP);
       paintRect.setShader(shader);
       float radius = 10f;
       RectF rect = new RectF(callout.bounds.left * actualWidth/pageBaseWidth, callout.bounds.top*actualHeight/pageBaseHeight,
                              callout.bounds.right*actualWidth/pageBaseWidth, callout.bounds.bottom*actualHeight/pageBaseHeight);
       canvas.drawRoundRect(rect, radius, radius, paintRect);
       paint.setColor(callout.color);
       Typeface bold = Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
       paint.setTypeface(bold);
       paint.setTextSize(20);
       // Text is drawn bold italic at size 20, 20 base units in from the left edge and 5 pixels
       // below the vertical centre.
       float centerY=(Math.abs(callout.bounds.height())/2+callout.bounds.top)* actualHeight/pageBaseHeight;
       canvas.drawText(callout.text, (callout.bounds.left+20)*actualWidth/pageBaseWidth, centerY+5,paint);
      }
     }
     canvas.restore();
     canvas.save();
     for(ImageState stamp:stampAnnots)
     {
      if(currentPage ==stamp.page && stamp.image.bitmap!=null)
        {
         int stampWidth= (int) (stamp.bounds.width() * actualWidth/pageBaseWidth);
         int stampHeight = (int) (stamp.bounds.height() * actualHeight/pageBaseHeight);
         Paint stampPaint=null;
         // With DST_OUT the stamp erases the bitmap where the stamp is opaque instead of painting
         // over it; other stamps draw with a null paint.
         if(stamp.masked==true)//watermark
          { stampPaint = new Paint();
            stampPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT)); }
         // The stamp bitmap is scaled to its bounds converted from base page space; stamps with no
         // loaded bitmap were skipped by the check above.
         Bitmap scaledStamp = Bitmap.createScaledBitmap(stamp.image.bitmap,stampWidth,stampHeight,false);
         canvas.drawBitmap(scaledStamp,stamp.bounds.left * actualWidth/pageBaseWidth, stamp.bounds.top* actualHeight/pageBaseHeight, stampPaint);
        }
     }
    }

     /**
      * Offers uri to other apps through a chooser, granting them read access; a failure shows the
      * exception message in a toast.
      */
     public final void shareFile(String type, Uri uri)
      {
        try {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType(type);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, "Share file via"));
        }
      catch (Exception e)
          {
           String message = e.getMessage();
           LayoutInflater inflater = getLayoutInflater();
           View toastLayout = inflater.inflate(R.layout.toast_layout,null);
           TextView toastText = toastLayout.findViewById(R.id.txtsms);
           toastText.setText(message);
           toastText.setTextColor(Color.WHITE);
           toastLayout.setPadding(5,5,5,1);
           Toast toast =  new Toast(PdfViewActivity.this);
           toast.setDuration(Toast.LENGTH_SHORT);
           toast.setView(toastLayout);
           toast.show();
          }
       }

   /**
    * Shows stroke width and colour pickers. The seek bar starts at the current strokeWidth; OK
    * copies the picked colour and width into penColor and strokeWidth and into the latest
    * rectangle and latest freehand stroke, then repaints.
    */
   public static void showStrokeDialog(PdfViewActivity activity)
     {
      final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      LayoutInflater inflater = activity.getLayoutInflater();
      View dialogView = inflater.inflate(R.layout.dialog_highlight_layout, null);
      builder.setView(dialogView);
      SeekBar strokeSeekBar = dialogView.findViewById(R.id.seekstrokewith);
      strokeSeekBar.setProgress(activity.strokeWidth);
      strokeSeekBar.setOnSeekBarChangeListener(new StrokeWidthSeekListener(activity));
      final CustomView colorPickerView =  dialogView.findViewById(R.id.colorPickerView);
      colorPickerView.dragListener=new ColorDragTarget(activity,colorPickerView);
      colorPickerView.selectionListener =new ColorSelectionListener(activity);
      DialogInterface.OnClickListener okListener =  (dialog, which) -> {
                                                                          dialog.dismiss();
                                                                          activity.penColor =  colorPickerView.getColorSelected();
                                                                          activity.strokeWidth = strokeSeekBar.getProgress();
                                                                          if(activity.shapeAnnots.size()>0)
                                                                            {
                                                                             // Only the last rectangle in the list changes,
                                                                             // whatever its page; shapeOpacity goes into it as
                                                                             // well.
                                                                             int index= activity.shapeAnnots.size()-1;
                                                                             PendingShape shape =  activity.shapeAnnots.get(index);
                                                                             shape.opacity =activity.shapeOpacity;
                                                                             shape.color =activity.penColor;
                                                                             shape.strokeWidth =activity.strokeWidth;
                                                                             activity.shapeAnnots.set(index, shape);
                                                                            }
                                                                          if(activity.freeHandStrokes.size()>0)
                                                                            {
                                                                              int index = activity.freeHandStrokes.size()-1;
                                                                              InkAnnotation stroke = activity.freeHandStrokes.get(index);
                                                                               // Only an editable stroke not yet committed takes
                                                                               // the new colour and width.
                                                                               if(stroke.editable && !stroke.committed)//inkAnnot
                                                                                 {
                                                                                  stroke.color = activity.penColor;
                                                                                  stroke.strokeWidth = activity.strokeWidth;
                                                                                 }
                                                                            }
                                                                          activity.pdfView.invalidate();
                                                                        } ;
      builder.setPositiveButton("OK", okListener);
      String cancel="Cancel";
      // Cancel puts strokeWidth back to the value captured here, undoing any change made to it
      // while the dialog was open; penColor is left as it was.
      int oldWidth = activity.strokeWidth;
      DialogInterface.OnClickListener cancelListener=  (dlg, which) -> { activity.strokeWidth = oldWidth; dlg.dismiss(); };
      builder.setNegativeButton(cancel, cancelListener);
      builder.create().show();
    }

   /**
    * Shows the viewer's popup menu in the mypopstyle theme; ViewMenuListener handles the chosen
    * items.
    */
   public static void showPopupMenu(PdfViewActivity activity, View view)
     {
      ContextThemeWrapper themedContext = new ContextThemeWrapper(activity, R.style.mypopstyle);
      PopupMenu popup = new PopupMenu(themedContext, view);
      popup.getMenuInflater().inflate(R.menu.popup_viewer, popup.getMenu());
      Menu menu = popup.getMenu();
      boolean nightMode = activity.nightMode;
      // The first item's title follows nightMode: nmode when it is off, dmode when it is on.
      menu.getItem(0).setTitle(activity.getString(!nightMode ? R.string.nmode : R.string.dmode));
      popup.setOnMenuItemClickListener(new ViewMenuListener(activity));
      popup.show();
     }

   @Override
   public void onBackPressed()
     {
        // The save runs only when dirty and at least one of these five lists has entries;
        // SaveAnnotationsTask runs on a worker thread and back handling goes on without waiting
        // for it.
        if((freeHandStrokes.size()>0 || shapeAnnots.size()>0 || freeTexts.size()>0 || markupsLayer.size()>0 || undoStack.size()>0) && dirty)
         {
          ExecutorService executor = Executors.newFixedThreadPool(1);
          executor.execute(new SaveAnnotationsTask(this));
          executor.shutdown();
         }
        // With a file open, the result carries the Uri string under "file" with read and write
        // grants before finishing; the dispatcher's back handling runs after that either way.
        if(fileUri!=null)
          {
           Intent resultIntent = new Intent();
           resultIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
           resultIntent.putExtra("file", fileUri.toString());
           setResult(RESULT_OK, resultIntent);
           finish();
          }
        getOnBackPressedDispatcher().onBackPressed();
    }

  // maps a PDF annotation rectangle to view coordinates
  public static PageBounds toPageRects(PdfViewActivity activity, PdfArray annotRect, float pageWidth, float pageHeight)
    {
     // annotRect follows the PDF Rect order lower-left x, lower-left y, upper-right x, upper-right
     // y, in points. x maps straight into base page space: 306 on a 612-point page gives 360 with
     // the default base width. The y values go through StringHelpers.computeOffset, and pdfRect
     // keeps the raw points.
     PageBounds pageBounds = new PageBounds();
     float left = (float) annotRect.getAsNumber(0).doubleValue();
     float bottom = (float) annotRect.getAsNumber(1).doubleValue();
     float right = (float) annotRect.getAsNumber(2).doubleValue();
     float top = (float) annotRect.getAsNumber(3).doubleValue();
     pageBounds.bounds = new RectF(activity.pageBaseWidth * left / pageWidth,
                                  StringHelpers.computeOffset(activity.pageBaseHeight, top, pageHeight, activity.pageBaseHeight),
                                  activity.pageBaseWidth * right / pageWidth,
                                  StringHelpers.computeOffset(activity.pageBaseHeight, bottom, pageHeight, activity.pageBaseHeight));
     pageBounds.pdfRect = new Rectangle(left, bottom, right, top);
     return pageBounds;
    }

  /**
   * Hit-tests a screen point against annotations of the shown page and returns a MarkerItem for
   * the first hit, or null. Lists are checked in a fixed order, boxes, strokes, text markups,
   * signatures, stamps, callouts, then free text, so an overlap resolves to the earlier list. The
   * x edges count as inside, the y edges do not.
   */
  public static MarkerItem findAnnotationAt(PdfViewActivity activity, float x, float y)
     {
        MarkerItem found;//being returned
        found=null;AnnotationType stampType= AnnotationType.STAM;
        try
        {
         // The point and every bounds compared with it are in base page space.
         PointF  pagePoint=activity.screenToPage(x,y);
         if(activity.boxAnnots.size()>0)
            for(HighlightAnnotation r:activity.boxAnnots)
            {
             float left=r.bounds.left,top=r.bounds.top,right=r.bounds.right,bottom=r.bounds.bottom;
             if(pagePoint.x>=left && pagePoint.x<=right && pagePoint.y>top && pagePoint.y<bottom )
             {
              if(r.page==activity.currentPage)
               {
                found=new MarkerItem();
                found.bounds=r.bounds;
                found.pageIndex=r.page;
                found.typeCode = AnnotationType.RECT.typeCode;//rect
                // listIndex records the list index that undoLast removes by.
                found.listIndex=activity.boxAnnots.indexOf(r);
                found.pdfRect =r.pdfRect;
                return found;
                }
               }
            }
         if(activity.freeHandStrokes.size()>0)
             for(InkAnnotation r:activity.freeHandStrokes)
             {
              float left=r.bounds.left,top=r.bounds.top,right=r.bounds.right,bottom=r.bounds.bottom;
              if(pagePoint.x>=left && pagePoint.x<=right && pagePoint.y>top && pagePoint.y<bottom )
               {
                if(r.page==activity.currentPage)
                {
                 found=new MarkerItem();
                 found.bounds=r.bounds;found.pageIndex=r.page;
                 found.typeCode = AnnotationType.FREE_HAND.typeCode;//ink
                 found.listIndex=activity.freeHandStrokes.indexOf(r);
                 found.pdfRect =r.pdfRect;
                 return found;
                 }
                }
             }
      if(activity.textMarkups.size()>0)
           for(DrawingState r:activity.textMarkups)
           {
            float left=r.bounds.left,top=r.bounds.top,right=r.bounds.right,bottom=r.bounds.bottom;
            if(pagePoint.x>=left && pagePoint.x<=right && pagePoint.y>top && pagePoint.y<bottom )
             {
              if(r.page==activity.currentPage)
               {
                found=new MarkerItem();
                found.bounds=r.bounds;found.pageIndex=r.page;
                // textMarkups hits carry TXT, so undoLast removes them from textMarkups.
                found.typeCode = AnnotationType.TXT.typeCode;
                found.pdfRect =r.pdfRect;
                found.listIndex=activity.textMarkups.indexOf(r);
                return found;
               }
              }
            }
     if(activity.inkSigns.size()>0)
       for (InkAnnotation r : activity.inkSigns)
        {
         float left = r.bounds.left, top = r.bounds.top, right = r.bounds.right, bottom = r.bounds.bottom;
         if (pagePoint.x >= left && pagePoint.x <= right && pagePoint.y > top && pagePoint.y < bottom)
          {
           if (r.page == activity.currentPage)
            {
              found = new MarkerItem();
              found.bounds = r.bounds;
              found.pageIndex = r.page;
              found.typeCode = AnnotationType.INKSIGN.typeCode;//ink
              found.listIndex = activity.inkSigns.indexOf(r);
              found.pdfRect = r.pdfRect;
              return found;
             }
           }
          }
       if(activity.stampAnnots.size()>0)
        for(ImageState r:activity.stampAnnots)
         {
          float left=r.bounds.left,top=r.bounds.top,right=r.bounds.right,bottom=r.bounds.bottom;
          if(pagePoint.x>=left && pagePoint.x<=right && pagePoint.y>top && pagePoint.y<bottom )
           {
            if(r.page==activity.currentPage)
             {
              found=new MarkerItem();
              found.bounds=r.bounds; found.pageIndex=r.page;
              found.typeCode = stampType.typeCode;//stamp
              found.listIndex=activity.stampAnnots.indexOf(r);
              found.pdfRect =r.pdfRect;
              return found;
             }
          }
        }
        if(activity.callouts.size()>0)
         for(FreeTextItem r:activity.callouts)
          {
           float left=r.bounds.left,top=r.bounds.top,right=r.bounds.right,bottom=r.bounds.bottom;
           if(pagePoint.x>=left && pagePoint.x<=right && pagePoint.y>top && pagePoint.y<bottom )
           {
            if(r.page==activity.currentPage)
             {
              found=new MarkerItem();
              found.bounds=r.bounds;
              found.pageIndex=r.page;
              // Callouts share the stamp code; undoLast tells them apart from stamps by listIndex
              // and by pdfRect identity.
              found.typeCode = stampType.typeCode;//stamp
              found.listIndex=activity.callouts.indexOf(r);
              found.pdfRect =r.pdfRect;
              return found;
            }
          }
        }
       if(activity.freeTexts.size()>0)
        for(FreeTextItem r:activity.freeTexts)
         {
          float left=r.bounds.left,top=r.bounds.top,right=r.bounds.right,bottom=r.bounds.bottom;
          if(pagePoint.x>=left && pagePoint.x<=right && pagePoint.y>top && pagePoint.y<bottom )
            {
             if(r.page==activity.currentPage)
              {
               found=new MarkerItem();
               found.bounds=r.bounds;
               found.pageIndex=r.page;
               found.typeCode = AnnotationType.FREETXT.typeCode;//free_text
               found.listIndex=activity.freeTexts.indexOf(r);
               found.pdfRect =r.pdfRect;
               return found;
             }
           }
        }
       }
     catch(Exception ex){ex.printStackTrace();}
     // Each hit returns at once, so reaching this line means no hit or an exception, and found is
     // null either way.
     return found;
  }

  /**
   * Identifies the language of sample with ML Kit; SuccessCallback and UnsupportedErrorCallback
   * both run on the main thread and receive the sample.
   */
  public static void identifyLanguage(PdfViewActivity activity,String sample)
     {
      Task<String> task = LanguageIdentification.getClient().identifyLanguage(sample);
      SuccessCallback onSuccess = new SuccessCallback(activity, sample);
      task.addOnSuccessListener(TaskExecutors.MAIN_THREAD, onSuccess);
      UnsupportedErrorCallback onFailure = new UnsupportedErrorCallback(activity, sample);
      task.addOnFailureListener(TaskExecutors.MAIN_THREAD, onFailure);
    }

    /**
     * Adds a free-text item at the touch-down point with the font mapped to lang. Width and line
     * height come from a default Paint plus 4.5, truncated; the right edge then sits width + 10
     * from the left and the box is lineHeight + 10 tall per line, so two lines with a lineHeight
     * of 16 make it 52 tall.
     */
    public static void addFreeText(PdfViewActivity activity,String lang,String text)
     {
      FreeTextItem item=new FreeTextItem(text);
      String font=activity.fontByLang.get(lang);
      item.fontName= font==null ? "calibri.ttf" : font;
      PointF pt = activity.screenToPage(activity.downX,activity.downY);
      Paint paint=new Paint();
      float ascent = -paint.ascent();
      int width = (int) (paint.measureText(item.text) + 4.5f);
      int lineHeight = (int) (paint.descent() + ascent + 4.5f);
      RectF rect = new RectF(pt.x, pt.y,pt.x + width, pt.y + lineHeight);
      // bounds is the same RectF object as rect, so the writes below change both.
      item.bounds=rect;item.bounds.right=item.bounds.left+width +10;
      String[] lines = text.split("\n");
      item.bounds.bottom = item.bounds.top +(lineHeight+10)*lines.length;
      item.page =activity.currentPage;
      item.color=activity.penColor;
      activity.freeTexts.add(item);
      // isNew makes drawAnnotations load the font and lets undoLast in add-text mode remove the
      // item.
      item.isNew=true;
      activity.dirty=true;
      activity.pdfView.invalidate();
    }

 /**
  * Turns the selected, unconsumed text boxes into one text markup. A box joins the current line
  * while its rect.getTop() equals that of the line's first box. Each line whose trimmed text is longer
  * than one character becomes an AnnotationBounds. The union of those lines becomes the markup's
  * pdfRect and bounds.
  */
 public final void groupSelectedText()
  {
   ArrayList<AnnotationBounds> lineRects = new ArrayList<AnnotationBounds>();
   TextChunk lineStart=null, firstBox=null;
   String text="";float maxRight=0,minLeft=0,maxTop=0,minBottom=0;
   TextChunk lastBox=null;
   for(ShapeSettings box:textBoxes)
    {
     // consumed keeps a box from joining two markups; undoLast's select branch clears it again.
     if(box.selected && !box.consumed)
      {
       box.consumed=true;
       if(lineStart==null)
          {lineStart=box.chunk;
           minLeft=lineStart.rect.getLeft();
           minBottom=lineStart.rect.getBottom();
           firstBox=lineStart;
          }
       TextChunk current=box.chunk;
       // Boxes with the same top as lineStart extend the current line's text.
       if(current.rect.getTop()==lineStart.rect.getTop())
            {
              text=StringHelpers.newBuilder(text).append(current.text).toString();
              lastBox=current;
            }
       else
           {
            // A line of one visible character or less is dropped, though its box stays consumed.
            if(text.trim().length()>1)
             {
              AnnotationBounds r =new AnnotationBounds();//only has pdfRect
              if(maxRight<lastBox.rect.getRight())
                 maxRight =lastBox.rect.getRight();
              // When lastBox is still the first selected chunk, the right edge comes from
              // lineStart, otherwise from lastBox.
              float right=(lastBox==firstBox ? lineStart.rect : lastBox.rect).getRight();
              r.pdfRect=new Rectangle(lineStart.rect.getLeft(),lineStart.rect.getBottom(),right,lineStart.rect.getTop());
              if(maxRight<lineStart.rect.getRight())
                    maxRight=lineStart.rect.getRight();
              if(minLeft>r.pdfRect.getLeft())
                    minLeft=r.pdfRect.getLeft();
              if(maxTop<r.pdfRect.getTop())
                    maxTop=r.pdfRect.getTop();
              if(minBottom>r.pdfRect.getBottom())
                    minBottom=r.pdfRect.getBottom();
              lineRects.add(r);
             }
            // The box that broke the line starts the next one with its own text.
            lineStart=box.chunk;lastBox=lineStart;//re-initialize line start
            text=lineStart.text;
           }
        }
      }
     // The loop never closes the last line, so it is closed here; its length test counts spaces,
     // unlike the trimmed test inside the loop.
     if(lineStart!=null && lastBox!=null)
      {
       //last textBoxes items of lines in text
       if(text.length()>1)
       { AnnotationBounds r =new AnnotationBounds();//only has pdfRect
         if(maxRight<lastBox.rect.getRight())
                 maxRight =lastBox.rect.getRight();
         float right=(lastBox==firstBox ? lineStart.rect : lastBox.rect).getRight();
         r.pdfRect=new Rectangle(lineStart.rect.getLeft(),lineStart.rect.getBottom(),right,lineStart.rect.getTop());
         lineRects.add(r);
         if(minLeft>r.pdfRect.getLeft())
              minLeft=r.pdfRect.getLeft();
         if(maxTop<r.pdfRect.getTop())
             maxTop=r.pdfRect.getTop();
         if(minBottom>r.pdfRect.getBottom())
             minBottom=r.pdfRect.getBottom();
        }
       DrawingState textMarkup = new DrawingState();
       textMarkup.page=lineStart.pageIndex; textMarkup.color =penColor;
       // markupType picks the kind that drawAnnotations matches against the MarkupType values;
       // penColor is the colour.
       textMarkup.markupType =markupType;
       textMarkup.items =lineRects;
       // pdfRect spans all kept lines in PDF points with 10 points extra below. bounds converts it
       // to base page space with y flipped: a maxTop of 700 on a 792-point page with base height
       // 1300 gives a top of about 151.
       textMarkup.pdfRect = new Rectangle(minLeft,minBottom-10,maxRight,maxTop);
       textMarkup.bounds = new RectF( (minLeft*pageBaseWidth/lineStart.pageWidth),pageBaseHeight-(maxTop*pageBaseHeight/lineStart.pageHeight),
              (maxRight*pageBaseWidth/lineStart.pageWidth),pageBaseHeight-(minBottom*pageBaseHeight/lineStart.pageHeight));
       // The page comes from the first chunk's pageIndex, and drawAnnotations matches markupsLayer
       // pages against currentPage + 1.
       markupsLayer.add(textMarkup);
     }
 }

 /**
  * Converts a screen point on the overlay to a point on the shown page at zoom 1, the space the
  * class stores as base page space. Scroll offsets are removed and the zoom divided out, so screen
  * x 300 with x offset -100 at zoom 2 gives 200; the page's offset along the scroll axis and its
  * offset across it are then subtracted. pdfFile is dereferenced, so a document must be loaded.
  */
 public final PointF screenToPage(float screenX, float screenY)
    {
      float x = (screenX - pdfView.getCurrentXOffset()) / pdfView.zoom;
      float y = (screenY - pdfView.getCurrentYOffset()) / pdfView.zoom;
      if (pdfView.swipeVertical)
        {x = x-pdfView.pdfFile.secondaryOffset(currentPage,1);
         y = y-pdfView.pdfFile.pageOffset(currentPage,1);
        }
      else
        {x = x-pdfView.pdfFile.pageOffset(currentPage,1);
         y = y-pdfView.pdfFile.secondaryOffset(currentPage,1);
        }
      return new PointF(x, y);
  }

  /**
   * Rebuilds textSegments from the lines of pdfViewStates that contain searchQuery, ignoring case.
   * Boxes with equal rect.getTop() form one line. An empty list makes get(0) throw.
   */
  public void collectSearchHits(List<TextChunk> pdfViewStates,String searchQuery)
   {
    textSegments.clear();
    String text="";
    TextChunk lineStart =pdfViewStates.get(0);TextChunk lastBox=null;
    for (TextChunk box : pdfViewStates)
       {
        if( box.rect.getTop()==lineStart.rect.getTop())
          {
           text=StringHelpers.newBuilder(text).append(box.text).toString();
           lastBox=box;
           continue;
          }
        // A line is closed when a box with a different top arrives; it counts as a hit when its
        // trimmed text is not empty and contains the query, ignoring case. Left and right come
        // from the line's first and last box as fractions of page width, so a left of 72 on a
        // 612-point page gives about 0.118.
        if(!text.trim().equals("") && text.toLowerCase().contains(searchQuery.toLowerCase()))
          {
           float pageWidth = lineStart.pageWidth; float pageHeight = lineStart.pageHeight;
           TextChunk hit=new TextChunk();
           hit.rect.setLeft(lineStart.rect.getLeft()/pageWidth);hit.rect.setRight(lastBox.rect.getRight()/pageWidth);
           hit.rect.setTop(lineStart.rect.getTop()/pageHeight);hit.rect.setBottom(lineStart.rect.getBottom()/pageHeight);
           hit.pageIndex = lineStart.pageIndex;
           textSegments.add(hit);
          }
        text =box.text; lineStart=box; lastBox=box;
        }//end of foreach
     // last line
     float pageWidth = lineStart.pageWidth; float pageHeight = lineStart.pageHeight;
     // The loop never closes the final line, so the same test runs on it here.
     TextChunk hit=new TextChunk();
     hit.rect.setLeft(lineStart.rect.getLeft()/pageWidth);hit.rect.setRight(lastBox.rect.getRight()/pageWidth);
     hit.rect.setTop(lineStart.rect.getTop()/pageHeight);hit.rect.setBottom(lineStart.rect.getBottom()/pageHeight);
     hit.pageIndex = lineStart.pageIndex;
     if(!text.trim().equals("") && text.toLowerCase().contains(searchQuery.toLowerCase())) textSegments.add(hit);
    }

  /**
   * Adds one ShapeSettings per chunk with bounds in base page space, y flipped: a top of 700 on a
   * 792-point page with base height 1300 lands at about 151. It appends without clearing
   * textBoxes.
   */
  public void loadTextBoxes(List<TextChunk> results)
   {
    for (TextChunk area : results)
       {
        RectF bounds = new RectF((area.rect.getLeft()/ area.pageWidth)*pageBaseWidth, pageBaseHeight-(area.rect.getTop()/area.pageHeight)*pageBaseHeight,
                (area.rect.getRight()/area.pageWidth)* pageBaseWidth,
                pageBaseHeight-(area.rect.getBottom()/area.pageHeight)*pageBaseHeight);
        ShapeSettings textBox = new ShapeSettings();
        textBox.selectedPage =area.selectedPage;
        // page is the chunk's pageIndex, which undoLast compares with currentPage + 1.
        textBox.color=penColor; textBox.page=area.pageIndex;
        textBox.bounds=bounds;
        textBox.chunk = area;
        textBoxes.add(textBox);
        }
    }

    /**
     * Undoes one change and reports whether the views need repainting. A selected annotation is
     * removed first and pushed on undoStack; then the active tool decides: rect mode drops the
     * last rectangle, draw mode the last stroke, add-text mode the last free text when isNew, and
     * select mode clears the selection. More than one of these can apply in a single call.
     */
    public final boolean undoLast()
     {
      MarkerItem selection;
      boolean result=false;
      if(selectedAnnot!=null)
        {
         selection= selectedAnnot;
         if(selection.typeCode==AnnotationType.RECT.typeCode )
            if(boxAnnots.size()>0)
              {
               // listIndex is an int, so remove(int) takes it as an index. It is the position
               // findAnnotationAt found, and it only matches while that list is unchanged.
               boxAnnots.remove(selectedAnnot.listIndex);
               result=true;
              }
         if(selection.typeCode== AnnotationType.FREE_HAND.typeCode)
            if(freeHandStrokes.size()>0)
               {
                freeHandStrokes.remove(selectedAnnot.listIndex);result=true;
               }
         if(selection.typeCode== AnnotationType.INKSIGN.typeCode)
           {
            if(inkSigns.size()>0)
              {inkSigns.remove(selectedAnnot.listIndex); result=true;
              }
           }

         if(selection.typeCode== AnnotationType.TXT.typeCode)
           if(textMarkups.size()>0)
               {
                 textMarkups.remove(selectedAnnot.listIndex);result=true;
               }
       if(selection.typeCode== AnnotationType.FREETXT.typeCode)
           if(freeTexts.size()>0)
               {
                freeTexts.remove(selectedAnnot.listIndex);result=true;
               }
       if(selection.typeCode==AnnotationType.STAM.typeCode)
        {
         // Stamps and callouts share STAM, so the item at listIndex must still be the same pdfRect
         // object, compared by reference, before either list loses it.
         if(stampAnnots.size()>selection.listIndex && stampAnnots.get(selection.listIndex).pdfRect==selection.pdfRect)
           {
            stampAnnots.remove(selectedAnnot.listIndex);
            result=true;
           }
         else if(callouts.size()>selection.listIndex && callouts.get(selection.listIndex).pdfRect==selection.pdfRect)
           {
            callouts.remove(selectedAnnot.listIndex); result=true;
           }
        }
    // Only a successful removal clears selectedAnnot; otherwise it stays set for the tool branches
    // below.
    if(result) {selection.removed = true;undoStack.add(selection); selectedAnnot=null; }
    }
     if(rectMode)
      {
       if(shapeAnnots.size()>0)
        {
         shapeAnnots.remove(shapeAnnots.size()-1);
         drawingView.drawing=false;
         result=true;
        }
       }
     if(drawMode)
       {
        if(freeHandStrokes.size()>0)
          {
            // Drops the last stroke and, when a freehand selection is still set, the stroke at its
            // index as well.
            freeHandStrokes.remove(freeHandStrokes.size()-1);
            if(selectedAnnot!=null)
             if(selectedAnnot.typeCode== AnnotationType.FREE_HAND.typeCode)
               freeHandStrokes.remove(selectedAnnot.listIndex);
            result=true;
          }
        }
      if(addTextMode)
       {
        if(freeTexts.size()>0)
          {
           FreeTextItem lastText=freeTexts.get(freeTexts.size()-1);
           // A free text not flagged isNew stays in the list, yet result is still true.
           if(lastText.isNew) //new
             freeTexts.remove(lastText);
           drawingView.drawing =false;
           result=true;
          }
       }
    if(selectMode)
        {
         for(ShapeSettings box :textBoxes)
          { //deletions
           boolean delete=false;
           // A box is unselected when its vertical span overlaps the drag band and it is on the
           // shown page counted from 1; consumed is cleared so it can be grouped again.
           if (selectionStart != null && box.bounds.bottom > selectionStart.y && selectionEnd.y > box.bounds.top)
            delete = true;
           if(box.selected && delete && box.page==currentPage+1)
              {
               box.selected=false;box.consumed=false;
              }
            }
         // Markups of the shown page whose top is at or below the drag start are removed; the
         // for-each walks a snapshot, so removing inside it is allowed. Select mode always reports
         // true.
         for(DrawingState markup: markupsLayer)
            if (selectionStart != null && markup.bounds.top >=(selectionStart.y) && markup.page==(currentPage+1))
                markupsLayer.remove(markup);
         result=true;
         selectionStart=null;
        }
      return result;
     }

    @Override
    public void onStop()
        {
         super.onStop();
         // Stores currentPage, 0-based, under the Uri string, which onCreate reads back as
         // lastPage. A count of zero means no row yet, so one is inserted; otherwise the existing
         // row is updated.
         String fileName = fileUri.toString();
         String[] columns = {"filename"};
         boolean rowExists=true;
         String[] args = {fileName};
         SQLiteDatabase readDb = dbHelper.getReadableDatabase();
         Cursor cursor = readDb.query("tblfilespa", columns, "filename=?", args, null, null, null);
         if(cursor!=null)
           {
            if(cursor.getCount()>0) cursor.close();
            else {rowExists=false; cursor.close();}
           }
         else
           {
            Log.e("row=", "bexist");
            rowExists=false;
           }
         readDb.close();
         if(!rowExists)
          {
           try
             {
              SQLiteDatabase db = dbHelper.getWritableDatabase();
              ContentValues values = new ContentValues();
              values.put("filename", fileUri.toString());
              values.put("lpv", currentPage);
              db.insert("tblfilespa", null, values);
              db.close();
             }
          catch(Exception ex){ex.printStackTrace();
                              Log.e("errror=",""+ex.getMessage());
                             }
           }
    else
        {
          SQLiteDatabase db = dbHelper.getWritableDatabase();
          ContentValues values = new ContentValues();
          values.put("lpv", currentPage);
          db.update("tblfilespa", values, "filename=?", new String[]{fileUri.toString()});
          db.close();
        }
    }

    /**
     * Shows the progress bar only while a search is active, then runs RenderTask for pageNum and
     * searchTerm on a fresh single-thread executor.
     */
    public final void searchPageAsync(int pageNum,String searchTerm)
    {
     if(searchActive) progressBar.setVisibility(View.VISIBLE);
     ExecutorService executorService = Executors.newFixedThreadPool(1);
     executorService.execute(new RenderTask(this,pageNum,searchTerm));
     executorService.shutdown();
    }

 /**
  * Loads the text of the shown page on a worker thread unless loadedPages already records it under
  * its 1-based number.
  */
 public final void extractPageText()
   {
      if(loadedPages.size()<=0 || !loadedPages.containsKey(currentPage + 1))
       {
       ExecutorService executor = Executors.newFixedThreadPool(1);
       executor.execute(new Runnable() {
        @Override
          public void run()
           {
            try
              {
               // The worker reads currentPage when it runs, not when it was queued. The page is
               // marked loaded only after load returns, so a page whose load threw is tried again
               // on the next call.
               PageTextLoader textLoader = new PageTextLoader(fileUri,PdfViewActivity.this,password);
               textLoader.load(pdfDocument,currentPage + 1);
               loadedPages.put(currentPage + 1, Boolean.TRUE);
              }
            catch (Exception ex)
                  {ex.printStackTrace();}
          }
        });
       executor.shutdown();
       }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
      {
       super.onSaveInstanceState(outState);
       // The key "lpagenum" carries the 0-based currentPage and "savepwd" the password for a
       // recreated activity.
       outState.putInt("lpagenum",currentPage);
       outState.putString("savepwd",password);
      }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
      {
        super.onRestoreInstanceState(savedInstanceState);
        // The restored page replaces the one onCreate read from the database and becomes the
        // defaultPage of a later loadDocument call.
        lastPage=savedInstanceState.getInt("lpagenum");
        password =savedInstanceState.getString("savepwd");
      }

    @Override
    public void onResume()
      {
        super.onResume();
        // onStart also increments the counter, so a start followed by a resume adds 2.
        MainActivity.launchCount++;
        if(fileUri!=null && pdfView!=null)
         {
         // A new PageTouchListener replaces the overlay's listener on each resume, once a file Uri
         // is known.
         drawingView.setOnTouchListener(new PageTouchListener());
         }
    }

    @Override
    public void onStart()
     {
       super.onStart();
       MainActivity.launchCount++;
     }

    /**
     * Writes one rectangle as an iText Square annotation on its page. The corners come from the
     * stored percentages: leftPercent 25 on a 612-point page gives x 153, and the y values go
     * through StringHelpers.computeOffset with the percentage, the page height and 100. The border
     * width is half the stroke width, 8 giving 4, the annotation carries the print flag, and
     * shape.page + 1 turns the 0-based page into iText's 1-based number.
     */
    public  void writeShapeAnnot(PendingShape shape, float pageHeight, float pageWidth, PdfStamper writer)
     {
     Rectangle box =
                   new Rectangle( shape.leftPercent * pageWidth / 100,
                                  StringHelpers.computeOffset(shape.bottomPercent, pageHeight, 100, -5 + pageHeight),
                                  shape.rightPercent * pageWidth / 100,
                                  StringHelpers.computeOffset(shape.topPercent, pageHeight, 100, pageHeight));
         PdfAnnotation rectAnnot = new PdfAnnotation(writer.getWriter(),box);
         rectAnnot.put(PdfName.SUBTYPE,PdfName.SQUARE);
         BaseColor color = new BaseColor(shape.color);
         rectAnnot.setColor(color);
         int printFlag = PdfAnnotation.FLAGS_PRINT;
         rectAnnot.setFlags(printFlag);
         rectAnnot.put(PdfName.BS,new PdfBorderDictionary(shape.strokeWidth / 2.0f, 0, null));
         writer.addAnnotation(rectAnnot, shape.page+1);
      }

    /**
     * typeCode is stored in MarkerItem.typeCode and compared in undoLast, so the codes must stay
     * distinct.
     */
    public enum AnnotationType
     {
      RECT(0),
      FREE_HAND(1),
      TXT(2),
      FREETXT(3),
      /**
       * Also used for callouts in findAnnotationAt; undoLast then uses listIndex and pdfRect to
       * decide which list the item came from.
       */
      STAM(4),
      INKSIGN(5);

      public final int typeCode;

      AnnotationType(int typeCode)
        {
         this.typeCode = typeCode;
        }
     }
 }
