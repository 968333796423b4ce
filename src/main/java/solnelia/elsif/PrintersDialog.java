/*
 * Shows a dialog listing paired Bluetooth devices whose major class is imaging or uncategorized,
 * lets the user pick one with radio buttons, and reports the choice through
 * OnPrintersDialogResultListener. The constructor wires the buttons and starts LoadPrinters, which
 * resets devices before enumerating and builds a DeviceAdapter once enumeration ends. curSel is
 * shared by all three parts. It starts as the caller's address, and LoadPrinters uses it to
 * pre-check the matching device. The adapter replaces it when a row is checked, and the select
 * button returns it.
 */
package solnelia.elsif;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.Set;

public class PrintersDialog extends Dialog {

	private OnPrintersDialogResultListener mListener;
	private Context mctx;
	private ArrayList<BtDevices> devices;
	private DeviceAdapter devAdapter = null;
	
	private ListView lvwDevices;
	private ImageButton butCancelar;
	private ImageButton butSeleccionar;
	
	private String curSel ="";
	
	private Activity mBaseActivity;
	
	
	public PrintersDialog(Context context,String inCurSel) {
		super(context);
		this.mctx = context;
		// The cast requires the context to be an Activity; LoadPrinters passes it to the Bluetooth
		// enabled check.
		this.mBaseActivity = (Activity)context;
		
		setContentView(R.layout.printersdialog);
		
		// List View
		lvwDevices = (ListView) findViewById(R.id.lvwDevices);
		
		// Botões
		butCancelar = (ImageButton) findViewById(R.id.butCancelar);
		butSeleccionar = (ImageButton) findViewById(R.id.butSeleccionar);
		
		butCancelar.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				if (mListener != null) {
					// Cancel always reports false with an empty address, even if a row was
					// checked.
					mListener.OnPrintersDialog(false,"");
				}
				
				dismiss();
			}
		});

		
		butSeleccionar.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				// Nenhum Device na Lista ...
				if(devices.size() == 0)	return;				
				
				
				// Reached only when the list has rows, since an empty list returns before closing.
				// curSel is returned as it stands, so if the user checked nothing the caller's own
				// address comes back.
				if (mListener != null) {
					mListener.OnPrintersDialog(true,curSel);
				}
				
				dismiss();
				
			}
		});		
		
		// Current Selected
		curSel = inCurSel;
		
		// Inicia a enumeração dos dispositivos Bluetooth
		new LoadPrinters().execute();
	}
	

	/**
	 * Retorno param caller Activity Any Extra Data
	 */
	public interface OnPrintersDialogResultListener {
		void OnPrintersDialog(Boolean bOk,String curSelDev);
	}
	
	
	public void setOnPrintersDialogResultListener(OnPrintersDialogResultListener xOnPrintersDialogResultListener) {
		mListener = xOnPrintersDialogResultListener;
	}

	
	/**
	 * Carrega Valores
	 */
	private class LoadPrinters extends AsyncTask<Void, Void, Boolean> {
		
		private ProgressDialog mpg;
		private BluetoothAdapter mBluetoothAdapter;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

			// Verifica se Activado
			if (!Funcoes.CheckBluetoothEnabled(mBaseActivity)) {

				// Enumeration still goes ahead when Bluetooth is off; only a notice is shown.
				Funcoes.TostaBluetooth(mctx, null);
			}

			mpg = new ProgressDialog(mctx);
			mpg.setCancelable(false);
			mpg.setTitle("Aguarde por favor");
			mpg.setMessage("Enumerando dispositivos Bluetooth");
			mpg.setIndeterminate(true);
			mpg.show();
			
			// Recreated before the background work starts; because onPreExecute runs inside
			// execute(), the list exists by the time the constructor returns.
			devices = new ArrayList<BtDevices>();
			
		}
		

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean lResult = false;
			
			try {
				Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
				for (BluetoothDevice BTDev : pairedDevices) {
					BluetoothClass mbC = BTDev.getBluetoothClass();
					BtDevices mDev = new BtDevices();
						
						mDev.devAddr = BTDev.getAddress(); 
						mDev.devName = BTDev.getName(); 
						mDev.devClass = mbC.getDeviceClass();
						mDev.devSelected = false;
						
						// Only imaging and uncategorized major classes are listed; every other
						// paired device is dropped.
						switch (mbC.getMajorDeviceClass()){
							 case BluetoothClass.Device.Major.IMAGING:
							 case BluetoothClass.Device.Major.UNCATEGORIZED:	 
								 
								 // Addresses are compared trimmed and case-insensitively, so the
								 // caller's stored address marks its row as already chosen.
								 if (mDev.devAddr.trim().toLowerCase().equals(curSel.trim().toLowerCase())){
									 mDev.devSelected = true;
								 }	 
								 
								 devices.add(mDev);
								 
								 break;
							 default:
								 break;
						}
				}
				
			} catch (Exception e) {
				// Any failure ends enumeration with the rows added so far, and onPostExecute
				// ignores this flag and shows whatever is in devices.
				lResult = true;
			}
			
			
			return lResult;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			mpg.dismiss();
			
			devAdapter = new DeviceAdapter();
			
			lvwDevices.setAdapter(devAdapter);
			
			
			
		}
		
	}	  
	

	/**
	 * Classe BtDevices
	 */
	private class BtDevices {
		public String devName = "";
		public String devAddr = "";
		public int devClass = 0;
		public Boolean devSelected = false;
	}
	
	
	/**
	 * Classe Adaptador da LoadPrinters
	 */
	private class DeviceAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			int vReturn = 0;
			vReturn = devices.size();
			return vReturn;

		}

		@Override
		public Object getItem(int position) {

			return devices.get(position);

		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// A recycled row is emptied and dropped, so each call inflates a new row.
			if (convertView != null) {
				LinearLayout xView = (LinearLayout) convertView;
				xView.removeAllViews();
				xView = null;
				convertView = null;
			}

			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.printersdialogrow, null);
				convertView.setId(position);
			}

			BtDevices mDev = (BtDevices) devices.get(position);
			
			final RadioButton butDevice = (RadioButton) convertView.findViewById(R.id.radDevice);
			
			butDevice.setText(mDev.devName + "\n" + mDev.devAddr);
			// Set before the listener is attached, so restoring the saved state does not trigger
			// the selection logic.
			butDevice.setChecked(mDev.devSelected);
			// The tag carries the row's index, which the listener below reads back to find its
			// device.
			butDevice.setTag(position);
			
			butDevice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
					
					int vPos = Integer.valueOf(btn.getTag().toString());
					
					// Clearing every entry before setting one keeps at most one device selected.
					for (BtDevices mDev: devices)
					{
						mDev.devSelected = false;
					}
					
					BtDevices mDevUpdate = devices.get(vPos);
					
					mDevUpdate.devSelected = isChecked;
					
					if(isChecked)
					{
						// Unchecking a row leaves curSel at its last address.
						curSel = devices.get(vPos).devAddr;
					}
										
					// Redraws every row so the other radio buttons show their cleared state.
					DeviceAdapter.this.notifyDataSetChanged();
					
				}});

			return convertView;
		}

	}
	
	
}
