/*
 * Starts camera capture as soon as it is attached and passes the returned images to the host
 * activity as a list of URI strings. onAttach binds the host as a ScanResultListener, creates
 * imagePaths and calls launchCamera. launchCamera either starts CameraActivity with request code 2
 * or asks for camera permission with code 100, and a granted permission retries it.
 * onActivityResult clears imagePaths and refills it from a single picked image or multi-selection
 * (request 1) or from the camera's captured list (request 2), then calls onScanComplete. Within
 * one attachment the same list object is cleared and passed each time.
 */
package app.scan.result;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.garsano.reader_scanner.R;
import com.garsano.reader_scanner.scanner.CameraActivity;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 */
public class PickImageFragment extends Fragment {


    public View rootView;
    /**
     * Set in onAttach. The host activity must implement ScanResultListener, or attaching throws
     * ClassCastException.
     */
    public ScanResultListener scanListener;
    public Uri pickedImageUri;
    /**
     * Created in onAttach, so results can only be handled after attachment.
     */
    public ArrayList<String> imagePaths;

    public PickImageFragment() {
        // Required empty public constructor
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // A cancelled or failed result is ignored and leaves imagePaths as it was.
        if (resultCode == Activity.RESULT_OK) {

            // Clears the previous result so each callback carries only the current pick.
            if(imagePaths.size()>0){
                imagePaths.clear();
            }

            try {

                switch (requestCode){
                    case 1: // select single image
                        // Without ClipData, the pick is a single image read from getData.
                        if(resultData == null || resultData.getClipData() == null ){

                            pickedImageUri = resultData.getData();
                            imagePaths.add(pickedImageUri.toString());
                            scanListener.onScanComplete(imagePaths);
                            return;
                        }

                        // select multiple images
                        int itemCount = resultData.getClipData().getItemCount();
                        for (int i = 0; i < itemCount; i++) {
                            imagePaths.add(resultData.getClipData().getItemAt(i).getUri().toString());
                        }

                        scanListener.onScanComplete(imagePaths);
                        return;
                    case 2: // get scanned images from camera activity

                        // The camera activity returns its URIs under the capturedimages extra. A
                        // missing or empty list returns without calling the listener.
                        ArrayList<Uri> scannedImageUris = resultData.getParcelableArrayListExtra("capturedimages");

                        if(scannedImageUris != null){

                            if(scannedImageUris.size() == 1){

                                pickedImageUri = scannedImageUris.get(0);
                                imagePaths.add(pickedImageUri.toString());

                                scanListener.onScanComplete(imagePaths);
                                return;
                            }
                            if(scannedImageUris.size() > 1){

                                for (int j = 0; j< scannedImageUris.size(); j++){
                                    imagePaths.add(scannedImageUris.get(j).toString());
                                }
                                scanListener.onScanComplete(imagePaths);
                                return;
                            }
                        }

                        return;
                }

            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ScanResultListener)
            scanListener = (ScanResultListener) activity;
        else throw new ClassCastException("Activity must implement IScanner");

        // Created before launchCamera, so it exists by the time a camera result arrives.
        imagePaths = new ArrayList<>();

        launchCamera();
    }

    public void launchCamera(){
        // Without camera permission this only requests it. onRequestPermissionsResult calls back
        // here once the permission is granted.
        if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
            Intent intent = new Intent(getActivity(), CameraActivity.class);
            intent.setAction("android.intent.action.VIEW");
            intent.setType("image/*");
            startActivityForResult(intent, 2);
        }else{
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 100);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        rootView = inflater.inflate(R.layout.pick_image_fragment, null);

        return rootView;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case 100: // camera permission
                // An empty grant array is treated as a denial.
                if(grantResults.length> 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    launchCamera();
                } else{
                    Toast.makeText(getActivity(), "camera permission denied", Toast.LENGTH_LONG).show();
                }
        }
    }
}
