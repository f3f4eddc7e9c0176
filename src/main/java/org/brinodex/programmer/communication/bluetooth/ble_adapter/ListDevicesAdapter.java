/*
 * List adapter that draws scanned Bluetooth devices as name-and-address rows. While the static
 * connection state reads connected, it shades the row whose address equals the stored address. The
 * dialog supplies the list and address at construction. notify swaps in a new list and
 * setMacAddress changes the shaded address, and each triggers a redraw.
 */
package org.brinodex.programmer.communication.bluetooth.ble_adapter;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.brinodex.programmer.R;
import org.brinodex.programmer.communication.bluetooth.FSKCommunication_BLUETOOTH;

public class ListDevicesAdapter extends ArrayAdapter<BluetoothDevice> {
    private List<BluetoothDevice> bluetoothDeviceList;
	private int current_Item;
	private Context context;
	private String macADD;

	public ListDevicesAdapter(Context context,List<BluetoothDevice> bluetoothDeviceList,String macADD){
		super(context, R.layout.ble_list_row,bluetoothDeviceList);
		this.macADD = macADD;
		this.bluetoothDeviceList = bluetoothDeviceList;
		this.context = context;
	}
	public void setCurrentItem(int item){
		current_Item = item;
	}
	public void setMacAddress(String mac){
		macADD = mac;
		this.notifyDataSetChanged();
	}
	/**
	 * Ignores a null or empty list, so this cannot clear the rows. Only the field that getView
	 * reads is replaced. The row count still comes from the list given to the superclass
	 * constructor, and the dialog always passes that same list object.
	 */
	public void notify(List<BluetoothDevice> bluetoothDeviceList){
		if(bluetoothDeviceList!=null && bluetoothDeviceList.size() > 0){
			this.bluetoothDeviceList = null;
			this.bluetoothDeviceList = bluetoothDeviceList;
			this.notifyDataSetChanged();
		}
	}
	
	/**
	 * Holds the row's two text views in the row's tag, so a recycled row skips findViewById.
	 */
	static class ViewHolder
	{
		TextView ble_name_textview;
		TextView ble_mac_textview;
	}
	
	@Override
	public View getView(final int pos, View view, ViewGroup viewGroup){
		final ViewHolder holder;
		if(view==null){
			// The cast means the adapter must be built with an Activity context, as the dialog
			// does with getActivity().
			LayoutInflater inflator = ((Activity)context).getLayoutInflater();
			view = inflator.inflate(R.layout.ble_list_row,null,false);
			holder = new ViewHolder();
			holder.ble_name_textview = (TextView)view.findViewById(R.id.ble_name_textview);
			holder.ble_mac_textview = (TextView)view.findViewById(R.id.ble_mac_textview);
			view.setTag(holder);
		}else{
			holder = (ViewHolder)view.getTag();
		}
		// highlight the row of the currently connected device
		if(FSKCommunication_BLUETOOTH.mConnectionState == FSKCommunication_BLUETOOTH.STATE_CONNECTED){
			// Every branch sets a colour because a recycled row keeps its previous background.
			// Without the else branches, a shaded row could reappear for another device.
			if((macADD!=null && macADD.equals(bluetoothDeviceList.get(pos).getAddress()))){
				view.setBackgroundColor(ContextCompat.getColor(context, R.color.lightgray));
			}else{
				view.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
			}
		} else{
			view.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
		}
		if(bluetoothDeviceList!=null){
            // Placeholder shown when the name is null or empty.
            String ble_name = "Name not available";
            if(bluetoothDeviceList.get(pos).getName()!=null && !bluetoothDeviceList.get(pos).getName().isEmpty()){
                ble_name = bluetoothDeviceList.get(pos).getName();
            }
			holder.ble_name_textview.setText(ble_name);
			holder.ble_mac_textview.setText(bluetoothDeviceList.get(pos).getAddress());
		}
		return view;
	}
}
