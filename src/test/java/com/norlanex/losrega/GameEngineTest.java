/*
 * Drives the game's Java side under Robolectric: the DefaultPageActivity splash, the start of
 * jason, and the angelica helpers it uses (the update screen in UpateViewController,
 * WebViewController, AUIEditBoxHelper and AMediaPlayer). Calls made to the engine are recorded in
 * EngineLog.calls. These classes share many static fields that outlive an activity, so setUp
 * resets them before each test, while tearDown deletes the data folders and the served folder.
 * Time is moved forward by idling the main looper, mostly in 100 ms ticks that run the activity's
 * update loop.
 */
package com.norlanex.losrega;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.dordenix.angelica.AMediaPlayer;
import com.dordenix.angelica.AUIEditBoxHelper;
import com.dordenix.angelica.AngelicaActivity;
import com.dordenix.angelica.UpateViewController;
import com.dordenix.angelica.UpdateProgressbar;
import com.dordenix.angelica.WebViewController;

import enginestub.EngineLog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

import support.TestSupport;

/** The splash, jason's start and the engine's Java side, driven as the game and the engine drive them. */
@RunWith(RobolectricTestRunner.class)
public class GameEngineTest {
	/**
	 * The game's data folder with no channel set.
	 */
	private static final File ROOT = new File("/sdcard/pwrd.shenmo/shenmo");
	/**
	 * The data folder used when the CHANNEL meta-data is "abc".
	 */
	private static final File ROOT_ABC = new File("/sdcard/pwrd.shenmo/shenmo_abc");
	/**
	 * A folder used as the source of a direct update.
	 */
	private static final File SERVED = new File(System.getProperty("java.io.tmpdir"), "served");
	/**
	 * Kept so tests can drive lifecycle steps such as pause after start.
	 */
	private ActivityController<jason> controller;
	private jason game;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetStatics();
		// Runs tearDown first so folders left by an interrupted earlier run do not change the
		// .lock checks.
		tearDown();
		EngineLog.calls.clear();
		AngelicaActivity.mResolutionScale = 1f;
		AngelicaActivity.strDirectUpdateUrl = "";
		AngelicaActivity.bIsDirectUrl = false;
		AMediaPlayer.g_PlayCompletion = false;
		UpateViewController.mThis = null;
		UpateViewController.m_UpdateCompleted = false;
		UpateViewController.m_OpenTickSwitch = false;
		TestSupport.setStatic(WebViewController.class, "mThis", null);
		// A package named com.google.android.gms is installed so jason's Play services check
		// passes; lifecycleReachesLinkAuth removes it to see the dialog.
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
	}

	@After
	public void tearDown() {
		delete(ROOT);
		delete(ROOT_ABC);
		delete(SERVED);
	}

	@Test
	@Config(qualifiers = "w800dp-h480dp-land-mdpi")
	public void splashSmallScreenGetsSmallImage() {
		// An 800x480 screen gets the plain landscape image.
		assertEquals(R.drawable.fd_default_landscape, splashImage(Robolectric.buildActivity(DefaultPageActivity.class).setup().get()));
	}

	@Test
	@Config(qualifiers = "w960dp-h640dp-land-mdpi")
	public void splashShows2xImageThenHandsOverToJasonAfter3s() {
		Activity splash = Robolectric.buildActivity(DefaultPageActivity.class).setup().get();
		assertEquals(R.drawable.fd_default_landscape2x, splashImage(splash));
		// Nothing is started at 2.5 s; the hand-over to jason happens only once the full 3 s have
		// passed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertFalse(splash.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(jason.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	// No .lock yet: the assets are copied, then .lock is written; the skipped logo opens the update
	// screen (its art by screen ratio), which the engine's update runs to its end.
	@Test
	@Config(qualifiers = "w1136dp-h640dp-land-mdpi")
	public void gameStartCopiesAssetsThenRunsUpdateScreenToItsEnd() throws Exception {
		start(false);
		// With no channel the root is the plain folder and the channel name stays null.
		assertEquals(ROOT.getPath(), AngelicaActivity.mSDCardRootDir);
		assertNull(AngelicaActivity.mChannelName);
		assertTrue(read(new File(ROOT, "updateCfg")).startsWith("version=1.0.0"));
		// The update screen appears only after the asset copy, so it is polled for.
		TestSupport.waitFor(() -> UpateViewController.mThis != null);
		assertTrue(read(new File(ROOT, "settings.ini")).startsWith("sound=1"));
		assertEquals("1", read(new File(ROOT, ".lock")));
		// The 1136x640 art is chosen for this screen's ratio.
		assertEquals(R.drawable.update_fedeen_1136x640, shadowOf(UpateViewController.m_BackGroundDrawable).getCreatedFromResId());
		// The engine's first call is startUpdate with the root folder and a null channel.
		assertEquals("startUpdate(\"" + ROOT + "\", null)", EngineLog.calls.get(0));
		View screen = (View) field(UpateViewController.mThis, "m_UpdateViewParentLayout");
		// The update screen is added beside the game's view, under the same parent.
		assertEquals(game.mView.getParent(), screen.getParent());
		// Ten ticks (1 s) let the update run to completion, after which the label reads 100.0% and
		// the screen is removed.
		tick(10);
		assertTrue(UpateViewController.isUpdateCompleted());
		assertEquals("100.0%", text("m_UpdatePercentLabel"));
		assertNull(screen.getParent());
	}

	@Test
	public void channelGetsItsOwnDataFolder() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Sets the CHANNEL meta-data to "abc", which routes everything to the shenmo_abc folder.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putString("CHANNEL", "abc");
		// A lock written in the channel folder spares the copy, so the default folder is never
		// created.
		write(new File(ROOT_ABC, ".lock"), "1");
		start(false);
		assertEquals(ROOT_ABC.getPath(), AngelicaActivity.mSDCardRootDir);
		assertEquals("abc", AngelicaActivity.mChannelName);
		assertEquals("startUpdate(\"" + ROOT_ABC + "\", \"abc\")", EngineLog.calls.get(0));
		assertFalse(ROOT.exists());
	}

	@Test
	public void lockFlagSaysWhetherToCopy() throws Exception {
		start(true);
		Method should = jason.class.getDeclaredMethod("shouldCopyFile");
		should.setAccessible(true);
		File lock = new File(ROOT, ".lock");
		// A lock holding "1" means no copy; "2", a missing lock, or a directory named .lock all
		// mean copy.
		assertEquals(false, should.invoke(game));
		write(lock, "2");
		assertEquals(true, should.invoke(game));
		lock.delete();
		assertEquals(true, should.invoke(game));
		lock.mkdir();
		assertEquals(true, should.invoke(game));
	}

	// A patch APK left by the updater is cleared and stands for a copy; a stale updateCfg is replaced.
	@Test
	public void updaterFilesInDataFolder() throws Exception {
		write(new File(ROOT, "patcher.apk"), "apk");
		write(new File(ROOT, "updateCfg"), "version=0.9\n");
		start(false);
		// The leftover patch is deleted and the lock is then written as "1", as after a fresh
		// copy.
		assertFalse(new File(ROOT, "patcher.apk").exists());
		assertEquals("1", read(new File(ROOT, ".lock")));
		assertFalse(new File(ROOT, "settings.ini").exists());
		assertTrue(read(new File(ROOT, "updateCfg")).startsWith("version=1.0.0"));
	}

	@Test
	public void backKeyClosesWebViewElseAsksToExit() throws Exception {
		start(true);
		WebViewController.OpenUrl("http://127.0.0.1/notice");
		View page = (View) field(TestSupport.getStatic(WebViewController.class, "mThis"), "m_webLayout");
		// With the web page open, back only hides it: no exit dialog appears and the game keeps
		// running.
		back();
		assertEquals(View.GONE, page.getVisibility());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(game.isFinishing());
		// The second back asks to exit; the negative button dismisses the dialog, and a third back
		// with the positive button finishes the game.
		back();
		click(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(game.isFinishing());
		back();
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(game.isFinishing());
	}

	@Test
	public void updateScreenWithoutNetworkOnlyOffersExit() throws Exception {
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
		// Removing both Wi-Fi and mobile network info leaves the device without any network.
		cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		start(true);
		assertEquals("No network", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// The engine is never asked to start the update.
		assertTrue(EngineLog.calls.isEmpty());
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(game.isFinishing());
	}

	// The engine's update from the folder that the direct address names: missing, it stops and
	// offers retry; there, its version shows, and its pack is written while the bar creeps on.
	@Test
	public void updateScreenRetriesThenWritesServedPackToItsEnd() throws Exception {
		AngelicaActivity.strDirectUpdateUrl = "file://" + SERVED;
		AngelicaActivity.bIsDirectUrl = true;
		start(true);
		View screen = (View) field(UpateViewController.mThis, "m_UpdateViewParentLayout");
		Button retry = (Button) field(UpateViewController.mThis, "m_TryBtn");
		// One tick is enough for the update to find SERVED missing and show the retry button.
		tick(1);
		assertEquals(View.VISIBLE, retry.getVisibility());
		byte[] pack = new byte[100000];
		// A fixed seed makes the 100000-byte pack the same on every run.
		new Random(1).nextBytes(pack);
		write(new File(SERVED, "updateCfg"), "version=1.0.1\n");
		Files.write(new File(SERVED, "update.pack").toPath(), pack);
		// Retrying hides the button again until another failure.
		retry.performClick();
		assertEquals(View.INVISIBLE, retry.getVisibility());
		// Two ticks later the version check is at 50.0%, showing the local 1.0.0 and the served
		// 1.0.1.
		tick(2);
		assertEquals("50.0%", text("m_UpdatePercentLabel"));
		assertEquals("Checking for updates", text("m_UpdateStateLabel"));
		assertEquals("1.0.0", text("m_CurrenVersionLabel"));
		assertEquals("1.0.1", text("m_ServerVersionLabel"));
		// The bar creeps by the wall clock, half a second at a time.
		Thread.sleep(510);
		tick(1);
		float progress = ((UpdateProgressbar) field(UpateViewController.mThis, "m_progressbar")).getProgress();
		// Strictly between a half and three quarters, with the pack only partly written.
		assertTrue(progress > 0.5f && progress < 0.75f);
		assertTrue(new File(ROOT, "update.pack").length() < pack.length);
		// Twelve more ticks let the whole pack be written byte for byte and the update finish.
		tick(12);
		assertArrayEquals(pack, Files.readAllBytes(new File(ROOT, "update.pack").toPath()));
		assertTrue(UpateViewController.isUpdateCompleted());
		assertNull(screen.getParent());
		assertEquals(View.INVISIBLE, retry.getVisibility());
	}

	@Test
	public void updateScreenHandsServedPatchToInstaller() throws Exception {
		write(new File(SERVED, "patcher.apk"), "apk");
		// The "port:80-" form of the direct address also names SERVED as the source.
		AngelicaActivity.strDirectUpdateUrl = "port:80-" + SERVED;
		AngelicaActivity.bIsDirectUrl = true;
		start(true);
		tick(4);
		// The served patch is copied into ROOT and handed to the package installer through an
		// ACTION_VIEW intent with the APK MIME type.
		Intent install = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("file://" + new File(ROOT, "patcher.apk"), install.getDataString());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("apk", read(new File(ROOT, "patcher.apk")));
		// The update is not marked complete while the patch waits to be installed.
		assertFalse(UpateViewController.isUpdateCompleted());
	}

	// The link library hears of jason's resume (its Play services check) and pause.
	@Test
	public void lifecycleReachesLinkAuth() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.google.android.gms");
		start(true);
		// Without that package, resuming jason shows a dialog naming Google Play services.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Google Play services"));
		controller.pause();
		// Pausing jason logs deactivateApp as the second AppEventsLogger entry.
		assertEquals("deactivateApp com.norlanex.losrega", ShadowLog.getLogsForTag("AppEventsLogger").get(1).msg);
	}

	@Test
	public void editBoxTrimsToMaxLengthAndReadsOnAndOffUiThread() throws Exception {
		start(true);
		// Set after start, so the box below is laid out at scale 2.
		AngelicaActivity.mResolutionScale = 2f;
		AUIEditBoxHelper box = AUIEditBoxHelper.mThis;
		box.createEditText(101, 40, 200, 60, "abc", Color.WHITE, 24f, false, false, 5);
		EditText edit = (EditText) field(box, "m_EditText");
		// An x of 101 at scale 2 gives 50.5, which comes out as a left margin of 51.
		assertEquals(51, ((RelativeLayout.LayoutParams) edit.getLayoutParams()).leftMargin);
		assertTrue(edit.isSingleLine());
		// With a max length of 5, "abcdefgh" is trimmed to "abcde", and typing into a full box is
		// refused.
		box.setEditText("abcdefgh");
		assertEquals("abcde", box.getEditText());
		edit.getText().insert(2, "xy");
		assertEquals("abcde", edit.getText().toString());
		box.setEditText("xyz");
		String[] read = new String[1];
		// A read from a non-UI thread, as the engine does it, still returns the current text.
		Thread engine = new Thread(() -> read[0] = box.getEditText());
		engine.start();
		TestSupport.waitFor(() -> !engine.isAlive());
		assertEquals("xyz", read[0]);
		// While the game is paused, setEditText leaves the text unchanged.
		controller.pause();
		box.setEditText("new");
		assertEquals("xyz", box.getEditText());
		box.destroyEditText();
		// Destroying the box detaches the EditText from its parent.
		assertNull(edit.getParent());
		// An initial text over the max refuses what is typed.
		box.createEditText(0, 0, 200, 30, "abcdefgh", Color.WHITE, 24f, false, false, 5);
		edit = (EditText) field(box, "m_EditText");
		edit.getText().insert(1, "x");
		assertEquals("abcdefgh", edit.getText().toString());
		box.destroyEditText();
		// A multi-line box keeps its lines at the height given (60 at scale 2).
		box.createEditText(0, 0, 200, 60, "a\nb", Color.WHITE, 24f, false, true, 50);
		edit = (EditText) field(box, "m_EditText");
		assertFalse(edit.isSingleLine());
		assertEquals(30, edit.getMaxHeight());
	}

	@Test
	public void webViewOpensPageAndCloseButtonRemovesIt() throws Exception {
		start(true);
		WebViewController.OpenUrl("http://127.0.0.1/notice");
		Object web = TestSupport.getStatic(WebViewController.class, "mThis");
		View page = (View) field(web, "m_webLayout");
		assertEquals(game.findViewById(android.R.id.content), page.getParent());
		WebView webView = (WebView) field(web, "m_webView");
		assertEquals("http://127.0.0.1/notice", shadowOf(webView).getLastLoadedUrl());
		shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
		assertEquals(View.GONE, ((View) field(web, "m_progressBar")).getVisibility());
		((Button) field(web, "m_backButton")).performClick();
		assertEquals(View.GONE, page.getVisibility());
		assertFalse(WebViewController.OnBackkeyPressed());
	}

	@Test
	public void logoCompletesAtOnceWithSkipFlagElseOnTouch() throws Exception {
		start(true);
		// With the skip flag set on start, the logo counts as played at once and the update screen
		// is already open.
		assertTrue(AngelicaActivity.isSkipMoviePlayerUnShowMP4Logo);
		assertTrue(AMediaPlayer.isPlayCompletion());
		assertNotNull(UpateViewController.mThis);
		ViewGroup parent = (ViewGroup) game.mView.getParent();
		int views = parent.getChildCount();
		AngelicaActivity.isSkipMoviePlayerUnShowMP4Logo = false;
		UpateViewController.mThis = null;
		// The flag and the update screen are cleared so the logo really plays this time.
		AMediaPlayer.mThis.init("/sdcard/logo.mp4");
		AMediaPlayer.mThis.play();
		assertFalse(AMediaPlayer.isPlayCompletion());
		// The video sits inside a container added right after the views that were there before
		// playback.
		VideoView video = (VideoView) ((ViewGroup) parent.getChildAt(views)).getChildAt(0);
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		// A single touch ends the logo: the video is removed, one view more than before remains,
		// and the update screen opens again.
		video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertTrue(AMediaPlayer.isPlayCompletion());
		assertNull(video.getParent());
		assertEquals(views + 1, parent.getChildCount());
		assertNotNull(UpateViewController.mThis);
	}

	// jason as the splash starts it; a current .lock spares the asset copy.
	private void start(boolean locked) throws Exception {
		// A lock holding "1" marks the assets as current, so jason skips the copy.
		if (locked) {
			write(new File(ROOT, ".lock"), "1");
		}
		// setup runs create, start and resume, as the splash's start would.
		controller = Robolectric.buildActivity(jason.class).setup();
		game = controller.get();
	}

	private void back() {
		// Both the down and up events are sent, which the activity treats as one back press.
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	private static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling runs whatever the click posted to the main thread before the test checks the
		// result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Lets the activity's update tick (every 100 ms) run n times.
	private static void tick(int n) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100 * n));
	}

	private static int splashImage(Activity splash) {
		// The splash's only content is an ImageView at index 0; its resource id is read through
		// the shadow.
		ImageView image = (ImageView) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	private static String text(String label) throws Exception {
		return ((TextView) field(UpateViewController.mThis, label)).getText().toString();
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the runtime class itself, so fields declared in a
		// superclass are not found.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	private static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	private static void delete(File file) {
		// listFiles returns null for a plain file or a missing path, so the recursion stops there;
		// delete failures are ignored.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
