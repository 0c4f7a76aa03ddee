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
import android.os.Build;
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

import androidx.appcompat.app.AlertController;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import app.pdf.AnnotationBounds;
import app.pdf.CancelClickListener2;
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
import app.pdf.PageSeekListener;
import app.pdf.PageTextLoader;
import app.pdf.PasswordLoadCallback;
import app.pdf.PdfActivityHolder;
import app.pdf.PdfViewCallback;
import app.pdf.PdfViewCallbacks;
import app.pdf.PdfViewCustomizer;
import app.pdf.PdfViewState;
import app.pdf.PendingShape;
import app.pdf.PointScale;
import app.pdf.RectPair;
import app.pdf.RenameOkListener;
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
import b.a0.t;
import b.b.k.g;
import b.b.k.j;
import b.b.o.v0;
import app.codec.writer.d6;
import app.codec.writer.e5;
import app.codec.writer.f5;
import app.codec.writer.n7;
import app.codec.writer.r7;
import app.codec.writer.w5;
import c.c.b.b.k.d0;
import c.c.b.b.k.i;
import c.c.b.c.g0.o;
import c.c.e.b.a.b.c_2;
import c.d.b.i0;
import c.d.b.u0.d_2;
import c.d.b.u0.l;
import c.d.b.w0.b4;
import c.d.b.w0.d3;
import c.d.b.w0.g2;
import c.d.b.w0.m3;
import c.d.b.w0.r0;
import c.d.b.w0.t0;
import c.d.b.w0.y0;

import com.garsano.reader_scanner.colorview.CustomView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.mlkit.nl.languageid.internal.LanguageIdentifierImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Viewer activity for one PDF, with an editing overlay. Annotations are kept per type in
 * CopyOnWriteArrayList fields, so loops can remove entries while iterating over a snapshot.
 */
public class PdfViewActivity extends j
                                             implements ScanCallback {

    public PDFView pdfView;
    public d3 pdfDocument ;
    public PDFView.Configurator pendingLoad;
    /**
     * currentPage is 0-based. lastPage is the page to open, read from tblfilespa or from restored
     * state.
     */
    public int currentPage = 0, lastPage=0;
    public Uri fileUri;
    public ProgressBar progressBar ;
    public TextView label ;
    public EditText pageNumInput ;
    public HashMap<Integer, Boolean> loadedPages ;
    public FileDatabase dbHelper ;
    /**
     * An empty password means none, and loadDocument branches on it.
     */
    public String password ="";
    public final List<PdfViewState> textSegments= new CopyOnWriteArrayList<>();
    public String searchQuery ="",fileTitle="";
    public SearchView searchView ;
    public boolean searchActive=false, searchFresh=true;
    public FloatingActionButton fab, fab1 ,fab2, fab3;
    public Animation fabOpen, fabClose, rotateClock, rotateAntiClock;
    public TextView txt1, txt2, txt3 ;
    public Boolean isOpen = false;
    public boolean dirty=false, copyMode =false;
    public List<PendingShape>shapeAnnots=new CopyOnWriteArrayList<>();
    public float downX=0,downY=0, upX=0,upY=0;
    public int nans=0,totalToSave=0, pColor= Color.RED,  txtOpacity=200;
    public int strokeWidth=8;
    public List<InkAnnotation>freeHandStrokes=new CopyOnWriteArrayList<>();
    public InkAnnotation currentStroke;
    public final List<HighlightAnnotation>boxAnnots=new CopyOnWriteArrayList<>();
    /**
     * All overlay coordinates are scaled to this base size, and percentages are taken against
     * these values.
     */
    public float pageBaseWidth=720,pageBaseHeight=1300;
    public ImageButton drawButton, highlightButton, selectTextButton, clearButton,colorButton,addTextButton ;
    public DrawingView drawingView;
    public boolean drawMode=false, rectMode=false, selectMode=false, editBarVisible =false;
    public PointF selectionStart, selectionEnd ;
    public final List<ShapeSettings>textBoxes=new CopyOnWriteArrayList<>();
    public final List<DrawingState> textMarkups=new CopyOnWriteArrayList<>();
    public int markupColor=0;
    public TextView fileNameView;
    public Snackbar markupSnackbar;
    public MarkerItem selectedAnnot;
    public final List<MarkerItem>undoStack=new ArrayList<>();
    public final List<DrawingState>markupsLayer=new CopyOnWriteArrayList<>();
    public final List<FreeTextItem>freeTexts=new CopyOnWriteArrayList<>();
    public boolean addTextMode=false;
    public final HashMap<String,String>fontByLang=new HashMap<>();
    public final List<ImageState>stampAnnots =new CopyOnWriteArrayList<>();
    public final List<FreeTextItem>callouts=new CopyOnWriteArrayList<>();
    public final List<InkAnnotation>inkSigns=new CopyOnWriteArrayList<>();
    public boolean autoSave=false;

    @Override
    public void onCreate(Bundle savedInstanceState)
        {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.activity_pdf_view);
         Toolbar toolbar = findViewById(R.id.toolbar);
         if (toolbar != null)
            {
              y(toolbar);
              try
               {
                v().m( true);
               }
              catch(NullPointerException ex)
               {
                 ex.printStackTrace();
               }
            }
         label=findViewById(R.id.lbl);
         loadedPages=new HashMap<>();
         progressBar=findViewById(R.id.progress);
         dbHelper = new FileDatabase(this);
         pdfView=findViewById(R.id.pdfView);
         pageNumInput=findViewById(R.id.txtInputPageNum);
         drawingView=findViewById(R.id.drawview);
         fileNameView=findViewById(R.id.txtfilename);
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
         addTextButton.setOnClickListener(new View.OnClickListener()
           {
            @Override
            public void onClick(View v)
            {
             if(drawingView.getVisibility()!= View.VISIBLE)
                drawingView.setVisibility(View.VISIBLE);
             // Switching add-text on turns the other modes off, so a single mode drives
             // PageTouchListener.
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
                   markupSnackbar.a(3);
              }
             else
              {
                addTextButton.setImageResource(R.drawable.ic_baseline_text_fields_24);
                addTextMode =false;
              }
            }
        });
        highlightButton.setOnClickListener(new View.OnClickListener()
          {
           @Override
           public void onClick(View v)
           {
            // With no document loaded there is no page to map touches onto, so the button does
            // nothing.
            if (pdfView.pdfFile==null) return;//empty pdf
            if(drawingView.getVisibility()!= View.VISIBLE)
                     drawingView.setVisibility(View.VISIBLE);
            // Like the other mode buttons, switching this mode on turns the rest off.
            if(!rectMode)
              {
               highlightButton.setImageResource(R.drawable.ic_baseline_check_box_outline_sel24);
               rectMode =true;
               drawButton.setImageResource(R.drawable. ic_baseline_draw_24);
               selectTextButton.setImageResource(R.drawable.ic_baseline_select_all_24);
               drawMode= false; selectMode =false;
               copyMode=false;
               if(markupSnackbar!=null)
                  markupSnackbar.a(3);
              }
             else
              {
               highlightButton.setImageResource(R.drawable.ic_baseline_check_box_outline24);
               rectMode =false;
              }
           }
        });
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
                    drawMode= false; rectMode=false;
                    drawingView.drawing=false;
                    // -2 is Snackbar's indefinite length. It stays the timeout unless the bar's
                    // duration is something else.
                    int timeout = -2;
                    // The bar is built once and reused. The markup button layout is inserted at
                    // index 0, and the default message view is hidden.
                    if(markupSnackbar==null)
                     {
                          markupSnackbar =Snackbar.h(drawingView,"",-2);
                          FrameLayout snackbarView = (Snackbar.SnackbarLayout) markupSnackbar.c_4;
                          TextView snackbarTextView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
                          if (snackbarTextView != null)
                             snackbarTextView.setVisibility(View.INVISIBLE);
                          LayoutInflater mInflater = PdfViewActivity.this.getLayoutInflater();
                          View parentLayout = mInflater.inflate(R.layout.dialog_markup_layout,null);
                          ImageButton handButton =  parentLayout.findViewById(R.id.bthili);
                          handButton.setOnClickListener(new HighlightClickListener(PdfViewActivity.this));
                          ImageButton thrButton= parentLayout.findViewById(R.id.btstrikethr);
                          thrButton.setOnClickListener(new StrikeoutClickListener(PdfViewActivity.this));
                          ImageButton undButton = parentLayout.findViewById(R.id.btunderline);
                          undButton.setOnClickListener(new UnderlineClickListener(PdfViewActivity.this));
                          ImageButton copyBtn=parentLayout.findViewById(R.id.btcopy);
                          copyBtn.setOnClickListener(new CopyClickListener(PdfViewActivity.this));
                          snackbarView.setPadding(0, 0, 0, 10);
                          snackbarView.addView(parentLayout, 0);
                          // A fixed height of 400 pixels leaves room for the inflated button row.
                          snackbarView.getLayoutParams().height=400;
                          markupSnackbar=markupSnackbar;
                     }
                    // show the markup bar through the snackbar manager
                    Snackbar snackbar = markupSnackbar;
                    o manager = o.b();
                    int duration = snackbar.e;
                    if (duration != -2)
                       timeout = Build.VERSION.SDK_INT >= 29 ? snackbar.r.getRecommendedTimeoutMillis(duration, 3) : duration;
                    o.b_2 managerCallback = snackbar.o_2;
                    // The lock on manager.a is held for the whole update, so no other caller
                    // changes its state halfway.
                    synchronized (manager.a)
                      {
                       if (manager.c(managerCallback))
                         {
                          manager.c.b = timeout;
                          manager.b.removeCallbacksAndMessages(manager.c);
                          manager.g(manager.c);
                         }
                       else
                         {
                          if (manager.d(managerCallback))
                             manager.d.b = timeout;
                          else
                             manager.d = new o.c_2(timeout, managerCallback);
                          if (manager.c == null || !manager.a(manager.c, 4))
                            {
                             manager.c = null;
                             manager.h();
                            }
                         }
                      }
                  }
                else
                  {
                    selectTextButton.setImageResource(R.drawable.ic_baseline_select_all_24);
                    selectMode =false;
                  }
            }
         });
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
                selectMode =false; drawingView.drawing=false;
                copyMode=false;
                 if(markupSnackbar!=null)
                    markupSnackbar.a(3);
               }
             else
               {
                drawButton.setImageResource(R.drawable. ic_baseline_draw_24);
                drawMode = false;
               }
            }
        });
       Intent intent = getIntent();
       action = intent.getAction();type=intent.getType();
       if (action != null && action.equals("com.garsano.ilovepdf_viewlistaction"))
         {
          fileUri = Uri.parse(intent.getStringExtra("fpath"));
          fileTitle = b.n.a.a_2.c(PdfViewActivity.this, fileUri).d();
          if(fileTitle ==null) fileTitle ="";
         }
       else if (action != null && action.equals("viewpdf"))
        {
         fileUri = Uri.parse(intent.getStringExtra("uri"));
         fileTitle = b.n.a.a_2.c(PdfViewActivity.this, fileUri).d();
          if(fileTitle ==null) fileTitle ="";
        }
       else
        {
          String actionName = intent.getAction();
          if (Intent.ACTION_VIEW.equals(actionName) && type!=null && type.endsWith("pdf"))
             fileUri = Uri.parse(intent.getStringExtra("uri"));
          else if (Intent.ACTION_SEND.equals(actionName) && type!=null && type.endsWith("pdf"))
                   fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
          fileTitle = b.n.a.a_2.c(PdfViewActivity.this, fileUri).d();
         }
       try
        {
         // A null fileUri throws here. The catch then leaves lastPage at 0, and openDocument later
         // reports 400.
         String fileName = fileUri.toString();
         String[] columns = {"lpv"};
         String[] args = new String[1];
         int lpv = 0;
         args[0] = fileName;
         SQLiteDatabase db = dbHelper.getReadableDatabase();
         Cursor cursor = db.query("tblfilespa", columns, "filename=?", args, null, null, null);
         if (cursor != null && cursor.moveToFirst())
           {
            // lpv is the 0-based page written by onStop, and loadDocument uses it as the default
            // page.
            lpv = cursor.getInt(cursor.getColumnIndex("lpv"));
            cursor.close();
           }
         db.close();
         lastPage = lpv;
        }catch(Exception ex){ex.printStackTrace();}
     // A single-thread pool opens the document off the UI thread. All view changes go back through
     // runOnUiThread.
     ExecutorService executor = Executors.newFixedThreadPool(1);
     executor.execute(new Runnable()
         {
            @Override
           public void run()//load document on a separate thread
            {
             int result = openDocument(PdfViewActivity.this);
             runOnUiThread(new Runnable()
                 {
                    @Override
                    public void run()
                        {
                         progressBar.setVisibility(View.GONE);
                         if(result==-1)//no password
                           {
                            // An empty password selects the plain load path in loadDocument.
                            loadDocument(PdfViewActivity.this,"");
                            pageNumInput.setVisibility(View.VISIBLE);
                            label.setVisibility(View.VISIBLE);
                           }
                         else if(result==300) //encrypted document
                           {
                             //prompt to enter password
                             g.a_2 builder = new g.a_2(PdfViewActivity.this);
                             String passInfo =getString(R.string.passinfo);
                             builder.a.f =passInfo;
                             final EditText input = new EditText(PdfViewActivity.this);
                             input.setInputType(InputType.TYPE_CLASS_TEXT);
                             AlertController.b_2 p=builder.a;
                             p.s=input;p.r=0;p.t=false;
                             String ok=PdfViewActivity.this.getString(R.string.ok);
                             builder.c(ok, new DialogInterface.OnClickListener()
                                 {
                                  @Override
                                  public void onClick(DialogInterface dialog, int which)
                                    {
                                     // Loading starts with the typed text, and the text is kept in
                                     // password for extractPageText and saved state.
                                     String pwd=input.getText().toString();
                                     loadDocument(PdfViewActivity.this,pwd);
                                     password =pwd;
                                    }
                             });
                             String cancel=PdfViewActivity.this.getString(R.string.cancel);
                             builder.b(cancel, new DialogInterface.OnClickListener()
                                 {
                                  @Override
                                  public void onClick(DialogInterface dialog, int which)
                                    {
                                     // Cancelling leaves no document loaded.
                                     dialog.cancel();
                                    }
                             });
                             builder.e();
                           }else
                           {
                            String txtmsg= PdfViewActivity.this.getString(R.string.openerr);
                            LayoutInflater inflater = PdfViewActivity.this.getLayoutInflater();
                            View layout2 = inflater.inflate(R.layout.toast_layout,null);
                            TextView txtsms= layout2.findViewById( R.id.txtsms);
                            txtsms.setText( txtmsg);txtsms.setTextColor(Color.WHITE);
                            layout2.setPadding(5,5,5,1);
                            Toast toast=new Toast(PdfViewActivity.this);
                            toast.setDuration(Toast.LENGTH_SHORT);
                            toast.setView(layout2);
                            toast.show();
                            // A document that cannot be opened hides the menu button, the page
                            // controls and the search.
                            hideEditControls(PdfViewActivity.this);
                           }
                        }
                });
          }
    });
    // shutdown lets the queued task finish, then ends the thread.
    executor.shutdown();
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
                    // Input is a 1-based page number while currentPage is 0-based, so typing 3
                    // jumps to index 2. Empty input, 0 and numbers past the page count are
                    // ignored. Text that does not parse as an int throws NumberFormatException,
                    // which is caught.
                    pageNum = Integer.parseInt(pageInput.toString());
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
  searchView.setOnCloseListener(new SearchView.k() {});
   searchView.setOnQueryTextListener(new SearchView.l()
    {
      @Override
      public boolean a(String query)
       {
          return false;
       }
      @Override
      public boolean b(String query)
       {
        //search display
        searchQuery =query.replace(".","");
        searchActive=  true; searchFresh=true;
        if(!searchQuery.trim().equals(""))
           loadPageAsync(currentPage+1,searchQuery);
        return false;
       }
  });
  fab = findViewById(R.id.fab);
  fab1 =findViewById(R.id.fab1);
  txt1=findViewById(R.id.textview_image);
  fab2 =findViewById(R.id.fab2);
  fab3 =findViewById(R.id.fab3);
  txt3=findViewById(R.id.textview_editmode);
  fabClose= AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_close);
  fabOpen= AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_open);
  rotateClock= AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_rotate_clock);
  rotateAntiClock= AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fab_rotate_anticlock);
  txt2=findViewById(R.id.textview_annots);
  fab.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
       {
        // Toggles the three secondary buttons and their labels. Only fab1 and fab2 change
        // clickability.
        if(isOpen)
          {
            txt2.setVisibility(View.INVISIBLE);txt1.setVisibility(View.INVISIBLE);txt3.setVisibility(View.INVISIBLE);
            fab2.startAnimation(fabClose);fab1.startAnimation(fabClose);fab3.startAnimation(fabClose);
            fab.startAnimation(rotateAntiClock);
            fab2.setClickable(false);
            fab1.setClickable(false);
            isOpen =false;
          }
       else
          {
           txt2.setVisibility(View.VISIBLE);txt1.setVisibility(View.VISIBLE);txt3.setVisibility(View.VISIBLE);
           fab2.startAnimation(fabOpen);fab1.startAnimation(fabOpen);fab3.startAnimation(fabOpen);
           fab.startAnimation(rotateClock);fab2.setClickable(true);fab1.setClickable(true);isOpen =true;
          }
       }
    });
   fab3.setOnClickListener(new View.OnClickListener()
     {
      @Override
      public void onClick(View v)
       {
        LinearLayout linearLayout= findViewById(R.id.editbar);
        // Toggles the menu exactly as a tap on fab would.
        fab.performClick();
        if(!editBarVisible)
         {
           linearLayout.setVisibility(View.VISIBLE);
           drawingView.setVisibility(View.VISIBLE);
           editBarVisible =true;
           // Opening the edit bar starts text extraction for the current page. extractPageText
           // skips pages it has already loaded.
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
  fab1.setOnClickListener(new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
           saveEdits(PdfViewActivity.this);
        }
      });
   fab2.setOnClickListener(new View.OnClickListener()
     {
       @Override
       public void onClick(View v)
       {
         exportPageAsImage(PdfViewActivity.this);
       }
     });
    clearButton.setOnClickListener(view ->  {
                                               try{
                                                   // A false result or an
                                                   // ArrayIndexOutOfBoundsException from undoLast means
                                                   // nothing is left to undo, so the button hides.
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
       // Keys are language codes, with "und" for text whose language was not determined. Codes not
       // listed fall back to calibri.ttf in addFreeText. Each file must exist in assets, because
       // drawAnnotations loads it with Typeface.createFromAsset.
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
     * Handles touches on the drawing overlay. Every event first hit-tests existing annotations.
     * With no mode active and nothing hit, it returns false so the event goes on to other
     * handlers.
     */
    public class PageTouchListener implements View.OnTouchListener
        {
        @Override
        public boolean onTouch(View v, MotionEvent event)
         {
          DrawingView drawingView =(DrawingView)v;
          selectedAnnot =findAnnotationAt(PdfViewActivity.this,event.getX(), event.getY());
          if(selectedAnnot !=null)
            {
              pdfView.invalidate();
              clearButton.setVisibility(View.VISIBLE);
              // A hit counts as an edit and shows the clear button, so the selection can be
              // removed.
              dirty=true;
            }
          if(!rectMode && !drawMode && !selectMode && !addTextMode && !copyMode && selectedAnnot==null) return false;
          if (event.getAction() == MotionEvent.ACTION_DOWN)
            {
             drawingView.left = event.getX();drawingView.top = event.getY();
             downX = drawingView.left; downY= drawingView.top;
             if(drawMode)
               {
                currentStroke = new InkAnnotation();
                PointScale pt = new PointScale(screenToPage(downX,downY));
                // Points keep page coordinates plus percentages of the 720 x 1300 base size; x 360
                // gives xPercent 50.
                pt.xPercent=pt.point.x/pageBaseWidth*100;
                pt.yPercent=pt.point.y/pageBaseHeight*100;
                currentStroke.points.add(pt);
                currentStroke.color= pColor;
                currentStroke.strokeWidth = strokeWidth;
                currentStroke.page= currentPage;currentStroke.editable =true;
                // The stroke is added on ACTION_DOWN, so it always has at least one point, and
                // later moves extend the same object.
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
               // Each ACTION_DOWN in add-text mode opens a new text dialog. The touch position
               // stays in downX and downY, and addFreeText uses it as the text's top-left corner.
               g.a_2 builder = new g.a_2(PdfViewActivity.this);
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
               AlertController.b_2 p=builder.a;
                p.s=textView;p.r=0;p.t=false;
               String ok=PdfViewActivity.this.getString(R.string.ok);
               builder.c(ok, new RenameOkListener(PdfViewActivity.this,textView));
               String cancel=PdfViewActivity.this.getString(R.string.cancel);
               builder.b(cancel, new CancelClickListener2(PdfViewActivity.this));
               builder.e();
        }
      }else
      {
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
             float dx=Math.abs(upX-downX);
             float dy=Math.abs(downY-upY);
             // The selection updates only once the drag exceeds 5 pixels in both directions, so a
             // plain tap selects nothing.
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
              PointF start = screenToPage(downX,downY);
              PointF end = screenToPage(upX,upY);
              PendingShape shape = new PendingShape(start.x, start.y, end.y, end.x,currentPage, "");
              shape.color=pColor;shape.strokeWidth=strokeWidth;
              // Percentages of the base size are stored next to the raw coordinates, and
              // writeShapeAnnot rebuilds PDF coordinates from them.
              shape.leftPercent=start.x/pageBaseWidth*100;
              shape.topPercent=start.y/pageBaseHeight*100;
              shape.rightPercent=end.x/pageBaseWidth*100;
              shape.bottomPercent=end.y/pageBaseHeight*100;
              float width = Math.abs(end.x - start.x);
              float height = Math.abs(end.y - start.y);
              shapeAnnots.add(shape);
              pdfView.invalidate();
              drawingView.drawing=false;drawingView.invalidate();
              clearButton.setVisibility(View.VISIBLE);

             }
            else if(selectMode)
             {
              // Without copyMode the selection becomes a text markup; with it, the selected text
              // goes to the clipboard.
              if(!copyMode)//select text
                 {
                  groupSelectedText();dirty=true;
                 }
              else
                //copy selected text
                {
                 int index=0;PdfViewState previousBox=null;String text="", allText="";
                 for(ShapeSettings box :textBoxes)
                  {
                     // A change in matrix.h starts a new line, with a newline between lines.
                     // Selected "Hel" and "lo" on one line and "World" on the next give
                     // "Hello\nWorld". Clearing selected makes the next copy start fresh.
                     if(box.selected && !box.consumed)
                       {
                        box.selected = false;
                        if(previousBox==null)
                           previousBox =textBoxes.get(index).chunk;
                        if(box.chunk.matrix.h==previousBox.matrix.h)
                           text=StringHelpers.newBuilder(text).append(box.chunk.label).toString();
                        else
                          {
                           if(!text.trim().equals(""))
                              allText =StringHelpers.concatPair(allText,StringHelpers.concatPair(text,"\n"));
                           previousBox =box.chunk;text =previousBox.label;
                          }
                      }
                 index++;
                  }
               allText=StringHelpers.concatPair(allText,text);
               if(!allText.equals(""))
                 {
                  ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                  ClipData clip = ClipData.newPlainText("Copy text",allText);
                  clipboard.setPrimaryClip(clip);
                  String txtmsg = PdfViewActivity.this.getString(R.string.savclip);
                  LayoutInflater inflater = PdfViewActivity.this.getLayoutInflater();
                  View layout2 = inflater.inflate(R.layout.toast_layout,null);
                  TextView txtsms = layout2.findViewById(R.id.txtsms);
                  txtsms.setText(txtmsg);
                  txtsms.setTextColor(Color.WHITE);
                  layout2.setPadding(5, 5, 5, 1);
                  Toast toast =  new Toast(PdfViewActivity.this);
                  toast.setDuration(Toast.LENGTH_SHORT);
                  toast.setView(layout2);
                  toast.show();
                 }
                else
                 {
                  String txtmsg = PdfViewActivity.this.getString(R.string.notext);
                  LayoutInflater inflater = PdfViewActivity.this.getLayoutInflater();
                  View layout2 = inflater.inflate(R.layout.toast_layout,null);
                  TextView txtsms = layout2.findViewById(R.id.txtsms);
                  txtsms.setText(txtmsg);
                  txtsms.setTextColor(Color.WHITE);
                  layout2.setPadding(5, 5, 5, 1);
                  Toast toast =  new Toast(PdfViewActivity.this);
                  toast.setDuration(Toast.LENGTH_SHORT);
                  toast.setView(layout2);
                  toast.show();
                 }
               }

              }
            clearButton.setVisibility(View.VISIBLE);
          }
        }
       // The overlay records the zoom at the end of each handled event.
       drawingView.strokeOffset= pdfView.getZoom();
       return true;
      }
     }

    // -1: opened, 300: password required, 400: cannot be opened
    public static int openDocument(PdfViewActivity activity)
    {try
        {
          // Only a FileInputStream gives a channel. Any other stream type fails the cast and, like
          // a null fileUri, ends in the generic catch with 400.
          FileChannel channel =((FileInputStream)activity.getContentResolver().openInputStream(activity.fileUri)).getChannel() ;
          l byteSource;
          // Files up to 64 MiB (67,108,864 bytes) use one byte source class; larger files use the
          // other.
          if(channel.size()<=64L * 1024L * 1024L)
            {
              byteSource = new d_2(channel);
            }
          else
            {
              byteSource= new c.d.b.u0.j(channel);
            }
          c.d.b.u0.e_2 pdfSrc= new c.d.b.u0.e_2(byteSource);
          b4 fileAccess = new b4(pdfSrc);
          d3 pdfReader = new d3(fileAccess,null);
          pdfReader.a0("1");
          pdfReader.f();
          return -1;
        }
      catch(c.d.b.t0.a_2 ex)
       {
        // This exception type alone maps to 300, which onCreate answers with a password prompt.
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
   * autoSave as the night-mode setting, which showPopupMenu also reads.
   */
  public static void loadDocument(PdfViewActivity activity, String password)
   {
    if (!password.equals(""))
      {
       PDFView pdfView_temp = activity.pdfView;
       Uri uri_temp = activity.fileUri;
       PDFView.Configurator config = pdfView_temp.new Configurator(new UriSource(uri_temp), null);
       config.defaultPage = activity.lastPage;
       config.pageListener = activity;
       config.enableSwipe = true;
       config.swipeHorizontal = false;
       config.nightMode = activity.autoSave;
       config.scrollHandle = new ScrollHandle(activity);
       config.enableDoubletap = true;
       config.enableAnnotationRendering = true;
       config.enableAntialiasing = true;
       config.password = password;
       config.loadCompleteListener = new PasswordLoadCallback(activity);
       config.autoSpacing = true;
       activity.pendingLoad = config;
        }
    else
     {
      PDFView pdfView_temp = activity.pdfView;
      Uri uri_temp = activity.fileUri;
      PDFView.Configurator config = pdfView_temp.new Configurator(new UriSource(uri_temp), null);
      config.defaultPage = activity.lastPage;
      config.pageListener = activity;
      config.enableSwipe = true;
      config.swipeHorizontal = false;
      config.nightMode = activity.autoSave;
      config.scrollHandle = new ScrollHandle(activity);
      config.enableDoubletap = true;
      config.enableAnnotationRendering = true;
      config.enableAntialiasing = true;
      config.autoSpacing = true;
      config.loadCompleteListener = new LoadCallback(activity);
      activity.pendingLoad = config;
      }
    // Error listeners go on whichever configurator was built, before load() starts.
    activity.pendingLoad.errorListener = new PdfViewCallback(activity);
    activity.pendingLoad.pageErrorListener = new PdfActivityHolder(activity);
    activity.pendingLoad.load();
   }

   public static void hideEditControls(PdfViewActivity activity)
     {
      activity.fab.setVisibility(View.GONE);
      activity.pageNumInput.setVisibility(View.GONE);
      activity.label.setVisibility(View.GONE);
      activity.searchView.setVisibility(View.GONE);
     }

   /**
    * Builds tempedit.pdf in the external cache from pdfDocument, then copies it over fileUri. The
    * copy happens only if building the file threw nothing.
    */
   public static void saveEdits(PdfViewActivity activity)
  {
    int indexToRemove=0;
    boolean error = false;
    File tempFile = new File( StringHelpers.appendTwo(new StringBuilder().append(activity.getExternalCacheDir()) ,File.separator,"tempedit.pdf") );
    try {
       final t0 annots = activity.pdfDocument.r(activity.currentPage + 1).H(g2.w);
       FileOutputStream fos2 = new FileOutputStream(tempFile);
       m3 stamper = new m3(activity.pdfDocument, fos2);
       if ( annots != null)
         {
          // A page whose annotation array is present but empty stops here with a toast, and
          // nothing is written back.
          int size =  annots.size() ;
          if(size<=0)
            {
             String noAnnots =activity.getString(R.string.noannots);
             LayoutInflater inflater = activity.getLayoutInflater();
             View layout2 = inflater.inflate(R.layout.toast_layout,null);
             TextView txtsms = layout2.findViewById(R.id.txtsms);
             txtsms.setText(noAnnots);
             txtsms.setTextColor(Color.WHITE);
             layout2.setPadding(5,5,5,1);
             Toast toast =  new Toast(activity);
             toast.setDuration(Toast.LENGTH_SHORT);
             toast.setView(layout2);
             toast.show();
             return;
            }
          else
            if (size > 0)
             {
              for (int i = 0; i < size; i++)
               {
                // Every pass uses index 0, so each call acts on whatever is first at that moment.
                // A size of 3 gives three calls at index 0.
                annots.T(indexToRemove);//remove existing annotations
               }
             }
          }
       // Strokes, boxes and shapes of currentPage are dropped from memory. Removing inside the
       // for-each loop works because CopyOnWriteArrayList iterators use a snapshot.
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
       stamper.b();
    }
    catch (Exception e)
      {
       error = true;
       e.printStackTrace();
      }
     // When building the temp file failed, the original file is left untouched.
     if(!error)//copy temp if no error
      {
       try
         {
          FileInputStream fis = new FileInputStream(tempFile);
          // A null stream means nothing is copied. A stream that is not a FileOutputStream fails
          // the cast, and the catch below logs it.
          FileOutputStream fos = (FileOutputStream) activity.getContentResolver().openOutputStream(activity.fileUri);
          if(fos!=null)
            {
             byte[] buf = new byte[4096];
             int sz;
             while((sz = fis.read(buf, 0, buf.length)) != -1) {
                  fos.write(buf, 0, sz);
        }
                fos.flush();
                fis.close();
                // DeleteAnnotsTask is posted to the UI thread only after the whole file has been
                // copied.
                activity.runOnUiThread(new DeleteAnnotsTask(activity,tempFile));
           }
         }catch(Exception ex){ex.printStackTrace();}
      }
     }

  public static void exportPageAsImage(PdfViewActivity activity)
    {
     try
       {
        ParcelFileDescriptor fileDescriptor =activity.getContentResolver().openFileDescriptor(activity.fileUri, "r");
        PdfRenderer renderer = new PdfRenderer(fileDescriptor);
        PdfRenderer.Page page = renderer.openPage(activity.currentPage);
        // PDF points are 1/72 inch, so a 612 point wide page renders 612 * 192 / 72 = 1632 pixels
        // wide.
        int pdfDpi1 = 192; // DPI
        int width = (int) (page.getWidth() * pdfDpi1 / 72.0);
        int height = (int) (page.getHeight() * pdfDpi1 / 72.0);
        Bitmap bit = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas mCanvas = new Canvas(bit);
        // PdfRenderer paints only the page content. The white fill keeps areas the page leaves
        // transparent from turning black in the JPEG.
        mCanvas.drawColor(Color.WHITE);
        page.render(bit, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
        // The longest side is capped at the page width rendered at 150 DPI. For a 612 x 792 point
        // page, the 192 DPI render is 1632 x 2112 and maxWidth is 612 * 150 / 72 = 1275.
        int r1 = 150; // desired resolution in DPI
        int dpi = 72; // PDF points per inch
        int maxWidth = page.getWidth() * r1 / dpi;
        int pageW = bit.getWidth();
        int pageH = bit.getHeight();
        int newWidth;
        int newHeight;
        // A landscape page wider than the cap is scaled to maxWidth across. For a 792 x 612 point
        // page, the render is 2112 x 1632 and maxWidth is 1650, so the result is 1650 x 1275.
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
            // A portrait page taller than the cap is scaled to maxWidth in height. The 1632 x 2112
            // render becomes 985 x 1275, since 1632 * 1275 / 2112 truncates to 985.
            if (pageW < pageH && pageH >maxWidth) {
                newHeight = maxWidth;
                newWidth = (int) (((float)pageW) * maxWidth / pageH);
            }
            if (pageW >= pageH || pageH > maxWidth) {
                // A square page above the cap becomes maxWidth on both sides.
                if (pageW == pageH && pageW > maxWidth) {
                    newHeight = newWidth = maxWidth;
                }
                // This point is reached only when one of the cases above changed the size. Renders
                // already within the cap skip the copy. The old bitmap is recycled once the scaled
                // copy exists, so only the new bit may be used after this.
                if (pageW != pageH || pageW > maxWidth) {
                   // To proportionately scale the image, calculate the ratio
                   int width1 = bit.getWidth();
                   int height1 = bit.getHeight();
                   float scaleWidth = ((float) newWidth) / width1;
                   float scaleHeight = ((float) newHeight) / height1;
                   // create a matrix for the manipulation
                   Matrix matrix = new Matrix();
                   matrix.postScale(scaleWidth, scaleHeight);
                   Bitmap resizedBitmap = null;
                   // recreate the new Bitmap
                   resizedBitmap = Bitmap.createBitmap(bit, 0, 0, width1, height1, matrix, false);
                   bit.recycle();
                   bit = resizedBitmap;
                }
            }
        }
        // Annotations are drawn after the resize, so their positions scale to the final bitmap
        // size.
        activity.drawAnnotations(bit);
        // Every export overwrites the same img.jpg in the app's external files directory, and that
        // file is what gets shared.
        FileOutputStream fos = new FileOutputStream(activity.getExternalFilesDir(null)+ File.separator+"img.jpg");
        bit.compress(Bitmap.CompressFormat.JPEG, 95, fos);
        fos.close();
        // The page is closed before the renderer, because PdfRenderer refuses to close while a
        // page is still open.
        page.close();
        renderer.close();
        fileDescriptor.close();
        activity.shareFile("image/*", FileProvider.b(activity, "com.garsano.reader_scanner", new File(activity.getExternalFilesDir(null)+ File.separator+"img.jpg")));
       }
      catch (Exception e)
       {
        // Any failure here shows the exception message as a toast, for example a currentPage
        // outside the document or a null fileUri.
        e.printStackTrace();String txtmsg = e.getMessage();
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout2 = inflater .inflate(R.layout.toast_layout,null);
        TextView txtsms = layout2.findViewById( R.id.txtsms);
        txtsms.setText( txtmsg);
        txtsms.setTextColor(Color.WHITE);
        layout2.setPadding(5,5,5,1);
        Toast toast =  new Toast(activity);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout2);
        toast.show();
       }
     }

 /**
  * Paints every annotation of currentPage onto an exported bitmap. Shapes, ink, signatures, free
  * text, callouts and stamps are scaled by actualWidth / pageBaseWidth. Box and text markups are
  * scaled from pdfRect by actualWidth / pdfWidth. Example: base x 360 on a 985 pixel wide bitmap
  * lands at 492.5.
  */
 public final void drawAnnotations(Bitmap bitmap)
    {
     MarkupType strthr; MarkupType undln;
     MarkupType hili ;
     undln =  MarkupType.UNDERLINE;
     strthr =  MarkupType.STRIKETRHOUGH;
     hili =  MarkupType.HIGHLIGHT;
     Canvas canvas = new Canvas(bitmap);
     float actualWidth = bitmap.getWidth();
     float actualHeight = bitmap.getHeight();
     Paint paint = new Paint();
     paint.setStyle(Paint.Style.STROKE);
     paint.setAntiAlias(true);
     paint.setDither(true);
     paint.setStrokeJoin(Paint.Join.ROUND);
     paint.setStrokeCap(Paint.Cap.ROUND);
     // The document is addressed with currentPage + 1 here, as in saveEdits.
     float pdfWidth = pdfDocument.u(currentPage + 1).v();
     float pdfHeight = pdfDocument.u(currentPage + 1).h();
     canvas.save();
     for(HighlightAnnotation anns : boxAnnots)
       {
        if(currentPage ==anns.page)
          {
            paint.setColor(anns.color);
            paint.setStrokeWidth(anns.strokeWidth);
            RectF rec = new RectF( anns.pdfRect.e * actualWidth /pdfWidth,
                                   StringHelpers.computeOffset(anns.pdfRect.h, actualHeight, pdfHeight, actualHeight),
                                   anns.pdfRect.g * actualWidth / pdfWidth,
                                   StringHelpers.computeOffset(anns.pdfRect.f, actualHeight, pdfHeight, actualHeight) );
            canvas.drawRect(rec, paint);
          }
        }
       canvas.restore();
       //ink
       Path path = new Path();
       canvas.save();
       for (InkAnnotation anns : freeHandStrokes)
       {
        if (currentPage== anns.page)
          { paint.setColor(anns.color);
            paint.setStrokeWidth(anns.strokeWidth);
            List<PointScale>points=anns.points;
            // get(0) needs at least one point. Strokes made in PageTouchListener get their first
            // point on ACTION_DOWN.
            path.moveTo(points.get(0).point.x * actualWidth / pageBaseWidth,
                        points.get(0).point.y  * actualHeight /pageBaseHeight);
            for(int k=1;k<points.size();k++)
             {
              path.lineTo(points.get(k).point.x * actualWidth / pageBaseWidth,
                         points.get(k).point.y * actualHeight / pageBaseHeight);
             }
            canvas.drawPath(path, paint);
            // The Path is shared by all strokes, so it is reset after each draw to keep strokes
            // from joining.
            path.reset();
          }
       }
     canvas.restore();
     //sign
     Path signPath=new Path();
      for(InkAnnotation sign:inkSigns)
        {
         if(currentPage ==sign.page)
           {
            canvas.save();
            // Signatures switch the shared paint to FILL. Later loops set their own style before
            // drawing.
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
           // The matrix is still identity when mapRect runs, so u keeps the scaled bounds. The
           // signature is then drawn at half size, pivoting on the left edge shifted by offsetX
           // and on the vertical centre.
           Matrix matrix = new Matrix();
           RectF u =new RectF(sign.bounds.left * actualWidth / pageBaseWidth,
                    sign.bounds.top * actualHeight / pageBaseHeight,
                    sign.bounds.right * actualWidth / pageBaseWidth,
                    sign.bounds.bottom * actualHeight / pageBaseHeight);
           matrix.mapRect(u);
            float scaleX = 0.5f;float scaleY = 0.5f;
           matrix.postScale(scaleX, scaleY, u.left - sign.offsetX,  u.centerY());
           signPath.transform(matrix);
           canvas.drawPath(signPath,paint);
           signPath.reset();
         canvas.restore();
         }
      }
     canvas.save();
     //text markup
     for  (DrawingState txts : textMarkups)
        {
         if(currentPage ==txts.page)// on current page
           {
            // fillColor holds the markup kind and is compared with the MarkupType values;
            // strokeColor is the paint colour. Highlights are filled at alpha 100 of 255.
            if(txts.fillColor==hili.value)
             {
                  paint.setStyle(Paint.Style.FILL);
                  paint.setColor(txts.strokeColor);
                  paint.setAlpha(100);
                  for (AnnotationBounds r : txts.items)
                    {
                     // The last y value flips PDF space, where y grows upward, into bitmap space.
                     // With pdfHeight 792 and a 1275 pixel bitmap, y 792 maps to 0 and y 0 maps to
                     // 1275.
                     RectF bounds = new RectF(r.pdfRect.e * actualWidth / pdfWidth,
                                        StringHelpers.computeOffset(r.pdfRect.h, actualHeight, pdfHeight, actualHeight),
                                        r.pdfRect.g * actualWidth / pdfWidth,
                                        actualHeight - (r.pdfRect.f * actualHeight/ pdfHeight)
                                      );
                     canvas.drawRect(bounds, paint);
                    }
             }
            else
              if (txts.fillColor==strthr.value)
                 {
                   paint.setStyle(Paint.Style.STROKE);
                   paint.setStrokeWidth(2);
                   paint.setColor(txts.strokeColor);
                   for (AnnotationBounds r : txts.items)
                     {
                      float firstLineY = actualHeight - ((r.pdfRect.h - (r.pdfRect.h())/2) * actualHeight / pdfHeight);
                      canvas.drawLine(
                                      r.pdfRect.e * actualWidth / pdfWidth,
                                      firstLineY,
                                      r.pdfRect.g * actualWidth / pdfWidth,
                                      firstLineY, paint);
                      }
                 }
              else
                if(txts.fillColor==undln.value)
                 {
                   paint.setStyle(Paint.Style.STROKE);
                   paint.setStrokeWidth(2);
                   paint.setColor(txts.strokeColor);
                   for (AnnotationBounds r : txts.items)
                     {
                      float firstLineY = actualHeight - ((r.pdfRect.f - 2) * actualHeight/ pdfHeight);
                      canvas.drawLine(
                                      r.pdfRect.e * actualWidth / pdfWidth,
                                      firstLineY,
                                      r.pdfRect.g * actualWidth / pdfWidth,
                                      firstLineY,paint
                                     );
                     }
                 }//end of underline
            }
        }
     canvas.restore();
     canvas.save();
     //rect
     for(PendingShape anns : shapeAnnots)
        {
          if(currentPage ==anns.page)
           {
            canvas.save();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(anns.strokeWidth);
            paint.setColor(anns.color);
            canvas.drawRect(new RectF( anns.left * actualWidth /pageBaseWidth,
                                        anns.top * actualHeight /pageBaseHeight,
                                        anns.right * actualWidth /pageBaseWidth,
                                        anns.bottom * actualHeight /pageBaseHeight ),
                                        paint
                            );
            canvas.restore();
           }
        }
     for(DrawingState markup : markupsLayer)
      {
          if(markup.fillColor==hili.value)
           {
            canvas.save();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(markup.strokeColor);
            paint.setAlpha(100);
            for (AnnotationBounds r : markup.items)
              {
               RectF bounds = new RectF( r.pdfRect.e * actualWidth /pdfWidth,
                                            StringHelpers.computeOffset(r.pdfRect.h, actualHeight, pdfHeight, actualHeight),
                                            r.pdfRect.g * actualWidth / pdfWidth,
                                            actualHeight - (r.pdfRect.f * actualHeight /pdfHeight)
                                        );
               canvas.drawRect(bounds, paint);
              }
            canvas.restore();
           }
         else
          if (markup.fillColor==strthr.value)
           {
          canvas.save();
          paint.setStyle(Paint.Style.STROKE);
          paint.setColor(markup.strokeColor);
          paint.setStrokeWidth(3);
          for (AnnotationBounds r : markup.items)
           {
            float firstLineY = actualHeight - ((r.pdfRect.h - (Math.abs( r.pdfRect.h())/2)) * actualHeight / pdfHeight);
            canvas.drawLine(
                             r.pdfRect.e * actualWidth / pdfWidth,
                             firstLineY,
                             r.pdfRect.g * actualWidth / pdfWidth,
                             firstLineY,  paint
                          );
           }
         }
        else
         if(markup.fillColor==undln.value)
         {
          paint.setStyle(Paint.Style.STROKE);
          paint.setColor(markup.strokeColor);
          paint.setStrokeWidth(2);
          for (AnnotationBounds r : markup.items)
            {
             float firstLineY = StringHelpers.computeOffset(r.pdfRect.f, actualHeight, pdfHeight, (actualHeight+2));
             canvas.drawLine(
                              r.pdfRect.e * actualWidth / pdfWidth,
                              firstLineY,
                              r.pdfRect.g * actualWidth / pdfWidth,
                              firstLineY,paint
                            );
             }
          }//end of underline
      }
     canvas.save();
     for(FreeTextItem anns:freeTexts)
     {
      if(currentPage ==anns.page)
       {
        // The text size is 14 pixels whatever the bitmap size.
        paint.setTextSize(14);
        paint.setStyle(Paint.Style.FILL);
        // The typeface is loaded from assets only for items added in this session. A missing
        // fontName falls back to calibri.ttf and is written back into the item. Other items keep
        // whatever typeface the paint last had.
        if (anns.isNew==true)
        {
         if(anns.fontName==null) anns.fontName ="calibri.ttf";
         paint.setTypeface(Typeface.createFromAsset(getAssets(), anns.fontName));
        }
        paint.setColor(anns.color);String[] lines=anns.text.split("\n");
        for(int i=0;i<lines.length;i++)
            {
             // Lines are 20 base units apart and scale to the bitmap height together with the top
             // edge.
             float textY= (anns.bounds.top+i*20)* actualHeight/pageBaseHeight;
             canvas.drawText(lines[i], anns.bounds.left * actualWidth/pageBaseWidth, textY,paint);
            }
       }
     }
    canvas.save();
    for(FreeTextItem anns: callouts)
     {
      if(currentPage ==anns.page)
      {
       paint.setTextSize(14);paint.setStyle(Paint.Style.FILL);
       Paint paintRect = new Paint();
       // The callout background shades diagonally, from white at the top-left corner to fillColor
       // at the bottom-right.
       Shader shader = new LinearGradient(anns.bounds.left* actualWidth/pageBaseWidth, anns.bounds.top* actualHeight/pageBaseHeight,
                                          anns.bounds.right* actualWidth/pageBaseWidth,anns.bounds.bottom* actualHeight/pageBaseHeight,
                                          Color.WHITE,anns.fillColor, Shader.TileMode.CLAMP);
       paintRect.setShader(shader);
       float radius = 10f;
       RectF rect = new RectF(anns.bounds.left * actualWidth/pageBaseWidth, anns.bounds.top*actualHeight/pageBaseHeight,
                              anns.bounds.right*actualWidth/pageBaseWidth, anns.bounds.bottom*actualHeight/pageBaseHeight);
       canvas.drawRoundRect(rect, radius, radius, paintRect);
       paint.setColor(anns.color);
       Typeface bold = Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
       paint.setTypeface(bold);
       paint.setTextSize(20);
       float centerY=(Math.abs(anns.bounds.height())/2+anns.bounds.top)* actualHeight/pageBaseHeight;
       // Text starts 20 base units in from the left edge, with its baseline 5 pixels below the
       // box's vertical centre.
       canvas.drawText(anns.text, (anns.bounds.left+20)*actualWidth/pageBaseWidth, centerY+5,paint);
      }
     }
     canvas.restore();
     canvas.save();
     for(ImageState anns:stampAnnots)
     {
      // Stamps whose image has no bitmap are skipped.
      if(currentPage ==anns.page && anns.image.bitmap!=null)
        {
         // Sizes are truncated to whole pixels. A 100 unit wide stamp on a 985 pixel bitmap is 100
         // * 985 / 720 = 136 pixels wide.
         int w1= (int) (anns.bounds.width() * actualWidth/pageBaseWidth);
         int h1 = (int) (anns.bounds.height() * actualHeight/pageBaseHeight);
         Paint logPaint=null;
         // With DST_OUT the page is erased where the stamp is opaque instead of being painted
         // over. Other stamps draw with a null paint.
         if(anns.watermark==true)//watermark
          { logPaint = new Paint();
            logPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT)); }
         Bitmap bmp = Bitmap.createScaledBitmap(anns.image.bitmap,w1,h1,false);
         canvas.drawBitmap(bmp,anns.bounds.left * actualWidth/pageBaseWidth, anns.bounds.top* actualHeight/pageBaseHeight, logPaint);
        }
     }
    }

     public final void shareFile(String type, Uri uri)
      {
        try {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType(type);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // The read grant lets the chosen app open the content URI without storage access of
            // its own.
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, "Share file via"));
        }
      catch (Exception e)
          {
           String txtmsg = e.getMessage();
           LayoutInflater inflater = getLayoutInflater();
           View layout2 = inflater.inflate(R.layout.toast_layout,null);
           TextView txtsms = layout2.findViewById(R.id.txtsms);
           txtsms.setText(txtmsg);
           txtsms.setTextColor(Color.WHITE);
           layout2.setPadding(5,5,5,1);
           Toast toast =  new Toast(PdfViewActivity.this);
           toast.setDuration(Toast.LENGTH_SHORT);
           toast.setView(layout2);
           toast.show();
          }
       }

   /**
    * OK applies the picked colour and width to new annotations and to the last shape. The last ink
    * stroke changes only while it is editable and not committed.
    */
   public static void showStrokeDialog(PdfViewActivity activity)
     {
      final g.a_2 builder = new g.a_2(activity);
      LayoutInflater inflater = activity.getLayoutInflater();
      View dialogView = inflater.inflate(R.layout.dialog_highlight_layout, null);
      builder.d(dialogView);
      SeekBar sb = dialogView.findViewById(R.id.seekstrokewith);
      sb.setProgress(activity.strokeWidth);
      sb.setOnSeekBarChangeListener(new PageSeekListener(activity));
      final CustomView colorPickerView =  dialogView.findViewById(R.id.colorPickerView);
      colorPickerView.dragListener=new PdfViewCustomizer(activity,colorPickerView);
      colorPickerView.selectionListener =new PdfViewCallbacks(activity);
      DialogInterface.OnClickListener okListener =  (dialog, which) -> {
                                                                          dialog.dismiss();
                                                                          activity.pColor =  colorPickerView.getColorSelected();
                                                                          activity.strokeWidth = sb.getProgress();
                                                                          if(activity.shapeAnnots.size()>0)
                                                                            {
                                                                             int index= activity.shapeAnnots.size()-1;
                                                                             PendingShape shape =  activity.shapeAnnots.get(index);
                                                                             shape.opacity =activity.txtOpacity;
                                                                             shape.color =activity.pColor;
                                                                             shape.strokeWidth =activity.strokeWidth;
                                                                             activity.shapeAnnots.set(index, shape);
                                                                            }
                                                                          if(activity.freeHandStrokes.size()>0)
                                                                            {
                                                                              int index = activity.freeHandStrokes.size()-1;
                                                                              InkAnnotation stroke = activity.freeHandStrokes.get(index);
                                                                               if(stroke.editable && !stroke.committed)//inkAnnot
                                                                                 {
                                                                                  stroke.color = activity.pColor;
                                                                                  stroke.strokeWidth = activity.strokeWidth;
                                                                                 }
                                                                            }
                                                                          activity.pdfView.invalidate();
                                                                        } ;
      AlertController.b_2 p=builder.a;
      p.h="OK";
      p.i=okListener;
      String cancel="Cancel";
      DialogInterface.OnClickListener cancelListener=  (dlg, which) ->  dlg.dismiss();
      p.j=cancel;
      p.k=cancelListener;
      builder.a().show();
    }

   public static void showPopupMenu(PdfViewActivity activity, View view)
     {
      b.b.n.c_2 themedContext = new b.b.n.c_2(activity, R.style.mypopstyle);
      v0 popup = new v0(themedContext, view);
      popup.a().inflate(R.menu.popup_viewer, popup.b_4);
      Menu menu = popup.b_4;
      boolean mode = activity.autoSave;
      // The first item's title follows autoSave: nmode when it is off, dmode when it is on.
      menu.getItem(0).setTitle(activity.getString(!mode ? R.string.nmode : R.string.dmode));
      popup.e = new ViewMenuListener(activity);
      popup.b();
     }

   @Override
   public void onBackPressed()
     {
        // Annotations are saved in the background only when something changed and at least one
        // list, or undoStack, has entries.
        if((freeHandStrokes.size()>0 || shapeAnnots.size()>0 || freeTexts.size()>0 || markupsLayer.size()>0 || undoStack.size()>0) && dirty)
         {
          ExecutorService executor2 = Executors.newFixedThreadPool(1);
          executor2.execute(new SaveAnnotationsTask(this));
         }
        // The file URI is returned with read and write grants so the caller can open it again.
        if(fileUri!=null)
          {
           Intent resultIntent = new Intent();
           resultIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
           resultIntent.putExtra("file", fileUri.toString());
           setResult(RESULT_OK, resultIntent);
           finish();
          }
        j_2.b();
    }

  // maps a PDF annotation rectangle to view coordinates
  public static RectPair toPageRects(PdfViewActivity activity, t0 annotRect, float pageWidth, float pageHeight)
    {
     RectPair rects = new RectPair();
     // A PDF rectangle array lists lower-left x, lower-left y, upper-right x and upper-right y,
     // which is the order read here.
     float left = (float) annotRect.O(0).h;
     float bottom = (float) annotRect.O(1).h;
     float right = (float) annotRect.O(2).h;
     float top = (float) annotRect.O(3).h;
     // x is scaled into the 720 unit base width: a left of 306 on a 612 point page becomes 360.
     // pdfRect keeps the unscaled values.
     rects.screenRect = new RectF(activity.pageBaseWidth * left / pageWidth,
                                  StringHelpers.computeOffset(activity.pageBaseHeight, top, pageHeight, activity.pageBaseHeight),
                                  activity.pageBaseWidth * right / pageWidth,
                                  StringHelpers.computeOffset(activity.pageBaseHeight, bottom, pageHeight, activity.pageBaseHeight));
     rects.pdfRect = new i0(left, bottom, right, top);
     return rects;
    }

  /**
   * Returns the first annotation on currentPage whose base-space bounds contain the touch, or
   * null. Where annotations overlap, the earlier list wins, in this order: boxes, ink, text
   * markups, signatures, stamps, callouts, free text. Edges count as hits on x but not on y.
   */
  public static MarkerItem findAnnotationAt(PdfViewActivity activity, float x, float y)
     {
        MarkerItem found;//being returned
        found=null;AnnotationType stampType= AnnotationType.STAM;
        // Any exception, such as screenToPage with no document loaded, is logged and null is
        // returned.
        try
        {
         PointF  pdfpoint=activity.screenToPage(x,y);
         if(activity.boxAnnots.size()>0)
            for(HighlightAnnotation r:activity.boxAnnots)
            {
             float left=r.bounds.left,top=r.bounds.top,right=r.bounds.right,bottom=r.bounds.bottom;
             if(pdfpoint.x>=left && pdfpoint.x<=right && pdfpoint.y>top && pdfpoint.y<bottom )
             {
              if(r.page==activity.currentPage)
               {
                found=new MarkerItem();
                found.bounds=r.bounds;
                found.pageIndex=r.page;
                found.order = AnnotationType.RECT.typeCode;//rect
                // kind records the list index that undoLast removes by.
                found.kind=activity.boxAnnots.indexOf(r);
                found.pdfRect =r.pdfRect;
                return found;
                }
               }
            }
         if(activity.freeHandStrokes.size()>0)
             for(InkAnnotation r:activity.freeHandStrokes)
             {
              float left=r.bounds.left,top=r.bounds.top,right=r.bounds.right,bottom=r.bounds.bottom;
              if(pdfpoint.x>=left && pdfpoint.x<=right && pdfpoint.y>top && pdfpoint.y<bottom )
               {
                if(r.page==activity.currentPage)
                {
                 found=new MarkerItem();
                 found.bounds=r.bounds;found.pageIndex=r.page;
                 found.order = AnnotationType.FREE_HAND.typeCode;//ink
                 found.kind=activity.freeHandStrokes.indexOf(r);
                 found.pdfRect =r.pdfRect;
                 return found;
                 }
                }
             }
      if(activity.textMarkups.size()>0)
           for(DrawingState r:activity.textMarkups)
           {
            float left=r.bounds.left,top=r.bounds.top,right=r.bounds.right,bottom=r.bounds.bottom;
            if(pdfpoint.x>=left && pdfpoint.x<=right && pdfpoint.y>top && pdfpoint.y<bottom )
             {
              if(r.page==activity.currentPage)
               {
                found=new MarkerItem();
                found.bounds=r.bounds;found.pageIndex=r.page;
                found.order = AnnotationType.TXT.typeCode;
                found.pdfRect =r.pdfRect;
                found.kind=activity.textMarkups.indexOf(r);
                return found;
               }
              }
            }
     if(activity.inkSigns.size()>0)
       for (InkAnnotation r : activity.inkSigns)
        {
         float left = r.bounds.left, top = r.bounds.top, right = r.bounds.right, bottom = r.bounds.bottom;
         if (pdfpoint.x >= left && pdfpoint.x <= right && pdfpoint.y > top && pdfpoint.y < bottom)
          {
           if (r.page == activity.currentPage)
            {
              found = new MarkerItem();
              found.bounds = r.bounds;
              found.pageIndex = r.page;
              found.order = AnnotationType.INKSIGN.typeCode;//ink
              found.kind = activity.inkSigns.indexOf(r);
              found.pdfRect = r.pdfRect;
              return found;
             }
           }
          }
       if(activity.stampAnnots.size()>0)
        for(ImageState r:activity.stampAnnots)
         {
          float left=r.bounds.left,top=r.bounds.top,right=r.bounds.right,bottom=r.bounds.bottom;
          if(pdfpoint.x>=left && pdfpoint.x<=right && pdfpoint.y>top && pdfpoint.y<bottom )
           {
            if(r.page==activity.currentPage)
             {
              found=new MarkerItem();
              found.bounds=r.bounds; found.pageIndex=r.page;
              found.order = stampType.typeCode;//stamp
              found.kind=activity.stampAnnots.indexOf(r);
              found.pdfRect =r.pdfRect;
              return found;
             }
          }
        }
        if(activity.callouts.size()>0)
         for(FreeTextItem r:activity.callouts)
          {
           float left=r.bounds.left,top=r.bounds.top,right=r.bounds.right,bottom=r.bounds.bottom;
           if(pdfpoint.x>=left && pdfpoint.x<=right && pdfpoint.y>top && pdfpoint.y<bottom )
           {
            if(r.page==activity.currentPage)
             {
              found=new MarkerItem();
              found.bounds=r.bounds;
              found.pageIndex=r.page;
              // Callouts are reported with the stamp type code.
              found.order = stampType.typeCode;//stamp
              found.kind=activity.callouts.indexOf(r);
              found.pdfRect =r.pdfRect;
              return found;
            }
          }
        }
       if(activity.freeTexts.size()>0)
        for(FreeTextItem r:activity.freeTexts)
         {
          float left=r.bounds.left,top=r.bounds.top,right=r.bounds.right,bottom=r.bounds.bottom;
          if(pdfpoint.x>=left && pdfpoint.x<=right && pdfpoint.y>top && pdfpoint.y<bottom )
            {
             if(r.page==activity.currentPage)
              {
               found=new MarkerItem();
               found.bounds=r.bounds;
               found.pageIndex=r.page;
               found.order = AnnotationType.FREETXT.typeCode;//free_text
               found.kind=activity.freeTexts.indexOf(r);
               found.pdfRect =r.pdfRect;
               return found;
             }
           }
        }
       }
     catch(Exception ex){ex.printStackTrace();}
     return found;
  }

  /**
   * Identifies the language of sample. The outcome goes to SuccessCallback or
   * UnsupportedErrorCallback, both built with the same activity and sample.
   */
  public static void identifyLanguage(PdfViewActivity activity,String sample)
     {
      LanguageIdentifierImpl.a_2 factory = c.c.e.a.d.g.c().a(LanguageIdentifierImpl.a_2.class);
      c.c.e.b.a.a_2 options = c.c.e.b.a.a_2.c;
      c.c.e.b.a.b.d_2 sharedState = factory.b;
      sharedState.f_3 = options;
      n7 logger = factory.a;
      c.c.e.a.d.d_2 executors = factory.c_4;
      Executor optionsExecutor = options.b_4;
      Executor executor = optionsExecutor == null ? executors.a.get() : optionsExecutor;
      LanguageIdentifierImpl identifier = new LanguageIdentifierImpl(options, sharedState, logger, executor);
      n7 identifierLogger = identifier.f_3;
      f5 event = new f5();
      event.c = identifier.k;
      w5 optionsEvent = new w5();
      optionsEvent.b = LanguageIdentifierImpl.k(identifier.e.a);
      event.d = new d6(optionsEvent);
      identifierLogger.a(new r7(event, 1), e5.ON_DEVICE_LANGUAGE_IDENTIFICATION_CREATE);
      identifier.i.get().b_4.incrementAndGet();
      t.k(sample, "Text can not be null");
      c.c.e.b.a.b.d_2 state = identifier.i.get();
      t.o(state != null, "LanguageIdentification has been closed");
      boolean initialized = state.c_4.get();
      Executor identifierExecutor = identifier.h;
      c_2 identifyCall = new c_2(identifier, state, sample, !initialized);
      c.c.b.b.k.l cancelToken = identifier.j_2.a;
      t.n(state.b_4.get() > 0);
      d0 task;
      if (cancelToken.a())
        {
         task = new d0<>();
         task.i();
        }
      else
        {
         c.c.b.b.k.a_2 tokenSource = new c.c.b.b.k.a_2();
         c.c.b.b.k.l token = tokenSource.a;
         i taskSource = new i<>(token);
         c.c.e.a.d.x runner = new c.c.e.a.d.x(identifierExecutor, cancelToken, tokenSource, taskSource);
         state.a.a(runner, new c.c.e.a.d.v(state, cancelToken, tokenSource, identifyCall, taskSource));
         task = taskSource.a;
        }
      SuccessCallback onSuccess = new SuccessCallback(activity, sample);
      task.b(c.c.b.b.k.j.a, onSuccess);
      UnsupportedErrorCallback onFailure = new UnsupportedErrorCallback(activity, sample);
      task.a(c.c.b.b.k.j.a, onFailure);
    }

    /**
     * Adds a free text at the last touch-down point in page coordinates, using the font mapped to
     * lang or calibri.ttf. Sizes come from a default Paint. If measureText gives 50.3, the width
     * is 54 and the right edge sits at left + 64. With a line height of 18, a two-line text is (18
     * + 10) * 2 = 56 units tall.
     */
    public static void addFreeText(PdfViewActivity activity,String lang,String txt)
     {
      FreeTextItem item=new FreeTextItem(txt);
      String font=activity.fontByLang.get(lang);
      item.fontName= font==null ? "calibri.ttf" : font;
      PointF pt = activity.screenToPage(activity.downX,activity.downY);
      Paint paint=new Paint();
      float ascent = -paint.ascent();
      int width = (int) (paint.measureText(item.text) + 4.5f);
      int hypot = (int) (paint.descent() + ascent + 4.5f);
      float tx=pt.x;float ty=pt.y;
      RectF rect = new RectF(tx, ty,tx + width, ty + hypot);
      item.bounds=rect;item.bounds.right=item.bounds.left+width +10;
      String[] texts = txt.split("\n");
      item.bounds.bottom = item.bounds.top +(hypot+10)*texts.length;
      item.page =activity.currentPage;
      item.color=activity.pColor;
      activity.freeTexts.add(item);
      item.isNew=true;
      activity.dirty=true;
      activity.pdfView.invalidate();
    }

 /**
  * Turns the selected, unconsumed text boxes into one text markup. A box joins the current line
  * while its matrix.h equals that of the line's first box. Each line whose trimmed text is longer
  * than one character becomes an AnnotationBounds. The union of those lines becomes the markup's
  * pdfRect and bounds.
  */
 public final void groupSelectedText()
  {
   ArrayList<AnnotationBounds> linesgroup = new ArrayList<AnnotationBounds>();
   PdfViewState lineStart=null, firstBox=null;
   String text="";float maxRight=0,minLeft=0,maxTop=0,minBottom=0;
   PdfViewState lastBox=null;
   for(ShapeSettings box:textBoxes)
    {
     if(box.selected && !box.consumed)
      {
       // Marking a box consumed keeps a later call from adding it to a second markup.
       box.consumed=true;
       if(lineStart==null)
          {lineStart=box.chunk;
           minLeft=lineStart.matrix.e;
           minBottom=lineStart.matrix.f;
           firstBox=lineStart;
          }
       PdfViewState current=box.chunk;
       if(current.matrix.h==lineStart.matrix.h)
            {
              text=StringHelpers.newBuilder(text).append(current.label).toString();
              lastBox=current;
            }
       else
           {
            // One-character lines get no markup, so a stray selected glyph is dropped.
            if(text.trim().length()>1)
             {
              AnnotationBounds r =new AnnotationBounds();//only has pdfRect
              if(maxRight<lastBox.matrix.g)
                 maxRight =lastBox.matrix.g;
              // A line of a single box takes its right edge from that same box.
              float right=(lastBox==firstBox ? lineStart.matrix : lastBox.matrix).g;
              r.pdfRect=new i0(lineStart.matrix.e,lineStart.matrix.f,right,lineStart.matrix.h);
              if(maxRight<lineStart.matrix.g)
                    maxRight=lineStart.matrix.g;
              if(minLeft>r.pdfRect.e)
                    minLeft=r.pdfRect.e;
              if(maxTop<r.pdfRect.h)
                    maxTop=r.pdfRect.h;
              if(minBottom>r.pdfRect.f)
                    minBottom=r.pdfRect.f;
              linesgroup.add(r);
             }
            lineStart=box.chunk;//re-initialize line start
            text=lineStart.label;
           }
        }
      }
     // Nothing is added when no box was selected.
     if(lineStart!=null && lastBox!=null)
      {
       //last textBoxes items of lines in text
       if(text.length()>1)
       { AnnotationBounds r =new AnnotationBounds();//only has pdfRect
         if(maxRight<lastBox.matrix.g)
                 maxRight =lastBox.matrix.g;
         float right=(lastBox==firstBox ? lineStart.matrix : lastBox.matrix).g;
         r.pdfRect=new i0(lineStart.matrix.e,lineStart.matrix.f,right,lineStart.matrix.h);
         linesgroup.add(r);
         if(minLeft>r.pdfRect.e)
              minLeft=r.pdfRect.e;
         if(maxTop<r.pdfRect.h)
             maxTop=r.pdfRect.h;
         if(minBottom>r.pdfRect.f)
             minBottom=r.pdfRect.f;
        }
       DrawingState textMarkup = new DrawingState();
       textMarkup.page=lineStart.pageIndex; textMarkup.strokeColor =pColor;
       // markupColor picks the kind that drawAnnotations matches against the MarkupType values;
       // pColor is the colour.
       textMarkup.fillColor =markupColor;
       textMarkup.items =linesgroup;
       // The rectangle extends 10 units below the lowest line.
       textMarkup.pdfRect = new i0(minLeft,minBottom-10,maxRight,maxTop);
       // PDF units are rescaled to the 720 x 1300 base space using the first line's page size.
       textMarkup.bounds = new RectF( (minLeft*pageBaseWidth/lineStart.pageWidth),(maxTop*pageBaseHeight/lineStart.pageHeight),
              (maxRight*pageBaseWidth/lineStart.pageWidth),(minBottom*pageBaseHeight/lineStart.pageHeight));
       markupsLayer.add(textMarkup);
     }
 }

 /**
  * Converts a touch point into unscaled coordinates local to currentPage. The view offset is
  * removed and the zoom divided out first; then the page's own offset at zoom 1 is subtracted.
  * Example: x 500 with an x offset of -100 at zoom 2 gives 300 before the page offset. This needs
  * pdfView.pdfFile to be set.
  */
 public final PointF screenToPage(float screenX, float screenY)
    {
      float x = (screenX - pdfView.getCurrentXOffset()) / pdfView.zoom;
      float y = (screenY - pdfView.getCurrentYOffset()) / pdfView.zoom;
      // In vertical mode, pageOffset is taken from y and secondaryOffset from x. Horizontal mode
      // swaps the two.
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
   * Boxes with equal matrix.h form one line. An empty list makes get(0) throw.
   */
  public void collectSearchHits(List<PdfViewState> pdfViewStates,String searchQuery)
   {
    textSegments.clear();
    String text="";
    PdfViewState lineStart =pdfViewStates.get(0);PdfViewState lastBox=null;
    for (PdfViewState box : pdfViewStates)
       {
        if( box.matrix.h==lineStart.matrix.h)
          {
           text=StringHelpers.newBuilder(text).append(box.label).toString();
           lastBox=box;
           continue;
          }
        if(!text.trim().equals("") && text.toLowerCase().contains(searchQuery.toLowerCase()))
          {
           float pageWidth1 = lineStart.pageWidth; float pageHeight1 = lineStart.pageHeight;
           PdfViewState ps=new PdfViewState();
           ps.matrix.B(lineStart.matrix.e/pageWidth1);ps.matrix.C(lastBox.matrix.g/pageWidth1);
           ps.matrix.E(lineStart.matrix.h/pageHeight1);ps.matrix.A(lineStart.matrix.f/pageHeight1);
           ps.pageIndex = lineStart.pageIndex;
           textSegments.add(ps);
          }
        text =box.label; lineStart=box;
        }//end of foreach
     // last line
     float pageWidth1 = lineStart.pageWidth; float pageHeight1 = lineStart.pageHeight;
     PdfViewState ps=new PdfViewState();
     ps.matrix.B(lineStart.matrix.e*100/pageWidth1);ps.matrix.C(lastBox.matrix.g*100/pageWidth1);
     ps.matrix.E(lineStart.matrix.h *100/pageHeight1);ps.matrix.A(lineStart.matrix.f *100/pageHeight1);
     ps.pageIndex = lineStart.pageIndex;
     textSegments.add(ps);
    }

  /**
   * Converts text chunks into selectable boxes in the 720 x 1300 base space, flipping y: a value
   * equal to pageHeight maps to 0, and 0 maps to 1300.
   */
  public void loadTextBoxes(List<PdfViewState> results)
   {
    for (PdfViewState area : results)
       {
        RectF bounds = new RectF((area.matrix.e/ area.pageWidth)*pageBaseWidth, pageBaseHeight-(area.matrix.h/area.pageHeight)*pageBaseHeight,
                (area.matrix.g/area.pageWidth)* pageBaseWidth,
                pageBaseHeight-(area.matrix.f/area.pageHeight)*pageBaseHeight);
        ShapeSettings textBox = new ShapeSettings();
        textBox.selectedPage =area.selectedPage;
        textBox.color=pColor; textBox.page=area.pageIndex;
        textBox.bounds=bounds;
        textBox.chunk = area;
        textBoxes.add(textBox);
        }
    }

    /**
     * Removes one annotation and reports whether anything went. A false result makes the clear
     * button hide itself. A selected annotation is removed first, from the list its type code
     * names; then the active mode removes its own last item.
     */
    public final boolean undoLast()
     {
      MarkerItem vt;
      boolean result=false;
      if(selectedAnnot!=null)
        {
         vt= selectedAnnot;
         if(vt.order==AnnotationType.RECT.typeCode )
            if(boxAnnots.size()>0)
              {
               // kind is an int, so remove(int) takes it as an index. It is the position
               // findAnnotationAt found, and it only matches while that list is unchanged.
               boxAnnots.remove(selectedAnnot.kind);
               result=true;
              }
         if(vt.order== AnnotationType.FREE_HAND.typeCode)
            if(freeHandStrokes.size()>0)
               {
                freeHandStrokes.remove(selectedAnnot.kind);result=true;
               }
         if(vt.order== AnnotationType.INKSIGN.typeCode)
           {
            if(inkSigns.size()>0)
              {inkSigns.remove(selectedAnnot.kind); result=true;
              }
           }

         if(vt.order== AnnotationType.TXT.typeCode)
           if(textMarkups.size()>0)
               {
                 textMarkups.remove(selectedAnnot.kind);result=true;
               }
       if(vt.order== AnnotationType.FREETXT.typeCode)
           if(freeTexts.size()>0)
               {
                freeTexts.remove(selectedAnnot.kind);result=true;
               }
       if(vt.order==AnnotationType.STAM.typeCode)
        {
         if(stampAnnots.size()>0)
           {
            stampAnnots.remove(selectedAnnot.kind);
            result=true;
           }
         if(callouts.size()>0)
           {
            callouts.remove(selectedAnnot.kind); result=true;
           }
        }
    // Removed selections go on undoStack with removed set. onBackPressed counts a non-empty
    // undoStack as something to save.
    if(result) {vt.removed = true;undoStack.add(vt); }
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
            freeHandStrokes.remove(freeHandStrokes.size()-1);
            if(selectedAnnot!=null)
             if(selectedAnnot.order== AnnotationType.FREE_HAND.typeCode)
               freeHandStrokes.remove(selectedAnnot.kind);
            result=true;
          }
        }
      if(addTextMode)
       {
        if(freeTexts.size()>0)
          {
           FreeTextItem tx=freeTexts.get(freeTexts.size()-1);
           // Only a free text added in this session is removed, yet the call still reports true.
           if(tx.isNew) //new
             freeTexts.remove(tx);
           drawingView.drawing =false;
           result=true;
          }
       }
    if(selectMode)
        {
         for(ShapeSettings box :textBoxes)
          { //deletions
           boolean delete=false;
           // A text box is unselected when it overlaps the selection vertically.
           if (selectionStart != null && box.bounds.bottom > selectionStart.y && selectionEnd.y > box.bounds.top)
            delete = true;
           if(box.selected && delete && box.page==currentPage+1)
              {
               box.selected=false;box.consumed=false;
              }
            }
         // Removing from markupsLayer inside this loop is allowed, because CopyOnWriteArrayList
         // iterates over a snapshot.
         for(DrawingState markup: markupsLayer)
            if (selectionStart != null && markup.bounds.top >=(selectionStart.y) && markup.page==(currentPage+1))
                markupsLayer.remove(markup);
         // Select mode always reports success and drops the selection start.
         result=true;
         selectionStart=null;
        }
      return result;
     }

    /**
     * Inserts or updates the 0-based currentPage for fileUri in tblfilespa, which onCreate reads
     * back as lastPage.
     */
    @Override
    public void onStop()
        {
         super.onStop();
         String fileName = fileUri.toString();
         String[] columns = {"filename"};
         boolean bexist=true;
         String[] args = {fileName};
         SQLiteDatabase readDb = dbHelper.getReadableDatabase();
         Cursor cursor = readDb.query("tblfilespa", columns, "filename=?", args, null, null, null);
         if(cursor!=null)
           {
            if(cursor.getCount()>0) cursor.close();
            else bexist=false;
           }
         else
           {
            Log.e("row=", "bexist");
            bexist=false;
           }
         readDb.close();
         if(!bexist)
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
     * pageNum is 1-based, as onCreate passes currentPage + 1. The progress bar shows only for
     * searches, and RenderTask runs on its own thread.
     */
    public final void loadPageAsync(int pageNum,String searchTerm)
    {
     if(searchActive) progressBar.setVisibility(View.VISIBLE);
     ExecutorService executorService = Executors.newFixedThreadPool(1);
     executorService.execute(new RenderTask(this,pageNum,searchTerm));
     executorService.shutdown();
    }

 public final void extractPageText()
   {
      // loadedPages is keyed by 1-based page number. The key is put only after loading succeeds,
      // so a failed page is tried again next time.
      if(loadedPages.size()<=0 || !loadedPages.containsKey(currentPage + 1))
       {
       ExecutorService executor = Executors.newFixedThreadPool(1);
       executor.execute(new Runnable() {
        @Override
          public void run()
           {
            try
              {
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
       outState.putInt("lpagenum",lastPage);
       outState.putString("savepwd",password);
      }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
      {
        super.onRestoreInstanceState(savedInstanceState);
        lastPage=savedInstanceState.getInt("lpagenum");
        password =savedInstanceState.getString("savepwd");
      }

    @Override
    public void onResume()
      {
        super.onResume();
        // A fresh start runs both onStart and onResume, so launchCount goes up by two.
        MainActivity.launchCount++;
        if(fileUri!=null && pdfView!=null)
         {
         // A new listener is set on every resume, and none is set when no file was resolved.
         drawingView.setOnTouchListener(new PageTouchListener());
         }
    }

    @Override
    public void onStart()
     {
       super.onStart();
       MainActivity.launchCount++;
     }

    public  void writeShapeAnnot(PendingShape rect, float pageHeight, float pageWidth, m3 writer)
     {
     // Rebuilds a PDF rectangle from the shape's percentages: leftPercent 50 on a 612 point page
     // gives 306.
     i0 box =
                   new i0( rect.leftPercent * pageWidth / 100,
                                  StringHelpers.computeOffset(rect.bottomPercent, pageHeight, 100, -5 + pageHeight),
                                  rect.rightPercent * pageWidth / 100,
                                  StringHelpers.computeOffset(rect.topPercent, pageHeight, 100, pageHeight));
         r0 rectAnnot = new r0(writer.a,box);
         rectAnnot.T(g2.A6,g2.j6);
         r0 annot = rectAnnot;
         c.d.b.e_2 cSpace = new c.d.b.e_2(rect.color);
         annot.c0(cSpace);
         // 4 is the annotation Print flag, bit 3 counting from 1 in the PDF flags field.
         int pdfColorFlag = 1 << 2; // bit position for Print setting
         rectAnnot.e0(pdfColorFlag);
         // The border width passed is half of strokeWidth, so the default 8 gives 4.
         rectAnnot.T(g2.Z,new y0(rect.strokeWidth / 2.0f, 0, null));
         // page is 0-based, so the annotation goes to page + 1.
         writer.a(annot, rect.page+1);
      }

    /**
     * typeCode is stored in MarkerItem.order and compared in undoLast, so the codes must stay
     * distinct.
     */
    public enum AnnotationType
     {
      RECT(0),
      FREE_HAND(1),
      TXT(2),
      FREETXT(3),
      STAM(4),
      INKSIGN(5);

      public final int typeCode;

      AnnotationType(int typeCode)
        {
         this.typeCode = typeCode;
        }
     }
 }
