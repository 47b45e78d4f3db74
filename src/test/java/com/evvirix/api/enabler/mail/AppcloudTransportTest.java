package com.evvirix.api.enabler.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import enabler.MailEnablerStub;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import javax.mail.Message;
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
        server = MailEnablerStub.start(0, outbox);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void send(MailAuthenticator auth, String text) throws Exception {
        Properties props = new Properties();
        props.setProperty("serverURL", "http://localhost:" + server.getAddress().getPort() + "/");
        props.setProperty("mail.transport.protocol.rfc822", "appcloud");
        MimeMessage message = new MimeMessage(Session.getInstance(props, auth));
        message.setFrom(new InternetAddress("me@example.com"));
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse("you@example.com,him@example.com"));
        message.setSubject("Hello");
        message.setText(text);
        Transport.send(message);
    }

    @Test
    public void sendsToAllRecipients() throws Exception {
        send(new MailAuthenticator("me@example.com", "secret"), "hi");
        String eml = new String(Files.readAllBytes(new File(outbox, "1.eml").toPath()));
        assertTrue(eml.contains("Subject: Hello"));
        assertTrue(eml.contains("you@example.com, him@example.com"));
    }

    @Test
    public void refusesWithoutAuthenticator() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> send(null, "hi"));
        assertEquals("authentication required", e.getMessage());
        assertEquals(0, outbox.list().length);
    }

    @Test
    public void dropsMessageOver4MB() throws Exception {
        send(new MailAuthenticator("me@example.com", "secret"), "x".repeat(4200000));
        assertEquals(0, outbox.list().length);
    }
}
