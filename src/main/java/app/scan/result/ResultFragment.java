/*
 * Screen that shows scanned pages and lets the user filter, rotate, add, remove and export them.
 * With one scanned path it thresholds that image in the background and offers per-image filter,
 * rotate and original buttons. With several paths it asks for an effect and a color, then
 * processes every page in one background pass. Filters run on single-thread executors, write the
 * originalBitmap and processedBitmap fields from the worker, and post the view update back with
 * runOnUiThread. Finished pages are appended to ScanActivity.scannedUris, which feeds the pager,
 * the share intent and the result returned by finishWithResult.
 */
package app.scan.result;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.viewpager.widget.ViewPager;

import app.pdf.OutputFormat;
import app.util.BitmapHelpers;

import com.garsano.reader_scanner.R;
import com.garsano.reader_scanner.scanner.CameraActivity;
import com.garsano.reader_scanner.scanner.ExtendedViewPager;
import com.garsano.reader_scanner.scanner.ScanActivity;

import org.opencv.core.CvType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class ResultFragment extends Fragment {

    /**
     * Bitmap the filters read from; set by loadBitmap, and during a multi-page pass overwritten
     * with each page in turn.
     */
    public Bitmap originalBitmap;
    /**
     * Current edited image. Filters rebuild it from originalBitmap, while rotation starts from it,
     * so a rotation is lost when a filter is applied afterwards. It stays null until a task sets
     * it, which RotateTask and DoneListener check for.
     */
    public Bitmap processedBitmap;
    public Button doneButton;
    /**
     * Replaced by the "scannedResult" argument in onCreateView; each entry is parsed as a Uri by
     * loadBitmap and applyEffectToAll.
     */
    public ArrayList<String> scannedPaths = new ArrayList<String>();
    public ExtendedViewPager viewPager;
    public Button addButton;
    public Button removeButton;

    public FrameLayout viewPagerContainer;

    public ImagePagerAdapter pagerAdapter;

    public View rootView;
    public ProgressDialog progressDialog;
    /**
     * Set only when a multi-page pass keeps the unfiltered pages; while true, applyEffectToAll
     * adds the source URIs instead of saving new JPEGs.
     */
    public boolean useOriginalUri = false;

    public Button rotateButton;
    public Button originalButton;
    public Button cmodeButton;
    public ImageView scannedImageView;
    /**
     * Passed to ImagePagerAdapter, which reports whether the pager container should drop its
     * 5-pixel side padding.
     */
    public ImagePagerAdapter.PagerCallback paddingCallback =
            new ImagePagerAdapter.PagerCallback() {
                @Override
                public void onPaddingChanged(boolean noPadding) {
                    if (noPadding) {
                        viewPagerContainer.setPadding(0, 0, 0, 0);
                    } else {
                        viewPagerContainer.setPadding(5, 0, 5, 0);
                    }
                }
            };

    /**
     * Switches the screen from single-image editing to the page list. The done button's label
     * becomes R.string.mor, and DoneListener compares against that label to choose between saving
     * and the save-options menu, so this change is what flips that button's behaviour. The editing
     * buttons and the single ImageView are hidden, and the pager is shown.
     */
    public static void showResultView(ResultFragment resultFragment)

    {
        resultFragment.doneButton.setText(
                resultFragment.getActivity().getString(R.string.mor));
        Drawable drawable = AppCompatResources.
                getDrawable(resultFragment.getActivity(), R.drawable.ic_baseline_more_horiz_bla24);
        resultFragment.doneButton.setCompoundDrawablesRelativeWithIntrinsicBounds
                (drawable, null, null, null);
        resultFragment.addButton.setVisibility(View.VISIBLE);
        resultFragment.removeButton.setVisibility(View.VISIBLE);
        resultFragment.originalButton.setVisibility(View.GONE);
        resultFragment.rotateButton.setVisibility(View.GONE);
        resultFragment.cmodeButton.setVisibility(View.GONE);

        resultFragment.scannedImageView.setVisibility(View.GONE);
        // Refreshes the pager so pages appended since the last refresh appear, then selects the
        // last one, which is the newest page.
        resultFragment.pagerAdapter.notifyDataSetChanged();
        int pageCount = resultFragment.pagerAdapter.getCount();
        resultFragment.viewPager.setCurrentItem(pageCount - 1);
        resultFragment.viewPager.setVisibility(View.VISIBLE);

    }

    /**
     * Posterizes the image channel by channel and multiplies it by an edge mask. After the RGBA
     * input is reduced to three channels, channel 0 goes through a 10-level table, channel 1
     * through 15 levels and channel 2 through 80 levels, so the first two end in coarse steps of
     * 25 and 17 (see createColorLut). A median-blurred gray copy is adaptively thresholded,
     * expanded to three channels and ANDed with the posterized image.
     */
    public static Bitmap cartoonEffect(ResultFragment resultFragment, Bitmap bitmap) {
        Mat source = new Mat();
        Utils.bitmapToMat(bitmap, source);
        Imgproc.cvtColor(source, source, Imgproc.COLOR_RGBA2RGB);
        Mat colorLut80 = resultFragment.createColorLut(80);
        Mat colorLut15 = resultFragment.createColorLut(15);
        Mat colorLut10 = resultFragment.createColorLut(10);

        List<Mat> channels = new ArrayList<Mat>(3);
        Core.split(source, channels);

        Core.LUT(channels.get(0), colorLut10, channels.get(0));
        Core.LUT(channels.get(1), colorLut15, channels.get(1));
        Core.LUT(channels.get(2), colorLut80, channels.get(2));

        Core.merge(channels, source);

        Mat edges = new Mat();
        Imgproc.cvtColor(source, edges, Imgproc.COLOR_BGR2GRAY);
        // A median blur with aperture 15 smooths fine texture before thresholding, so small
        // speckles yield fewer outline pixels.
        Imgproc.medianBlur(edges, edges, 15);

        // mean adaptive threshold with binary output gives the edge mask
        Imgproc.adaptiveThreshold(edges, edges, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, 15, 2);
        Imgproc.cvtColor(edges, edges, Imgproc.COLOR_GRAY2RGB);

        // A per-byte AND with a mask of 0 or 255 keeps a pixel's color where the mask is 255 and
        // turns it black where the mask is 0.
        Core.bitwise_and(source, edges, edges);
        // The size comes from the mat, which matches the input; matToBitmap converts the
        // three-channel mat into this ARGB_8888 bitmap.
        Bitmap processedBitmap = Bitmap.createBitmap(edges.cols(), edges.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(edges, processedBitmap);
        return processedBitmap;
    }


    /**
     * Scales every channel by 1.5 with saturation and then erodes. For example, a channel value of
     * 100 becomes 150, and 200 becomes 255 instead of 300. Erosion with the 4x4 kernel of ones
     * sets each pixel to the minimum of its neighbourhood, which thickens dark strokes and shrinks
     * bright specks.
     */
    public static Bitmap boostContrast(ResultFragment resultFragment, Bitmap bitmap) {
        Mat source = new Mat();
        Utils.bitmapToMat(bitmap, source);
        Mat destination = new Mat(source.rows(), source.cols(),
                source.type());

        // A type of -1 keeps the source type, so results are clamped to 0..255 per 8-bit channel.
        source.convertTo(destination, -1, 1.5, 0.0);
        Mat kernel = Mat.ones(new Size(4.0, 4.0), CvType.CV_8UC1);
        Imgproc.erode(destination, destination, kernel);
        Bitmap processedBitmap = Bitmap.createBitmap(destination.cols(), destination.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(destination, processedBitmap);
        return processedBitmap;
    }


    /**
     * Produces a black-and-white image. The input is converted to gray, and then each pixel
     * becomes 255 when it exceeds the Gaussian-weighted mean of its 85x85 neighbourhood minus 11,
     * and 0 otherwise. Comparing against the local mean means a gradual shadow that darkens both a
     * pixel and its surroundings does not by itself turn the pixel black. The output bitmap is
     * RGB_565 and takes the source mat's dimensions.
     */
    public static Bitmap magicColor(ResultFragment resultFragment, Bitmap bitmap) {
        Mat source = new Mat();
        Utils.bitmapToMat(bitmap, source);
        Mat gray = new Mat();
        Imgproc.cvtColor(source, gray, Imgproc.COLOR_RGB2GRAY);
        Mat destination = new Mat();
        // gaussian adaptive threshold with binary output
        Imgproc.adaptiveThreshold(gray, destination, 255.0, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY, 85, 11.0);
        Bitmap processedBitmap = Bitmap.createBitmap(source.cols(), source.rows(),
                Bitmap.Config.RGB_565);
        Utils.matToBitmap(destination, processedBitmap);
        return processedBitmap;
    }


    // Lookup table that maps every value 0..255 up to the next of the evenly spaced levels
    public Mat createColorLut(int colorCount) {
        // Counts outside 0..256 print a message and yield null; the callers here pass 10, 15 and
        // 80.
        if (colorCount < 0 || colorCount > 256)
        {
            System.out.println("Invalid Number of Colors. It must be between 0 and 256 inclusive.");
            return null;
        }
        // Step between levels; 256/80 gives 3.2. A count of 0 gives infinity, which the min below
        // clamps to 255, so every entry ends up 255.
        final double scalingFactor = 256.0 / colorCount;
        Mat lut = Mat.zeros(new Size(1.0, 256.0), CvType.CV_8UC1);
        double lastLevel = 0;

        // The cast truncates before the step is added again, so levels advance by the integer part
        // of the step. With 80 colors the levels are 0, 3, 6, ..., 252, 255. With 10 colors they
        // are 0, 25, ..., 250, and then 255 through the min. The loop stops once 255 has been
        // written.
        for(int i =0; lastLevel < 255; i = Math.min(255, (int)(lastLevel + scalingFactor)))
        {
            double levelValue[] = new double[1];
            levelValue[0] = i;
            lut.put(i,0, levelValue);

            // Fills the gap below the new level with that level; with step 3, entries 4 and 5
            // become 6. Entry 0 is still zero after the first pass, so it is also overwritten with
            // the second level, which is 3 for 80 colors.
            for(int j =(int) (lastLevel); j < i; j++)
            {
                double lutValue[] = lut.get(j, 0);
                if(lutValue[0] == 0) {
                    lut.put(j, 0, lut.get(i, 0));
                }
            }
            lastLevel = i;
        }

        return lut;
    }

    /**
     * Needs rootView inflated first, as onCreateView does. Wires each button to its listener and
     * builds the pager adapter from ScanActivity.scannedUris, so the hosting activity must be a
     * ScanActivity or the cast throws.
     */
    public final void initViews() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setTitle(getActivity().getString(R.string.apfilter));
        scannedImageView = rootView.findViewById(R.id.scannedImage);
        originalButton = rootView.findViewById(R.id.original);
        originalButton.setOnClickListener(new OriginalListener());
        cmodeButton = rootView.findViewById(R.id.cmode);
        cmodeButton.setOnClickListener(new FilterMenuListener());
        rotateButton = rootView.findViewById(R.id.rotate);
        rotateButton.setOnClickListener(new RotateListener());
        viewPagerContainer = rootView.findViewById(R.id.fviewpager);
        doneButton = rootView.findViewById(R.id.doneButton);
        doneButton.setOnClickListener(new DoneListener());
        addButton = rootView.findViewById(R.id.addButton);
        removeButton = rootView.findViewById(R.id.removeButton);
        addButton.setOnClickListener(new AddListener());
        removeButton.setOnClickListener(new RemoveListener());
        viewPager = rootView.findViewById(R.id.imgpager);
        pagerAdapter = new ImagePagerAdapter(getActivity().getBaseContext(),
                ((ScanActivity) getActivity()).scannedUris, paddingCallback, true);
        viewPager.setAdapter(pagerAdapter);
        ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Shows a 1-based position over the total, e.g. "2/5" when the second of five
                // pages is selected.
                Toast.makeText(getActivity(), (viewPager.getCurrentItem() + 1) + "/" + pagerAdapter.getCount(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        };
        viewPager.addOnPageChangeListener(pageChangeListener);

    }

    /**
     * Each export choice passes its OutputFormat code to finishWithResult, which closes the
     * activity. Share instead opens a chooser and leaves the screen open. False is returned for
     * every item.
     */
    public boolean onSaveMenuItemClick(MenuItem item) {
        OutputFormat outputFormat;
        switch (item.getItemId()) {
            case R.id.pdf:
                outputFormat = OutputFormat.PDF;
                finishWithResult(outputFormat.code);
                return false;
            case R.id.image:
                outputFormat = OutputFormat.IMG;
                finishWithResult(outputFormat.code);

                return false;
            case R.id.cimage:
                outputFormat = OutputFormat.CIMG;
                finishWithResult(outputFormat.code);

                return false;
            case R.id.share:
                shareImages( "image/*");
                return false;

        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater,
                             ViewGroup viewGroup,
                             Bundle savedInstanceState) {
        rootView = layoutInflater.inflate(R.layout.result_layout,
                null);
        initViews();
        // The argument list replaces the field's initial empty list; the branch below depends on
        // its size.
        scannedPaths = getArguments().getStringArrayList("scannedResult");
        if (scannedPaths.size() == 1)
        {
            // loadBitmap also stores the bitmap in originalBitmap, which MagicFilterTask reads, so
            // it has to run before the task is submitted.
            Bitmap bitmap = loadBitmap(0);
            scannedImageView.setImageBitmap(bitmap);
            // Dismissed by MagicFilterTask's Refresh once the thresholded image is shown.
            progressDialog.show();
            ExecutorService executorService = Executors.newFixedThreadPool(1);
            executorService.execute(new MagicFilterTask(this));
              // shutdown lets the already submitted task finish and then releases the pool's
              // thread; every background action in this class follows the same pattern.
              executorService.shutdown();

        } else{

            // With several pages, a non-cancelable dialog asks for an effect and a color; its
            // cancel button closes it without processing anything.
            Dialog dialog = new Dialog(getActivity());
            dialog.setContentView(R.layout.dialog_filter_option);
            dialog.setCancelable(false);
            Button btcancel = dialog.findViewById(R.id.btcancel);
            btcancel.setOnClickListener(view -> dialog.dismiss());
            Button btok = dialog.findViewById(R.id.btok);
            btok.setOnClickListener(view -> {
                RadioGroup effect = dialog.findViewById(R.id.rg_effect);
                RadioButton effectselection = effect.findViewById(effect.getCheckedRadioButtonId());
                // When nothing is checked, getCheckedRadioButtonId returns -1, the lookup finds no
                // view and indexOfChild returns -1, which is treated as the first option.
                int effectIndex = effect.indexOfChild(effectselection);
                if (effectIndex == -1)
                    effectIndex = 0;
                RadioGroup color = dialog.findViewById(R.id.rg_color);
                RadioButton colorselection = color.findViewById(color.getCheckedRadioButtonId());
                int colorIndex = color.indexOfChild(colorselection);
                if (colorIndex == -1)
                    colorIndex = 0;
                applyEffectToAll(effectIndex,colorIndex);
                dialog.dismiss();

            });
            dialog.show();
        }
        return rootView;
    }

   /**
    * Processes every scanned path on one worker thread and appends one URI per page to
    * ScanActivity.scannedUris, then dismisses the progress dialog and switches to the page list.
    * Effect 0 with color 1 gives magicColor, and effect 0 with any other color keeps the original.
    * A nonzero effect with color 0 gives boostContrast, and with any other color it gives
    * magicColor. For example, effect 1 with color 0 saves one contrast-boosted JPEG per page.
    */
   public final void applyEffectToAll(final int effect, final int color){
        progressDialog.show();
        ExecutorService executorService = Executors.newFixedThreadPool(1);
        executorService.execute(new Runnable() {
            public void run() {

                try {
                    for(int i=0;i < scannedPaths.size(); i++) {
                        // After the loop, originalBitmap holds the last page processed.
                        originalBitmap = loadBitmap(i);
                        Bitmap bitmap;
                        if (effect != 0)
                            if (color == 0)
                               bitmap = boostContrast(ResultFragment.this, originalBitmap);
                            else
                                bitmap = magicColor(ResultFragment.this, originalBitmap);
                        else {
                            if (color == 1)
                                bitmap = magicColor(ResultFragment.this, originalBitmap);
                            else
                            {
                                bitmap = originalBitmap;
                                // This class only ever sets the flag to true, so from here on
                                // every page, in this pass and any later one, is added by its
                                // source URI.
                                useOriginalUri = true;

                            }
                        }
                    if(!useOriginalUri) {
                        // Filtered pages are written out as new JPEGs and their returned URIs
                        // appended after any pages already in the list.
                        Uri savedUri = BitmapHelpers.saveJpeg(getActivity(), bitmap);
                        ((ScanActivity) getActivity()).scannedUris.add(savedUri);
                    }
                    else
                    {
                        Uri uri = Uri.parse(scannedPaths.get(i));
                        ((ScanActivity) getActivity()).scannedUris.add(uri);
                    }
                    }
                } catch (OutOfMemoryError error) {
                    // On OutOfMemoryError the remaining pages are skipped. Pages already appended
                    // stay in scannedUris, and the completion post below still runs and shows
                    // them.
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            error.printStackTrace();
                            progressDialog.dismiss();
                        }
                    });
                }

                // Posted after the loop or the error handler, so showResultView sees every URI
                // appended by this pass.
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        showResultView(ResultFragment.this);
                    }
                });
            }
        });
        executorService.shutdown();
    }
    /**
     * Replaces processedBitmap with boostContrast applied to originalBitmap and shows the result,
     * without a progress dialog. Because it starts from originalBitmap, any earlier filter or
     * rotation is discarded.
     */
    public final void applyMagicFilter() {
        ExecutorService executorService = Executors.newFixedThreadPool(1);

            executorService.execute(new Runnable() {
                public void run() {
                    try {
                        processedBitmap = boostContrast(ResultFragment.this,originalBitmap);
                    } catch (OutOfMemoryError e) {
                            // Restores the original when the filter runs out of memory; the redraw
                            // posted next runs after this and shows the same bitmap.
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    processedBitmap = originalBitmap;
                                    scannedImageView.setImageBitmap(processedBitmap);
                                    e.printStackTrace();
                                }
                            });
                        }

                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            scannedImageView.setImageBitmap(processedBitmap);
                        }
                    });
                }
            });
            executorService.shutdown();
    }


    /**
     * Decodes the page at index through BitmapHelpers.decodeUri with the arguments 1600 and 2066
     * and records the result as originalBitmap. On IOException it prints the trace and returns
     * null, leaving originalBitmap unchanged. An index past the end of scannedPaths throws.
     */
    public final Bitmap loadBitmap(int index) {
        Bitmap bitmap;
        try {
            Uri uri = Uri.parse(scannedPaths.get(index));
            bitmap = BitmapHelpers.decodeUri(
                    getActivity(), uri, 1600, 2066);
            originalBitmap = bitmap;

        } catch (IOException er) {
            er.printStackTrace();
            bitmap = null;
        }
        return bitmap;

    }

    /**
     * Routes the filter popup's items; each filter starts again from originalBitmap instead of
     * stacking on the current result. The black-and-white item runs MagicFilterTask (adaptive
     * threshold), and the magic item runs applyMagicFilter (contrast and erosion). False is
     * returned whichever item was clicked.
     */
    public boolean onFilterMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.bnw:
                applyBlackAndWhite();
                break;
            case R.id.magic:
                applyMagicFilter();
                break;
            case R.id.grayscale:
                applyGrayscale();
                break;
            case R.id.invert:
                applyInvert();
                break;
            case R.id.retro:
                applyRetro();
                break;
            case R.id.cartoon:
                applyCartoon();
                break;
        }
        return false;
    }

    /**
     * Draws toFilter onto a new bitmap of the same size and config through a 4x5 color matrix
     * given row by row for red, green, blue and alpha. Each output channel is a weighted sum of
     * the input channels plus the fifth column as an offset, clamped to 0..255. The input bitmap
     * is only read.
     */
    public final Bitmap applyColorMatrix(float cmat[], Bitmap toFilter){

        ColorMatrixColorFilter filter =
                new ColorMatrixColorFilter(cmat);
        Bitmap resultBitmap = Bitmap.createBitmap(toFilter.getWidth(),
                toFilter.getHeight(), toFilter.getConfig());
        Canvas canvas = new Canvas(resultBitmap);
        Paint paint = new Paint();
        paint.setColorFilter(filter);
        canvas.drawBitmap(toFilter, 0, 0, paint);
        return resultBitmap;
    }

    /**
     * Rotates around the origin with filtering; Bitmap.createBitmap shifts the result back into
     * bounds, so a 90-degree turn of a 1600x1200 bitmap yields 1200x1600.
     */
    public Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        ArrayList<String> paths = new ArrayList<>();
        if (requestCode != 2) {
            return;
        }
        ArrayList<Uri> capturedUris = data.getParcelableArrayListExtra("capturedimages");
        if (capturedUris != null && capturedUris.size() == 1) {
            paths.add(capturedUris.get(0).toString());
        } else if (capturedUris != null && capturedUris.size() > 1) {
            for (int i = 0; i < capturedUris.size(); i++)
                paths.add(capturedUris.get(i).toString());
        }
        ((ScanActivity) getActivity()).onImagesCaptured(paths);
    }

 /**
  * Returns the chosen output code and the list of page URIs to the caller with RESULT_OK. It then
  * recycles originalBitmap so its pixels can be freed before the activity finishes, after which
  * that bitmap must not be drawn.
  */
 public final void finishWithResult(int option) {
        Intent intent = new Intent();
        intent.putExtra("option", option);
        intent.putParcelableArrayListExtra("scannedResult",
                ((ScanActivity) getActivity()).scannedUris);
        getActivity().setResult(Activity.RESULT_OK, intent);
        originalBitmap.recycle();
        System.gc();
        getActivity().finish();
    }

    /**
     * Offers all page URIs to other apps through a SEND_MULTIPLE chooser; the read-permission flag
     * lets the receiving app open the content URIs. Any exception is shown to the user as a toast
     * of its message.
     */
    public final void shareImages(String type) {
        try {
            Intent shareIntent = new Intent();
            shareIntent.setAction("android.intent.action.SEND_MULTIPLE");
            shareIntent.setType(type);
            shareIntent.putExtra("android.intent.extra.STREAM",
                    ((ScanActivity) getActivity()).scannedUris);
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, "Share files via"));
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Runs the same background threshold as the single-page start in onCreateView; the dialog
     * shown here is dismissed by MagicFilterTask's Refresh.
     */
    public final void applyBlackAndWhite() {
        progressDialog.show();
        ExecutorService executorService = Executors.newFixedThreadPool(1);
        executorService.execute(new MagicFilterTask(this));
        executorService.shutdown();

    }
    /**
     * Runs cartoonEffect on originalBitmap in the background, with a progress dialog that the
     * final UI post dismisses.
     */
    public final void applyCartoon()
    {
        progressDialog.show();
        ExecutorService executorService = Executors.newFixedThreadPool(1);
        executorService.execute(new Runnable() {
            @Override
            public void run() {

                try {
                    processedBitmap = cartoonEffect(ResultFragment.this, originalBitmap);
                } catch (OutOfMemoryError er) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            processedBitmap = originalBitmap;
                            scannedImageView.setImageBitmap(processedBitmap);
                            er.printStackTrace();
                        }
                    });
                }
                // Runs after the fallback post when memory ran out, so it shows whichever bitmap
                // ended up in processedBitmap and dismisses the dialog in both cases.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        scannedImageView.setImageBitmap(processedBitmap);
                        progressDialog.dismiss();
                    }
                });
            }
        });
        executorService.shutdown();
    }

    /**
     * Luminance-weighted grayscale: every color channel becomes 0.3 R + 0.59 G + 0.11 B, so (200,
     * 100, 50) gives about 124 in all three, and alpha passes through. No progress dialog is
     * shown.
     */
    public final void applyGrayscale() {

        ExecutorService executorService =
                Executors.newFixedThreadPool(1);
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    processedBitmap = applyColorMatrix(new float[] {
                            .3f, .59f, .11f, 0, 0,
                            .3f, .59f, .11f, 0, 0,
                            .3f, .59f, .11f, 0, 0,
                            0,    0,    0,   1, 0
                    }, originalBitmap);
                }catch (OutOfMemoryError e) {
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            processedBitmap = originalBitmap;
                            scannedImageView.setImageBitmap(processedBitmap);
                            e.printStackTrace();
                        }
                    });
                }
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        scannedImageView.setImageBitmap(processedBitmap);
                    }
                });
            }
        });
        executorService.shutdown();
    }

    /**
     * Inverts color: each channel becomes 255 minus itself, so (200, 100, 50) becomes (55, 155,
     * 205), and alpha is kept.
     */
    public final void applyInvert() {
        ExecutorService executorService =
                Executors.newFixedThreadPool(1);
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    processedBitmap = applyColorMatrix(new float[] {
                            -1,  0,  0, 0, 255,
                            0, -1,  0, 0, 255,
                            0,  0, -1, 0, 255,
                            0,  0,  0, 1,   0
                    }, originalBitmap);
                }catch (OutOfMemoryError e) {
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            processedBitmap = originalBitmap;
                            scannedImageView.setImageBitmap(processedBitmap);
                            e.printStackTrace();
                        }
                    });
                }
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        scannedImageView.setImageBitmap(processedBitmap);
                    }
                });
            }
        });
        executorService.shutdown();
    }

    /**
     * Each output channel is a fraction of R+G+B: one half for red, one third for green and one
     * quarter for blue, so red is always the largest. For (200, 100, 50), with a sum of 350, the
     * output is about (175, 117, 88). Any sum above 510 clamps red to 255.
     */
    public final void applyRetro() {
        ExecutorService executorService =
                Executors.newFixedThreadPool(1);
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    processedBitmap = applyColorMatrix(new float[] {
                            .5f, .5f, .5f, 0, 0,
                            .33333334f, .33333334f, .33333334f, 0, 0,
                            .25f, .25f, .25f, 0, 0,
                            0,    0,    0,   1, 0
                    }, originalBitmap);
                }catch (OutOfMemoryError e) {
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            processedBitmap = originalBitmap;
                            scannedImageView.setImageBitmap(processedBitmap);
                            e.printStackTrace();
                        }
                    });
                }
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        scannedImageView.setImageBitmap(processedBitmap);
                    }
                });
            }
        });
        executorService.shutdown();
    }

    /**
     * Opens the themed filter popup anchored to the clicked button and sends the chosen item to
     * onFilterMenuItemClick.
     */
    public class FilterMenuListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ResultFragment fragment = ResultFragment.this;
            Context context = new ContextThemeWrapper(fragment.getActivity(), R.style.mypopstyle);
            PopupMenu popupMenu = new PopupMenu(context, v);
            popupMenu.getMenuInflater().inflate(R.menu.pop_imgprocess,popupMenu.getMenu());
            popupMenu.setOnMenuItemClickListener(item -> fragment.onFilterMenuItemClick(item));
            popupMenu.show();
        }
    }


    /**
     * Discards any filter or rotation by pointing processedBitmap back at originalBitmap; no new
     * bitmap is allocated.
     */
    public class OriginalListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            try {

                processedBitmap = originalBitmap;
                scannedImageView.setImageBitmap(processedBitmap);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
    }
    public class RemoveListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Removes only when the current index lies inside scannedUris. onClick already runs on
            // the UI thread, so runOnUiThread executes the refresh immediately.
            if (((ScanActivity)getActivity()).scannedUris.size() > viewPager.getCurrentItem()) {
                int posn = viewPager.getCurrentItem();
                ((ScanActivity) getActivity()).scannedUris.remove(posn);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pagerAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * The button's label selects its role. Until showResultView sets the label to R.string.mor, a
     * click saves the current edit as a JPEG, appends its URI and switches to the page list. After
     * that, a click opens the save-options popup handled by onSaveMenuItemClick.
     */
    public class DoneListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (!doneButton.getText().toString()
                    .equals(getActivity().getString(R.string.mor))) {
                ExecutorService executorService = Executors.newFixedThreadPool(1);
                executorService.execute(new Runnable() {
                    public void run() {
                        try {

                            Bitmap bitmap = processedBitmap;
                            // Falls back to the unfiltered image when no filter or rotation has
                            // produced processedBitmap yet.
                            if (bitmap == null)
                                bitmap = originalBitmap;
                            Uri uri = BitmapHelpers.saveJpeg(getActivity(), bitmap);
                            ((ScanActivity) getActivity()).scannedUris.add(uri);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showResultView(ResultFragment.this);
                                }
                            });
                        } catch (Exception e) {
                            // A failed save only prints the trace; the screen stays in editing
                            // mode and nothing is appended.
                            e.printStackTrace();
                        }
                    }
                });
                executorService.shutdown();

            } else {
                ResultFragment fragment = ResultFragment.this;
                Button button = doneButton;
                Context context = new ContextThemeWrapper(fragment.getActivity(), R.style.mypopstyle);
                PopupMenu popupMenu = new PopupMenu(context, button);
                popupMenu.getMenuInflater().inflate(R.menu.pop_save_option, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(item -> fragment.onSaveMenuItemClick(item));
                popupMenu.show();

            }
        }
    }

    /**
     * Opens CameraActivity for more pages; request code 2 is the only code onActivityResult
     * accepts.
     */
    public class AddListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Fragment fragment = ResultFragment.this;
            Intent intent = new Intent(fragment.getActivity(), CameraActivity.class);
            intent.setAction("android.intent.action.VIEW");
            intent.setType("image/*");
            fragment.startActivityForResult(intent, 2);
        }
    }

    /**
     * Each click submits a separate RotateTask on its own single-thread pool; RotateTask calls
     * this listener again after running out of memory.
     */
    public class RotateListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ExecutorService executorService = Executors.newFixedThreadPool(1);
            executorService.execute(new RotateTask(ResultFragment.this, this, v));
            executorService.shutdown();
        }
    }
}
