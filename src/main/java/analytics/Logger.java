package analytics;

/** Same logger as analytics.upload.Logger (one class, reached under this name too). */
public class Logger extends analytics.upload.Logger {
}
