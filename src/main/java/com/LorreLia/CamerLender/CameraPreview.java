/*
 * Shows a live camera preview on a SurfaceView and keeps the supplied camera wired to the view's
 * surface. The constructor stores the camera and registers the view for surface callbacks.
 * surfaceCreated starts the preview once a surface exists. surfaceChanged stops the preview,
 * chooses a picture size, a preview size and a display orientation from the screen rotation, then
 * restarts through refreshCam. refreshCam can also swap in another camera at any time, and
 * previewing records whether a preview was last started or stopped, so surfaceChanged stops only a
 * running one.
 */
package com.LorreLia.CamerLender;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    AppGlobals controller = AppGlobals.getInstance();
    DeviceState deviceInfo = DeviceState.getInstance();

    private SurfaceHolder surfaceHolder;
    /**
     * Supplied by the caller and possibly null, which both surface callbacks check for. No code
     * here opens or releases a camera, so a camera replaced through setCamera or refreshCam stays
     * owned by the caller.
     */
    private Camera camera;
    /**
     * Set true right after each successful startPreview and false after each stopPreview.
     * surfaceChanged reads it to decide whether a stop is needed.
     */
    boolean previewing;

    public CameraPreview(Context context, Camera cam) {
        super(context);
        String tag = toString() + ":actCustPhotoTakeSurface:CONSTRUCTOR: ";
        AppGlobals.logMessage(7, tag,  " --- START ");

        camera = cam;

        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        // Push-buffer surfaces are what older Android versions require for a camera preview. Newer
        // versions set the type themselves and ignore this call.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void refreshCam(Camera newCam) {
        String tag = toString() + ":refreshCam(): ";
        AppGlobals.logMessage(7, tag,  " --- START ");

        // Returning here also skips setCamera, so newCam is dropped and the previous camera stays
        // set.
        if(surfaceHolder.getSurface() == null){
            //preview surface does not exist
            return;
        }

        //stop the running preview before switching the camera:
        try {
            // A failure is only logged, so the swap and restart below go ahead even if stopping
            // the old camera throws.
            camera.stopPreview();
            previewing = false;
        } catch (Exception e){
            AppGlobals.logMessage(5, tag,  " --- ERROR: " + e);
        }

        setCamera(newCam);

        try {
            // The new camera must be attached to the holder here. The surface callbacks attach
            // only the camera that is current when they fire.
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
            previewing = true;
        } catch (Exception e){
            AppGlobals.logMessage(5, tag,  " --- ERROR: " + e);
        }
    }

    public void setCamera(Camera newCam) {
        AppGlobals.logMessage(7, toString() + ":setCam(): ",  " --- START ");
        camera = newCam;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        String tag = toString() + ":surfaceCreated(): ";
        AppGlobals.logMessage(7, tag,  " --- START ");

        // The Surface has been created, now tell the camera where to draw the preview.
        try {
            if (camera != null) {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
                previewing = true;
            }
        } catch (IOException e) {
            AppGlobals.logMessage(5, tag,  " --- ERROR: " + e);
        }
    }

    /**
     * Only logs. The preview and the camera are left as they are.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        String tag = toString() + ":surfaceDestroyed(): ";
        AppGlobals.logMessage(7, tag,  " --- START ");
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        String tag = toString() + ":surfaceChanged(): ";
        AppGlobals.logMessage(7, tag,  " --- START ");

        // As in surfaceCreated, nothing is set up before a camera is supplied.
        if (camera == null) {
            return;
        }

        // If your preview can change or rotate, take care of those events here.
        // Make sure to stop the preview before resizing or reformatting it.
        if (previewing){
            // The preview must be stopped before the preview size is changed through
            // setParameters.
            camera.stopPreview();
            previewing = false;
        }

        Camera.Parameters parameters = camera.getParameters();

        //use the last supported picture size:
        List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
        // The loop keeps the last element of the camera's list, so the size chosen depends on the
        // order the camera reports. Starting from get(0) means an empty list throws
        // IndexOutOfBoundsException.
        Camera.Size lastPictureSize = sizes.get(0);
        for(Camera.Size size : sizes){
            lastPictureSize = size;
        }
        parameters.setPictureSize(lastPictureSize.width, lastPictureSize.height);

        try {
            // setParameters throws a RuntimeException on values the camera rejects. That is only
            // logged, and the same parameters object still carries the picture size into the
            // second setParameters call.
            camera.setParameters(parameters);
            AppGlobals.logMessage(9, tag,  " --- setPar1: OK");
        } catch (Exception e){
            AppGlobals.logMessage(5, tag,  " --- ERROR setPar1: " + e);
        }

        WindowManager windowManager = (WindowManager) AppGlobals.appContext.getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();
        // For ROTATION_0 and ROTATION_180 the surface's w and h are swapped in the request. For
        // example, w=1080 and h=1920 at ROTATION_0 ask for 1920x1080 and turn the display 90
        // degrees.
        switch (rotation) {
            case Surface.ROTATION_0:
                parameters.setPreviewSize(h, w);
                camera.setDisplayOrientation(90);
                break;
            case Surface.ROTATION_90:
                parameters.setPreviewSize(w, h);
                camera.setDisplayOrientation(0);
                break;
            case Surface.ROTATION_180:
                parameters.setPreviewSize(h, w);
                camera.setDisplayOrientation(270);
                break;
            case Surface.ROTATION_270:
                parameters.setPreviewSize(w, h);
                camera.setDisplayOrientation(180);
                break;
        }
        // The camera rejects a preview size it does not list, so the listed size closest in shape
        // to the one asked above is used, the largest of equal shapes.
        Camera.Size wanted = parameters.getPreviewSize();
        Camera.Size previewSize = null;
        double previewOff = 0;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            // For example, a wanted 1920x1080 (ratio 1.778) against listed 1280x720 (off 0),
            // 1920x1080 (off 0) and 640x480 (ratio 1.333, off 0.444) keeps 1920x1080, because of
            // the two exact shapes it is the wider one.
            double off = Math.abs((double) size.width / size.height - (double) wanted.width / wanted.height);
            // The first listed size is always taken. With an empty list previewSize stays null and
            // the next use of it throws NullPointerException.
            if (previewSize == null || off < previewOff || (off == previewOff && size.width > previewSize.width)) {
                previewSize = size;
                previewOff = off;
            }
        }
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        try {
            camera.setParameters(parameters);
            AppGlobals.logMessage(9, tag,  " --- setPar3: OK");
        } catch (Exception e){
            AppGlobals.logMessage(5, tag,  " --- ERROR setPar3: " + e);
        }

        // start preview with new settings
        refreshCam(camera);
    }

}
