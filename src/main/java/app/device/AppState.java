package app.device;

/** Same switch as config.AppState (one class, reached under this name too). */
public class AppState extends config.AppState {
}
