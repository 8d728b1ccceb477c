package host;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * The voice-mail server on this machine: GreenMail's IMAP server on localhost:3143 with the
 * mailbox of the host's phone, holding voice messages in the shape the server sends them.
 */
public final class VoiceMailServer {

    public static final int PORT = 3143;
    public static final String LOGIN = Host.PHONE_NUMBER;
    /** The device summary the app logs in with: no readable device id, the operator, version 1.0. */
    public static final String PASSWORD = "null" + Host.NETWORK_OPERATOR + "1.0";

    private final GreenMail greenMail;
    private final GreenMailUser mailbox;

    private VoiceMailServer(String password) {
        greenMail = new GreenMail(new ServerSetup(PORT, "localhost", ServerSetup.PROTOCOL_IMAP));
        greenMail.start();
        mailbox = greenMail.setUser(LOGIN + "@localhost", LOGIN, password);
    }

    public static VoiceMailServer start() {
        return new VoiceMailServer(PASSWORD);
    }

    /** A server whose account has another password than the device's. */
    public static VoiceMailServer startWithPassword(String password) {
        return new VoiceMailServer(password);
    }

    /**
     * Puts a voice message into the inbox: header X-MSInfo names the channel (six characters),
     * Date the recording time, the second part is the AMR recording, base64-encoded.
     */
    public void deliver(String channel, Date recorded, byte[] amr) throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom("voicemail@localhost");
        message.setRecipients(javax.mail.Message.RecipientType.TO, LOGIN + "@localhost");
        message.setSubject("Voice message");
        message.setHeader("X-MSInfo", channel);
        MimeMultipart multipart = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setText("You have a new voice message.");
        multipart.addBodyPart(text);
        MimeBodyPart voice = new MimeBodyPart();
        voice.setDataHandler(new DataHandler(new ByteArrayDataSource(amr, "audio/amr")));
        voice.setFileName("voice.amr");
        voice.setHeader("Content-Transfer-Encoding", "base64");
        multipart.addBodyPart(voice);
        message.setContent(multipart);
        message.saveChanges();
        message.setHeader("Date", new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).format(recorded));
        mailbox.deliver(message);
    }

    public int inboxSize() throws Exception {
        return greenMail.getReceivedMessages().length;
    }

    public void stop() {
        greenMail.stop();
    }
}
