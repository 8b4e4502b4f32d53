package apps.utils;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesUtil {
	private static final String TAG = "PropertiesUtil";
	private Properties props = new Properties();

	public void initResRawPropFile(Context context, int rawId) {
		try {
			InputStream in = context.getResources().openRawResource(rawId);
			try {
				props.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "load raw properties failed: " + e);
		}
	}

	public Properties getPropsObj() {
		return props;
	}
}
