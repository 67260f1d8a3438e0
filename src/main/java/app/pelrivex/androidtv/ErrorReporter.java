/*
 * Uploads a JSON diagnostic payload to the /reports path of the configured update server and shows
 * the outcome in dialogs. The instance send shows a non-cancelable progress dialog and runs the
 * upload on one background thread. The result is posted back to the main looper, which replaces
 * the progress dialog with either a success dialog showing the report ID or a failure dialog
 * offering a retry. close sets a flag that those callbacks check, disconnects any in-flight
 * connection and stops the worker.
 */
package app.pelrivex.androidtv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Bilingual upload of error reports to the configured report server. */
final class ErrorReporter {
  final Activity activity;
  final ExecutorService worker = Executors.newSingleThreadExecutor();
  final Handler main = new Handler(Looper.getMainLooper());
  volatile HttpURLConnection active;
  AlertDialog progress;
  boolean closed;

  ErrorReporter(Activity activity) {
    this.activity = activity;
  }

  String t(String english, String chinese) {
    return AppState.text(activity, english, chinese);
  }

  static URI endpoint(Context context) throws Exception {
    String feed = AppUpdater.configuredFeed(context);
    if (feed.isEmpty()) {
      throw Protocol.error("Set the update server address first.");
    }
    // Resolving an absolute path replaces the feed's whole path, so a feed at /a/update.json on
    // some host gives /reports on that same host.
    return AppUpdater.feedURI(feed).resolve("/reports");
  }

  static String send(URI uri, String payload) throws Exception {
    byte[] body = Protocol.bytes(payload);
    // Rejects payloads over 32768 bytes before any connection is opened.
    if (body.length > 32768) {
      throw Protocol.error("The diagnostic report exceeds its size limit.");
    }
    HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
    try {
      return transmit(connection, body);
    } finally {
      connection.disconnect();
    }
  }

  static String transmit(HttpURLConnection connection, byte[] body) throws Exception {
    if (body.length > 32768) {
      throw Protocol.error("The diagnostic report exceeds its size limit.");
    }
    // Redirects are not followed, and only 201 Created counts as success; a 200 or a redirect
    // status throws.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(8_000);
    connection.setReadTimeout(10_000);
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    // Fixed-length mode requires the length before output starts and sends exactly that many
    // bytes.
    connection.setFixedLengthStreamingMode(body.length);
    connection.setRequestProperty("Content-Type", "application/json");
    try (java.io.OutputStream output = connection.getOutputStream()) {
      output.write(body);
    }
    if (connection.getResponseCode() != HttpURLConnection.HTTP_CREATED) {
      throw Protocol.error("The report server did not accept the error report. Check your network.");
    }
    try (java.io.InputStream stream = connection.getInputStream()) {
      // The receipt is read through Protocol.bounded with a 2048 limit. The ID must be exactly
      // twelve lowercase hex characters or it throws, so other server text never reaches the
      // dialog.
      JSONObject receipt = Protocol.object(Protocol.bounded(stream, 2_048));
      String reportID = receipt.getString("reportID");
      if (!reportID.matches("[a-f0-9]{12}")) {
        throw Protocol.error("The report receiver returned an invalid receipt.");
      }
      return reportID;
    }
  }

  void send(String payload) {
    // A non-null progress dialog means an upload is already running, so repeat calls are ignored
    // until dismiss clears it.
    if (progress != null) {
      return;
    }
    progress = new AlertDialog.Builder(activity)
        .setTitle(t("Sending error report…", "正在发送错误报告…"))
        .setMessage(t(
            "Sending diagnostics to your report server. Account details and server response bodies are excluded.",
            "正在将诊断信息发送到报告服务器，不含账户详情或服务器响应正文。"))
        .setCancelable(false)
        .create();
    progress.show();
    worker.submit(() -> {
      try {
        HttpURLConnection connection = (HttpURLConnection) endpoint(activity)
            .toURL()
            .openConnection();
        // Stored in the volatile field so close, running on the main thread, can disconnect it and
        // unblock the worker.
        active = connection;
        String reportID;
        try {
          reportID = transmit(connection, Protocol.bytes(payload));
        } finally {
          connection.disconnect();
          active = null;
        }
        main.post(() -> {
          // The activity may have finished or been closed while the upload ran, so no dialog is
          // shown in that case.
          if (closed || activity.isFinishing()) {
            return;
          }
          dismiss();
          new AlertDialog.Builder(activity)
              .setTitle(t("Error report sent", "错误报告已发送"))
              .setMessage(
                  t("Saved on your report server. Report ID: ", "已保存到报告服务器。报告编号：")
                      + reportID)
              .setPositiveButton(t("OK", "好"), null)
              .show();
        });
      } catch (Exception error) {
        main.post(() -> {
          if (closed || activity.isFinishing()) {
            return;
          }
          dismiss();
          // Retry calls send again with the same payload. dismiss has already cleared progress, so
          // that call is not ignored.
          new AlertDialog.Builder(activity)
              .setTitle(t("Report could not be sent", "未能发送报告"))
              .setMessage(Protocol.safeReason(error))
              .setPositiveButton(t("Try again", "重试"), (dialog, which) -> send(payload))
              .setNegativeButton(t("Cancel", "取消"), null)
              .show();
        });
      }
    });
  }

  void dismiss() {
    if (progress != null) {
      progress.dismiss();
      progress = null;
    }
  }

  void close() {
    // closed is set first so any callbacks already queued return early. shutdownNow then
    // interrupts the worker and discards queued uploads.
    closed = true;
    HttpURLConnection connection = active;
    if (connection != null) {
      connection.disconnect();
    }
    worker.shutdownNow();
    dismiss();
  }
}
