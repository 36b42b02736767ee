/*
 * Shows a confirmation dialog for installing or uninstalling the root disabler service. The
 * launching intent supplies the mode and the text. OK runs NetworkRootDisabler.manageRootService
 * on a background AsyncTask, and Cancel just closes the activity.
 */
package net.cyronor.android.g3watchdog.net.disabling;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.cyronor.android.g3watchdog.R;
import net.cyronor.android.g3watchdog.settings.SettingsManager;

/** A dialog box asking the user to confirm installing or uninstalling the disabler service. */
public class ServiceInstallOrUninstallActivity extends Activity {

     
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.disabler_service_install_dialog);
        
        // Read required message from intent
        final Bundle extras = getIntent().getExtras();
        // Missing extras, or a missing Message below, finish the activity before any button gets a
        // listener.
        if (extras == null) {
        	this.finish();
        	return;
        }
        // Bundle.getBoolean returns false for an absent key, so a missing Install extra means
        // uninstalling.
        final boolean installing = extras.getBoolean("Install");
    	final String text = extras.getString("Message");
    	if (text==null) {
    		this.finish();
    		return;
    	}
        ((TextView) findViewById(R.id.tvText)).setText(text);
        
        final Button btnOk = ((Button) findViewById(R.id.bOk));
        // The OK label follows the same flag that is later passed to manageRootService.
        btnOk.setText(installing ? R.string.bidInstallDisabler : R.string.bidUninstallDisabler);
        btnOk.setOnClickListener(new View.OnClickListener() {   
        	@Override
        	public final void onClick(final View v) {
        		// A new disabler is built on each click, using this activity as its context.
        		final NetworkRootDisabler disabler =
        					new NetworkRootDisabler(
        							ServiceInstallOrUninstallActivity.this,
        							SettingsManager.getInstance(ServiceInstallOrUninstallActivity.this));
        		// doInBackground keeps manageRootService off the UI thread. Its Boolean result is
        		// the only output, and no other callback is defined on this task.
        		new AsyncTask<Void, Void, Boolean>() {        			
        			@Override protected Boolean doInBackground(final Void... params) {
        				final boolean success = disabler.manageRootService(
        														ServiceInstallOrUninstallActivity.this,
        														installing,
        														true); 
        				return Boolean.valueOf(success);        				
        			}
        		}.execute(new Void[0]);	
        	}        	 
        });        
        ((Button) findViewById(R.id.bCancel))
              .setOnClickListener(new View.OnClickListener() {          
            	  @Override public final void onClick(final View v) {
                	  // Cancel only closes the dialog, and nothing is installed or removed.
                	  ServiceInstallOrUninstallActivity.this.finish();
                  }
      		  }); 
    }
}
