// Stand-in for the Appcloud mail enabler server: delivers each mail PUT to it into an outbox folder.
package enabler;

import com.evvirix.enabler.mail.common.MailType;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class MailEnablerStub {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("serverURL: http://localhost:" + server.getAddress().getPort() + "/");
    }

    public static HttpServer start(int port, File outbox) throws IOException {
        outbox.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> answer(exchange, outbox));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, File outbox) throws IOException {
        MailType.Response.Builder resp = MailType.Response.newBuilder();
        try {
            MailType.Mail mail = MailType.Mail.parseFrom(exchange.getRequestBody());
            if (mail.getRequestUser().isEmpty() || mail.getRequestPassword().isEmpty()) {
                resp.setStatusCode(1).setStatusMessage("authentication required");
            } else {
                Properties props = (Properties) new ObjectInputStream(mail.getProperties().newInput()).readObject();
                MimeMessage message = new MimeMessage(Session.getInstance(props), mail.getMessage().newInput());
                File file = new File(outbox, (outbox.list().length + 1) + ".eml");
                try (OutputStream out = new FileOutputStream(file)) {
                    message.writeTo(out);
                }
                System.out.println(mail.getRequestUser() + " " + mail.getProtocol() + "://" + mail.getHost() + ":" + mail.getPort()
                    + " user=" + mail.getUser() + " subject=" + message.getSubject()
                    + " to=" + InternetAddress.toString(message.getAllRecipients()) + " -> " + file.getName());
                resp.setStatusMessage("delivered " + file.getName());
            }
        } catch (Exception e) {
            resp.setStatusCode(2).setStatusMessage(e.toString());
        }
        byte[] body = resp.build().toByteArray();
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
