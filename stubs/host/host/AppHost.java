/*
 * AppHost: the stand-in for the phone that hosts the app. Robolectric plays Android here; this class
 * does the host's part and no more: it starts the medportal stand-in (MedportalServer) and points the
 * JVM's HTTP proxy at it, reports Wi-Fi up, starts the launcher AskADoctor, opens each activity the
 * app starts, lets the app's tasks run, and prints what the home screen shows.
 * Run by the README's start command (mvn -B -q test -Dtest=AppHost ...); the port of the server is
 * -Dmedportal.port (any free one when not given).
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zalrerel.hcm.askadoctor.R;
import com.zalrerel.hcm.askadoctor.common.AskADoctor;

import medportal.MedportalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

	@Test
	public void start() throws Exception {
		MedportalServer server = MedportalServer.start(Integer.getInteger("medportal.port", 0));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		try {
			ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

			Activity activity = Robolectric.buildActivity(AskADoctor.class).setup().get();
			System.out.println("started " + activity.getClass().getSimpleName());
			Activity home = null;
			long end = System.currentTimeMillis() + 30000;
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Intent next = shadowOf(activity).getNextStartedActivity();
				if (next != null && next.getComponent() != null) {
					activity = Robolectric.buildActivity(
							Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
					System.out.println("opened " + activity.getClass().getSimpleName());
					home = activity;
				}
				if (home != null && home.findViewById(R.id.meet_doctor_layout).getVisibility() == View.VISIBLE
						&& !text(home, R.id.doctor_online_text).equals(home.getString(R.string.default_doctor_count_string)))
					break;
				Thread.sleep(20);
			}
			if (home == null)
				throw new AssertionError("the app opened no screen");
			System.out.println("doctor: " + text(home, R.id.doctor_name_info) + ", " + text(home, R.id.doctor_detail1_info));
			System.out.println("footer: " + text(home, R.id.doctor_online_text));
		} finally {
			server.stop();
		}
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
