/*
 * A JavaMail transport that does no mail protocol work itself: it serializes each message, the
 * session properties and the gathered connection settings into a protobuf Mail, then PUTs the
 * bytes to the HTTP endpoint named by the session property serverURL. connect stores the caller's
 * host, port and credentials, and the inherited connect then calls protocolConnect, which fills
 * any gaps from the URLName, session properties, saved passwords and the session authenticator.
 * sendMessage reads these shared fields, so fields never set by connect go out as empty strings or
 * port -1.
 */
package com.evvirix.api.enabler.mail;

import com.evvirix.enabler.mail.common.MailType;
import com.google.protobuf.ByteString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.URLName;

/**
 * 邮件连接转换
 * @see Transport
 */
public class AppcloudTransport extends Transport {

    private Session session = null;
    private URLName urlName = null;
    private Properties properties = null;
    private boolean debug = false;
    private String protocol = null;
    private String host = null;
    /**
     * -1 marks an unset port, the same convention URLName uses, and only then is it replaced from
     * the URLName.
     */
    private int port = -1;
    private String file = null;
    private String user = null;
    private String password = null;
    /**
     * Credentials returned by the session's authenticator are held apart from user and password,
     * and both pairs are sent.
     */
    private String requestUser = null;
    private String requestPassword = null;

    public AppcloudTransport(Session session, URLName urlname) {
        super(session, urlname);
        this.session = session;
        this.urlName = urlname;
        // The session's properties are kept for two uses: each message serializes them, and send
        // reads serverURL from them.
        this.properties = session.getProperties();
    }

    @Override
    public void sendMessage(Message message, Address[] addresses) throws MessagingException {
        // The whole MIME message is buffered in memory so that its byte size can be checked and
        // copied into the protobuf.
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try {
            message.writeTo(bo);
        } catch (IOException e1) {
            throw new MessagingException("cannot write message", e1);
        }
        // messages larger than 4 MB are silently dropped
        if (bo.size() > 4194304) {
            return;
        }

        // Each null string is replaced by an empty string, because protobuf builder setters reject
        // null.
        MailType.Mail mail = MailType.Mail.newBuilder()
            .setDebug(debug)
            .setMessage(ByteString.copyFrom(bo.toByteArray()))
            .setProperties(ByteString.copyFrom(BytesUtil.objectToByteArray(properties)))
            .setProtocol(protocol == null ? "" : protocol)
            .setHost(host == null ? "" : host)
            .setPort(port)
            .setFile(file == null ? "" : file)
            .setUser(user == null ? "" : user)
            .setPassword(password == null ? "" : password)
            .setRequestUser(requestUser == null ? "" : requestUser)
            .setRequestPassword(requestPassword == null ? "" : requestPassword)
            .build();

        try {
            send(mail);
        } catch (IOException e) {
            e.printStackTrace();
            // IO failures reach the caller as an unchecked RuntimeException, not as a
            // MessagingException.
            throw new RuntimeException(e); 
        }
    }
    private void send( final MailType.Mail mail) throws IOException {
        // serverURL is looked up on every send, so changes to the session properties apply to the
        // next message.
        String url = properties.getProperty("serverURL");
        byte[] content = mail.toByteArray();
        URL target = new URL(url);
        // http
        HttpURLConnection conn = (HttpURLConnection) target.openConnection();
            
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setRequestMethod("PUT");
        conn.setRequestProperty("Content-Type", "application/proto");
        conn.setRequestProperty("Accept", "application/proto");
        conn.setRequestProperty("Content-Length", Integer.toString(content.length));
        
        // Fixed-length streaming sends the body without buffering and requires exactly
        // content.length bytes to be written.
        conn.setFixedLengthStreamingMode(content.length);
    
        OutputStream out = conn.getOutputStream();
        out.write(content);
        out.flush();
        out.close();
        
        conn.connect();
        int code = conn.getResponseCode();
        // Any 2xx code counts as success, and any other code throws with the HTTP reason phrase.
        boolean success = code >= 200 && code < 300;
        if (!success) {
            throw new RuntimeException(conn.getResponseMessage());
        }
        int size = conn.getContentLength();
        byte[] response = size < 0 ? conn.getInputStream().readAllBytes() : new byte[size];
        int curr = 0;
        int read = 0;
        InputStream in = conn.getInputStream();
        // With a known length the loop fills the buffer until it holds size bytes or the stream
        // ends: for size 10, reads of 6 and then 4 give curr values of 6 and 10. With size below
        // zero the loop does not run.
        while (curr < size) {
            read = in.read(response, curr, size - curr);
            if (read <= 0)
                break;
            curr = curr + read;
        }
            
        MailType.Response resp = MailType.Response.parseFrom(response);
        // A non-zero status inside the protobuf reply means failure even when the HTTP status was
        // 2xx.
        if (resp.getStatusCode() != 0) {
            throw new RuntimeException(resp.getStatusMessage());
        }
    }

    @Override
    protected void finalize() throws Throwable {

    }

    @Override
    public synchronized void connect(String host, int port, String user, String password) throws MessagingException {
        // The fields must be set before super.connect, because that call invokes protocolConnect,
        // which reads only these fields.
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
        super.connect(host, port, user, password);
    }

    @Override
    protected boolean protocolConnect(String host, int port, String user, String password) throws MessagingException {
        // No network connection is made here, and the method always returns true, so connect
        // succeeds whatever the host or credentials.
        setConnectArgs();
        return true;
    }

    /** Obtain connection parameters from the URL and Session. **/
    private void setConnectArgs() {
        // Precedence for each setting: values passed to connect, then the URLName, then
        // mail.<protocol>.host and mail.<protocol>.user, then mail.host and mail.user, then the
        // password saved in the session.
        debug = session.getDebug();
        if (urlName != null) {
            protocol = urlName.getProtocol();

            // Only override host/port if URLName has a specified value
            if (host == null)
                host = urlName.getHost();
            if (port == -1)
                port = urlName.getPort();

            if (user == null) {
                user = urlName.getUsername(); // use anything in urlName
                if (password == null)
                    password = urlName.getPassword();
            } else if (password == null &&
                       user.equals(urlName.getUsername())) {
                // The URL's password is taken only when its user matches, so credentials from
                // different sources are never mixed.
                password = urlName.getPassword();
            }

            file = urlName.getFile();
        }

        if (protocol != null) {
            if (host == null)
                host = session.getProperty("mail." + protocol + ".host");
            if (user == null)
                user = session.getProperty("mail." + protocol + ".user");
        }
        if (host == null)
            host = session.getProperty("mail.host");
        if (user == null)
            user = session.getProperty("mail.user");

        // setup a URLName object, so we can consult the password
        // saved by Session.setPasswordAuthentication
        if (password == null && urlName != null) {
            // The URLName built from the resolved values also replaces this service's URLName.
            setURLName(new URLName(protocol, host, port, file, user, password));
            PasswordAuthentication pw = session.getPasswordAuthentication(getURLName());
            if (pw != null) {
                if (user == null) {
                    user = pw.getUserName();
                    password = pw.getPassword();
                } else if (user.equals(pw.getUserName())) {
                    password = pw.getPassword();
                }
            }
        }

        InetAddress addr = null;
        try {
            addr = InetAddress.getByName(host);
        }
        catch (UnknownHostException ex) {
            // If the host cannot be resolved, a null address is still passed on to the
            // authenticator request.
            addr = null;
        }

        // ask the session's authenticator for credentials
        PasswordAuthentication pw =
            session.requestPasswordAuthentication(addr, port, protocol, null, user);
        // If no authenticator supplies credentials, requestUser and requestPassword stay null and
        // go out as empty strings.
        if (pw != null) {
            requestUser = pw.getUserName();
            requestPassword = pw.getPassword();
        }
    }
}
