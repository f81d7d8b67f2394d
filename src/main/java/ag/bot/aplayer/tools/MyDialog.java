/*
 * Shows modal dialogs built on the given context: a plain alert, an OK/Cancel confirmation, a
 * password prompt and a progress dialog. Confirm and password hand their result back through the
 * Event callback, which fires only on OK; confirm passes null and password passes the entered
 * text. The progress dialog is kept in a field so progressHide can dismiss what progressShow
 * opened.
 */
package ag.bot.aplayer.tools;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class MyDialog {
	
	private Context context;
	private AlertDialog adPass;
	private EditText etPass;
	private InputMethodManager imm;
	
	public interface Event { void onOK(String editText); }

	public MyDialog(Context context) {
		this.context = context;
		imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	}
	
	public void alert(String s) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(s);
		builder.setCancelable(true);
		builder.setPositiveButton("OK", null);
		builder.show();
	}
	
	/**
	 * Cancel only closes the dialog and r is not called; since the dialog is not cancelable, it
	 * closes only through a button.
	 */
	public void confirm(String s, final Event r) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(s);
		builder.setCancelable(false);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				r.onOK(null);
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.show();
	}

	public void password(String s, final Event r) {		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(s);
		builder.setCancelable(false);
		
		final EditText editText = new EditText(context);
		// The password variation hides the typed characters.
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		builder.setView(editText);
		
		editText.setOnFocusChangeListener(new  View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean focus) {
			}
		});
		
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The keyboard is hidden before the callback so it does not stay open once the
				// dialog closes.
				imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);				
				r.onOK(editText.getText().toString());
			}
		});
		AlertDialog dialog = builder.create();
		editText.requestFocus();
		dialog.show();
		
		// Focus is requested again after show, once the dialog window exists; the forced toggle
		// then opens the keyboard for the field.
		editText.requestFocus();
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}
	
	private ProgressDialog progress;

	public void progressShow(String s) {
		progress = new ProgressDialog(context);
	    progress.setTitle(s);      
	    progress.setCancelable(false);
	    progress.show();
	}

	public void progressHide() {
		// Does nothing when progressShow was never called or the dialog is already closed.
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
	}
	
}
