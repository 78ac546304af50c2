// Stand-in for androidx.core's ActivityCompat (androidx is not served on Maven Central): hands on to the framework.
package androidx.core.app;

import android.content.Context;
import android.os.Process;

public class ActivityCompat {

	public static int checkSelfPermission(Context context, String permission) {
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}

}
