// Stand-in host: in-memory implementation of the server and plug-in loggers (prints "[Name] message" to stdout).
package standin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class StandInLogger extends Logger {
    private final String prefix;

    /** prefix null: the server's own log, lines without a "[Name] " tag. Added handlers receive each record too. */
    public StandInLogger(String prefix) {
        super(prefix == null ? "Server" : prefix, null);
        this.prefix = prefix == null ? "" : "[" + prefix + "] ";
        setLevel(Level.INFO);
    }

    @Override
    public void log(LogRecord record) {
        if (!isLoggable(record.getLevel())) {
            return;
        }
        String message = record.getMessage();
        if (message != null && record.getParameters() != null && record.getParameters().length > 0) {
            message = MessageFormat.format(message, record.getParameters());
        }
        StringBuilder line = new StringBuilder();
        if (record.getLevel() != Level.INFO) {
            line.append(record.getLevel().getName()).append(": ");
        }
        line.append(prefix).append(message);
        if (record.getThrown() != null) {
            StringWriter trace = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(trace));
            line.append(System.lineSeparator()).append(trace.toString().trim());
        }
        System.out.println(line);
        for (Handler handler : getHandlers()) {
            handler.publish(record);
        }
    }
}
