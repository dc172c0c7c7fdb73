/*
 * Builds and shows Android alert dialogs and reports button presses, cancels and key presses
 * through overridable hooks such as onBtnClick and onCancel, so callers subclass it anonymously to
 * react. Show(c, Title, msg, PBtn) and showAlert check the thread name and, when off the main
 * thread, queue a Message on the owning BaseActivity instead of showing anything. showAlert takes
 * its title, message, button labels and JavaScript callback from JSON, keeping the callback in
 * m_Callback for the click hook. Those two methods and ShowAsync keep the dialog they show in
 * m_Dialog.
 */
package com.zalrelin.masterlibrary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;

public class MsgBox {

	private Dialog m_Dialog = null; 
	public String retValue = null;
	/**
	 * Separator for the buttons field in showAlert's JSON.
	 */
	private String DELIMITER=",";
	private String m_Callback = "";

	public MsgBox(){}

	public Dialog getDialog() { return m_Dialog; }
	public String getCallback() { return m_Callback; }

	public enum PositiveButton {
		OK(android.R.string.ok), YES(android.R.string.yes), ACCEPT(R.string.msgbox_accept);

		private int btnValue;

		public int value() {
			return btnValue;
		}

		PositiveButton(int value) {
			btnValue = value;
		}
	}
	
	public enum NegBtn {
		CANCEL(android.R.string.cancel), NO(android.R.string.no), HIDE(R.string.msgbox_hide);

		private int btnVal;

		public int value() { return btnVal; }

		NegBtn(int value) { btnVal = value; }
	}
	
	/**
	 * Fixed codes that showAlert passes to onBtnClick(which, callback): 0 for the negative button,
	 * 1 for the positive.
	 */
	public enum AlertBtnVals {
		NEGATIVE(0), POSITIVE(1);

		private int btnVal;
		int value() { return btnVal; }

		AlertBtnVals(int value) {
			btnVal = value;
		}
	}

	/**
	 * Empty hooks for a subclass to override; the click and key listeners below call onBtnClick
	 * and onKeyPressed.
	 */
	public void onBtnClick(int which) {};
	public void onBtnClick(int which, String callback ) {};
	
	public void showingDialog( DialogInterface dialog ) {};
	public void onCancel(DialogInterface dialog) {};
	public void onDismissDialog( boolean ok ) {
		if( ok ) {
			if(m_Dialog != null ) {
				m_Dialog.dismiss();
			}
		}
	};
	public void onKeyPressed( DialogInterface dialog, int kcode, KeyEvent e ) {}
	
	DialogInterface.OnCancelListener cancelDialog = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog){
        	MsgBox.this.onCancel( dialog );
        }
    };
    
	DialogInterface.OnDismissListener onDismiss = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog){
        	onDismissDialog( true );
        }
    };
    
	/**
	 * Forwards every key to onKeyPressed and returns false, so the key is not consumed and the
	 * dialog still handles it, for example the back key.
	 */
	DialogInterface.OnKeyListener onKeyPress = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey( DialogInterface dialog, int kcode, KeyEvent e ) {
        	onKeyPressed( dialog, kcode , e );
        	return false;
        }
    };

	public void Show( Context c, View v, String Title, String Message, PositiveButton PBtn ) {
		// A null Message makes trim throw; the catch prints the exception and no dialog appears. A
		// blank message is left off, so only the title and view show.
		try {
			AlertDialog.Builder d = new AlertDialog.Builder( c );
			d.setTitle(Title);
			d.setOnKeyListener(onKeyPress);
			d.setOnCancelListener(cancelDialog);
			d.setPositiveButton( PBtn.value(), new DialogInterface.OnClickListener() {
	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onBtnClick( which );
				}
				
			});
		
			if( ! Message.trim().equals( "" )) d.setMessage( Message );
			d.setView(v);

			
			d.create();
			d.show();
		} catch( Exception e ) { System.out.print( e.toString() ); }
	}
    
	public void Show( Context c, View v, String Title, String Message, PositiveButton PBtn , NegBtn negBtn) {
		try {
			AlertDialog.Builder d = new AlertDialog.Builder( c );
			d.setTitle(Title);
			d.setOnKeyListener(onKeyPress);
			d.setPositiveButton( PBtn.value(), new DialogInterface.OnClickListener() {
	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Both listeners report fixed string resource ids (the PositiveButton.OK and
					// NegBtn.CANCEL values) rather than which, whatever labels were chosen.
					// onBtnClick overrides therefore compare against those ids.
					onBtnClick( PositiveButton.OK.value() );
				}					
			});
			d.setNegativeButton( negBtn.value(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onBtnClick( NegBtn.CANCEL.value() );
				}
			});
		
			if( ! Message.trim().equals( "" )) d.setMessage( Message );
			d.setView(v);

			
			d.create();
			d.show();
		} catch( Exception e ) { System.out.print( e.toString() ); }
	}
	
	public void ShowYesNo( Context c, String Title, String Message ) {
		try {
			AlertDialog.Builder d = new AlertDialog.Builder( c );
			d.setTitle(Title);
			d.setOnKeyListener(onKeyPress);
			d.setPositiveButton( "Yes", new DialogInterface.OnClickListener() {
	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// As in the two-button Show, the YES and NO resource ids are reported instead
					// of which.
					onBtnClick( PositiveButton.YES.value() );
				}					
			});
			d.setNegativeButton( "No", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onBtnClick( NegBtn.NO.value() );
				}
			});
		
			if( ! Message.trim().equals( "" )) d.setMessage( Message );

			
			d.create();
			d.show(); 
		} catch( Exception e ) { System.out.print( e.toString() ); }
	}
	
	  public void Show( Context c, int msgResource) {
		  String msg = c.getResources().getString( msgResource );
		  Show( c, "", msg, PositiveButton.OK  );
	  }
	
	  public void Show( Context c, String Message) {
		  Show( c, "", Message, PositiveButton.OK  );
	  }
	  
	  //This handles items that go to the msgqueue
	  public void Show( Context c, String Title, String msg, PositiveButton PBtn ) {
		  	// Android names its UI thread main. From any other thread the text is queued on the
		  	// BaseActivity via addToMsgQueue and no dialog is built. c must be a BaseActivity or
		  	// the cast throws ClassCastException, even on the main thread.
		  	String s = Thread.currentThread().getName();
			Message m = new Message( msg, Title ); 
			BaseActivity bf = (BaseActivity)c;
			if( !s.equals("main")) bf.addToMsgQueue(m);
		  	if( s.equals("main")) {
		  		// Not cancelable, so back and outside touches don't close it; only the positive
		  		// button does.
		  		m_Dialog = new AlertDialog.Builder(c)
		  	    .setTitle(Title)
		  	  	.setOnKeyListener(onKeyPress)
		  	  	.setPositiveButton( PBtn.value(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onBtnClick( which );
					}					
				})
		  	    .setMessage( msg )
		  	    .setCancelable(false)
		  	    .create();
				m_Dialog.show();
		  	}
	  }

	public void showAlert( Context c, JSONObject json ) {
		String positiveButton = null, negativeButton = null;
		try {
			// getString throws JSONException when title or message is missing; the catch at the
			// end rethrows it as a RuntimeException.
			String title = json.getString("title");
			String msg = json.getString("message");

			// One label becomes the positive button. Two or more put the first on the negative and
			// the second on the positive, ignoring the rest; for example "Cancel,Delete" gives
			// negative Cancel and positive Delete. Without buttons, only a negative button
			// labelled with msgbox_ok is shown.
			if( json.has( "buttons" )) {
				String[] buttons = json.getString("buttons").split( DELIMITER );
				if( buttons.length == 1 ) positiveButton = buttons[0];
				else {
					negativeButton = buttons[0];
					positiveButton = buttons[1];
				}
			}
			else negativeButton = c.getResources().getString( R.string.msgbox_ok );

			// m_Callback is reset to null when jsfunction is absent, so a previous alert's
			// callback is not reused.
			if( json.has( "jsfunction" )) {
				m_Callback = json.getString("jsfunction");
			} else m_Callback = null;

			String s = Thread.currentThread().getName();
			Message m = new Message( msg, title );
			BaseActivity bf = (BaseActivity)c;
			if( !s.equals("main")) bf.addToMsgQueue(m);
			if( s.equals("main")) {
				AlertDialog.Builder build = new AlertDialog.Builder( c );
				build.setTitle(title);
				build.setOnKeyListener(onKeyPress);
				build.setCancelable(false);
				if( positiveButton != null ) {
					build.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							onBtnClick(AlertBtnVals.POSITIVE.value(), m_Callback);
						}
					});
				}

				if( negativeButton != null ) {
					build.setNegativeButton( negativeButton, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							onBtnClick( AlertBtnVals.NEGATIVE.value(), m_Callback );
						}
					});
				}

				build.setMessage( msg );
				m_Dialog = build.create();
				m_Dialog.show();

			}
		} catch(Exception e ) { throw new RuntimeException(e); }
	}

	/**
	 * Title and text of a dialog deferred via addToMsgQueue when a request arrives off the main
	 * thread.
	 */
	public class Message {
		String Message = "";
		String Title = "";
		
		public Message( String msg, String title ) {
			Message = msg;
			Title = title;
		}
	}
	  
	  public void ShowAsync( Context context, int msgResource) {
		  String msg = context.getResources().getString( msgResource );
		  ShowAsync( context, "", msg, PositiveButton.OK  );
	  }
	
	  public void ShowAsync(  Context context, String msg) {
		  ShowAsync(  context, "", msg, PositiveButton.OK );
	  }
	  
	public void ShowAsync( Context c, String Title, String Message, PositiveButton PBtn ) {
		  // Unlike Show, this has no thread-name check and never queues; it builds and shows at
		  // once.
		  m_Dialog = new AlertDialog.Builder(c)
	  	    .setTitle(Title)
	  	  	.setOnKeyListener(onKeyPress)
	  	  	.setPositiveButton( PBtn.value(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onBtnClick( which );
				}					
			})
	  	    .setMessage( Message )
	  	    .setCancelable(false)
	  	    .create();
			m_Dialog.show();
	  }
	  	  
	  /**
	   * Shows Message with an EditText as the dialog's view; this dialog is not stored in
	   * m_Dialog.
	   */
	  public void InputShow( Context c, String Title, String Message, PositiveButton PBtn ) {
		  // Set up the input
		  final EditText input = new EditText(c);

		  AlertDialog.Builder alert = new AlertDialog.Builder( c );
		  alert.setMessage( Message );
		  alert.setOnKeyListener( onKeyPress );
		  alert.setPositiveButton( PBtn.value(), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		  });

		  // Build the dialog and show it

		  alert.setView( input );
		  AlertDialog myDialog = alert.create();
		  myDialog.show();
	  }
}
