/*
 * Sends one plain-text test mail from the command line. The arguments are the server URL, the
 * sender address, the password and a comma-separated recipient list. The session sends rfc822
 * addresses to the "appcloud" transport, and the server URL is passed in as a session property.
 */
import com.evvirix.api.enabler.mail.MailAuthenticator;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * 发送邮件示例: serverURL from password to[,to...]
 */
public class SendMail {

    public static void main(String[] args) throws Exception {
        Properties props = new Properties();
        props.setProperty("serverURL", args[0]);
        props.setProperty("mail.transport.protocol.rfc822", "appcloud");
        // The second argument is both the login user handed to the authenticator and, below, the
        // From address.
        Session session = Session.getInstance(props, new MailAuthenticator(args[1], args[2]));
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(args[1]));
        // InternetAddress.parse splits on commas, so "a@x,b@y" gives two TO recipients.
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(args[3]));
        message.setSubject("Hello from Appcloud");
        message.setText("A test mail sent through the Appcloud mail enabler.");
        Transport.send(message);
        System.out.println("sent");
    }
}
