/*
 * Account dialogs for the sTracks server: logging in, setting a first password, checking a stored
 * password, requesting a server-generated password by email, and changing a password. Each dialog
 * builds its own sTracksClient for server_host on port 9667 and sets the user and a hashed
 * password. It then calls connect() on a MyThread, and a nonzero result ends the flow. On success
 * the shared fields stracks_user_name and stracks_user_pwd are updated, write_config() saves them,
 * and UI work is posted through handler. Three dialogs lead to stracks_create_password_dialog,
 * which connects synchronously, so they call it from worker threads.
 */
package com.cyratia.stracks;

import android.content.DialogInterface;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyratia.server.sTracksClient;
import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.system.MyThread;

abstract public class sTracksAccount extends sTracksConfig
{
	/**
	 * Shows the login dialog with the user field prefilled from user_name, or from stored
	 * stracks_user_name when null. Login hashes the trimmed password and connects in the
	 * background. On failure it clears the stored credentials and starts the data service with
	 * "logout". On success it stores the credentials, writes config, starts the service with
	 * "login" and dismisses the dialog from the UI thread.
	 */
	public void stracks_login_dialog (String user_name)
	{
		if (user_name == null)
			user_name = stracks_user_name;

		// The overrides send client log lines to this activity's log and acknowledgment text to a
		// toast; unlike the other dialogs, this client uses a fixed 10000 timeout instead of
		// server_timeout.
		final sTracksClient client = new sTracksClient (this, null, client_version) {
			public void write_log (final String s)
			{
				sTracksAccount.this.log (s);
			}
			public void acknowledge_dialog (final String text)
			{
				sTracksAccount.this.show_toast1 (text);
			}
		};
		client.set_host (server_host);
		client.set_port (9667);
		client.set_timeout(10000);

		MyDialog login_dialog = new MyDialog(this, "sTracks");
		login_dialog.setAnimationStyle (R.style.animation_slide_in_out_right);
		// Auto dismiss is off and the login handler calls dialog.dismiss() only after a successful
		// connect, so a failed attempt does not close it through that path.
		login_dialog.setAutoDismiss(false);

		final View view = login_dialog.addView(R.layout.dialog_config_user);
		TextView user_text = view.findViewById(R.id.user_text);
		user_text.setText(string_user_name);
		final EditText edit_user = view.findViewById(R.id.user_edit);
		edit_user.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		edit_user.setText(user_name);
		edit_user.requestFocus();
		// user_name is non-null here because a null argument was replaced above, and the cursor
		// goes to the end of the prefilled name.
		edit_user.setSelection(user_name.length());

		TextView pwd_text = view.findViewById(R.id.pwd_text);
		pwd_text.setText(string_password);
		final EditText edit_pwd = view.findViewById (R.id.pwd_edit);
		edit_pwd.setText("");
		edit_pwd.setTransformationMethod (new PasswordTransformationMethod());

		ImageView pwd_button = view.findViewById(R.id.pwd_button);
		pwd_button.setClickable (true);
		// Toggles visibility: a null transformation means the text is shown in clear, so a click
		// restores masking; otherwise the click removes it.
		pwd_button.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
				if (edit_pwd.getTransformationMethod() == null)
					edit_pwd.setTransformationMethod (new PasswordTransformationMethod());
				else
					edit_pwd.setTransformationMethod (null);
			}
		});

		if (developer_mode)
		{	// Convenience launcher.
			// In developer mode a tap on the title fills both fields with a demo account.
			login_dialog.setOnTitleClickListener (v -> {
				edit_user.setText ("demo.user");
				edit_pwd.setText(br17());
			});
		}

		login_dialog.setOnCancelListener(di -> di.dismiss());

		login_dialog.setPositiveButton(string_login, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, int id)
			{
				// The name is trimmed and lowercased, e.g. " Bob@X " becomes "bob@x"; the password
				// is only trimmed and is hashed only if nonempty, so an empty field sends an empty
				// password.
				final String usr = edit_user.getText().toString().trim().toLowerCase();
				final String pwd_text = edit_pwd.getText().toString().trim();
				String pwd_hash = "";
				if (! pwd_text.equals(""))
					pwd_hash = hash_password (pwd_text);

				client.set_user (usr);
				client.set_password (pwd_hash);
				// pwd_hash is reassigned above, so it cannot be captured by the inner thread
				// class; this final copy can.
				final String pwd = pwd_hash;
				new MyThread() {
					public void run() {
						// Verify account and password.
						if (client.connect() != 0)
						{
							// Any connect failure clears both stored credentials and tells the
							// data service to log out.
							stracks_user_name = "";
							stracks_user_pwd = "";
							startDataService ("logout", "");
							return;
						}
						stracks_user_name = usr;
						stracks_user_pwd = pwd;
						write_config();
						startDataService ("login", usr);
						// The toast, view refresh and dismissal run through handler because this
						// code runs on the worker thread.
						handler.post(new Runnable() {
							public void run() {
								String title_text = "'" + stracks_user_name + "'  logged in.";
								show_toast1(title_text);
								update_view();
								dialog.dismiss();
							}
						});
					}
				}.start();
			}
		});

		// Starts a password reset for the typed user name on a worker thread, because
		// stracks_create_password_dialog connects synchronously.
		login_dialog.setNegativeButton(string_password + " ?", new DialogInterface.OnClickListener() {
			public void onClick (DialogInterface di, int id)
			{	// Create new password.
				new MyThread() {
					public void run() {
						String user_text = edit_user.getText().toString().trim().toLowerCase();
						if (user_text.equals(""))
						{
							show_toast1(string_please_give_user_name);
							return;
						}
						stracks_create_password_dialog (user_text);
					}
				}.start();
			}
		});

		login_dialog.show();
	}

	/**
	 * Lets the stored user choose a first password, with the prompt in German or English depending
	 * on language. Both entries must match and be at least 6 characters after trimming. The client
	 * then connects as stracks_user_name with the literal password "no_check". On success the hash
	 * of the new password is stored, sent to the server and written to config.
	 */
	public void stracks_first_passwd_dialog()
	{
		final sTracksClient client = new sTracksClient (this, null, client_version) {
			public void acknowledge_dialog (final String text)
			{
				sTracksAccount.this.show_toast1 (text);
			}
		};
		client.set_host (server_host);
		client.set_port (9667);
		client.set_timeout (server_timeout);

		String msg;	// Instruction for the dialog.
		if (language.equals("Deutsch"))
			msg = "Bitte ein Passwort f\u00fcr den\n" + "Zugang  zum  sTracks-\n" + "Server w\u00e4hlen.";
		else
			msg = "Please choose a password\n" + "for your sTracks server\n" + "account.";

		MyDialog dialog = new MyDialog (sTracksAccount.this, string_set_password);
		final View view = dialog.addView(R.layout.dialog_set_passwd);
		TextView msg_text = view.findViewById(R.id.pwd_msg);
		msg_text.setText(msg);
		TextView pwd1_text = view.findViewById(R.id.pwd1_text);
		pwd1_text.setText(string_password);
		final EditText edit_pwd1 = view.findViewById (R.id.pwd1_edit);
		edit_pwd1.requestFocus();
		TextView pwd2_text = view.findViewById(R.id.pwd2_text);
		pwd2_text.setText(string_repeat);
		final EditText edit_pwd2 = view.findViewById (R.id.pwd2_edit);

		dialog.setPositiveButton(string_apply, new DialogInterface.OnClickListener()
		{
			public void onClick (final DialogInterface dialog, int button)
			{
				final String pwd1 = edit_pwd1.getText().toString().trim();
				String pwd2 = edit_pwd2.getText().toString().trim();
				// Mismatch is checked before length, e.g. "abc"/"abd" reports non-matching while
				// "abc"/"abc" reports too short.
				if (! pwd1.equals(pwd2))
				{
					show_toast1("Non-matching passwords.");
					return;
				}
				if (pwd1.length() < 6)
				{
					show_toast1(string_password + " too short");
					return;
				}
				client.set_user (stracks_user_name);
				client.set_password ("no_check");
				new MyThread() {
					public void run()
					{
						if (client.connect() != 0)
							return;
						// The hash is stored in stracks_user_pwd before send_password, whose
						// result is not checked, and then saved by write_config().
						stracks_user_pwd = hash_password(pwd1);
						client.send_password (stracks_user_pwd);
						write_config();
						handler.post(new Runnable() {
							public void run() {
								update_view();
							}
						});
					}
				}.start();
			}
		});

		dialog.setNegativeButton(string_cancel, null);

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel (DialogInterface dialog) {}
		});

		dialog.show();
	}

	/**
	 * Asks for the stored user's password and verifies it by connecting. The hash is assigned to
	 * stracks_user_pwd before connecting, so a rejected password still changes the field in
	 * memory. write_config() runs only when the connect succeeds.
	 */
	public void stracks_set_passwd_dialog()
	{
		final sTracksClient client = new sTracksClient (this, null, client_version) {
			public void acknowledge_dialog (final String text)
			{
				sTracksAccount.this.show_toast1 (text);
			}
		};
		client.set_host (server_host);
		client.set_port (9667);
		client.set_timeout (server_timeout);
		client.set_user (stracks_user_name);

		MyDialog check_dialog = new MyDialog (this, "sTracks Login");
		final View view = check_dialog.addView(R.layout.dialog_check_passwd);
		TextView pwd_text = view.findViewById(R.id.pwd_text);
		pwd_text.setText(string_password);
		final EditText edit_pwd = view.findViewById (R.id.pwd_edit);
		edit_pwd.requestFocus();

		check_dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener()
		{
			public void onClick (final DialogInterface dialog, int button)
			{
				final String input_pwd = edit_pwd.getText().toString().trim();
				stracks_user_pwd = hash_password(input_pwd);
				client.set_password (stracks_user_pwd);
				new MyThread() {
					public void run() {
						if (client.connect() != 0)
							return;

						// Accepted
						dialog.dismiss();
						write_config();
						handler.post(new Runnable() {
							public void run() {
								String title_text = "'" + stracks_user_name + "'  logged in.";
								show_toast1(title_text);
								update_view();
							}
						});
					}
				}.start();
			}
		});

		// The forgotten-password path runs on a worker thread because
		// stracks_create_password_dialog connects synchronously.
		check_dialog.setNegativeButton(string_password + " ?", new DialogInterface.OnClickListener()
		{
			public void onClick (DialogInterface dialog, int button)
			{	// Reset forgotten password
				new MyThread() {
					public void run()
					{
						stracks_create_password_dialog (stracks_user_name);
					}
				}.start();
			}
		});

		check_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel (DialogInterface dialog)
			{
			}
		});

		check_dialog.show();
	}

	/**
	 * Offers to have the server send a new password for user_name by email, and must run off the
	 * UI thread. It connects synchronously to fetch the account's address and returns silently if
	 * the connect fails or the address is empty. Otherwise it posts the dialog's show() to
	 * handler. On OK a second connection calls create_password().
	 */
	public void stracks_create_password_dialog (String user_name)
	{
		final sTracksClient client = new sTracksClient (this, null, client_version) {
			public void acknowledge_dialog (final String msg)
			{
				// Acknowledgments are posted via handler because this client is used from worker
				// threads.
				sTracksAccount.this.handler.post(new Runnable() { public void run() { sTracksAccount.this.show_toast1 (msg); } });
			}
		};
		client.set_host (server_host);
		client.set_port (9667);
		client.set_timeout (server_timeout);
		client.set_user (user_name);
		client.set_password ("no_check");

		String email = "";
		// email stays "" when the connect fails, so the check below handles both a failed connect
		// and an account without an address.
		if (client.connect () == 0)
			email = client.get_email_address ();
		if (email.equals("")) return;

		final MyDialog dialog = new MyDialog (this, "sTracks");
		String msg;
		if (language.equals ("Deutsch"))
		{
			msg  = "Ein neues Passwort wird an " + "folgende Adresse gesendet:\n";
			msg += "\n";
			msg += email + "\n";
			msg += "\n";
			msg += "Bitte sobald wie moeglich durch ";
			msg += "ein eigenes Passwort ersetzen.\n";
		}
		else
		{
			msg  = "A new password will be " + "sent by email to\n";
			msg += "\n";
			msg += email + "\n";
			msg += "\n";
			msg += "Please replace it as soon as ";
			msg += "possible by a new password.\n";
		}
		dialog.setMessage (msg);
		dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener()
		{
			public void onClick (final DialogInterface dialog, int id)
			{
				new MyThread() {
					public void run() {
						if (client.connect() != 0)
							return;
						client.create_password();
						show_toast(string_password_sent);
					}
				}.start();
			}
		});
		dialog.setNegativeButton(string_cancel, null);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel (DialogInterface dialog) {}
		});

		handler.post(new Runnable() { public void run() { dialog.show(); } });
	}

	/**
	 * Tells the user, in German or English, that a password is required; OK opens
	 * stracks_set_passwd_dialog, which checks a password against the server.
	 */
	public void stracks_first_password_dialog()
	{
		MyDialog dialog = new MyDialog (this);
		String msg;
		if (language.equals ("Deutsch"))
		{
			dialog.setTitle("Kein Passwort");
			msg  ="Zur Kommunkation mit dem\n";
			msg +="sTracks-Server ist ein\n";
			msg += "Passwort erforderlich.\n";
			msg += "\n";
		}
		else
		{
			dialog.setTitle("No Password");
			msg  = "\n";
			msg += "Access to the  sTracks\n";
			msg += "requires a password.\n";
			msg += "\n";
		}
		dialog.setMessage (msg);
		dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener()
		{
			public void onClick (DialogInterface dialog, int button)
			{
				stracks_set_passwd_dialog();
			}
		});
		dialog.setNegativeButton(string_cancel, null);
		dialog.show();
	}

	/**
	 * Changes the stored user's password and does nothing when no user name is stored. It applies
	 * the same match and 6-character checks as the first-password dialog, then connects with the
	 * hash of the old password. A wrong current password therefore makes connect fail and nothing
	 * changes. On success the new hash is stored, sent and written to config.
	 */
	public void stracks_change_passwd_dialog()
	{
		if (stracks_user_name.equals ("")) return;

		final sTracksClient client = new sTracksClient (this, null, client_version) {
			public void acknowledge_dialog (final String msg)
			{
				sTracksAccount.this.show_toast1 (msg);
			}
		};
		client.set_host (server_host);
		client.set_port (9667);
		client.set_timeout (server_timeout);

		MyDialog change_dialog = new MyDialog (this, "sTracks");
		// The dialog message shows which account is being changed.
		change_dialog.setMessage (stracks_user_name);
		final View view = change_dialog.addView(R.layout.dialog_change_passwd);
		TextView oldpwd_text = view.findViewById(R.id.old_passwd_text);
		oldpwd_text.setText(string_current_password);
		final EditText edit_old = view.findViewById (R.id.old_passwd_edit);
		edit_old.requestFocus();
		TextView newpwd1_text = view.findViewById(R.id.new_passwd_text);
		newpwd1_text.setText(string_new_password);
		final EditText edit_new1 = view.findViewById (R.id.new_passwd_edit);
		TextView newpwd2_text = view.findViewById(R.id.repeat_passwd_text);
		newpwd2_text.setText(string_repeat);
		final EditText edit_new2 = view.findViewById (R.id.repeat_passwd_edit);

		change_dialog.setPositiveButton(string_ok, new DialogInterface.OnClickListener()
		{
			public void onClick (final DialogInterface dialog, int button)
			{
				final String old_pwd = edit_old.getText().toString().trim();
				final String new1 = edit_new1.getText().toString().trim();
				String new2 = edit_new2.getText().toString().trim();
				if (! new1.equals(new2))
				{
					show_toast1("Non-matching passwords.");
					return;
				}
				if (new1.length() < 6)
				{
					show_toast1(string_password + " too short");
					return;
				}
				client.set_user (stracks_user_name);
				client.set_password (hash_password(old_pwd));
				new MyThread() {
					public void run()
					{
						if (client.connect() != 0)
							return;
						stracks_user_pwd = hash_password(new1);
						client.send_password (stracks_user_pwd);
						write_config();
						handler.post(new Runnable() {
							public void run() {
								show_toast1("Password changed.");
								update_view();
							}
						});
						dialog.dismiss();
					}
				}.start();
			}
		});

		change_dialog.setNegativeButton (string_password + " ?", new DialogInterface.OnClickListener()
		{
			public void onClick (DialogInterface dialog, int button)
			{
				new MyThread() {
					public void run()
					{
						stracks_create_password_dialog (stracks_user_name);
					}
				}.start();
			}
		});

		change_dialog.setOnCancelListener (new DialogInterface.OnCancelListener()
		{
			public void onCancel (DialogInterface dialog) {}
		});

		change_dialog.show();
	}
}
