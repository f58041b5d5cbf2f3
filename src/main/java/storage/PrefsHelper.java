package storage;

import app.device.AppUtils;

/** Same as app.device.AppUtils (one class, reached under this name too). */
public class PrefsHelper extends AppUtils {
}
