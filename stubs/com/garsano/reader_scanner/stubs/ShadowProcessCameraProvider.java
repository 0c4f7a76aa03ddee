// Stand-in: a Robolectric shadow of CameraX's androidx.camera.lifecycle.ProcessCameraProvider, which
// finds no camera device under Robolectric. The provider future resolves at once; binding use cases
// gives a camera whose CameraControl answers every call (zoom, focus and metering, torch) with a
// completed future. Pictures are taken by ShadowImageCapture. Registered in
// src/test/resources/robolectric.properties (shadows=).
package com.garsano.reader_scanner.stubs;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.camera.lifecycle.LifecycleCameraProviderImpl;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;

@Implements(ProcessCameraProvider.class)
public class ShadowProcessCameraProvider {

    @Implementation
    protected static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(ReflectionHelpers.callConstructor(ProcessCameraProvider.class,
                ClassParameter.from(LifecycleCameraProviderImpl.class, null)));
    }

    @Implementation
    protected Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        CameraControl control = (CameraControl) Proxy.newProxyInstance(CameraControl.class.getClassLoader(),
                new Class<?>[]{CameraControl.class}, (proxy, method, args) -> Futures.immediateFuture(null));
        return (Camera) Proxy.newProxyInstance(Camera.class.getClassLoader(), new Class<?>[]{Camera.class},
                (proxy, method, args) -> method.getName().equals("getCameraControl") ? control : null);
    }

    @Implementation
    protected void unbindAll() {
    }
}
