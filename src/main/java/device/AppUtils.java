package device;

/** Same as app.device.AppUtils (one class, reached under this name too). */
public class AppUtils extends app.device.AppUtils {
}
