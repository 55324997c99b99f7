/*
 * Checks for a newer app build by fetching version.json from a list of base addresses on one
 * background thread, then posts results to the main thread. check runs at most once per calendar
 * day, gated by a day string in shared preferences, while checkNow clears that gate and reports
 * each outcome by toast. fetchVersion tries the last winning base first, keeps the response with
 * the highest versionCode and tags it with its base, against which relative apkUrl and pageUrl are
 * resolved. Accepting the dialog queues a DownloadManager download whose completion broadcast
 * leads to installApk, and failures fall back to opening the download page.
 */
package com.gartedor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * 应用内检查更新。
 * 从多个地址读取 version.json，并优先复用最近一次成功的地址。
 */
public final class UpdateManager {
	private static final String TAG = "UpdateManager";
	private static final String PREF = "app_update";
	/**
	 * Holds the yyyy-MM-dd day a dialog was last shown. It is written only when a dialog is
	 * actually posted, so days with no update or no network do not block the next check.
	 */
	private static final String KEY_LAST_DAY = "last_prompt_day";
	/**
	 * Holds the base whose version.json won the last comparison. fetchVersion puts it at the front
	 * of the try order.
	 */
	private static final String KEY_LAST_BASE = "last_ok_base";

	// 优先使用的检查更新地址（版本号相同时以它为准）
	private static final String PREFERRED = "https://update.example";
	// 检查更新的候选地址（全部请求，取版本号最高者）
	private static final String[] BASE_URLS = new String[]{
		PREFERRED,
		"https://mirror.example",
		"https://pages.example/example-release",
		"https://raw.githubusercontent.com/example-user/example-release/main",
		"https://cdn.jsdelivr.net/gh/example-user/example-release@main",
		"https://app1.example",
		"https://sandbox.example"
	};

	// version.json 缺少来源地址时使用的默认基址
	public static final String PAGE_URL = PREFERRED;

	// APK 下载子目录名（在 Downloads 下）
	static final String APK_DIR = "大明智仓管家";

	/**
	 * A single thread serialises work, so a checkNow submitted while check is running waits for
	 * it. Each fetch walks its bases one after another, with an 8 s connect and 10 s read timeout
	 * per address.
	 */
	private static final ExecutorService EXEC = Executors.newSingleThreadExecutor();
	/**
	 * Every dialog and toast is posted through this handler because results are produced on the
	 * EXEC thread.
	 */
	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	private UpdateManager() {}

	public static void check(final Activity activity) {
		// Returns early for a missing or closing activity, since the dialog needs a live window.
		if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
		final SharedPreferences sp = activity.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		final String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
		// A stored day equal to today means a dialog was already shown today, so nothing is
		// fetched.
		if (today.equals(sp.getString(KEY_LAST_DAY, ""))) return;

		// In automatic mode, network, HTTP and parse failures are all swallowed without any
		// message.
		EXEC.execute(() -> {
			try {
				if (!isNetworkConnected(activity)) return;
				JSONObject j = fetchVersion(activity);
				if (j == null) return;
				// __base is added by fetchVersion, and PAGE_URL is used only when it is absent.
				String base = j.optString("__base", PAGE_URL);
				int remoteCode = j.optInt("versionCode", 0);
				String remoteName = j.optString("versionName", "");
				String apkUrl = resolveUrl(j.optString("apkUrl", ""), base);
				String pageUrl = resolveUrl(j.optString("pageUrl", ""), base);
				String changelog = j.optString("changelog", "");
				// The dialog needs a strictly higher code. A version.json without versionCode
				// reads as 0 and so never beats an installed build with a positive code.
				if (remoteCode > currentCode(activity) && !TextUtils.isEmpty(apkUrl)) {
					MAIN.post(() -> {
						// Activity state is rechecked on the main thread because the activity may
						// have closed during the fetch. The day key is saved only once the dialog
						// will really appear.
						if (activity.isFinishing() || activity.isDestroyed()) return;
						sp.edit().putString(KEY_LAST_DAY, today).apply();
						showDialog(activity, remoteName, apkUrl, pageUrl, changelog);
					});
				}
			} catch (Exception ignored) {}
		});
	}

	/**
	 * 手动检查更新：不限制每天一次，立即重新访问各地址。
	 * 有新版本弹出与自动更新一致的更新弹窗；无新版本给出「已是最新版本」；
	 * 网络/解析失败给出明确提示。
	 */
	public static void checkNow(final Activity activity) {
		if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
		final SharedPreferences sp = activity.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		// today is captured before the key is removed and stored again only if a dialog is shown.
		// A manual check that finds nothing therefore leaves the automatic check free to run later
		// the same day.
		final String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
		// 清除今日已提示记录
		sp.edit().remove(KEY_LAST_DAY).apply();

		EXEC.execute(() -> {
			try {
				if (!isNetworkConnected(activity)) {
					MAIN.post(() -> Toast.makeText(activity, "当前无网络，无法检查更新", Toast.LENGTH_SHORT).show());
					return;
				}
				JSONObject j = fetchVersion(activity);
				if (j == null) {
					MAIN.post(() -> Toast.makeText(activity, "检查更新失败，请稍后再试", Toast.LENGTH_SHORT).show());
					return;
				}
				String base = j.optString("__base", PAGE_URL);
				int remoteCode = j.optInt("versionCode", 0);
				String remoteName = j.optString("versionName", "");
				String apkUrl = resolveUrl(j.optString("apkUrl", ""), base);
				String pageUrl = resolveUrl(j.optString("pageUrl", ""), base);
				String changelog = j.optString("changelog", "");
				if (remoteCode > currentCode(activity) && !TextUtils.isEmpty(apkUrl)) {
					MAIN.post(() -> {
						if (activity.isFinishing() || activity.isDestroyed()) return;
						sp.edit().putString(KEY_LAST_DAY, today).apply();
						showDialog(activity, remoteName, apkUrl, pageUrl, changelog);
					});
				} else {
					// Reached both when the remote code is not higher and when apkUrl is empty, so
					// either case reports up to date.
					MAIN.post(() -> Toast.makeText(activity, "已是最新版本", Toast.LENGTH_SHORT).show());
				}
			} catch (Exception e) {
				// Unlike check, a failure here surfaces the exception message to the user.
				MAIN.post(() -> Toast.makeText(activity, "检查更新失败：" + e.getMessage(), Toast.LENGTH_SHORT).show());
			}
		});
	}

	private static void showDialog(final Activity activity, final String remoteName,
	                               final String apkUrl, final String pageUrl, final String changelog) {
		// An empty changelog falls back to a generic line, and versionName is shown as is.
		String msg = "发现新版本 v" + remoteName + "\n\n"
			+ (TextUtils.isEmpty(changelog) ? "本次为功能优化与问题修复。" : changelog)
			+ "\n\n点击「立即更新」将自动下载并安装（或跳转下载页）。";
		// The positive button downloads, the neutral button opens pageUrl, and the negative button
		// only dismisses. pageUrl equals the base when version.json omits it.
		new AlertDialog.Builder(activity)
			.setTitle("发现新版本")
			.setMessage(msg)
			.setCancelable(true)
			.setPositiveButton("立即更新", (d, w) -> startDownload(activity, apkUrl, remoteName, pageUrl))
			.setNeutralButton("浏览器下载", (d, w) -> openBrowser(activity, pageUrl))
			.setNegativeButton("稍后", null)
			.show();
	}

	/**
	 * 用系统 DownloadManager 在后台下载 APK，
	 * 下载完成后通过广播接收器触发安装界面。
	 */
	private static void startDownload(final Activity activity, final String apkUrl,
	                                  final String versionName, final String pageUrl) {
		try {
			final Context appCtx = activity.getApplicationContext();
			// The file name embeds versionName, and relPath is passed on so installApk can find
			// the file on its fallback path.
			String fileName = "daming-warehouse-v" + versionName + ".apk";
			String relPath = APK_DIR + "/" + fileName;
			// 先删除同名旧文件
			try {
				// Any exception while deleting the earlier file is ignored, and the download is
				// still queued.
				File old = new File(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DOWNLOADS), relPath);
				if (old.exists()) old.delete();
			} catch (Exception ignore) {}

			final android.app.DownloadManager dm =
				(android.app.DownloadManager) appCtx.getSystemService(Context.DOWNLOAD_SERVICE);
			// Without the system download service, the browser page is the only route.
			if (dm == null) {
				openBrowser(activity, pageUrl);
				return;
			}
			android.app.DownloadManager.Request req =
				new android.app.DownloadManager.Request(Uri.parse(apkUrl));
			req.setTitle("大明智仓管家 v" + versionName);
			req.setDescription("新版本下载中，完成后请点击安装");
			req.setNotificationVisibility(
				android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			req.setMimeType("application/vnd.android.package-archive");
			req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, relPath);
			// The returned id is what the completion receiver matches against.
			final long downloadId = dm.enqueue(req);
			Toast.makeText(appCtx, "已开始下载，完成后将提示安装", Toast.LENGTH_SHORT).show();

			// 下载完成后自动触发安装（接收器注册在应用 Context 上，不依赖当前页面存活）
			registerInstallReceiver(appCtx, dm, downloadId, relPath);
		} catch (Exception e) {
			// Any exception while building or queueing the request falls back to the browser page.
			openBrowser(activity, pageUrl);
		}
	}

	/**
	 * Registers a one-shot receiver for download-complete broadcasts on the context passed in, the
	 * application context from startDownload. It ignores other downloads and unregisters itself on
	 * its own id before installing.
	 */
	private static void registerInstallReceiver(final Context ctx,
	                                            final android.app.DownloadManager dm,
	                                            final long downloadId,
	                                            final String relPath) {
		BroadcastReceiver recv = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				long id = intent.getLongExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				// Completion broadcasts arrive for every download in the system queue, so ids
				// other than ours are skipped. -1 is the value used when the extra is missing.
				if (id != downloadId) return;
				try { context.unregisterReceiver(this); } catch (Exception ignore) {}
				installApk(context, dm, downloadId, relPath);
			}
		};
		IntentFilter f = new IntentFilter(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		try {
			// TIRAMISU and later take an export flag, and RECEIVER_NOT_EXPORTED still lets this
			// system broadcast through.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				ctx.registerReceiver(recv, f, Context.RECEIVER_NOT_EXPORTED);
			} else {
				ctx.registerReceiver(recv, f);
			}
		} catch (Exception ignore) {}
	}

	private static void installApk(Context ctx, android.app.DownloadManager dm,
	                               long downloadId, String relPath) {
		// 失败或取消的下载也会发完成广播：只有下载成功才交给安装器
		android.database.Cursor q = dm.query(new android.app.DownloadManager.Query().setFilterById(downloadId));
		// done is true only if a row exists and its status is STATUS_SUCCESSFUL. A null cursor or
		// an empty result counts as not done.
		boolean done = q != null && q.moveToFirst() && q.getInt(q.getColumnIndexOrThrow(android.app.DownloadManager.COLUMN_STATUS))
			== android.app.DownloadManager.STATUS_SUCCESSFUL;
		if (q != null) q.close();
		if (!done) return;
		Uri uri = null;
		try {
			// On Q and later the content URI from DownloadManager is tried first. Earlier versions
			// go straight to the FileProvider path.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				uri = dm.getUriForDownloadedFile(downloadId);
			}
		} catch (Exception ignore) {}
		if (uri == null) {
			try {
				File f = new File(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DOWNLOADS), relPath);
				// The authority must match a FileProvider declared as packageName +
				// ".fileprovider". Any exception here abandons the install silently.
				uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", f);
			} catch (Exception e) {
				return;
			}
		}
		// On O and later without install permission, the user is sent to this app's
		// unknown-sources setting and installation is not attempted in this call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ctx.getPackageManager().canRequestPackageInstalls()) {
			// 引导开启「允许安装此来源」，避免被系统拦截
			Intent perm = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
				Uri.parse("package:" + ctx.getPackageName()));
			perm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try { ctx.startActivity(perm); } catch (Exception ignore) {}
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(uri, "application/vnd.android.package-archive");
		// NEW_TASK is required because ctx is not an activity. The read grant lets the installer
		// open the content URI.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try { ctx.startActivity(i); } catch (Exception ignore) {}
	}

	/**
	 * If no app handles the URI, the exception is swallowed and nothing happens.
	 */
	private static void openBrowser(Activity activity, String url) {
		try {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(i);
		} catch (Exception ignore) {}
	}

	// 当前应用 versionCode
	private static int currentCode(Context ctx) {
		try {
			PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				// getLongVersionCode packs versionCodeMajor into the upper 32 bits, and the int
				// cast keeps only the lower versionCode part.
				return (int) pi.getLongVersionCode();
			}
			return pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package yields 0, so any positive remote code counts as newer.
			return 0;
		}
	}

	// 检查网络是否可用
	private static boolean isNetworkConnected(Context ctx) {
		try {
			ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm == null) return false;
			// Only the presence of a connected default network is checked, not whether any update
			// host is reachable.
			NetworkInfo ni = cm.getActiveNetworkInfo();
			return ni != null && ni.isConnected();
		} catch (Exception e) {
			return false;
		}
	}

	// 从多个基址取版本，取 versionCode 最高者；优先复用上次成功地址
	private static JSONObject fetchVersion(Context ctx) throws Exception {
		JSONObject best = null;
		// bestCode starts at -1, so even a response without versionCode (read as 0) can become
		// best.
		int bestCode = -1;
		String bestBase = "";
		List<String> order = new ArrayList<>();
		String last = "";
		try { last = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY_LAST_BASE, ""); } catch (Exception ignore) {}
		if (!TextUtils.isEmpty(last)) order.add(last);
		// contains stops the remembered base from being tried twice. A remembered base that is no
		// longer in BASE_URLS is still tried first.
		for (String b : BASE_URLS) { if (!order.contains(b)) order.add(b); }
		// Every base is requested even after a successful response, because the highest
		// versionCode across all of them is wanted.
		for (String b : order) {
			try {
				JSONObject j = fetchOne(b + "/version.json");
				if (j == null) continue;
				int c = j.optInt("versionCode", 0);
				// Ties go to PREFERRED wherever it sits in the order, and otherwise the earlier
				// base keeps a tie. For example, if the remembered base returns 12 and PREFERRED
				// also returns 12, PREFERRED wins, while a later base returning 12 does not
				// replace it.
				if (c > bestCode || (c == bestCode && b.equals(PREFERRED))) {
					bestCode = c; best = j; bestBase = b;
				}
			} catch (Exception ignore) {}
		}
		if (best != null) {
			// __base is written into the winning JSON object itself and overwrites any field of
			// that name from the server.
			best.put("__base", bestBase);
			try { ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY_LAST_BASE, bestBase).apply(); } catch (Exception ignore) {}
		}
		return best;
	}

	// 把相对路径解析为绝对 URL（相对于版本所在域名）
	private static String resolveUrl(String u, String base) {
		// For base B, both "files/a.apk" and "/files/a.apk" become B + "/files/a.apk". An empty u
		// returns B, and an absolute http(s) u is returned unchanged.
		if (TextUtils.isEmpty(u)) return base;
		if (u.startsWith("http://") || u.startsWith("https://")) return u;
		return base + "/" + (u.startsWith("/") ? u.substring(1) : u);
	}

	// 拉取单个地址的 version.json（带时间戳参数防缓存、短超时）
	private static JSONObject fetchOne(String u) throws Exception {
		HttpURLConnection conn = null;
		InputStream in = null;
		try {
			// The millisecond timestamp makes each request URL distinct, so intermediate caches
			// cannot serve a stale file.
			String withNonce = u + "?t=" + System.currentTimeMillis();
			conn = (HttpURLConnection) new URL(withNonce).openConnection();
			conn.setConnectTimeout(8000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod("GET");
			conn.setUseCaches(false);
			conn.setInstanceFollowRedirects(true);
			// Any status other than 200 returns null and fetchVersion moves on to the next base.
			// HttpURLConnection does not follow redirects that switch between http and https.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
			in = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
			// The whole body is collected before decoding as UTF-8, so multi-byte characters split
			// across reads stay intact. Invalid JSON throws, and fetchVersion skips that base.
			String json = new String(bos.toByteArray(), "UTF-8");
			return new JSONObject(json);
		} finally {
			// The stream and connection are released whether the call returned null, parsed the
			// body or threw.
			try { if (in != null) in.close(); } catch (Exception ignore) {}
			if (conn != null) conn.disconnect();
		}
	}
}
