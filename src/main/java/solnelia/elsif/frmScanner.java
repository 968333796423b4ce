/*
 * Scans a barcode with the camera and returns its displayed value under the "barcode" extra with
 * RESULT_OK. GetBaseIntent builds the launching intent, whose "opcao" text is shown as a caption.
 * Each onResume builds a new detector and camera source and hooks them to the surface, and the
 * surface's creation starts the camera. onPause releases the source, so the pair is rebuilt on
 * every return. Touching the preview calls cameraFocus, which reaches the camera inside the source
 * by reflection to focus on the touched area.
 */
package solnelia.elsif;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class frmScanner extends Activity {
  
  private String m_opcao = "";
  private BarcodeDetector barcodeDetector;
  /**
   * Recreated on every onResume and released in onPause; the touch focus handler also reads it.
   */
  private CameraSource cameraSource;
  /**
   * Set by cameraFocus from the source's internal field, so it is null until the first touch.
   */
  private Camera camera;
  private Camera.Parameters params;
  private SurfaceHolder.Callback surfaceCallback;

  private static final int REQUEST_CAMERA_PERMISSION = 201;
  
  TextView txtInfo;
  SurfaceView surfaceView;
  private boolean mExecOnPause=true;

  public static Intent GetBaseIntent(Context ctxt, String opcao){
    Intent mintent=new Intent(ctxt,frmScanner.class);
    Bundle mbundle=new Bundle();
    mbundle.putString("opcao", opcao);
    mintent.putExtras(mbundle);
    return mintent;
  }
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.frmscanner);
    
    Bundle bundle=getIntent().getExtras();
    if (bundle!=null && bundle.containsKey("opcao")){
      m_opcao=bundle.getString("opcao");
    }
    
    surfaceView=(SurfaceView) findViewById(R.id.cameraview);
    txtInfo=(TextView) findViewById(R.id.act_qrcodescanner_info);
    
    txtInfo.setText(m_opcao);
  }

  private void initViews(){
    
  }
  
  private void initialiseDetectorsAndSources() {
    
    barcodeDetector = new BarcodeDetector.Builder(this)
      .setBarcodeFormats(0)
      .build();
      
    
    CameraSource.Builder builder=new CameraSource.Builder(this, barcodeDetector);
    
    builder.setRequestedPreviewSize(800, 800);
    builder.setAutoFocusEnabled(true);
    builder.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
    
    cameraSource = builder
    .build();
    
    
    surfaceView.getHolder().addCallback(surfaceCallback = new SurfaceHolder.Callback() {
      @Override
      public void surfaceCreated(SurfaceHolder holder) {
        try {
          // Without camera permission, the request is made and the activity ends at once as
          // cancelled, without waiting for the user's answer.
          if (ActivityCompat.checkSelfPermission(frmScanner.this,
              Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            cameraSource.start(surfaceView.getHolder());
          } else {
            ActivityCompat.requestPermissions(frmScanner.this, new
                String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            setResult(RESULT_CANCELED);
            finish();
          }
        } catch (IOException ie) {
          ie.printStackTrace();
          setResult(RESULT_CANCELED);
          finish();
        }
      }
      
      // Stopping here ties the preview to the surface's lifetime; the source itself is released in
      // onPause.
      @Override
      public void surfaceDestroyed(SurfaceHolder holder) {
        cameraSource.stop();
      }
      
      @Override
      public void surfaceChanged(SurfaceHolder holder, int format, int width,
          int height) {
      }
    });
    
    surfaceView.setOnTouchListener(new View.OnTouchListener() {
      
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        cameraFocus(event, cameraSource, Camera.Parameters.FOCUS_MODE_AUTO);
        return false;
      }
    });
    
    barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
      @Override
      public void release() {
      }
      
      @Override
      public void receiveDetections(Detector.Detections<Barcode> detections) {
        final SparseArray<Barcode> barcodes = detections.getDetectedItems();
        // Only the first detected item is used, and the activity finishes with it as soon as any
        // detection arrives.
        if (barcodes.size() != 0) {
          mExecOnPause=false;
          Intent mi=new Intent();
          mi.putExtra("barcode", barcodes.valueAt(0).displayValue);
          setResult(RESULT_OK,mi);
          finish();
        }
      }
    });
  }
  
  /**
   * Builds a focus rectangle the size of the touch contact, centred on the first pointer, and
   * applies it as the single focus area with weight 1000, then triggers an autofocus. Returns true
   * only when a Camera field is found and holds a camera; it returns false if there is no such
   * field, the field is null, it is not accessible or the camera rejects the focus request.
   */
  private boolean cameraFocus(MotionEvent pEvent, CameraSource cameraSource, String focusMode) {
    Field[] declaredFields = CameraSource.class.getDeclaredFields();
   
    int x=pEvent.findPointerIndex(pEvent.getPointerId(0));
    float kk=pEvent.getX(x);
    float yy=pEvent.getY(x);
    
    float TouchMajor = pEvent.getTouchMajor();
    float TouchMinor = pEvent.getTouchMinor();
    
    Rect tfocusRect = new Rect(
      (int)(kk - TouchMajor / 2), 
      (int)(yy - TouchMinor / 2), 
      (int)(kk + TouchMajor / 2), 
      (int)(yy + TouchMinor / 2));
      
      // map view coordinates to the camera's -1000..1000 focus area space
      Rect targetFocusRect = new Rect();
      // This uses integer arithmetic: in an 800-wide view, a touch at x=400 with TouchMajor 40
      // spans 380 to 420, which maps to -50 and 50.
      targetFocusRect.set(
        tfocusRect.left * 2000 / surfaceView.getWidth() - 1000,
        tfocusRect.top * 2000 / surfaceView.getHeight() - 1000,
        tfocusRect.right * 2000 / surfaceView.getWidth() - 1000,
        tfocusRect.bottom * 2000 / surfaceView.getHeight() - 1000);
        targetFocusRect.intersect(-1000, -1000, 1000, 1000);
        List<Camera.Area> focusList = new ArrayList<Camera.Area>();
        Camera.Area myarea=new Camera.Area(targetFocusRect, 1000);
        focusList.add(myarea);
        
        // CameraSource keeps its Camera in a private field; find it by type
        for (Field field : declaredFields) {
          // Only the first field of type Camera is tried, and its outcome is returned without
          // looking further.
          if (field.getType() == android.hardware.Camera.class) {
            field.setAccessible(true);
            try {
              camera = (Camera) field.get(cameraSource);
              if (camera != null) {
                params = camera.getParameters();
                params.setFocusMode(focusMode);
                params.setFocusAreas(focusList);
                camera.setParameters(params);
                camera.autoFocus(new Camera.AutoFocusCallback() {
                  @Override
                  public void onAutoFocus(boolean success, Camera camera){
                  }
                });
                return true;
              }
              return false;
            } catch (IllegalAccessException | RuntimeException e) {
              e.printStackTrace();
              return false;
            }
          }
        }
        return false;
  }
  
  @Override
  public void onBackPressed() {
    super.onBackPressed();
    mExecOnPause=false;
  }
  
  @Override
  protected void onPause() {
    super.onPause();
    // Releasing here frees the camera while the activity is paused; onResume builds a new source,
    // so nothing is reused after this.
    cameraSource.release();
    surfaceView.getHolder().removeCallback(surfaceCallback);
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    initialiseDetectorsAndSources();
    if (surfaceView.getHolder().getSurface() != null && surfaceView.getHolder().getSurface().isValid()) {
      surfaceCallback.surfaceCreated(surfaceView.getHolder());
    }
    mExecOnPause=true;
  }

}
