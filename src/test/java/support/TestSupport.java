package support;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norlanex.link.auth.ProviderRegistry;
import com.norlanex.link.auth.ui.ConnectUiFragment;
import com.norlanex.link.auth.ui.RestoreUiFragment;
import com.norlanex.link.common.AimingLinkResource;
import com.norlanex.link.purchase.AimingLinkPurchase;
import com.norlanex.link.purchase.agent.PurchaseAgent;
import com.norlanex.link.purchase.ui.BirthDialogFragment;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import linkserver.LinkServer;

/** Shared by the tests: waiting on the main looper, the link server stand-in, static state. */
public final class TestSupport {
	/** The manifest's com.norlanex.link.LinkUrlBase. */
	public static final String URL_BASE = "http://127.0.0.1:18733";
	private static LinkServer server;

	/** The link server stand-in, started once for all tests. */
	public static synchronized LinkServer server() {
		if (server == null) {
			server = LinkServer.start(URL_BASE);
		}
		return server;
	}

	/** Idles the main looper until done holds, for at most ten seconds. */
	public static void waitFor(BooleanSupplier done) {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out waiting");
	}

	/** Clears the library's process-wide state, which outlives one test under Robolectric. */
	public static void resetStatics() throws Exception {
		for (String name : new String[] { "facebookProvider", "twitterProvider", "googleProvider" }) {
			setStatic(ProviderRegistry.class, name, null);
		}
		((Map<?, ?>) getStatic(AimingLinkPurchase.class, "sessionsByActivity")).clear();
		((Map<?, ?>) getStatic(PurchaseAgent.class, "pendingPurchases")).clear();
		((Map<?, ?>) getStatic(AimingLinkResource.class, "configCache")).clear();
		ConnectUiFragment.instance = null;
		RestoreUiFragment.instance = null;
		BirthDialogFragment.instance = null;
	}

	public static Object getStatic(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	public static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
