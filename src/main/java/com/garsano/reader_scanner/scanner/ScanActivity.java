package com.garsano.reader_scanner.scanner;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.scan.result.CropFragment;
import app.scan.result.PickImageFragment;
import app.scan.result.ResultFragment;
import app.scan.result.ScanResultListener;

import com.garsano.reader_scanner.R;

import java.util.ArrayList;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;

/**
 * The document scanner. Its steps are platform fragments in one container: PickImageFragment takes
 * pages with the camera, CropFragment crops each page to the document, and ResultFragment filters
 * the pages, collects them in scannedUris and sets the result ("option" and "scannedResult").
 */
public class ScanActivity extends AppCompatActivity implements ScanResultListener {

    static {
        // Cropping and the filters use OpenCV, whose natives must be loaded before the first Mat.
        Loader.load(opencv_java.class);
    }

    /**
     * The kept pages, in order. ResultFragment appends to it and its pager shows it.
     */
    public ArrayList<Uri> scannedUris = new ArrayList<Uri>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.scanContent, new PickImageFragment())
                    .commit();
        }
    }

    /**
     * The pages to crop, from the camera or the gallery.
     */
    @Override
    public void onScanComplete(ArrayList<String> results) {
        CropFragment fragment = new CropFragment();
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("imagePaths", new ArrayList<String>(results));
        fragment.setArguments(bundle);
        getFragmentManager().beginTransaction()
                .replace(R.id.scanContent, fragment)
                .commit();
    }

    /**
     * The cropped pages, shown by ResultFragment for filtering.
     */
    @Override
    public void onScanned(ArrayList<String> results) {
        ResultFragment fragment = new ResultFragment();
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("scannedResult", results);
        fragment.setArguments(bundle);
        getFragmentManager().beginTransaction()
                .replace(R.id.scanContent, fragment)
                .commit();
    }

    /**
     * Pages added from ResultFragment go through the same crop and filter steps; ResultFragment
     * appends them to scannedUris.
     */
    public void onImagesCaptured(ArrayList<String> results) {
        onScanComplete(results);
    }

    /**
     * PickImageFragment asks for the camera through the activity, so the answer (code 100) is handed
     * on to the fragment shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment fragment = getFragmentManager().findFragmentById(R.id.scanContent);
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
