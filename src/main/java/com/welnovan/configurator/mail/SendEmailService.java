/*
 * Sends one email per received intent on the IntentService worker thread. It reads the recipient,
 * subject, body, type and attachment files from the extras, builds a Mail, adds the attachments
 * and sends. It can then delete the attachment files. It broadcasts ACTION_MAIL_SENT with the type
 * and a success flag. Exceptions are logged and folded into that flag rather than propagated, so
 * the broadcast still follows a failed send.
 */
package com.welnovan.configurator.mail;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.welnovan.configurator.general.ConfiguratorApp;
import com.welnovan.sdk.logging.BlkiLog;

import java.io.File;

public class SendEmailService extends IntentService {

	private static final String TAG = SendEmailService.class.getSimpleName();
	private ConfiguratorApp application;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent call, so application is set by the time Mail is
		// built.
		application = (ConfiguratorApp)this.getApplication();
	}

	public SendEmailService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		boolean done = false;
		String type = intent.getStringExtra(Mail.TYPE);
		try {
			BlkiLog.info("onHandleIntent");
			// The attachments extra is read as an Object array and each element is cast to File; a
			// non-File element throws, the outer catch logs it, and done stays false.
			Object[] attObj = (Object[])intent.getExtras().get(Mail.ATTACHMENTS);
			File[] attachments = null;
			if (attObj != null){
				attachments = new File[attObj.length];
				for (int i = 0; i < attObj.length; i++) {
					attachments[i] = (File)attObj[i];
				}
			}
			String to = intent.getStringExtra(Mail.TO);
			String subject = intent.getStringExtra(Mail.SUBJECT);
			String body = intent.getStringExtra(Mail.BODY);
			boolean deleteAttachment = intent.getBooleanExtra(Mail.DELETE_ATTACHMENT, false);

			Mail m = new Mail(application);
			m.setTo(to);
			m.setSubject(subject);
			m.setBody(body);

			try {
				if (attachments != null){
					for (File file : attachments) {
						BlkiLog.info("add attachment: name=%s", file.getName());
						m.addAttachment(file);
					}
				}
				// done becomes true whenever send returns normally, which includes the case where
				// send skipped an invalid address or a missing connection.
				m.send();
				done = true;
			} catch (Exception e) {
				BlkiLog.error("Error sending mail", e);
			}
			
			// Deletion happens only after the send attempt, whether or not it succeeded, because
			// the attachment parts read their files while the message is sent.
			if (deleteAttachment && attachments != null){
				try {
					for (File file : attachments) {
						BlkiLog.info("onHandleIntent(): Deleting attachment %s", file.getAbsolutePath());
						file.delete();
					}
				} catch (Exception e) {
					BlkiLog.error("Error deleting attachment files", e);
					// An exception while deleting reports failure even if the mail itself went
					// out.
					done = false;
				}				
			}
			
			if (done){
				BlkiLog.info("Mail successfully sent!");			
			}
			
		} catch (Exception e) {
			BlkiLog.error("onHandleIntent.Error", e);
		}
		
		Bundle extras = new Bundle();
		extras.putString(Mail.TYPE, type);
		extras.putBoolean(Mail.SUCCESS, done);
		// Broadcast with the request's type, so receivers can match the result to the kind of mail
		// they asked for.
		application.getBroadcaster().send("com.welnovan.configurator.release.ACTION_MAIL_SENT", extras);
	}
}
