/*
 * Decides on each app launch whether to ask for a rating, and shows the dialog that asks.
 * rateIfDue counts launches and stores the first-launch time in the private apprater preferences.
 * Once both thresholds are met it calls showRateDialog, whose no-thanks button sets dontshowagain
 * through the same editor, and that ends all later counting.
 */
package it.Ale.eventsRecorder;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.Ale.eventsRecorderFree.R;

public class AppRater {
	
	
	public static void rateIfDue(Context context){
		
		int launchesNeeded = 5;
	    int hoursNeeded = 24;

	    SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
	    boolean dontShowAgain = prefs.getBoolean("dontshowagain", false);
	    // Once dontshowagain is set nothing is counted or stored any more, so the launch count
	    // stays where it was.
	    if(dontShowAgain == false){
		    SharedPreferences.Editor editor = prefs.edit();
	
		    // Increment launch counter
		    long launch_count = prefs.getLong("launch_count", 0) + 1;
		    editor.putLong("launch_count", launch_count);
	
		    // Get date of first launch
		    Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
		    // Zero means no first launch has been stored yet, so this launch becomes the first
		    // one.
		    if (date_firstLaunch == 0) {
		        date_firstLaunch = System.currentTimeMillis();
		        editor.putLong("date_firstlaunch", date_firstLaunch);
		    }
	
		    // Wait at least 5 times
		    if (launch_count >= launchesNeeded) {
	
		        // Wait at least 24 hours
		        if (System.currentTimeMillis() >= date_firstLaunch + (hoursNeeded * 1000 * 60 * 60)) {
		        	// 24 × 1000 × 60 × 60 = 86,400,000 ms. With a first launch at time T, the
		        	// dialog appears on the fifth or any later launch at or after T + 86,400,000.
		        	// It then appears again on every launch after that until no thanks is chosen.
		        	showRateDialog(context, editor);
		        }
		    }
	
		    // The commit runs after the dialog is built, so the new count is saved while the
		    // dialog is still open; the no-thanks button commits this same editor again later.
		    editor.commit();
	    }
	    
	}
	
	public static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
	    final Dialog dialog = new Dialog(context);
	    dialog.setTitle(context.getString(R.string.rate) + " Events Recorder");

	    LinearLayout ll = new LinearLayout(context);
	    ll.setPadding(30, 30, 30, 10);
	    ll.setOrientation(LinearLayout.VERTICAL);

	    TextView tv = new TextView(context);
	    tv.setText(context.getString(R.string.enjoy_first_part) + " Events Recorder" + context.getString(R.string.enjoy_second_part));
	    tv.setWidth(240);
	    tv.setPadding(4, 0, 4, 10);
	    ll.addView(tv);

	    Button b1 = new Button(context);
	    b1.setText(context.getString(R.string.rate) + " Events Recorder");
	    b1.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {

	            // Opens the store listing through a market URI. startActivity throws if no
	            // installed app handles that scheme.
	            context.startActivity(new Intent(Intent.ACTION_VIEW, 
	  	        	      Uri.parse("market://details?id=" + "it.Ale.eventsRecorder")));
	            dialog.dismiss();
	        }
	    });
	    ll.addView(b1);

	    Button b2 = new Button(context);
	    b2.setText(R.string.remind_later);
	    b2.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            dialog.dismiss();
	        }
	    });
	    ll.addView(b2);

	    Button b3 = new Button(context);
	    b3.setText(R.string.no_thanks);
	    b3.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            // Only this button stores a choice; remind-later just closes the dialog, so the
	            // next qualifying launch asks again.
	            if (editor != null) {
	                editor.putBoolean("dontshowagain", true);
	                editor.commit();
	            }
	            dialog.dismiss();
	        }
	    });
	    ll.addView(b3);

	    dialog.setContentView(ll);        
	    dialog.show();        
	}
}
