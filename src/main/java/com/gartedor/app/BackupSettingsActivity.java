/*
 * Settings screen for email backups. It copies the stored mail settings from CloudBackupManager
 * into the views. Save writes them back and reschedules the backup, and Backup Now runs one backup
 * on a background thread while streaming its log into the screen. mgr holds all persisted state;
 * the views only mirror it. The running flag stops a second manual run from starting while one is
 * in progress.
 */
package com.gartedor.app;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.switchmaterial.SwitchMaterial;

/**
 * 邮件备份设置页。
 * 配置 "发件邮箱 + 授权码 + SMTP 服务器 + 收件邮箱" 后按计划自动备份。
 * - 保存后立即重新排期
 * - "立即备份"按钮：手动触发一次备份（用于验证邮箱是否配置正确）
 */
public class BackupSettingsActivity extends AppCompatActivity {

    private CloudBackupManager mgr;
    private TextView tvStatus, tvError, tvLog;
    private EditText etMailUser, etMailPassword, etMailSmtp, etMailPort, etMailTo;
    private SwitchMaterial swMailEnabled;
    private CheckBox cbMailSsl;
    /**
     * Read and written only on the UI thread: in the click handler and inside runOnUiThread.
     */
    private boolean running = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_backup_settings);
            Ui.wrapWithToolbar(this, "邮件备份设置");
        } catch (Exception e) {
            // Inflation errors are rethrown with the cause attached, so a crash report shows what
            // failed.
            throw new RuntimeException("BackupSettings inflate 失败: " + e.getMessage(), e);
        }

        mgr = new CloudBackupManager(this);
        tvStatus = findViewById(R.id.tvStatus);
        tvError = findViewById(R.id.tvError);
        tvLog = findViewById(R.id.tvLog);
        // Lets the log TextView scroll its own long text inside the layout.
        tvLog.setMovementMethod(new ScrollingMovementMethod());

        etMailUser = findViewById(R.id.etMailUser);
        etMailPassword = findViewById(R.id.etMailPassword);
        etMailSmtp = findViewById(R.id.etMailSmtp);
        etMailPort = findViewById(R.id.etMailPort);
        etMailTo = findViewById(R.id.etMailTo);
        swMailEnabled = findViewById(R.id.swMailEnabled);
        cbMailSsl = findViewById(R.id.cbMailSsl);

        // 邮件配置恢复
        swMailEnabled.setChecked(mgr.isMailEnabled());
        etMailUser.setText(mgr.getMailUser());
        etMailPassword.setText(mgr.getMailPassword());
        etMailSmtp.setText(mgr.getMailSmtp());
        String savedPort = String.valueOf(mgr.getMailPort());
        // 留空 = 走默认 465；存的是默认 465 时也显示为空
        etMailPort.setText("465".equals(savedPort) ? "" : savedPort);
        cbMailSsl.setChecked(mgr.isMailSsl());
        String defTo = mgr.getMailTo();
        // 默认收件地址不显示，由用户自己填写
        etMailTo.setText("backup@mail.example".equals(defTo) ? "" : defTo);

        refreshStatus();

        findViewById(R.id.btnSave).setOnClickListener(v -> {
            mgr.setMailEnabled(swMailEnabled.isChecked());
            mgr.setMailUser(etMailUser.getText().toString());
            mgr.setMailPassword(etMailPassword.getText().toString());
            mgr.setMailSmtp(etMailSmtp.getText().toString());
            mgr.setMailPort(parsePort(etMailPort.getText().toString()));
            mgr.setMailSsl(cbMailSsl.isChecked());
            mgr.setMailTo(etMailTo.getText().toString());
            // Rescheduling comes after every setter, so the new schedule sees the saved values.
            CloudBackupManager.schedule(this);
            Toast.makeText(this, "已保存", Toast.LENGTH_SHORT).show();
            refreshStatus();
        });
        findViewById(R.id.btnNow).setOnClickListener(v -> doBackupNow());
    }

    private void refreshStatus() {
        long t = mgr.getLastBackupTime();
        // A last-backup time of zero or less is shown as never backed up.
        String never = t > 0 ? "" : "（从未备份）";
        tvStatus.setText(mgr.getStatus() + never);
        String err = mgr.getError();
        tvError.setText(err.isEmpty() ? "" : "错误：" + err);
        tvLog.setText(mgr.getLog());
    }

    private void doBackupNow() {
        if (running) return;
        // This checks the saved settings, not the current fields, which is why the message asks
        // the user to save first.
        if (!mgr.isMailEnabled() || !mgr.hasMailConfig()) {
            Toast.makeText(this,
                    "请先开启邮件备份并填好 发件邮箱/授权码/SMTP服务器，再保存",
                    Toast.LENGTH_LONG).show();
            return;
        }
        running = true;
        tvLog.setText("");
        tvError.setText("");
        new Thread(() -> {
            StringBuilder log = new StringBuilder();
            // Each log line rebuilds the whole text and posts a snapshot string, because the
            // builder keeps changing on the worker thread.
            MailSender.LogSink sink = line -> {
                log.append(line).append("\n");
                final String s = log.toString();
                runOnUiThread(() -> tvLog.setText(s));
            };
            boolean ok = BackupWorker.runBackup(this, mgr, sink);
            // The log and the success or failure mark are saved before the UI refresh, so
            // refreshStatus shows the outcome of this run.
            mgr.setLog(log.toString());
            if (ok) mgr.markSuccess(); else mgr.markFailure("详见日志");
            runOnUiThread(() -> {
                // running is cleared only after the run finishes, on the UI thread, which
                // re-enables Backup Now.
                running = false;
                refreshStatus();
                Toast.makeText(this, ok ? "备份成功，邮件已发送" : "备份失败，请查看日志",
                        Toast.LENGTH_LONG).show();
            });
        }).start();
    }

    private int parsePort(String s) {
        // 空 / 非法 → 默认 465（SMTP SSL 端口）
        if (s == null || s.trim().isEmpty()) return 465;
        // "587" gives 587; blank or unparsable text such as "abc" falls back to 465.
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 465; }
    }
}
