/*
 * Runs one license check on its own thread: it posts the credentials, a hashed device id and a
 * checksum as a form, reads a JSON reply with a status, a message and an optional expiry date, and
 * updates the ticket and expiry in the user settings. The first constructor reads credentials from
 * settings and has no handler, as CheckTask uses it; the second takes entered credentials and a
 * Handler. That handler gets exactly one Message, whose what is a LicenseResult ordinal and whose
 * obj is a display string. cancel may be called from another thread.
 */
package com.synenex.easyfit.lib.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.synenex.easyfit.lib.StringIds;
import com.synenex.easyfit.lib.data.UserSettings;
import com.synenex.easyfit.lib.debug.DebugLog;
import com.synenex.easyfit.lib.main.MainApp;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task class for communicating with the license server.
 * 
 * After the handler is notified, the Task stops of its own accord.
 */

public final class LicenseFetcher extends Thread {
	/**
	 * Indexes match the ordinals sent as Message.what, so a receiver can map a code back to its
	 * LicenseResult.
	 */
	public static LicenseResult[] statuses = LicenseResult.values();	
	
	private Context context;
	private String user, password, coupon, gender;
	private Handler handler;
	/**
	 * Appended last to the checksum input in run.
	 */
	private String key = DebugLog.md5Hex("12345");
	private TelephonyManager telephony;
	private String deviceId = null;
	private Date expiry;
	private UserSettings prefs;
	private HttpPost req = null;	
	private String statusMsg;
	private boolean licensed;

	private final String tag = "Licenser";
	
	/**
	 * Takes the credentials from the stored user settings.
	 */
	public LicenseFetcher(Context context) {
		DebugLog.logTagged(tag, "Licenser constructed from UserData");
		this.context = context;
		// Credentials are used exactly as stored, while the other constructor hashes the password
		// it is given; licensed starts from whether an expiry date was saved earlier.
		prefs = MainApp.instance.getSettings();
		coupon = prefs.getCoupons();
		user = prefs.getUsername();
		password = prefs.getPassword();
		gender = (prefs.isMale() ? "M" : "F");
		handler = null;
		
		if (deviceId == null) {
			telephony = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = telephony.getDeviceId();
		}
		licensed = prefs.isExpireDateSet();
	}
	
	/**
	 * Takes the given credentials and reports the result to the handler.
	 */
	public LicenseFetcher(Context context, Handler handler, String coupon, String user, String password) {
		Log.d(tag, "Licenser constructed fron input data");
		prefs = MainApp.instance.getSettings();
		this.context = context;
		this.coupon = coupon;
		this.user = user;
		this.password = DebugLog.md5Hex(password);
		gender = (prefs.isMale() ? "M" : "F");
		this.handler = handler;
		
		if (deviceId == null) {
			telephony = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = telephony.getDeviceId();
		}
		// Stays false until a reply carries an expiry date.
		licensed = false;
	}
	
	/**
	 * Aborts a running request and interrupts the task.
	 */
	public void cancel() {
		// Aborting makes a blocking execute fail, and the interrupt flag then lets the generic
		// catch log a user cancel rather than an error.
		if (req != null) {
			req.abort();
		}
		super.interrupt();		
	}

	@Override
	public void run() {
		DebugLog.logTagged(tag, "Licenser started");
		
		if (deviceId == null) {
			deviceId = telephony.getDeviceId();
		}
		HttpClient client = new DefaultHttpClient();
		
		// A connect that takes longer than 20 s throws ConnectTimeoutException, and a read that
		// waits longer than 5 s throws SocketTimeoutException; both are reported as TIMEOUT below.
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 20000);
		HttpConnectionParams.setSoTimeout(client.getParams(), 5000);
		
		req = new HttpPost(System.getProperty("easyfit.licenseUrl", "https://tickets.example/license.php"));
		JSONObject ret;
		int status;
		
		try {
			// Build and execute HTTP request
			String imeiHash = DebugLog.md5Hex(deviceId);
			// Joins coupon, user, password, the hashed device id and key with '&' and hashes the
			// result, so the server can check that the fields belong together.
			String checksum = DebugLog.md5Hex(coupon + "&" + user + "&" + password + "&" 
					+ imeiHash + "&" + key);

			final List<NameValuePair> data = new ArrayList<NameValuePair>();
			data.add(new BasicNameValuePair("COUPONG", coupon));
			data.add(new BasicNameValuePair("USER", user));
			data.add(new BasicNameValuePair("PASSWORD", password));
			data.add(new BasicNameValuePair("IMEIHASH", imeiHash));
			data.add(new BasicNameValuePair("CHECKSUM", checksum));
			data.add(new BasicNameValuePair("GENDER", gender));
			
			req.setEntity(new UrlEncodedFormEntity(data));
			
			// Sends the form body at once instead of first waiting for a 100-continue reply.
			req.getParams().setBooleanParameter("http.protocol.expect-continue", false);

			// Fetch JSON response and get status code and message
			ret = DebugLog.parseJsonResponse(client.execute(req));
			
			// A missing field throws JSONException and a non-numeric status throws
			// NumberFormatException; both end in the generic catch as UNKNOWN.
			status = Integer.parseInt(ret.getString("status"));
			statusMsg = ret.getString("status_msg");
			
			// Did server send a date?
			try {
				// The expires field is optional; without it licensed turns false and the settings
				// flag is cleared, which also decides the -1 branch below.
				expiry = DebugLog.parseDate(ret.getString("expires"));
				licensed = true;
			} catch (JSONException e) {
				expiry = null;
				licensed = false;
			}
			prefs.setExpireDateSet(licensed);			

			DebugLog.logTagged(tag, "Got response code: " + status);
		} catch (ConnectTimeoutException e) {
			Log.d(tag, "Connection timed out");
			
			String msg = context.getResources().getString(StringIds.licenseTimeout);
			if (handler != null) {
				handler.sendMessage(Message.obtain(handler, LicenseResult.TIMEOUT.ordinal(), msg));
			}
			
			req = null;			
			return;
		} catch (SocketTimeoutException e) {
			Log.d(tag, "Socket timed out");
			
			String msg = context.getResources().getString(StringIds.licenseTimeout);			
			if (handler != null) {
				handler.sendMessage(Message.obtain(handler, LicenseResult.TIMEOUT.ordinal(), msg));
			}
			
			req = null;			
			return;
		} catch (UnknownHostException e) {
			Log.d(tag, "Host not found. Device possibly not connected to internet.");
			
			String msg = context.getResources().getString(StringIds.licenseUnknownHost);
			if (handler != null) {
				handler.sendMessage(Message.obtain(handler, LicenseResult.UNKNOWNHOST.ordinal(), msg));
			}
			
			req = null;
			return;
		} catch (Exception e) {
			if (this.isInterrupted()) { // user canceled
				Log.d(tag, "User canceled activation");
			} else {
				Log.e(tag, "Something happened to HTTP Post");
				e.printStackTrace();				
			}

			String msg = context.getResources().getString(StringIds.licenseUnknownError);
			if (handler != null) {
				handler.sendMessage(Message.obtain(handler, LicenseResult.UNKNOWN.ordinal(), msg));			
			}
			
			req = null;
			return;
		}
			
		// From here on out, we are sure that server responded.
		
		String msg = statusMsg;
		// A local copy of the field, taken after the request has finished.
		Date expiry = this.expiry;
		LicenseResult result = LicenseResult.UNKNOWN;

		switch (status) {
			case 200:  	// success
				result = LicenseResult.OK;			
				msg = context.getResources().getString(StringIds.licenseOk);
				// Activates the ticket with the credentials this fetcher sent, which for the
				// second constructor means the hashed password.
				prefs.activateTicket(true, coupon, user, password);
				
				if (licensed) {
					// The first expiry date is stored directly; after that applyExpiry keeps
					// whichever date is later.
					if (prefs.getExpireDate() == null) {
						prefs.setExpireDate(expiry);
					} else {
						applyExpiry(ExpirySource.SERVER, expiry);
					}
				}
				prefs.save();
				break;
	 		case 400:
	 			result = LicenseResult.INCORRECT_MSG;			
	 			msg = context.getResources().getString(StringIds.licenseIncorrectMessage);
	 			break;
	 		case 402:
	 			result = LicenseResult.INCORRECT_INFO;
	 			msg = context.getResources().getString(StringIds.licenseIncorrectInfo);
	 			break;
	 		case 403:  	// license expired, ticket gets deactivated
	 			result = LicenseResult.EXPIRED;
	 			msg = context.getResources().getString(StringIds.licenseExpired);
	 			// An expired license clears the stored ticket and credentials and saves at once.
	 			prefs.activateTicket(false, "", "", "");
	 			prefs.save();
	 			break;
	 		case 404:
	 			result = LicenseResult.NOT_FOUND;
	 			msg = context.getResources().getString(StringIds.licenseNotFound);
	 			break;
	 		case 405:
	 			result = LicenseResult.TICKET_TAKEN;
	 			msg = context.getResources().getString(StringIds.licenseTicketTaken);
	 			break;
	 		case 406:
	 			result = LicenseResult.USERNAME_TAKEN;
	 			msg = context.getResources().getString(StringIds.licenseUsernameTaken);
	 			break;
	 		case 500:
	 			result = LicenseResult.SERVER_ERROR;
	 			msg = context.getResources().getString(StringIds.licenseServerError);
	 			break;
	 		case -1:	//Unable to reach server.
	 			result = LicenseResult.UNKNOWNHOST;
	 			msg = context.getResources().getString(StringIds.licenseUnknownHost);
	 			
	 			// Checks the stored expiry against the phone clock only if this reply itself
	 			// carried an expires date.
	 			if (licensed) {	
	 				applyExpiry(ExpirySource.PHONE, null);
	 			}
	 			break;
	 		default:	//No enum defined for anything else.
	 			result = LicenseResult.UNKNOWN;
	 			msg = context.getResources().getString(StringIds.licenseUnknownError);
	 			break;
		}
		// A background check has no handler, so its only effect is on the stored settings.
		if (handler != null) {
			handler.sendMessage(Message.obtain(handler, result.ordinal(), msg));
		}

		req = null;
		Log.d(tag, "Succesful license check");
	}
	
	/**
	 * PHONE deactivates and saves the ticket once today is past the stored expiry. SERVER replaces
	 * the stored date only with a later one: a date ten days past the stored one is taken, an
	 * earlier one is ignored, so the expiry never moves back.
	 */
	private void applyExpiry(ExpirySource src, Date expiry) {
		final Date today = new Date(System.currentTimeMillis());
		final Date expire = prefs.getExpireDate();		
		
		if (src == ExpirySource.PHONE) {
			if (today.compareTo(expire) > 0) {
				prefs.activateTicket(false, "", "", "");
				prefs.save();
			} // else not expired
		} else if (src == ExpirySource.SERVER) {
			if (expiry.compareTo(expire) > 0) {
				prefs.setExpireDate(expiry);	
			} // else nothing to update
		}
	}
}
