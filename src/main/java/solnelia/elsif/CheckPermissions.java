/*
 * Activity that gates startup on runtime permissions. onCreate asks for those listed by
 * MainMod.checkPermissions that are not yet granted, or goes straight to frmMenu when none are
 * missing. Each result callback checks again, opening frmMenu when MainMod.checkPermissions
 * returns an empty array. Otherwise it asks again while the request count in conta allows, and if
 * it does not, it shows an alert that closes the activity when dismissed.
 */
package solnelia.elsif;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;

public class CheckPermissions extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
	
	private Context mctx;
	/**
	 * Number of permission requests made so far; RequestPermissions increments it after each
	 * request.
	 */
	private int conta=0;	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    mctx=this;
	    
	    RequestPermissions();
	
	}	
	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		
	    String[] permis = MainMod.checkPermissions(mctx);
	    if (permis.length==0) {

	   		Intent intent = new Intent(getApplicationContext(), frmMenu.class);
			startActivity(intent);
			finish();
	    	
	    } else {
	    	// conta is 1 after the first request, so while permissions are still missing it asks
	    	// at most three times in all before showing the alert.
	    	if (conta<=2) {
	    	    RequestPermissions();
	    	} else {
	    		final Alert mAlert = new Alert(mctx);
	    		mAlert.setOnRetAlertListener(new Alert.RetAlertListener() {
	    			@Override
	    			public void RetAlert(Context pContext, int pRet, String pString, String pAcao, String pParam) {
	    				CheckPermissions.this.finish();
	    			}
	    		});
	    		mAlert.ShowInfoAlert("Atenção","Não concedeu todas as permissões\nA aplicação não pode funcionar corretamente!\nPara resolver, vá a definições e conceda as permissões requisitadas à aplicação!", "Ok");
	    	}

	    }	
		
  
	}	

	
	private void RequestPermissions() {
		
	    String[] permis = MainMod.checkPermissions(mctx);
	    ArrayList<String> askperm = new ArrayList<String>();		    
	    for (int i=0;i<permis.length;i++) {
            if (ActivityCompat.checkSelfPermission(mctx, permis[i]) != PackageManager.PERMISSION_GRANTED) {       	
        		askperm.add(permis[i]);
        	}
        }
    	
    	if (askperm.size()>0) {
    		String[] permarray = new String[askperm.size()];
    		permarray = askperm.toArray(permarray);     		
    		
    		// The request code 10 is not checked in onRequestPermissionsResult, which handles
    		// every result the same way.
    		ActivityCompat.requestPermissions(this, permarray, 10);
    		conta++;
    		
    	} else {    	
    		
    		Intent intent = new Intent(getApplicationContext(), frmMenu.class);
			startActivity(intent);
			finish();
    	}		
		
		
	}
	
}
