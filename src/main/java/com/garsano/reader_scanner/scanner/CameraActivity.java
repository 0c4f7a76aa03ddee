/*
 * A camera screen that shows the back camera's preview and gathers image URIs for its caller.
 * Users can focus by tapping, zoom with a seek bar, toggle flash and capture quality, take photos,
 * or pick images from the gallery. onCreate wires the views, measures the screen and handles the
 * CAMERA permission; once it is granted, a FutureResultHandler waits on the camera provider
 * future. bindCamera binds preview and analysis and keeps the CameraControl that zoom and focus
 * use. A capture runs through CaptureTask, which rebinds with a new ImageCapture; SaveTask then
 * takes the picture, and SavedCallback posts a ThumbnailUpdater to the UI thread.
 * returnCapturedImages ends the screen with the capturedImages list.
 */
package com.garsano.reader_scanner.scanner;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.scan.result.FutureResultHandler;
import app.scan.result.ThumbnailUpdater;

import com.garsano.reader_scanner.R;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class CameraActivity extends AppCompatActivity {
    //Views
    public ProgressBar progressBar;
    public ConstraintLayout cameraContainer;
    public ImageButton captureButton;
    public PreviewView viewFinder;
    public ImageView thumbView;
    public Button doneButton;
    public Button galleryButton;
    public ImageButton flashButton, captureModeButton;
    public SeekBar zoomBar;
    public TextView predictionText;

    //Camera Controls fields
    public CameraControl cameraControl;
    public CameraSelector cameraSelector;
    public ImageAnalysis imageAnalysis;
    public Preview preview;
    public ProcessCameraProvider cameraProvider;
    public Executor executor;

    public ArrayList<Uri> capturedImages;
    /**
     * Passed to requestPermissions with request code 200, which onRequestPermissionsResult
     * matches.
     */
    public static final String[] PERMISSIONS = {Manifest.permission.CAMERA};
    // 2 = flash off, 1 = flash on
    public int flashMode = ImageCapture.FLASH_MODE_OFF;
    // 0 = high quality, 1 = high quality disabled
    public int captureMode = ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY;
    /**
     * Fallback size, used if reading the window metrics throws; capture focuses at the center of
     * this size.
     */
    public int screenWidth = 400;
    public int screenHeight = 700;
    /**
     * Set to 121 by openGallery; the result callback handles a returned intent only when it sees
     * this value.
     */
    public int pendingRequest = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        if (myToolbar != null) {
            setSupportActionBar(myToolbar);
            try {
                // getSupportActionBar can return null, so the NullPointerException is caught and
                // only logged.
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }

        progressBar = findViewById(R.id.progressbar);
        capturedImages = new ArrayList<>();
        doneButton = findViewById(R.id.btdone);
        cameraContainer = findViewById(R.id.camera_container);
        predictionText = findViewById(R.id.text_prediction);
        flashButton = findViewById(R.id.btflashonoff);
        captureModeButton = findViewById(R.id.btcapturemode);
        zoomBar = findViewById(R.id.zoombar);
        captureButton = findViewById(R.id.camera_capture_button);
        viewFinder = findViewById(R.id.view_finder);
        thumbView = findViewById(R.id.thumbview);
        galleryButton = findViewById(R.id.bt_gallery);
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGallery(CameraActivity.this);
            }
        });



        // bindCamera replaces this with a new executor; whichever is current at capture time runs
        // SaveTask and the picture callbacks.
        executor = Executors.newSingleThreadExecutor();
        // tap on the preview to focus at that point
        viewFinder.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Only ACTION_DOWN triggers focusing, but every event returns true so the view
                // keeps receiving the rest of the gesture.
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    return true;
                }
                startFocusAndMetering(CameraActivity.this, event.getX(), event.getY());
                return true;
            }
        });
        captureModeButton.setImageResource(R.drawable.ic_baseline_high_quality_24);
        flashButton.setImageResource(R.drawable.ic_baseline_flash_off_24);
        zoomBar.getThumb().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
        zoomBar.getProgressDrawable().setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);

        zoomBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (cameraControl != null) {
                    // Maps progress to CameraX linear zoom in 0..1, e.g. 50 becomes 0.5 when the
                    // bar's default maximum of 100 is kept; before binding, cameraControl is null
                    // and moves are ignored.
                    cameraControl.setLinearZoom(progress / 100f);
                }
            }


            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }


            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        captureModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the field and icon change here; CaptureTask reads captureMode when it
                // builds the next ImageCapture.
                if (captureMode == ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY) {
                    captureMode = ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY;
                    captureModeButton.setImageResource(R.drawable.ic_baseline_high_quality_disable24);
                } else {
                    captureMode = ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY;
                    captureModeButton.setImageResource(R.drawable.ic_baseline_high_quality_24);
                }
            }
        });
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like captureMode, the flash setting takes effect with the next capture's
                // ImageCapture.
                if (flashMode == ImageCapture.FLASH_MODE_OFF) {
                    flashMode = ImageCapture.FLASH_MODE_ON;
                    flashButton.setImageResource(R.drawable.ic_baseline_flash_on_24);
                } else {
                    flashMode = ImageCapture.FLASH_MODE_OFF;
                    flashButton.setImageResource(R.drawable.ic_baseline_flash_off_24);
                }
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnCapturedImages(CameraActivity.this);
            }
        });
        captureButton.setOnClickListener(new CaptureTask(this));

        try {
            // On API 30 and newer the usable size is the window bounds minus system-bar insets,
            // e.g. a height of 2400 with insets of 80 and 48 gives 2272; older versions use the
            // display metrics.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowMetrics wm = getWindowManager().getCurrentWindowMetrics();
                Insets insets = wm.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());

                screenWidth = wm.getBounds().width() - insets.left - insets.right;
                screenHeight = wm.getBounds().height() - insets.top - insets.bottom;
            } else {
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);

                screenWidth = metrics.widthPixels;
                screenHeight = metrics.heightPixels;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Without the permission, binding is deferred to onRequestPermissionsResult; with it, the
        // provider future is requested right away.
        boolean permissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        if (!permissionGranted) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, 200);
        }
        if (permissionGranted) {
            ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);
            cameraProviderFuture.addListener(new FutureResultHandler(this, cameraProviderFuture), ContextCompat.getMainExecutor(this));
        }
    }

    /**
     * Opens the system document picker for any image type, allowing several selections; the chosen
     * URIs arrive in pickImageLauncher's callback.
     */
    public static void openGallery(CameraActivity activity) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setType("image/*");
        activity.pendingRequest = 121;
        activity.pickImageLauncher.launch(intent, null);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted request delivers an empty grantResults array, and the code treats that
        // like a denial.
        if (requestCode == 200) {
            // an interrupted request delivers no results and counts as denied
            if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
                Toast
                        .makeText(
                                this,
                                "You can't use image classification example without granting CAMERA permission",
                                Toast.LENGTH_LONG)
                        .show();
                // Closes the screen, since nothing here works without the camera.
                finish();
            } else {
                // Same provider setup that onCreate performs when the permission was already
                // granted.
                ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);
                cameraProviderFuture.addListener(new FutureResultHandler(this, cameraProviderFuture), ContextCompat.getMainExecutor(this));
            }
        }
    }

    /**
     * Registered in a field initializer, so it exists before the activity starts, as the Activity
     * Result API requires.
     */
    public ActivityResultLauncher<Intent> pickImageLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback() {
                @Override
                public void onActivityResult(Object o) {
                    ActivityResult result = (ActivityResult) o;
                    if (result.getResultCode() == RESULT_OK) {
                        Intent dataIntent = result.getData();

                        if (pendingRequest == 121) {

                            // A multiple selection arrives as ClipData; a single pick may arrive
                            // only in getData, so both shapes are handled.
                            if (dataIntent.getClipData() != null) {
                                int count = dataIntent.getClipData().getItemCount();

                                for (int i = 0; i < count; i++) {
                                    Uri imageUri = dataIntent.getClipData().getItemAt(i).getUri();
                                    capturedImages.add(imageUri);
                                }
                            } else {
                                Uri imageUri = dataIntent.getData();
                                capturedImages.add(imageUri);
                            }
                            // Returns the picked URIs together with anything already in
                            // capturedImages, then closes the screen.
                            returnCapturedImages(CameraActivity.this);
                        }

                    }

                }
            });

    /**
     * With an empty list nothing happens and the activity stays open; otherwise the list goes back
     * under the key "capturedimages" with RESULT_OK.
     */
    public static void returnCapturedImages(CameraActivity activity) {
        if (activity.capturedImages.size() > 0) {
            Intent returnIntent = new Intent();
            returnIntent.putParcelableArrayListExtra("capturedimages", activity.capturedImages);
            activity.setResult(Activity.RESULT_OK, returnIntent);
            activity.finish();
        }
    }

    /**
     * Converts view coordinates into a metering point on the preview and starts focus and metering
     * there. The camera drops the point after 5 seconds; without a bound camera the call does
     * nothing.
     */
    public static void startFocusAndMetering(CameraActivity activity, float x, float y) {
        MeteringPointFactory factory = activity.viewFinder.getMeteringPointFactory();
        // map the view coordinates onto the preview surface
        MeteringPoint point = factory.createPoint(x, y);
        FocusMeteringAction.Builder meteringActionBuilder = new FocusMeteringAction.Builder(point);

        long timeout = 5L;
        TimeUnit timeUnit = TimeUnit.SECONDS;

        meteringActionBuilder.setAutoCancelDuration(timeout, timeUnit);
        FocusMeteringAction action = meteringActionBuilder.build();

        if (activity.cameraControl != null) {
            activity.cameraControl.startFocusAndMetering(action);
        }
    }

    /**
     * Binds the 4:3 preview and analysis use cases of the back camera to this activity's
     * lifecycle. It stores the resulting CameraControl, which zoom and focus need.
     */
    public void bindCamera(ProcessCameraProvider cameraProvider) {
        Preview.Builder previewBuilder = new Preview.Builder();
        previewBuilder.setTargetAspectRatio(AspectRatio.RATIO_4_3);
        preview = previewBuilder.build();

        cameraSelector = new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build();
        executor = Executors.newSingleThreadExecutor();
        ImageAnalysis.Builder analysisBuilder = new ImageAnalysis.Builder();

        analysisBuilder.setTargetAspectRatio(AspectRatio.RATIO_4_3);
        // Keeps only the newest frame, so analysis that falls behind skips frames instead of
        // queueing them.
        analysisBuilder.setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST);

        imageAnalysis = analysisBuilder.build();
        preview.setSurfaceProvider(viewFinder.getSurfaceProvider());
        cameraControl = cameraProvider.bindToLifecycle(this, cameraSelector, imageAnalysis, preview)
                .getCameraControl();


    }



    /**
     * The capture button's handler: rebinds the use cases with a fresh ImageCapture and, once the
     * zoom is applied again, has SaveTask take the picture.
     */
    public class CaptureTask implements View.OnClickListener {
        /**
         * Set to the outer activity by onCreate; it is passed to the camera binding and reached by
         * SaveTask and SavedCallback.
         */
        public final CameraActivity activity;

        public CaptureTask(CameraActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // Does nothing until the cameraProvider field holds a provider.
            if (cameraProvider == null)
                return;
            // unbind every use case from the lifecycle cameras
            cameraProvider.unbindAll();
            // A new ImageCapture is built per click so the current captureMode, flashMode and
            // display rotation apply.
            ImageCapture.Builder builder = new ImageCapture.Builder();

            builder.setCaptureMode(captureMode);
            builder.setTargetRotation(getWindowManager().getDefaultDisplay().getRotation());
            builder.setFlashMode(flashMode);


            ImageCapture imageCapture = builder.build();

            // Rebinds the earlier preview and analysis together with the new capture use case.
            cameraProvider.bindToLifecycle(activity, cameraSelector, imageCapture, imageAnalysis, preview);
            // Re-applies the bar's zoom after rebinding; its future decides when the picture is
            // taken.
            ListenableFuture<Void> zoomFuture = cameraControl.setLinearZoom(zoomBar.getProgress() / 100f);
            // file the photo is written to
            File photoFile = new File(getExternalFilesDir(null) + File.separator + System.currentTimeMillis() + ".jpg");
            // Focuses at the middle of the measured screen size, e.g. 1080 by 2272 gives (540,
            // 1136) after integer division.
            startFocusAndMetering(CameraActivity.this, screenWidth / 2, screenHeight / 2);
            progressBar.setVisibility(View.VISIBLE);
            // SaveTask runs on the executor once the zoom future completes, whether the zoom
            // succeeded or failed.
            zoomFuture.addListener(new SaveTask(this, photoFile, imageCapture), executor);
        }

        /**
         * Writes the photo to imageFile on the capture executor; SavedCallback reports the result.
         */
        public static class SaveTask implements Runnable {
            public final CaptureTask captureTask;
            public final File imageFile;
            public final ImageCapture capture;

            public SaveTask(CaptureTask captureTask, File imageFile, ImageCapture capture) {
                this.captureTask = captureTask;
                this.imageFile = imageFile;
                this.capture = capture;
            }

            @Override
            public void run() {
                ImageCapture.OutputFileOptions outputFileOptions = new ImageCapture.OutputFileOptions.Builder(imageFile).build();
                // Picture callbacks run on the activity's executor, not the main thread.
                capture.takePicture(outputFileOptions, captureTask.activity.executor, new SavedCallback(this));
            }

            /**
             * Runs on the capture executor and hands the UI work to the main thread.
             */
            public static class SavedCallback implements ImageCapture.OnImageSavedCallback {
                public final SaveTask task;

                public SavedCallback(SaveTask task) {
                    this.task = task;
                }

                @Override
                public void onImageSaved(ImageCapture.OutputFileResults outputFileResults) {
                    // Moves UI work to the main thread, passing the absolute path of the saved
                    // file.
                    task.captureTask.activity.runOnUiThread(new ThumbnailUpdater(this, task.imageFile.getAbsolutePath()));
                }

                @Override
                public void onError(ImageCaptureException exception) {
                    // A failed capture is only logged, and nothing is reported to the user.
                    exception.printStackTrace();
                }
            }
        }
    }
}
