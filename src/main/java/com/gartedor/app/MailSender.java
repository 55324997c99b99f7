/*
 * Sends one SMTP message through JavaMail, built from a MailConfig, with a UTF-8 plain-text body
 * plus any usable file attachments. send sets the connection properties (implicit SSL or STARTTLS)
 * and authenticates with the config's user and password. It logs progress to a LogSink, or to
 * logcat when none is given, and reports the result as a boolean instead of throwing.
 */
package com.gartedor.app;

import android.util.Log;

import java.io.File;
import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * SMTP 邮件发送（Java Mail）。
 * 支持附件、纯文本正文、可选 SSL。失败返回 false。
 */
public class MailSender {

    /**
     * A plain holder filled in by the caller; send reads every field.
     */
    public static class MailConfig {
        public String smtp;       // SMTP 服务器地址
        public int port;          // 465 / 25 / 587
        public boolean ssl;       // 是否使用 SSL
        public String user;       // 发信邮箱
        public String password;   // 授权码
        public String to;         // 收件邮箱
    }

    /** 日志输出 */
    public interface LogSink { void log(String line); }

    /**
     * 发送一封邮件，附件列表。失败返回 false；成功返回 true。
     */
    public static boolean send(final MailConfig cfg,
                               final String subject,
                               final String body,
                               final File[] attachments,
                               LogSink sink) {
        // A null sink is replaced by logcat debug output under the tag MailSender, so the later
        // out.log calls need no null checks.
        if (sink == null) sink = line -> Log.d("MailSender", line);
        final LogSink out = sink;
        try {
            out.log("▶ 准备发送邮件 → " + cfg.to);

            final Properties props = new Properties();
            props.put("mail.smtp.host", cfg.smtp);
            props.put("mail.smtp.port", String.valueOf(cfg.port));
            props.put("mail.smtp.auth", "true");
            // With ssl, TLS starts at connect through an SSL socket factory on the same port, and
            // fallback is off so a plain socket is never tried. Without ssl, a STARTTLS upgrade is
            // requested on the plain connection.
            if (cfg.ssl) {
                props.put("mail.smtp.ssl.enable", "true");
                props.put("mail.smtp.socketFactory.port", String.valueOf(cfg.port));
                props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                props.put("mail.smtp.socketFactory.fallback", "false");
            } else {
                props.put("mail.smtp.starttls.enable", "true");
            }
            // Timeouts are in milliseconds: 15 s to connect and 60 s for reads and writes.
            props.put("mail.smtp.connectiontimeout", "15000");
            props.put("mail.smtp.timeout", "60000");
            props.put("mail.smtp.writetimeout", "60000");

            final Session session = Session.getInstance(props, new Authenticator() {
                @Override protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(cfg.user, cfg.password);
                }
            });
            session.setDebug(false);

            MimeMessage message = new MimeMessage(session);
            // Both the sender address and the display name are cfg.user.
            message.setFrom(new InternetAddress(cfg.user, cfg.user));
            // Parsed with strict set to false, so cfg.to may hold a comma-separated list of
            // recipients.
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(cfg.to, false));
            message.setSubject(subject, "UTF-8");
            message.setSentDate(new Date());

            MimeBodyPart bodyPart = new MimeBodyPart();
            bodyPart.setText(body == null ? "" : body, "UTF-8");

            Multipart mp = new MimeMultipart();
            mp.addBodyPart(bodyPart);

            if (attachments != null) {
                for (File f : attachments) {
                    // Null, missing or zero-length files are skipped without a log line.
                    if (f == null || !f.exists() || f.length() <= 0) continue;
                    MimeBodyPart attach = new MimeBodyPart();
                    attach.attachFile(f);
                    attach.setFileName(f.getName());
                    mp.addBodyPart(attach);
                    out.log("  附件: " + f.getName() + "  (" + f.length() + " 字节)");
                }
            }
            message.setContent(mp);

            Transport.send(message);
            out.log("✓ 邮件发送成功");
            return true;
        } catch (MessagingException e) {
            out.log("✗ 邮件发送失败: " + e.getMessage());
            Log.e("MailSender", "send error", e);
            return false;
        } catch (Exception e) {
            out.log("✗ 邮件发送异常: " + e.getMessage());
            Log.e("MailSender", "send error", e);
            return false;
        }
    }
}
