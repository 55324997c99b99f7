/*
 * Runs as a WorkManager job that emails backup attachments. It first checks the mail settings,
 * which daily, weekly and monthly schedules are due, and the network. doBackup then writes a
 * database copy and spreadsheet exports into a cache folder, mails them in one message and deletes
 * them. runBackup reuses doBackup for an on-demand backup with everything included. Log lines flow
 * through a LogSink, while schedule and status state live in CloudBackupManager.
 */
package com.gartedor.app;

import android.content.Context;
import android.text.TextUtils;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 把备份附件发到指定邮箱：
 *  - 符合条件的每日/每周/每月报表以 .xls 发送
 *  - 数据库以 .db 快照发送
 */
public class BackupWorker extends Worker {

    public BackupWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Context ctx = getApplicationContext();
        CloudBackupManager mgr = new CloudBackupManager(ctx);

        // Missing mail settings end the job with success rather than failure, and the status text
        // tells the user what to fill in.
        if (!mgr.isMailEnabled() || !mgr.hasMailConfig()) {
            mgr.setStatus("未配置 · 请在「邮件备份设置」填写发件邮箱/授权码/服务器");
            return Result.success();
        }

        boolean daily = mgr.isDailyDue();
        boolean weekly = mgr.isWeeklyDue();
        boolean monthly = mgr.isMonthlyDue();
        // Nothing due ends the run quietly, and no schedule is marked done here.
        if (!daily && !weekly && !monthly) return Result.success();
        // Offline also returns success without marking any schedule done.
        if (!CloudBackupManager.isNetworkConnected(ctx)) return Result.success();

        // Collects every line logged by doBackup and MailSender into one string, which is saved
        // with setLog whether the backup succeeded or not.
        StringBuilder log = new StringBuilder();
        MailSender.LogSink sink = line -> log.append(line).append("\n");
        // 自动备份：每日到期时附带数据库与物资档案，另加当前符合条件的报表
        boolean ok = doBackup(ctx, mgr, sink, daily, daily,
                daily, weekly, monthly);
        mgr.setLog(log.toString());

        // Only schedules that were due at the start are marked done. For example, if daily and
        // monthly were due, markDailyDone and markMonthlyDone run and weekly is left untouched.
        if (ok) {
            if (daily) mgr.markDailyDone();
            if (weekly) mgr.markWeeklyDone();
            if (monthly) mgr.markMonthlyDone();
            mgr.markSuccess();
            return Result.success();
        }
        // On failure no due flag is marked, and the job reports Result.failure.
        mgr.markFailure("详见日志");
        return Result.failure();
    }

    /** 立即备份：附带数据库、物资档案和全部三种报表 */
    static boolean runBackup(Context ctx, CloudBackupManager mgr, MailSender.LogSink sink) {
        // Every flag is true, so the database, material stock and all three reports are attempted
        // whatever is due. On success all three schedules count as done, but this method neither
        // writes the log nor calls markSuccess or markFailure.
        boolean ok = doBackup(ctx, mgr, sink, true, true, true, true, true);
        if (ok) {
            mgr.markDailyDone();
            mgr.markWeeklyDone();
            mgr.markMonthlyDone();
        }
        return ok;
    }

    private static boolean doBackup(Context ctx, CloudBackupManager mgr, MailSender.LogSink sink,
                                    boolean includeDatabase, boolean includeMaterialStock,
                                    boolean includeDaily, boolean includeWeekly,
                                    boolean includeMonthly) {
        try {
            DatabaseHelper db = DatabaseHelper.get(ctx);
            // Files are staged in a "backup" subfolder of the app cache; a mkdirs failure only
            // matters when the folder does not exist yet.
            File dir = new File(ctx.getCacheDir(), "backup");
            if (!dir.exists() && !dir.mkdirs()) {
                sink.log("无法创建缓存目录");
                return false;
            }

            // files and labels grow together in the same order, so the joined labels describe the
            // attachments one to one.
            List<File> files = new ArrayList<>();
            List<String> labels = new ArrayList<>();

            if (includeDatabase) {
                File dbFile = new File(dir, "warehouse_backup_" + ts() + ".db");
                // A failed database copy aborts the whole backup, unlike the spreadsheet exports
                // below, which are logged and skipped.
                if (!db.backupDatabaseCopy(dbFile)) {
                    sink.log("数据库拷贝失败");
                    return false;
                }
                files.add(dbFile);
                labels.add("数据库");
            }

            if (includeMaterialStock) {
                // An exception from the export or the file write is logged and the run continues
                // without this attachment.
                try {
                    byte[] bytes = ExcelKit.exportMaterialStock(db);
                    File materialFile = new File(dir, "物资档案_" + ts() + ".xls");
                    writeBytes(materialFile, bytes);
                    files.add(materialFile);
                    labels.add("物资档案");
                } catch (Exception e) {
                    sink.log("物资档案导出失败(跳过): " + e.getMessage());
                }
            }

            // Each report has its own flag. In doWork the database and material stock follow the
            // daily flag, so a weekly-only run attaches just the weekly report.
            if (includeDaily) {
                try {
                    File daily = new File(dir, "日报_台账_" + ts() + ".xls");
                    writeBytes(daily, ExcelKit.exportDailyReport(db));
                    files.add(daily);
                    labels.add("台账日报");
                } catch (Exception e) {
                    sink.log("日报生成失败(跳过): " + e.getMessage());
                }
            }
            if (includeWeekly) {
                try {
                    File weekly = new File(dir, "周报_台账_" + ts() + ".xls");
                    writeBytes(weekly, ExcelKit.exportWeeklyReport(db));
                    files.add(weekly);
                    labels.add("台账周报");
                } catch (Exception e) {
                    sink.log("周报生成失败(跳过): " + e.getMessage());
                }
            }
            if (includeMonthly) {
                try {
                    File monthly = new File(dir, "月报_台账_" + ts() + ".xls");
                    writeBytes(monthly, ExcelKit.exportMonthlyReport(db));
                    files.add(monthly);
                    labels.add("台账月报");
                } catch (Exception e) {
                    sink.log("月报生成失败(跳过): " + e.getMessage());
                }
            }

            // Reached when the database is excluded and every requested export failed, for example
            // a weekly-only run whose weekly export threw.
            if (files.isEmpty()) {
                sink.log("无可备份内容");
                return false;
            }

            File[] attachments = files.toArray(new File[0]);
            // Labels are joined with the Chinese enumeration comma and used in both the subject
            // and the body.
            String what = TextUtils.join("、", labels);
            try {
                MailSender.MailConfig cfg = new MailSender.MailConfig();
                cfg.user = mgr.getMailUser();
                cfg.password = mgr.getMailPassword();
                cfg.smtp = mgr.getMailSmtp();
                cfg.port = mgr.getMailPort();
                cfg.ssl = mgr.isMailSsl();
                cfg.to = mgr.getMailTo();
                // The boolean from MailSender.send becomes the backup result directly, and the
                // finally block still deletes the files before it is returned.
                return MailSender.send(cfg,
                        "【大明智仓管家】自动备份 " + fmtDate() + "（" + what + "）",
                        "这是自动备份数据，本次包含：" + what + "，详见附件。",
                        attachments, sink);
            } catch (Exception e) {
                sink.log("邮件备份异常: " + e.getMessage());
                return false;
            } finally {
                // 附件已发出（或发送失败），缓存里的这批文件不再保留
                for (File f : attachments) f.delete();
            }
        } catch (Exception e) {
            // Catches failures outside the mail step, such as DatabaseHelper.get or the database
            // copy throwing.
            sink.log("备份异常: " + e.getMessage());
            return false;
        }
    }

    private static void writeBytes(File f, byte[] b) throws Exception {
        // try-with-resources closes the stream even when write throws, and the exception goes on
        // to the caller's per-item catch.
        try (FileOutputStream fos = new FileOutputStream(f)) {
            fos.write(b);
        }
    }

    private static String ts() {
        // A new formatter and Date are made on each call, so files from one run can carry
        // different stamps, precise to the second. When stamps match, the differing name prefixes
        // keep the files apart.
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date());
    }

    private static String fmtDate() {
        // Date only, without time; used in the mail subject.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
    }
}
