/*
 * Builds and sends a single SMTP email through JavaMail, with optional file attachments. The
 * constructor reads the host, credentials, sender and port from app resources. It also registers
 * MIME handlers on the activation framework's default command map. Callers set the recipient,
 * subject and body, add attachments, then call send. send opens a session that authenticates
 * through this object's getPasswordAuthentication, appends the body text to the same multipart
 * that holds the attachments, and transmits. When the recipient fails validation or the device has
 * no internet connection, send returns without sending and without throwing.
 */
package com.welnovan.configurator.mail;

import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Patterns;

import com.welnovan.configurator.R;
import com.welnovan.configurator.general.ConfiguratorApp;
import com.welnovan.sdk.logging.BlkiLog;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Properties;

import javax.activation.CommandMap;
import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.activation.MailcapCommandMap;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class Mail extends Authenticator {

	/**
	 * Keys shared with SendEmailService, used both as intent extra names and as keys in the result
	 * broadcast bundle.
	 */
	public static final String TO = "TO";
	public static final String TYPE = "TYPE";
	public static final String SUBJECT = "SUBJECT";
	public static final String BODY = "BODY";
	public static final String ATTACHMENTS = "ATTACHMENTS";
	public static final String SUCCESS = "SUCCESS";
	public static final String DELETE_ATTACHMENT = "DELETE_ATTACHMENT";
	
	private String user;
	private String pass;
	private String to;
	private String from;
	private String fromName;
	private String subject;
	private String body;
	/**
	 * Collects attachment parts from addAttachment and, at send time, the body text part; together
	 * they become the message content.
	 */
	private Multipart multipart;

	private int port;
	private String host;

	private boolean debuggable;
	private final ConfiguratorApp application;

	public Mail(ConfiguratorApp application) {
		this.application = application;
		init();
	}

	public void setTo(String to) {
		this.to = to;
	}

	public void setFromMail(String from) {
		this.from = from;
	}

	public void setFromName(String fromName) {
		this.fromName = fromName;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setBody(String body) {
		this.body = body;
	}

	/**
	 * Loads SMTP settings from resources; called once from the constructor, so later setter calls
	 * override the resource values for from and fromName.
	 */
	private void init() {
		Resources resources = application.getResources();
		
		host = resources.getString(R.string.mail_smtp_host);
		user = resources.getString(R.string.mail_smtp_user);
		pass = resources.getString(R.string.mail_smtp_password);
		from = resources.getString(R.string.mail_smtp_from_mail);
		fromName = resources.getString(R.string.mail_smtp_from_name);
		user = resources.getString(R.string.mail_smtp_user);
		port = resources.getInteger(R.integer.mail_smtp_port);
		multipart = new MimeMultipart();
		debuggable = false;

		// Maps each MIME type to a handler class, so the activation framework can find a handler
		// for that content type when the message is written out.
		MailcapCommandMap mc = (MailcapCommandMap) CommandMap
				.getDefaultCommandMap();
		mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
		mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
		mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
		mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
		mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
		CommandMap.setDefaultCommandMap(mc);

	}

	public void send() throws MessagingException, UnsupportedEncodingException {
		Properties props = initProperties();
		// A failed check skips sending silently, so callers cannot tell from send returning
		// normally whether anything went out.
		if (isValidEmail(to) && application.getFeatureValidator().isConnectedToInternet()) {
			// Passing this as the Authenticator makes the session call getPasswordAuthentication
			// for the resource-supplied user and password.
			Session session = Session.getInstance(props, this);

			MimeMessage msg = new MimeMessage(session);
			// Building the address with a personal name is what can throw
			// UnsupportedEncodingException.
			msg.setFrom(new InternetAddress(from, fromName));
			InternetAddress[] addressTo = { new InternetAddress(to) };
			msg.setRecipients(MimeMessage.RecipientType.TO, addressTo);
			msg.setSubject(subject);
			msg.setSentDate(new Date());

			BodyPart messageBodyPart = new MimeBodyPart();
			messageBodyPart.setText(body);
			// Added last, so any attachments added before send come ahead of the body text in the
			// multipart.
			multipart.addBodyPart(messageBodyPart);
			msg.setContent(multipart);

			Transport.send(msg);
			BlkiLog.debug("Mail sent to %s", to);
		}
	}

	/**
	 * Wraps an existing file as a named MIME part; a missing file is only logged and skipped.
	 * FileDataSource reads the file when the message is written, so the file must still exist when
	 * send runs.
	 */
	public void addAttachment(File file) throws MessagingException {
		BlkiLog.debug("addAttachment() File path=%s", file.getAbsolutePath());
		if (file != null && file.exists()){
			BodyPart messageBodyPart = new MimeBodyPart();
			FileDataSource source = new FileDataSource(file.getAbsolutePath());
			messageBodyPart.setDataHandler(new DataHandler(source));
	        messageBodyPart.setFileName(file.getName());
			multipart.addBodyPart(messageBodyPart);
		}else{
			BlkiLog.debug("addAttachment(): File %s does not exist", file.getAbsolutePath());
		}
	}

	@Override
	public PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(user, pass);
	}

	/**
	 * Enables STARTTLS and SMTP auth on the resource port; mail.debug is added only when
	 * debuggable, which init sets to false.
	 */
	private Properties initProperties() {
		Properties props = new Properties();
		props.put("mail.smtp.host", host);
		if (debuggable)
			props.put("mail.debug", "true");

		props.put("mail.smtp.starttls.enable", "true");
		props.put("mail.smtp.auth", "true");
		props.put("mail.smtp.port", port);
		props.put("mail.smtp.socketFactory.fallback", "true");
		return props;
	}

	public static boolean isValidEmail(String email) {
		if (TextUtils.isEmpty(email)) {
			return false;
		}
		boolean valid = android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
		if (!valid) {
			BlkiLog.error("isValidEmail() %s is NOT valid", email);
		}
		return valid;
	}
}
