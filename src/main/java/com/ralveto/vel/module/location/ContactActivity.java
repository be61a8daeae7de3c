/*
 * Opens the contact picker as soon as it is created, stores the picked contact's name and one of
 * its addresses in Preferences, and then finishes. No addresses clears the stored address, one
 * address is stored directly, and several make the user choose one from a dialog whose buttons,
 * cancel and item clicks all finish the activity.
 */
package com.ralveto.vel.module.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.ralveto.util.ArrayUtils;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.domain.Location;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ContactActivity extends Activity{
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocationForm.startPickContact(this);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if(requestCode == LocationForm.REQUEST_PICK_CONTACT && resultCode == Activity.RESULT_OK) {
    		final Location location = new Location(this);
    		final Map<String,String> addresses = location.importFromContacts(this, data);
    		// The name is stored before the address count is known, so cancelling the address
    		// dialog keeps the new name next to whatever address was stored before.
    		Preferences.setContactName(this, location.name);
    		if(addresses == null || addresses.isEmpty()){
    			Preferences.setContactAddress(this, null);
    			// nothing to do
    			finish();
    		}else if(addresses.size() == 1){
    			Preferences.setContactAddress(this, addresses.values().iterator().next());
    			finish();
    		}else if(!isFinishing()){
    			final List<String> values = new ArrayList<String>();
    			final List<String> keys = new ArrayList<String>();
    			for(Map.Entry<String,String> entry : addresses.entrySet()){
    				// A row shows the label and then the address on a new line, while keys holds
    				// only the address at the same index, so the dialog's which index picks the
    				// address to store directly.
    				values.add(entry.getKey() + "\n" + entry.getValue());
    				keys.add(entry.getValue());
    			}
    			new AlertDialog.Builder(this).setTitle("Choose Address")
    				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
    					@Override
    					public void onClick(DialogInterface dialog, int which) {
    						finish();
    					}
    				})
    				.setOnCancelListener(new DialogInterface.OnCancelListener() {
    					@Override
    					public void onCancel(DialogInterface dialog) {
    						finish();
    					}
    				})
    				.setItems(values.toArray(ArrayUtils.EMPTY_STRING_ARRAY), new DialogInterface.OnClickListener() {
    					@Override
    					public void onClick(DialogInterface dialog, int which) {
    						Preferences.setContactAddress(ContactActivity.this, keys.get(which));
    			    		finish();
    					}
    				}).show();
    		}
    	}else{
    		finish();
    	}
    }
}
