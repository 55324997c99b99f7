/*
 * Email-backup tests that fill BackupSettingsActivity as a user would and send mail to an
 * in-process GreenMail SMTP server on a dynamic port, with authentication disabled. Saving stores
 * settings, which are read back through CloudBackupManager, and enqueues the unique "cloud_backup"
 * work. Both "back up now" and the periodic worker send through that server. Results are checked
 * from the received MimeMessages and their attachment names, and from the status and log views,
 * which update asynchronously, hence TestKit.waitFor. The server starts before and stops after
 * every test.
 */
package com.gartedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.net.NetworkCapabilities;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;

/** 邮件备份：设置与排期、立即备份、定时备份（工作 70–72） */
@RunWith(RobolectricTestRunner.class)
public class MailBackupTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private GreenMail mail;

    @Before public void setUp() {
        // A dynamic port avoids clashing with other servers, and with authentication disabled the
        // saved address and auth code are accepted whatever they contain.
        mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort())
                .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        mail.start();
    }

    @After public void tearDown() {
        mail.stop();
        DatabaseHelper.resetInstance();
    }

    /** 从首页「云备份」打开设置页，照用户那样填写并保存 */
    private BackupSettingsActivity open(String port) {
        TestKit.loginAdmin(ctx);
        BackupSettingsActivity a = Robolectric.buildActivity(BackupSettingsActivity.class,
                new Intent(ctx, BackupSettingsActivity.class)).setup().get();
        TestKit.<CompoundButton>findByText(a, "开启邮件备份").setChecked(true);
        TestKit.<EditText>findByHint(a, "发件邮箱").setText("me@gartedor.test");
        TestKit.<EditText>findByHint(a, "授权码").setText("pw");
        TestKit.<EditText>findByHint(a, "SMTP 服务器").setText("127.0.0.1");
        TestKit.<EditText>findByHint(a, "端口（留空 = 465）").setText(port);
        // SSL is turned off so the app speaks plain SMTP to the test server on the chosen port.
        TestKit.<CheckBox>findByText(a, "使用 SSL").setChecked(false);
        TestKit.<EditText>findByHint(a, "收件邮箱").setText("boss@gartedor.test");
        TestKit.findByText(a, "保存").performClick();
        ShadowLooper.idleMainLooper();
        return a;
    }

    private String port() { return String.valueOf(mail.getSmtp().getPort()); }

    /**
     * Collects file names only from parts whose disposition is attachment, compared
     * case-insensitively, so the body part is skipped. The content is cast to Multipart, so a
     * single-part message would throw here.
     */
    private static List<String> attachments(MimeMessage m) throws Exception {
        List<String> names = new ArrayList<>();
        Multipart mp = (Multipart) m.getContent();
        for (int i = 0; i < mp.getCount(); i++) {
            Part p = mp.getBodyPart(i);
            if (Part.ATTACHMENT.equalsIgnoreCase(p.getDisposition())) names.add(p.getFileName());
        }
        return names;
    }

    @Test public void saveStoresSettingsAndSchedules() throws Exception {
        // Cancels any earlier unique work first, so the single enqueued entry counted below comes
        // only from this save.
        WorkManager.getInstance(ctx).cancelUniqueWork("cloud_backup").getResult().get();
        BackupSettingsActivity a = open(port());
        CloudBackupManager mgr = new CloudBackupManager(ctx);
        assertTrue(mgr.isMailEnabled() && !mgr.isMailSsl());
        assertEquals("127.0.0.1", mgr.getMailSmtp());
        assertEquals(mail.getSmtp().getPort(), mgr.getMailPort());
        assertEquals("boss@gartedor.test", mgr.getMailTo());
        List<WorkInfo> infos = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("cloud_backup").get();
        assertEquals(1, infos.size());
        assertEquals(WorkInfo.State.ENQUEUED, infos.get(0).getState());

        // 缺授权码：立即备份只提示，不发信
        TestKit.<EditText>findByHint(a, "授权码").setText("");
        // Saving with the auth code empty leaves the settings incomplete, so "back up now" must
        // only show the toast and send nothing.
        TestKit.findByText(a, "保存").performClick();
        TestKit.findByText(a, "立即备份").performClick();
        assertEquals("请先开启邮件备份并填好 发件邮箱/授权码/SMTP服务器，再保存", ShadowToast.getTextOfLatestToast());
        assertEquals(0, mail.getReceivedMessages().length);
    }

    @Test public void backupNowMailsDatabaseAndReports() throws Exception {
        BackupSettingsActivity a = open(port());
        TestKit.findByText(a, "立即备份").performClick();
        TextView status = a.findViewById(R.id.tvStatus);
        // The send finishes off the main thread, so the test polls the status view until it
        // reports success.
        TestKit.waitFor(() -> status.getText().toString().startsWith("成功"));
        MimeMessage[] got = mail.getReceivedMessages();
        assertEquals(1, got.length);
        List<String> names = attachments(got[0]);
        // Five attachments are expected: the first ends in .db and the other four end in .xls.
        assertEquals(5, names.size());
        assertTrue(names.get(0).endsWith(".db"));
        for (String n : names.subList(1, 5)) assertTrue(n, n.endsWith(".xls"));
        assertTrue(((TextView) a.findViewById(R.id.tvLog)).getText().toString().contains("✓ 邮件发送成功"));
    }

    @Test public void backupNowToWrongPortShowsFailure() throws Exception {
        int closed;
        // Binding port 0 yields a free port, and try-with-resources closes it again, so the backup
        // is pointed at a port nothing in this test listens on.
        try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
        BackupSettingsActivity a = open(String.valueOf(closed));
        TestKit.findByText(a, "立即备份").performClick();
        TextView status = a.findViewById(R.id.tvStatus);
        TestKit.waitFor(() -> status.getText().toString().startsWith("失败"));
        assertTrue(((TextView) a.findViewById(R.id.tvLog)).getText().toString().contains("✗ 邮件发送失败"));
        assertEquals(0, mail.getReceivedMessages().length);
    }

    /** 独立沙箱（WorkManager 单例只绑本测试的 App），并让 WorkManager 用 Robolectric 的时钟 */
    @Config(instrumentedPackages = "androidx.work")
    @Test public void periodicWorkMailsDailyBackupOncePerDay() throws Exception {
        // 设备条件满足：电量正常、网络已验证（在排期之前，约束跟踪一开始就读到）
        ctx.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Marks the active network as validated Wi-Fi through the shadow, and only the
        // capabilities added here are reported.
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
        open(port());
        // The unique work has one entry after open(), and its id is used later to read the period
        // count from WorkManager's database.
        WorkInfo info = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("cloud_backup").get().get(0);
        TestKit.waitFor(() -> mail.getReceivedMessages().length == 1);
        List<String> names = attachments(mail.getReceivedMessages()[0]);
        // The first attachment is still the .db file, and the third must be a daily report whose
        // name starts with 日报.
        assertTrue(names.get(0).endsWith(".db") && names.get(2).startsWith("日报"));

        // 30 分钟后的下一次运行：当天已备份，不再发信
        TestKit.waitFor(() -> periodCount(info) == 1);
        // Idling the main looper for 31 minutes moves Robolectric's clock past the 30-minute
        // period. WorkManager follows that clock because androidx.work is instrumented here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
        TestKit.waitFor(() -> periodCount(info) == 2);
        // The second run found the day's backup already sent, so the message count stays at 1.
        assertEquals(1, mail.getReceivedMessages().length);
    }

    /** WorkManager 已跑完的周期数（Room 不许在主线程查） */
    private int periodCount(WorkInfo info) {
        // The DAO query runs on a common-pool thread through supplyAsync and is then joined,
        // because Room rejects queries on the main thread. join rethrows any failure wrapped in
        // CompletionException.
        return CompletableFuture.supplyAsync(() -> WorkManagerImpl.getInstance(ctx).getWorkDatabase()
                .workSpecDao().getWorkSpec(info.getId().toString()).getPeriodCount()).join();
    }
}
