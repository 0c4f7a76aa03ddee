package com.garsano.reader_scanner.scanner;

import a.a.b.a.i;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.PointF;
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

import androidx.appcompat.widget.Toolbar;
import androidx.camera.lifecycle.LifecycleCamera;
import androidx.camera.lifecycle.LifecycleCameraRepository;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.scan.result.FutureResultHandler;

import b.b.k.j;
import b.e.b.a3;
import b.e.b.b3;
import b.e.b.d2;
import b.e.b.g2;
import b.e.b.k2;
import b.e.b.n3.e1;
import b.e.b.n3.i1;
import b.e.b.n3.m1;
import b.e.b.n3.t0;
import b.e.b.n3.y0;
import b.e.b.n3.z0;
import b.e.b.q1;
import b.e.b.t1;
import b.e.b.v1;
import b.e.b.z2;
import b.e.c.f;
import b.e.d.w;

import com.garsano.reader_scanner.R;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Camera screen that collects image Uris in capturedImages and returns them under the
 * "capturedimages" extra with RESULT_OK.
 */
public class CameraActivity extends j {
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
    public q1 cameraControl;
    public v1 cameraSelector;
    public g2 imageAnalysis;
    public b3 imageCapture;
    public f cameraProvider;
    public Executor executor;

    public ArrayList<Uri> capturedImages;
    public static final String[] PERMISSIONS = {Manifest.permission.CAMERA};
    // 2 = flash off, 1 = flash on
    public int flashMode = 2;
    // 0 = high quality, 1 = high quality disabled
    public int captureMode = 0;
    /**
     * These fallbacks remain if the metrics lookup in onCreate throws. The pre-capture focus point
     * is their centre: 400 x 700 gives (200, 350).
     */
    public int screenWidth = 400;
    public int screenHeight = 700;
    /**
     * openGallery sets this to 121, and the picker callback acts only on that value.
     */
    public int pendingRequest = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        Toolbar myToolbar = findViewById(R.id.toolbar);
        if (myToolbar != null) {
            y(myToolbar);
            // A NullPointerException here is only logged, and setup continues.
            try {
                v().m(true);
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



        // A single thread runs the capture callbacks one at a time, in submission order, off the
        // main thread.
        executor = Executors.newSingleThreadExecutor();
        // tap on the preview to focus at that point
        viewFinder.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Only the down event starts a focus request. Returning true for other actions
                // keeps the gesture consumed, so each touch focuses once.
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
                    // cameraControl stays null until bindCamera runs. Progress is scaled by 1/100,
                    // so 45 becomes 0.45.
                    cameraControl.d(progress / 100f);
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
                // The new mode is read only when the next capture config is built in the capture
                // button handler.
                if (captureMode == 0) {
                    captureMode = 1;
                    captureModeButton.setImageResource(R.drawable.ic_baseline_high_quality_disable24);
                } else {
                    captureMode = 0;
                    captureModeButton.setImageResource(R.drawable.ic_baseline_high_quality_24);
                }
            }
        });
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like captureMode, the new flashMode takes effect at the next capture.
                if (flashMode == 2) {
                    flashMode = 1;
                    flashButton.setImageResource(R.drawable.ic_baseline_flash_on_24);
                } else {
                    flashMode = 2;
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
        captureButton.setOnClickListener(v -> {
            // Until the provider future completes, cameraProvider is null and a press does
            // nothing.
            if (cameraProvider == null)
                return;
            // unbind every use case from the lifecycle cameras
            i.o();
            LifecycleCameraRepository cameraRepository = cameraProvider.e;
            synchronized (cameraRepository.a_5) {
                for (LifecycleCameraRepository.a_2 key: cameraRepository.b_4.keySet()) {
                    LifecycleCamera lifecycleCamera = cameraRepository.b_4.get(key);
                    synchronized (lifecycleCamera.e) {
                        lifecycleCamera.g_3.s(lifecycleCamera.g_3.p());
                    }
                    cameraRepository.f(lifecycleCamera.m());
                }
            }
            // Built fresh on each press, so captureMode, the current display rotation and
            // flashMode are read at click time.
            k2.f builder = new k2.f();

            builder.a_5.D(z0.w, t0.c_2.OPTIONAL, captureMode);
            builder.a_5.D(e1.f, t0.c_2.OPTIONAL, getWindowManager().getDefaultDisplay().getRotation());
            builder.a_5.D(z0.x, t0.c_2.OPTIONAL, flashMode);


            k2 config = builder.c();

            // Rebinds with the new config. The seek bar value is then applied again to the new
            // binding.
            cameraProvider.a(this, cameraSelector, config, imageAnalysis, imageCapture);
            c.c.c.a.a.a_2<Void> zoomListenable = cameraControl.d(zoomBar.getProgress() / 100f);
            // file the photo is written to
            File photoFile = new File(getExternalFilesDir(null) + File.separator + System.currentTimeMillis() + ".jpg");
            // Uses the centre of the screen size computed in onCreate, not the view finder's size.
            startFocusAndMetering(CameraActivity.this, screenWidth / 2, screenHeight / 2);
            progressBar.setVisibility(View.VISIBLE);
            // The file write waits until the future returned above completes, then runs on the
            // executor.
            zoomListenable.b(new Runnable() {
                @Override
                public void run() {
                    k2.o outputFileOptions = new k2.o(photoFile, null, null, null, null, null);
                    config.b0(outputFileOptions, executor, new k2.n() {});
                }
            }, executor);
        });

        try {
            // On API 30 and up, system bar insets are subtracted. Older devices use the raw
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
        // The camera provider is requested only once permission is held. Otherwise the result for
        // request code 200 arrives in onRequestPermissionsResult.
        boolean permissionGranted = b.k.e.a_2.a(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        if (!permissionGranted) {
            b.k.d.a_2.m(this, PERMISSIONS, 200);
        }
        if (permissionGranted) {
            c.c.c.a.a.a_2<f> cameraProviderFuture = f.b(this);
            cameraProviderFuture.b(new FutureResultHandler(this, cameraProviderFuture), b.k.e.a_2.g(this));
        }
    }

    /**
     * Opens the document picker for images with multi-select. pendingRequest is set before
     * launching so the result callback accepts the answer.
     */
    public static void openGallery(CameraActivity activity) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setType("image/*");
        activity.pendingRequest = 121;
        activity.pickImageLauncher.a(intent, null);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 200 must match the request code passed in onCreate.
        if (requestCode == 200) {
            // an interrupted request delivers no results and counts as denied
            if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
                Toast
                        .makeText(
                                this,
                                "You can't use image classification example without granting CAMERA permission",
                                Toast.LENGTH_LONG)
                        .show();
                finish();
            } else {
                c.c.c.a.a.a_2<f> cameraProviderFuture = f.b(this);
                cameraProviderFuture.b(new FutureResultHandler(this, cameraProviderFuture), b.k.e.a_2.g(this));
            }
        }
    }

    public b.a.e.c_2<Intent> pickImageLauncher = q(
            new b.a.e.h.c_2(),
            new b.a.e.b_2() {
                @Override
                public void a(Object o) {
                    b.a.e.a_2 result = (b.a.e.a_2) o;
                    // A cancelled pick leaves capturedImages unchanged and the screen open.
                    if (result.e == RESULT_OK) {
                        Intent dataIntent = result.f;

                        if (pendingRequest == 121) {

                            // A multi-select result carries its items in the clip data, while a
                            // single pick arrives only through getData.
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
                            // Returns the new picks together with any Uris already in the list.
                            returnCapturedImages(CameraActivity.this);
                        }

                    }

                }
            });

    /**
     * With an empty list nothing happens and the activity stays open.
     */
    public static void returnCapturedImages(CameraActivity activity) {
        if (activity.capturedImages.size() > 0) {
            Intent returnIntent = new Intent();
            returnIntent.putParcelableArrayListExtra("capturedimages", activity.capturedImages);
            activity.setResult(Activity.RESULT_OK, returnIntent);
            activity.finish();
        }
    }

    public static void startFocusAndMetering(CameraActivity activity, float x, float y) {
        a3 factory = activity.viewFinder.getMeteringPointFactory();
        // map the view coordinates onto the preview surface
        w previewFactory = (w) factory;
        // mapPoints overwrites coords in place, so the converted point is read back from the same
        // array.
        float[] coords = {x, y};
        PointF convertedPoint;
        synchronized (previewFactory) {
            // When c is null, the fixed point w.d is used instead of the touch position.
            if (previewFactory.c == null) {
                convertedPoint = w.d;
            } else {
                previewFactory.c.mapPoints(coords);
                convertedPoint = new PointF(coords[0], coords[1]);
            }
        }
        z2 point = new z2(convertedPoint.x, convertedPoint.y, 0.15F, factory.a);
        d2.a_2 meteringActionBuilder = new d2.a_2(point);

        // 5 seconds converts to 5000 ms.
        long tout = 5L;
        TimeUnit timeUnit = TimeUnit.valueOf(TimeUnit.SECONDS.name());
        i.k(true, "autoCancelDuration must be at least 1");

        meteringActionBuilder.d = timeUnit.toMillis(tout);
        d2 action = new d2(meteringActionBuilder);

        // Before bindCamera has run, the focus request is skipped.
        if (activity.cameraControl != null) {
            activity.cameraControl.j(action);
        }
    }

    /**
     * Builds the capture, selector and analysis use cases and binds them to this activity. The
     * zoom bar and focus calls stay inert until cameraControl is set here.
     */
    public void bindCamera(f cameraProvider) {
        b3.b_2 imgcapLBuilder = new b3.b_2();
        imgcapLBuilder.a.D(e1.e, t0.c_2.OPTIONAL, 0);
        imageCapture = imgcapLBuilder.c();

        LinkedHashSet<t1> cameraSelectorLensFacing = new LinkedHashSet<>();
        cameraSelectorLensFacing.add(new i1(1));

        cameraSelector = new v1(cameraSelectorLensFacing);
        executor = Executors.newSingleThreadExecutor();
        g2.b_2 analysisBuilder = new g2.b_2(m1.B());

        analysisBuilder.a.D(e1.e, t0.c_2.OPTIONAL, 0);
        analysisBuilder.a.D(y0.w, t0.c_2.OPTIONAL, 0);

        // target resolution and target aspect ratio may not both be set
        if (analysisBuilder.a.d(e1.e, null) != null && analysisBuilder.a.d(e1.g, null) != null) {
            throw new IllegalArgumentException("Cannot use both setTargetResolution and setTargetAspectRatio on the same config.");
        }
        imageAnalysis = new g2(analysisBuilder.b());
        imageCapture.E(viewFinder.getSurfaceProvider());
        cameraControl = cameraProvider.a(this, cameraSelector, imageAnalysis, imageCapture)
                .a();


    }


}
