/*
 * Runs the app's startup in one test and reports it as text, with no assertions. start moves
 * Robolectric's paused main looper forward by hand. updateScreen finds the update layout beside
 * the engine's view. collect flattens that layout into one line of visible texts and progress
 * values, so that changes show. print dumps a view tree with its images and hidden flags.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordenix.angelica.AngelicaActivity;
import com.dordenix.angelica.UpateViewController;
import com.norlanex.losrega.DefaultPageActivity;
import com.norlanex.losrega.jason;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: does Android's part under Robolectric. It launches the launcher activity, lets the
 * splash's three seconds pass, starts the activity that the splash asked for, then runs the main
 * looper, in step with the wall clock, until the update screen has come and gone, printing what is
 * on screen at each step. -DdirectUpdateUrl=<folder> sets the direct update address as the engine
 * would, so that the update comes from that folder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h640dp-land-mdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		// setup() takes the activity through create, start, postCreate, resume and visible, so its
		// layout exists before it is printed.
		Activity splash = Robolectric.buildActivity(DefaultPageActivity.class).setup().get();
		System.out.println("== splash: " + splash.getClass().getSimpleName());
		print(splash, splash.getWindow().getDecorView(), "  ");

		// idleFor moves the looper clock on three seconds and runs each task that falls due, which
		// lets a delayed start from the splash fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(splash).getNextStartedActivity();
		System.out.println("== after 3 s the splash " + (splash.isFinishing() ? "finished" : "stays")
				+ " and starts " + next.getComponent().getClassName());

		if (System.getProperty("directUpdateUrl") != null) {
			AngelicaActivity.strDirectUpdateUrl = System.getProperty("directUpdateUrl");
			AngelicaActivity.bIsDirectUrl = true;
		}
		Activity game = Robolectric.buildActivity(jason.class, next).setup().get();
		boolean shown = false;
		String last = "";
		for (int step = 0; step < 1000; step++) {
			// Each step moves the looper on 10 ms and then sleeps 10 ms, so other threads get real
			// time in step with it; the loop ends after 1000 steps at the latest.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
			// While mThis is null, the view tree is not searched at all.
			View screen = UpateViewController.mThis == null ? null : updateScreen(game);
			if (screen != null) {
				shown = true;
				StringBuilder text = new StringBuilder();
				collect(screen, text);
				// The text is printed only when it changes, so a screen that stays the same for
				// many steps shows once.
				if (!text.toString().equals(last)) {
					System.out.println("== update screen: " + text);
					last = text.toString();
				}
			} else if (shown) {
				break;
			}
		}
		Intent started = shadowOf(game).getNextStartedActivity();
		if (started != null) {
			System.out.println("== started " + started.getAction() + " " + started.getDataString() + " " + started.getType());
		}
		// For example, shown true with the layout still present gives "stays", which happens when
		// the loop ran out of steps.
		String end = !shown ? "never came" : updateScreen(game) == null ? "came and went" : "stays";
		System.out.println("== update screen " + end + "; what is left:");
		print(game, game.getWindow().getDecorView(), "  ");
	}

	/** The update screen is the layout that the controller adds beside the engine's view. */
	private static View updateScreen(Activity game) {
		ViewGroup parent = (ViewGroup) ((jason) game).mView.getParent();
		for (int i = 0; i < parent.getChildCount(); i++) {
			if (parent.getChildAt(i) instanceof android.widget.AbsoluteLayout) {
				return parent.getChildAt(i);
			}
		}
		return null;
	}

	private static void collect(View view, StringBuilder out) {
		// Only a view's own visibility flag is checked, so a label and a bar at 40 yield
		// "[Downloading] progress=40 " even inside a hidden parent.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			out.append('[').append(((TextView) view).getText()).append("] ");
		} else if (view instanceof com.dordenix.angelica.UpdateProgressbar) {
			out.append("progress=").append(((com.dordenix.angelica.UpdateProgressbar) view).getProgress()).append(' ');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	private static void print(Activity activity, View view, String indent) {
		String what = view.getClass().getSimpleName();
		if (view instanceof TextView) {
			what += " \"" + ((TextView) view).getText() + "\"";
		}
		if (view instanceof ImageView) {
			Drawable d = ((ImageView) view).getDrawable();
			// getCreatedFromResId gives 0 for a drawable not loaded from a resource, which prints
			// as none.
			int id = d == null ? 0 : shadowOf(d).getCreatedFromResId();
			what += " image=" + (id == 0 ? "none" : activity.getResources().getResourceEntryName(id));
		}
		if (view.getVisibility() != View.VISIBLE) {
			what += " (hidden)";
		}
		System.out.println(indent + what);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(activity, ((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
