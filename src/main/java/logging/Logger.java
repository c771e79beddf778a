package logging;

/** The logger handed to the movie parser. */
public class Logger {
}
