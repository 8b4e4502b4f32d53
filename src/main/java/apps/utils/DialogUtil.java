package apps.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;

import cn.l11.selnorex.pedometer.activity.R;

public class DialogUtil {

	/** Not shown yet; the caller shows it. */
	public static ProgressDialog comProDialog(Context context, String title, String message) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		return dialog;
	}

	public static void commonDialog(Context context, String title, String message) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * True when the bound band's firmware is older than 2.04. With showDialog the user is then
	 * told the firmware must be updated.
	 */
	public static boolean checkFw204(Context context, boolean fromBinding, boolean showDialog) {
		int major = (Integer) ConfigHelper.getSharePref(context, "setting", "CURRENT_VER_MAJOR_ITEM", 2);
		int minor = (Integer) ConfigHelper.getSharePref(context, "setting", "CURRENT_VER_MINOR_ITEM", 2);
		boolean older = major < 2 || (major == 2 && minor < 4);
		if (older && showDialog) {
			new AlertDialog.Builder(context).setTitle(R.string.app_name)
					.setMessage(R.string.utils_fw_update_needed)
					.setPositiveButton(android.R.string.ok, null).show();
		}
		return older;
	}
}
