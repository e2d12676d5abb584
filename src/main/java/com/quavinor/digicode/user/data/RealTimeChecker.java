/*
 * Decides whether the device wall clock can be trusted, publishing the answer in the static
 * timeIsOk flag and then calling realTimeCheckerFinished on the given fragment. initTimeCheck
 * clears the flag and compares the wall clock with the elapsed clock through an anchor pair saved
 * in shared preferences; when that local check cannot pass it starts NTPValidationTask in the
 * background, which queries NTP servers, sets the flag and refreshes or deletes the anchor pair.
 */
package com.quavinor.digicode.user.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.quavinor.digicode.user.comm.SntpClient;
import com.quavinor.digicode.user.fragments.MyCodesListFragment;

import java.util.Date;

public class RealTimeChecker {
	private final String LOG_TAG = "RealTimeChecker";
	private Context context;
	private Fragment fragment;
	private final long tolerance = 20000;//ms
	private final int ntp_timeout = 5000;//TIMEOUT FOR UDP SOCKET
	private String globalMsg = "";
	public static boolean timeIsOk = true;
	public RealTimeChecker() {
		globalMsg = "";
	}
	/**
	 * The fragment, when not null, must be a MyCodesListFragment, since both completion paths cast
	 * it; it is notified synchronously on the local path and from onPostExecute on the NTP path.
	 */
	public void initTimeCheck(Context context, Fragment fragment) {
		RealTimeChecker.timeIsOk = false;
		this.context = context;
		this.fragment = fragment;
		//check values in shared preferences
		SharedPreferences prefs = context.getSharedPreferences("elapsedMs", Context.MODE_PRIVATE);
		long prefElapsedMs = prefs.getLong("elapsedMs", -1);
		long prefRtcMs = prefs.getLong("rtcMs", -1);
		if (prefElapsedMs == -1 || prefRtcMs == -1){
			customLog("First check - launch NTP check");
			NTPValidationTask ntpTask = new NTPValidationTask();
			ntpTask.execute();
		}
		else {
			// check to see if device reboot has occured
			long elapsedMs = SystemClock.elapsedRealtime();
			// elapsedRealtime restarts from zero at boot, so a stored value larger than the
			// current one means a reboot and the saved anchor no longer relates the two clocks.
			if (prefElapsedMs > elapsedMs) {
				customLog("System was rebooted - launch NTP check");
				NTPValidationTask ntpTask = new NTPValidationTask();
				ntpTask.execute();
			}
			else {
				// read current elapsed and RTC times
				long currentElapsed = SystemClock.elapsedRealtime();
				long currentRtcMs = System.currentTimeMillis();
				// Both clocks should have moved by the same amount since the anchor was saved.
				// Example: 60,000 ms elapsed while the wall clock also moved 60,000 ms gives delta
				// 0 and passes; if the clock was set a minute ahead it moved 120,000 ms, delta is
				// 60,000, not under the 20,000 ms tolerance, so NTP runs.
				long delta = Math.abs((currentElapsed) - (prefElapsedMs) - (currentRtcMs - prefRtcMs));
				if(delta < tolerance){
					customLog("difference between elapsed and rtc is wihtin tolerance");
					RealTimeChecker.timeIsOk = true;
					if(fragment != null){
						MyCodesListFragment codeListFrag = (MyCodesListFragment)fragment;
						codeListFrag.realTimeCheckerFinished();
					}
				}
				else {
					customLog("difference between elapsed and rtc is outside tolerance - launch NTP check");
					NTPValidationTask ntpTask = new NTPValidationTask();
					ntpTask.execute();
				}
			}
		}
	}
	private void customLog(String message){
		Log.d(LOG_TAG, message);
		globalMsg += "\n"+message;
	}

	protected class NTPValidationTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
        protected Boolean doInBackground(Void... params) {
            SntpClient client = new SntpClient();
            // The || chain stops at the first server that answers; if none does, no preference is
            // touched, timeIsOk stays false from initTimeCheck, and the task still returns true so
            // the fragment is notified.
            if (client.requestTime("0.europe.pool.ntp.org", ntp_timeout) ||
            	client.requestTime("1.europe.pool.ntp.org", ntp_timeout) ||
				client.requestTime("2.europe.pool.ntp.org", ntp_timeout) ||
				client.requestTime("3.europe.pool.ntp.org", ntp_timeout) ||
            	client.requestTime("0.north-america.pool.ntp.org", ntp_timeout) ||
				client.requestTime("1.north-america.pool.ntp.org", ntp_timeout) ||
				client.requestTime("2.north-america.pool.ntp.org", ntp_timeout) ||
				client.requestTime("3.north-america.pool.ntp.org", ntp_timeout) ||
				client.requestTime("0.asia.pool.ntp.org", ntp_timeout) ||
				client.requestTime("1.asia.pool.ntp.org", ntp_timeout) ||
				client.requestTime("2.asia.pool.ntp.org", ntp_timeout) ||
				client.requestTime("3.asia.pool.ntp.org", ntp_timeout)) {
            	
            	long now = client.getNtpTime() + SystemClock.elapsedRealtime() - client.getNtpTimeReference();
            	Date ntpDate = new Date(now);
                customLog("NTP date is "+ntpDate.toString());
                long rtcDate = System.currentTimeMillis();
                customLog("NTP time is "+client.getNtpTime()+"/"+now+"/"+rtcDate+"(# "+(rtcDate -client.getNtpTime())+")");
                SharedPreferences prefs = context.getSharedPreferences("elapsedMs", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				
				// The comparison uses the raw server time, not the adjusted now, which only feeds
				// the log.
				if (Math.abs(client.getNtpTime() - rtcDate) < tolerance){
                	customLog("NTP check is ok");
					RealTimeChecker.timeIsOk = true;
					
					editor.putLong("elapsedMs", SystemClock.elapsedRealtime());
					editor.putLong("rtcMs", System.currentTimeMillis());
                }
                else {
                	customLog("NTP check is NOK");
					RealTimeChecker.timeIsOk = false;
					// Deleting the anchor sends the next initTimeCheck down the first-check path,
					// forcing another NTP query.
					editor.remove("elapsedMs");
					editor.remove("rtcMs");
                }
				editor.commit();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if(fragment != null){
				MyCodesListFragment codeListFrag = (MyCodesListFragment)fragment;
				codeListFrag.realTimeCheckerFinished();
			}
        }
	}
}
