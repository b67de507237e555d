package tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line per record in the APDU log: the time, then the message.
 */
public class LogFormatter extends Formatter {

    @Override
    public String format(LogRecord record) {
        // For example "2024-01-31 10:15:00.123  COMMAND: 00a4000000".
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(record.getMillis()));
        return time + " " + formatMessage(record) + System.lineSeparator();
    }
}
