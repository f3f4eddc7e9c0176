/*
 * Dialog that scans for Bluetooth LE devices, lists them, and lets the user connect to one or
 * disconnect. onCreateView builds the list and creates the scanner that matches the running API
 * level. It registers the dialog as that scanner's DeviceScan listener and starts scanning. Each
 * reported device passes through OnGetDeviceList and addDevice into the shared list behind the
 * adapter. Tapping a row while not connected stops the scan, records the device and asks the
 * application object to connect. Hosts call setOnConnect or setOnDisConnect to keep the label in
 * step, and the label also acts as the connect or disconnect button.
 */
package org.brinodex.programmer.communication.bluetooth.ble_adapter;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.brinodex.programmer.R;
import org.brinodex.programmer.activities.AS3XManager;
import org.brinodex.programmer.communication.adapter.FSKCommunication;
import org.brinodex.programmer.communication.bluetooth.FSKCommunication_BLUETOOTH;

public class ListDevicesFragmentDialog extends DialogFragment implements View.OnClickListener, DeviceScan{

    /**
     * Host callbacks; onAttach stores the host only when it implements this interface.
     */
    public interface ListDevicesFragmentDialogListener {
        void OnGetDevices(BluetoothDevice bBle);
        void OnRefresh();
    }
	public ListDevicesAdapter listDevicesAdapter;
	private List<BluetoothDevice> listBluetoothDevice;
	/**
	 * Static, so every instance of the dialog shares the last chosen device. onCreateView lists it
	 * again when connected, and the label reconnects to it.
	 */
	private static BluetoothDevice bluetoothDevice;
	private ProgressBar progressbar;
	/**
	 * Set to false when a row tap starts a connect and to true when the label does.
	 */
	public static Boolean IsButton;
	
	
	private ListView devices_listview;
	private ImageButton button_close;
	private TextView label_conneted_textview;
    private BluetoothAdapter mBluetoothAdapter;
    private ListDevicesFragmentDialogListener listDevicesFragmentDialogListener;
	
	public static ListDevicesFragmentDialog newInstance() {
		ListDevicesFragmentDialog f = new ListDevicesFragmentDialog();
        Bundle args = new Bundle();
        f.setArguments(args);
		return f;
	}
	/**
	 * Skips a device already in the list, as judged by BluetoothDevice.equals, which compares
	 * addresses. Repeated scan reports of one device therefore give one row. listBluetoothDevice
	 * must already exist, which onCreateView ensures before any scan starts.
	 */
	public void addDevice(BluetoothDevice device){
        Log.v("addDevice","addDevice");
		if(!listBluetoothDevice.contains(device)){
			listBluetoothDevice.add(device);
			if(listDevicesAdapter!=null)
				listDevicesAdapter.notify(listBluetoothDevice);
		}
	}

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        if (context instanceof ListDevicesFragmentDialogListener) {
            listDevicesFragmentDialogListener = (ListDevicesFragmentDialogListener) context;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL, R.style.MY_DIALOG);
	}
    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
	}

	/**
	 * Only the scanner for the running API level is created; the other two stay null, which the
	 * null checks below rely on.
	 */
	private ScanDeviceJelly jelly;
	private ScanDeviceOreo oreo;
	private ScanDeviceLollyPop lollyPop;

	/**
	 * Must run after onCreateView creates the scanner; before that every branch finds null and
	 * does nothing.
	 */
	public void setGetListDevicesListener() {
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
	        if(oreo!=null) {
                oreo.setDeviceScanListener(this);
            }
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            if(lollyPop!=null) {
                lollyPop.setDeviceScanListener(this);
            }
        } else {
            if(jelly!=null) {
                jelly.setDeviceScanListener(this);
            }
        }

	}

	/**
	 * Forwards to the level's scanner, with true to start and false to stop. For example, on API
	 * 23 it calls scanLeDevice21. Before onCreateView it does nothing.
	 */
	public void scanDevices(boolean enable){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            if(oreo!=null) {
                oreo.scanLeDevice26(enable);
            }
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            if(lollyPop!=null) {
                lollyPop.scanLeDevice21(enable);
            }
        } else {
            if(jelly!=null) {
                jelly.scanLeDevice18(enable);
            }
        }
	}

	@Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Window features must be requested before the dialog's content is set, so this comes
		// before inflating the layout.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getDialog().setCanceledOnTouchOutside(false);
		View view = inflater.inflate(R.layout.list_devices_fragment_dialog,container);
		button_close = (ImageButton)view.findViewById(R.id.button_close);
		devices_listview = (ListView)view.findViewById(R.id.devices_listview);
		label_conneted_textview = (TextView)view.findViewById(R.id.label_conneted_textview);
        label_conneted_textview.setTextSize(getActivity().getResources().getDimension(R.dimen.disconnect_text_size));
        label_conneted_textview.setOnClickListener(this);
		button_close.setOnClickListener(this);
		// A new list each time the view is built, so devices from an earlier showing are dropped.
		listBluetoothDevice = new ArrayList<BluetoothDevice>();
		if(FSKCommunication_BLUETOOTH.mConnectionState == FSKCommunication_BLUETOOTH.STATE_CONNECTED){
			if(bluetoothDevice!=null && bluetoothDevice.getAddress().length() > 0){
				listDevicesAdapter = new ListDevicesAdapter(getActivity(),listBluetoothDevice,bluetoothDevice.getAddress());
				// Called after the adapter exists, so the added row is passed on to it.
				addDevice(bluetoothDevice);
			}
			setOnConnectOnShowDialog();
		}else{
			setOnDisConnectOnShowDialog();
			listDevicesAdapter = new ListDevicesAdapter(getActivity(),listBluetoothDevice,"");
		}
		devices_listview.setAdapter(listDevicesAdapter);
		devices_listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Rows are ignored while connected; the label's disconnect has to come first.
				if(FSKCommunication_BLUETOOTH.mConnectionState != FSKCommunication_BLUETOOTH.STATE_CONNECTED){
                    scanDevices(false);
					IsButton = false;
					// Kept in the static field so the label can reconnect to this device later.
					bluetoothDevice = listBluetoothDevice.get(position);

					((AS3XManager) getActivity().getApplication()).HBleDevice = bluetoothDevice;
					AS3XManager   application = ((AS3XManager) getActivity().getApplication());
					// The name may be null, which Log.i rejects as a message.
					Log.i("ble device", "" + application.HBleDevice.getName());

					((AS3XManager) getActivity().getApplication()).initCommunicationService(FSKCommunication.PORT_BLUETOOTH);
					((AS3XManager) getActivity().getApplication()).connect(bluetoothDevice.getAddress(), mBluetoothAdapter);

				}
			}
		});

        // mBluetoothAdapter feeds both the scanner constructors and the connect calls.
        BluetoothManager bluetoothManager =
                (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // API 26 and up gets extended-advertising settings. API 21 to 25 uses BluetoothLeScanner.
        // Older levels use LeScanCallback with its own ten-second stop.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            oreo = new ScanDeviceOreo(mBluetoothAdapter);
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            lollyPop = new ScanDeviceLollyPop(mBluetoothAdapter);
        } else {
            jelly = new ScanDeviceJelly(mBluetoothAdapter);
        }
        // The listener is set before the scan starts, because a scanner drops results while its
        // listener is null.
        setGetListDevicesListener();
        scanDevices(true);

		// When connected, setOnConnect stops the scan just started. Its label update is skipped
		// here because the dialog is not showing yet, which is why the OnShowDialog call above set
		// the label.
		if(FSKCommunication_BLUETOOTH.mConnectionState == FSKCommunication_BLUETOOTH.STATE_CONNECTED){
			setOnConnect();
		}else{
			setOnDisConnect();
		}
		return view;
	}
	
	/**
	 * Clears the listed devices. getDevices skips progressbar, which is never assigned here.
	 */
	public void refershBleList(){
		// Empties the list the adapter draws from; no new scan is started.
		listBluetoothDevice.clear();
		getDevices();
	}
	
	/**
	 * Same as setOnDisConnect minus the isShowing check, for use while the view is built and
	 * before the dialog shows.
	 */
	public void setOnDisConnectOnShowDialog(){
		if(label_conneted_textview != null){
			label_conneted_textview.setText("CONNECT");
            label_conneted_textview.setTextSize(getActivity().getResources().getDimension(R.dimen.disconnect_text_size));
			label_conneted_textview.setTextColor(ContextCompat.getColor(getContext(), R.color.white_primary));
			if(listDevicesAdapter!=null){
				listDevicesAdapter.notifyDataSetChanged();	
			}
		}
	}
	
	public void setOnConnectOnShowDialog(){
		if(label_conneted_textview != null){
			label_conneted_textview.setText("DISCONNECT");
            label_conneted_textview.setTextSize(getActivity().getResources().getDimension(R.dimen.disconnect_text_size));
			label_conneted_textview.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
			if(listDevicesAdapter!=null){
				listDevicesAdapter.notifyDataSetChanged();	
			}
		}
	}
	
	/**
	 * Does nothing unless the dialog is showing, so hosts can call it at any time.
	 */
	public void setOnDisConnect(){
		if(label_conneted_textview != null && getDialog()!=null && getDialog().isShowing()){
			label_conneted_textview.setText("CONNECT");
            label_conneted_textview.setTextSize(getActivity().getResources().getDimension(R.dimen.disconnect_text_size));
			label_conneted_textview.setTextColor(ContextCompat.getColor(getContext(), R.color.white_primary));
			if(listDevicesAdapter!=null){
				listDevicesAdapter.notifyDataSetChanged();	
			}
		}
	}
	
	/**
	 * The scan stops even when the dialog is hidden; only the label update depends on isShowing.
	 */
	public void setOnConnect(){
        scanDevices(false);
		if(label_conneted_textview != null && getDialog()!=null && getDialog().isShowing()){
			label_conneted_textview.setText("DISCONNECT");
            label_conneted_textview.setTextSize(getActivity().getResources().getDimension(R.dimen.disconnect_text_size));
			label_conneted_textview.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
			if(listDevicesAdapter!=null){
				listDevicesAdapter.notifyDataSetChanged();	
			}
		}
	}
	private void getDevices(){
		if(progressbar!=null)
			progressbar.setVisibility(View.GONE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void dissmissDialog(){
		this.dismiss();
	}

	private void addBluetoothDevice(BluetoothDevice device) {
		if(!listBluetoothDevice.contains(device)){
			listBluetoothDevice.add(device);
			devices_listview.invalidateViews();
		}
	}
	/**
	 * Close stops the scan before dismissing, so it does not keep running afterwards. The label
	 * toggles: when connected it asks the application to disconnect, otherwise it reconnects to
	 * the last chosen device.
	 */
	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.button_close:
            scanDevices(false);
			dissmissDialog();
			break;
		case R.id.label_conneted_textview:
			if(FSKCommunication_BLUETOOTH.mConnectionState == FSKCommunication_BLUETOOTH.STATE_CONNECTED){
                label_conneted_textview.setTextSize(getActivity().getResources().getDimension(R.dimen.disconnect_text_size));
				label_conneted_textview.setText("DISCONNECTING");
				((AS3XManager)getActivity().getApplication()).disconnect();
			}else if(bluetoothDevice!=null){
				IsButton = true;
				label_conneted_textview.setText("CONNECTING");
                label_conneted_textview.setTextSize(getActivity().getResources().getDimension(R.dimen.disconnect_text_size));
                ((AS3XManager) getActivity().getApplication()).connect(bluetoothDevice.getAddress(), mBluetoothAdapter);
			}
			break;
		}
	}

	@Override
	public void OnGetDeviceList(BluetoothDevice device) {
		addDevice(device);
	}

	@Override
	public void OnScanStop() {
	}
}
