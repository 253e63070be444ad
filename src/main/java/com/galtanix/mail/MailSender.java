/*
 * Builds a MIME message from the values given through the setters and hands it to JavaMail's
 * Transport, with the SMTP settings read from SmtpSettings at send time. The message has one UTF-8
 * text part followed by one part for each file, in the order attach was called. to, from, subject
 * and body must all be set before send. describeError turns whatever send throws into a message
 * for the user.
 */
package com.galtanix.mail;

import android.content.Context;

import com.sun.mail.util.MailConnectException;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends one mail with attachments through the SMTP server of SmtpSettings. send() blocks, so it
 * runs off the UI thread.
 */
public class MailSender {
	private Context context;
	private String to;
	private String from;
	private CharSequence subject;
	private String body;
	private List<File> attachments = new ArrayList<File>();

	public MailSender(Context context) {
		this.context = context;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public void setSubject(CharSequence subject) {
		this.subject = subject;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void attach(File file) {
		attachments.add(file);
	}

	public void send() throws MessagingException, IOException {
		String security = SmtpSettings.getSecurity(context);
		boolean auth = SmtpSettings.isAuthEnabled(context);
		Properties props = new Properties();
		props.put("mail.smtp.host", SmtpSettings.getHost(context));
		props.put("mail.smtp.port", SmtpSettings.getPort(context));
		// ssl connects encrypted from the start; tls upgrades with STARTTLS and requires the
		// server to offer it; any other value sets neither.
		props.put("mail.smtp.ssl.enable", String.valueOf("ssl".equals(security)));
		props.put("mail.smtp.starttls.enable", String.valueOf("tls".equals(security)));
		props.put("mail.smtp.starttls.required", String.valueOf("tls".equals(security)));
		props.put("mail.smtp.auth", String.valueOf(auth));

		// A new session per send, so changed settings take effect on the next mail.
		MimeMessage message = new MimeMessage(Session.getInstance(props));
		message.setFrom(new InternetAddress(from));
		message.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
		// Subject and text part are encoded as UTF-8, so chars outside ASCII are kept.
		message.setSubject(subject.toString(), "UTF-8");
		MimeMultipart multipart = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		text.setText(body, "UTF-8");
		multipart.addBodyPart(text);
		for (File file : attachments) {
			MimeBodyPart part = new MimeBodyPart();
			// attachFile reads the file when the message is written, so each file must still exist
			// while send runs.
			part.attachFile(file);
			multipart.addBodyPart(part);
		}
		message.setContent(multipart);

		// With auth the user name and password are passed to this one send; without it JavaMail
		// sends without logging in.
		if (auth) {
			Transport.send(message, SmtpSettings.getUsername(context),
				SmtpSettings.getPassword(context));
		} else {
			Transport.send(message);
		}
	}

	/**
	 * What went wrong, for the user: the server could not be reached, it refused the login, or the
	 * exception's own message.
	 */
	public static String describeError(Context context, Exception e) {
		// Walks the cause chain, because the telling exception may be wrapped; e.g. a
		// MessagingException whose cause is an UnknownHostException gives the server message.
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof AuthenticationFailedException) {
				return context.getString(R.string.mail_error_login);
			}
			// Any of these means the server could not be reached, so the message names the host
			// and port.
			if (t instanceof MailConnectException || t instanceof ConnectException ||
					t instanceof UnknownHostException) {
				return context.getString(R.string.mail_error_server,
					SmtpSettings.getHost(context), SmtpSettings.getPort(context));
			}
		}
		// Falls back to the top exception's own message, or to its toString when it has none.
		return context.getString(R.string.mail_error_other,
			e.getMessage() != null? e.getMessage(): e.toString());
	}
}
