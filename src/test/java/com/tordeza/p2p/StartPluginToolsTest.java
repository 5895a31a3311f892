/*
 * Robolectric tests for StartPluginTools, driving its static methods against a fresh activity
 * built in setUp. The plugin package's installed version decides the outcome: none or an older one
 * shows an install or update dialog and starts nothing, while the same or a newer one launches the
 * plugin activity. Other tests cover returning a result to a platform activity, the install
 * dialog's two buttons, and installPlugin copying the bundled APK asset into the files directory
 * before opening it with a view intent.
 */
package com.tordeza.p2p;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartPluginToolsTest {
	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Registers a fake package with the shadow package manager, so the version checks in
	 * StartPluginTools see it as installed with this versionCode.
	 */
	private void installPluginVersion(int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.tordeza.p2p3";
		info.versionCode = versionCode;
		shadowOf(activity.getPackageManager()).installPackage(info);
	}

	private Bundle bundle() {
		Bundle bundle = new Bundle();
		bundle.putString("amount", "100");
		return bundle;
	}

	private File pluginFile() {
		return new File(activity.getFilesDir(), "ips_p2p.apk");
	}

	/**
	 * Expects a view intent for the copied file with the APK MIME type, then compares the copy
	 * byte for byte with the bundled asset, so a partial copy fails the test.
	 */
	private void assertInstallerStarted() throws Exception {
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.fromFile(pluginFile()), started.getData());
		assertEquals("application/vnd.android.package-archive", started.getType());
		try (InputStream asset = activity.getAssets().open("ips_p2p.apk")) {
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(pluginFile().toPath()));
		}
	}

	/**
	 * Idling the main looper after the click lets the queued click handling, such as dismissing
	 * the dialog or starting the installer, run before the caller asserts.
	 */
	private AlertDialog clickDialogButton(int which, String label) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(label, dialog.getButton(which).getText().toString());
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void startPluginAsksToInstallOrUpdate() {
		// With no package installed and a required version of 2, the result is
		// PLUGIN_NOT_INSTALLED.
		assertEquals(StartPluginTools.PLUGIN_NOT_INSTALLED,
				StartPluginTools.start_p2p_plugin(StartPluginTools.RECHARGE, activity, bundle(), 2));
		assertEquals("完成本操作需要安装环迅插件，是否安装？",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Version 1 is below the required 2, so the same call now reports PLUGIN_NEED_UPGRADE.
		installPluginVersion(1);
		assertEquals(StartPluginTools.PLUGIN_NEED_UPGRADE,
				StartPluginTools.start_p2p_plugin(StartPluginTools.RECHARGE, activity, bundle(), 2));
		assertEquals("完成本操作需要更新环迅插件，是否更新？",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Both outcomes above only show a dialog and never start an activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void startPluginStartsThePluginAtTheSameOrANewerVersion() {
		installPluginVersion(2);
		// Installed version 2 against a required 1 gives PLUGIN_IS_AVAILABLE, so a newer install
		// also counts.
		assertEquals(StartPluginTools.PLUGIN_IS_AVAILABLE,
				StartPluginTools.getStateOfAppInstallation(activity.getPackageManager(), "com.tordeza.p2p3", 1));
		assertEquals(StartPluginTools.PLUGIN_IS_AVAILABLE,
				StartPluginTools.start_p2p_plugin(StartPluginTools.RECHARGE, activity, bundle(), 2));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(new ComponentName("com.tordeza.p2p3", "com.tordeza.p2p3.html5.LogoActivity"),
				started.getComponent());
		// The flags must equal exactly these two, with no others set.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, started.getFlags());
		assertEquals("100", started.getStringExtra("amount"));
		assertEquals(StartPluginTools.RECHARGE, started.getStringExtra("business"));
		// The caller's component is passed along in the extras so the plugin knows which activity
		// started it.
		assertEquals(activity.getComponentName(), started.getParcelableExtra("startComponent"));
	}

	@Test
	public void back2PlatformSetsTheResultAndFinishes() {
		// With these arguments the method returns 2, and the result code 7 is taken from its first
		// argument.
		assertEquals(2, StartPluginTools.back2Platform(7, activity, "com.example.platform",
				"com.example.platform.ResultActivity", bundle()));
		assertEquals(7, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals("100", result.getStringExtra("amount"));
		assertEquals("com.example.platform.ResultActivity", result.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void installDialogCancelStartsNothing() {
		StartPluginTools.installPluginDialog(activity, "install?");
		// In this dialog the positive button carries the cancel label.
		AlertDialog dialog = clickDialogButton(AlertDialog.BUTTON_POSITIVE, "取消");
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void installDialogConfirmRunsInstallPlugin() throws Exception {
		StartPluginTools.installPluginDialog(activity, "install?");
		AlertDialog dialog = clickDialogButton(AlertDialog.BUTTON_NEGATIVE, "确定");
		assertFalse(dialog.isShowing());
		assertInstallerStarted();
	}

	@Test
	public void installPluginCopiesTheAssetAndStartsTheInstaller() throws Exception {
		assertTrue(StartPluginTools.installPlugin(activity));
		assertInstallerStarted();
	}

	@Test
	public void installPluginFailsWhenTheCopyCannotBeMade() {
		// A directory at the target path makes the copy fail, so installPlugin returns false and
		// no installer is started.
		assertTrue(pluginFile().mkdirs());
		assertFalse(StartPluginTools.installPlugin(activity));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
