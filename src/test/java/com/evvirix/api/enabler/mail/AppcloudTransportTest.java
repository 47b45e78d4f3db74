/*
 * Drives the "appcloud" transport against MailEnablerStub, an HTTP server on a free loopback port.
 * That server writes each accepted mail as a numbered .eml file into a fresh temporary outbox.
 * message() builds each message from the current server's port. The tests judge delivery by
 * counting or reading the outbox files. The last test swaps in its own handler to capture the raw
 * request and to answer with a failure status.
 */
package com.evvirix.api.enabler.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.evvirix.enabler.mail.common.MailType;
import com.sun.net.httpserver.HttpServer;

import enabler.MailEnablerStub;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AppcloudTransportTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File outbox;
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        outbox = tmp.newFolder("outbox");
        // Port 0 lets the system pick a free port, which message() reads back from the server.
        server = MailEnablerStub.start(0, outbox);
    }

    @After
    public void stopServer() {
        // This stops whichever server the field holds, including the replacement made in the
        // chunked-answer test.
        server.stop(0);
    }

    private MimeMessage message(MailAuthenticator auth) throws Exception {
        Properties props = new Properties();
        // The trailing slash makes the URL hit the "/" context.
        props.setProperty("serverURL", "http://localhost:" + server.getAddress().getPort() + "/");
        // For an InternetAddress, whose type is "rfc822", this makes Transport.send pick the
        // appcloud transport.
        props.setProperty("mail.transport.protocol.rfc822", "appcloud");
        MimeMessage message = new MimeMessage(Session.getInstance(props, auth));
        message.setFrom(new InternetAddress("me@example.com"));
        // Two recipients let the delivery test check that both reach the written To header.
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse("you@example.com,him@example.com"));
        message.setSubject("Hello");
        return message;
    }

    private void send(MailAuthenticator auth, String text) throws Exception {
        MimeMessage message = message(auth);
        message.setText(text);
        Transport.send(message);
    }

    @Test
    public void sendsToAllRecipients() throws Exception {
        send(new MailAuthenticator("me@example.com", "secret"), "hi");
        // The outbox starts empty and the stub names files by count plus one, so the first
        // delivery is 1.eml.
        String eml = new String(Files.readAllBytes(new File(outbox, "1.eml").toPath()));
        assertTrue(eml.contains("Subject: Hello"));
        assertTrue(eml.contains("you@example.com, him@example.com"));
    }

    @Test
    public void refusesWithoutAuthenticator() {
        // With a null authenticator the request carries no user or password. The stub then answers
        // status 1, which is expected to surface as this exception and to leave the outbox empty.
        RuntimeException e = assertThrows(RuntimeException.class, () -> send(null, "hi"));
        assertEquals("authentication required", e.getMessage());
        assertEquals(0, outbox.list().length);
    }

    @Test
    public void dropsMessageOver4MB() throws Exception {
        // 4,200,000 characters exceed 4 MB (4,194,304 bytes). The send is expected to return
        // normally but write nothing.
        send(new MailAuthenticator("me@example.com", "secret"), "x".repeat(4200000));
        assertEquals(0, outbox.list().length);
    }

    @Test
    public void failsWhenMessageCannotBeWritten() throws Exception {
        MimeMessage message = message(new MailAuthenticator("me@example.com", "secret"));
        // The body reads from a file that does not exist, so writing the message fails with a
        // MessagingException before anything is delivered.
        message.setDataHandler(new DataHandler(new FileDataSource(new File(tmp.getRoot(), "missing.txt"))));
        assertThrows(MessagingException.class, () -> Transport.send(message));
        assertEquals(0, outbox.list().length);
    }

    @Test
    public void sendsConnectArgumentsAndReadsChunkedAnswer() throws Exception {
        // A one-element array lets the handler lambda hand the parsed request back to the test.
        MailType.Mail[] received = new MailType.Mail[1];
        // The stub is replaced by a bare handler on a new port. message() picks that port up
        // because the field is reassigned.
        server.stop(0);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            received[0] = MailType.Mail.parseFrom(exchange.getRequestBody());
            // A length of 0 makes the HTTP server use chunked encoding, which the transport must
            // read to the end.
            exchange.sendResponseHeaders(200, 0);
            MailType.Response.newBuilder().setStatusCode(1).setStatusMessage("busy").build().writeTo(exchange.getResponseBody());
            exchange.close();
        });
        server.start();
        MimeMessage message = message(new MailAuthenticator("me@example.com", "secret"));
        message.setText("hi");
        // sendMessage is called directly, and unlike Transport.send it does not call saveChanges,
        // so the headers are finalized here.
        message.saveChanges();
        Transport transport = message.getSession().getTransport("appcloud");
        // The explicit host, port, user and password are expected to reach the request's host,
        // port, user and password fields.
        transport.connect("localhost", 2525, "bob", "pw");
        RuntimeException e = assertThrows(RuntimeException.class, () -> transport.sendMessage(message, message.getAllRecipients()));
        // A status code of 1 is expected to become a RuntimeException carrying the status message.
        assertEquals("busy", e.getMessage());
        MailType.Mail mail = received[0];
        assertEquals("localhost:2525 bob pw", mail.getHost() + ":" + mail.getPort() + " " + mail.getUser() + " " + mail.getPassword());
    }
}
