/*
 * Records diagnostic events per thread into a bounded trace and turns them into a JSON failure
 * report. begin or attach installs a Trace on the thread. event then appends entries only while a
 * trace is installed and only when both stage and label are allowlisted, with numeric fields
 * chosen by index into FIELDS. format, parserCategory, mediaFailure and codec map raw text, parser
 * messages, exceptions and MIME types to fixed labels that are all in LABELS. snapshot copies a
 * trace under its lock, and failure wraps that copy with app and device details.
 */
package app.pelrivex.androidtv;

import android.os.Build;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Allowlisted in-memory diagnostics kept per thread. */
final class Diagnostics {
  /**
   * Each thread sees only its own trace, so a worker thread records nothing unless attach hands it
   * one.
   */
  static final ThreadLocal<Trace> CURRENT = new ThreadLocal<>();
  static final Set<String> STAGES = new HashSet<>(java.util.Arrays.asList(
      "bootstrap", "metadata", "transfer", "content", "xml", "xml_failure",
      "failure", "signin_result", "player", "media_open", "media_read",
      "media_range", "video_format", "audio_format"));
  static final Set<String> NUMBERS = new HashSet<>(java.util.Arrays.asList(
      "attempt", "metadataStage", "received", "invalid", "bytes", "blocks",
      "blockBytes", "encoding", "hasFileID", "hasFileSize", "hasBlockSize",
      "hasSync", "hasNotice", "bom", "line", "column", "ampersands",
      "invalidAmpersands", "hasChannelRoot", "hasChannelEnd", "hasReturn",
      "hasHtml", "controls", "serverCode"));
  static final Set<String> LABELS = new HashSet<>(java.util.Arrays.asList(
      "chlist", "file", "auth", "chart", "search", "gz", "none", "other",
      "XML_DECLARATION", "CHANNEL_LIST", "RETURN", "HTML", "JSON", "TEXT",
      "UNKNOWN", "SUCCESS", "DNS_FAILED", "FAILED", "PROLOG", "ENTITY",
      "MISMATCH", "DECLARATION", "TOKEN", "END_OF_DOCUMENT", "SYNTAX",
      "UTF8", "UTF16", "GBK", "SESSION_CONFLICT", "SUBSCRIPTION_EXPIRED",
      "ACCOUNT_DISABLED", "CLIENT_VERSION", "CREDENTIALS_REJECTED",
      "DEVICE_REJECTED", "NETWORK_RESTRICTED", "SERVER_DECLINED", "movie",
      "live", "replay", "TIMEOUT", "RANGE_TIMEOUT", "MISSING_BLOCKS",
      "NO_MORE_MEDIA", "INVALID_RANGE", "AVC", "HEVC", "AAC", "MP2",
      "MP3", "AC3", "EAC3"));
  /**
   * Callers pass positions in this array, for example xml uses 4 for bytes, 13 for bom and 16 to
   * 22 for its content checks. Reordering the array changes what those calls record.
   */
  static final String[] FIELDS = {
    "attempt", "metadataStage", "received", "invalid", "bytes", "blocks",
    "blockBytes", "encoding", "hasFileID", "hasFileSize", "hasBlockSize",
    "hasSync", "hasNotice", "bom", "line", "column", "ampersands",
    "invalidAmpersands", "hasChannelRoot", "hasChannelEnd", "hasReturn",
    "hasHtml", "controls", "serverCode", "playerCode", "positionMs",
    "bufferedMs", "firstFrame", "reconnects", "nextBlock", "endBlock",
    "windowBlock", "width", "height", "sampleRate"
  };

  /**
   * Replaces any existing trace, which restarts the elapsed clock and drops earlier events. Until
   * end is called the trace stays attached to the thread.
   */
  static void begin() {
    CURRENT.set(new Trace());
  }

  static void end() {
    CURRENT.remove();
  }

  static void event(String stage, String label, long... values) {
    Trace trace = CURRENT.get();
    // An unknown stage or label drops the whole event silently instead of recording arbitrary
    // text.
    if (trace == null || !STAGES.contains(stage) || !LABELS.contains(label)) {
      return;
    }
    try {
      // elapsedMs is whole milliseconds since the trace was created; 2,500,000 ns gives 2.
      JSONObject item = new JSONObject()
          .put("stage", stage)
          .put("label", label)
          .put(
              "elapsedMs",
              (System.nanoTime() - trace.start) / 1_000_000L);
      // values holds (FIELDS index, value) pairs
      for (int index = 0; index + 1 < values.length; index += 2) {
        // The loop bound ignores a trailing unpaired value. An index outside FIELDS skips its
        // pair, and a repeated index overwrites the earlier value in the JSON object.
        int field = (int) values[index];
        if (field < 0 || field >= FIELDS.length) {
          continue;
        }
        item.put(FIELDS[field], values[index + 1]);
      }
      // Locks the trace because attach can share one Trace across threads. At 96 entries the
      // oldest is dropped first, so the deque never exceeds 96 and keeps the newest.
      synchronized (trace) {
        if (trace.events.size() == 96) {
          trace.events.removeFirst();
        }
        trace.events.addLast(item);
      }
    } catch (JSONException ignored) {
    }
  }

  /**
   * Classifies by the leading characters after trimming, and only the html check ignores case. So
   * "<HTML>" gives HTML, while "<VIDEOLIST" gives TEXT.
   */
  static String format(String value) {
    String text = value.trim();
    if (text.startsWith("<?xml")) {
      return "XML_DECLARATION";
    }
    if (text.startsWith("<videolist")) {
      return "CHANNEL_LIST";
    }
    if (text.startsWith("<return")) {
      return "RETURN";
    }
    if (text.toLowerCase(java.util.Locale.ROOT).startsWith("<html")) {
      return "HTML";
    }
    if (text.startsWith("{") || text.startsWith("[")) {
      return "JSON";
    }
    return "TEXT";
  }

  /**
   * Checks run in this order and the first substring match wins, so "unexpected end of entity"
   * gives ENTITY, not END_OF_DOCUMENT. A null or unmatched message gives SYNTAX.
   */
  static String parserCategory(String message) {
    String value = message == null
        ? ""
        : message.toLowerCase(java.util.Locale.ROOT);
    if (value.contains("prolog")) {
      return "PROLOG";
    }
    if (value.contains("entity") || value.contains("reference")) {
      return "ENTITY";
    }
    if (value.contains("mismatch") || value.contains("end tag")) {
      return "MISMATCH";
    }
    if (value.contains("declaration") || value.contains("encoding")) {
      return "DECLARATION";
    }
    if (value.contains("unexpected end") || value.contains("end of document")) {
      return "END_OF_DOCUMENT";
    }
    if (value.contains("token") || value.contains("expected")) {
      return "TOKEN";
    }
    return "SYNTAX";
  }

  static void xml(String content, int bytes, boolean bom) {
    // Returning here skips the character scan and the regex pass when no trace is recording.
    if (CURRENT.get() == null) {
      return;
    }
    int ampersands = 0;
    int invalidAmpersands = 0;
    int controls = 0;
    for (int index = 0; index < content.length(); index++) {
      char value = content.charAt(index);
      if (value == '&') {
        ampersands++;
      }
      // Counts C0 control characters other than newline, carriage return and tab.
      if (value < 0x20 && value != '\n' && value != '\r' && value != '\t') {
        controls++;
      }
    }
    // An ampersand counts as invalid unless it starts one of the five predefined entities or a
    // numeric reference. For "a & b &amp;", ampersands is 2 and invalidAmpersands is 1.
    java.util.regex.Matcher entity = java.util.regex.Pattern
        .compile("&(?!amp;|lt;|gt;|quot;|apos;|#[0-9]+;|#x[0-9a-fA-F]+;)")
        .matcher(content);
    while (entity.find()) {
      invalidAmpersands++;
    }
    // Emits a single xml event labelled by format, with each flag recorded as 1 or 0.
    event(
        "xml",
        format(content),
        4,
        bytes,
        13,
        bom ? 1 : 0,
        16,
        ampersands,
        17,
        invalidAmpersands,
        18,
        content.contains("<videolist") ? 1 : 0,
        19,
        content.contains("</videolist>") ? 1 : 0,
        20,
        content.contains("<return") ? 1 : 0,
        21,
        content.toLowerCase(java.util.Locale.ROOT).contains("<html") ? 1 : 0,
        22,
        controls);
  }

  /**
   * Looks for fixed phrases in the text from Protocol.safeReason, in this order. Only when none
   * match does the exception type choose between TIMEOUT and FAILED.
   */
  static String mediaFailure(Exception error) {
    String reason = Protocol.safeReason(error);
    if (reason.contains("authenticated range request")) {
      return "RANGE_TIMEOUT";
    }
    if (reason.contains("missing blocks")) {
      return "MISSING_BLOCKS";
    }
    if (reason.contains("announce more media")) {
      return "NO_MORE_MEDIA";
    }
    if (reason.contains("no usable media range")) {
      return "INVALID_RANGE";
    }
    return (error instanceof java.net.SocketTimeoutException)
        ? "TIMEOUT"
        : "FAILED";
  }

  /**
   * Requires an exact string match. Any unlisted MIME type gives the lowercase label other, which
   * is also in LABELS.
   */
  static String codec(String mime) {
    if (mime == null) {
      return "UNKNOWN";
    }
    switch (mime) {
      case "video/avc":
        return "AVC";
      case "video/hevc":
        return "HEVC";
      case "audio/mp4a-latm":
        return "AAC";
      case "audio/mpeg-L2":
        return "MP2";
      case "audio/mpeg":
        return "MP3";
      case "audio/ac3":
        return "AC3";
      case "audio/eac3":
        return "EAC3";
      default:
        return "other";
    }
  }

  /**
   * Copies the entries under the trace lock so a concurrent event cannot change the deque during
   * iteration. A null trace gives an empty array.
   */
  static JSONArray snapshot(Trace trace) {
    JSONArray events = new JSONArray();
    if (trace == null) {
      return events;
    }
    synchronized (trace) {
      for (JSONObject item : trace.events) {
        events.put(item);
      }
    }
    return events;
  }

  /** Installs the given trace on the current thread and returns the previous one. */
  static Trace attach(Trace trace) {
    // Passing null clears the thread. The returned trace can later be passed back to attach to
    // restore the earlier state.
    Trace previous = CURRENT.get();
    if (trace == null) {
      CURRENT.remove();
    } else {
      CURRENT.set(trace);
    }
    return previous;
  }

  static String failure(Exception error) {
    return failure(error, CURRENT.get());
  }

  /**
   * Null Build fields are reported as "unknown", and any JSONException reduces the whole report to
   * "{}".
   */
  static String failure(Exception error, Trace trace) {
    try {
      return new JSONObject()
          .put("schemaVersion", 1)
          .put("appVersion", BuildConfig.VERSION_NAME)
          .put("versionCode", BuildConfig.VERSION_CODE)
          .put("sdk", Build.VERSION.SDK_INT)
          .put("osVersion", Build.VERSION.RELEASE == null ? "unknown" : Build.VERSION.RELEASE)
          .put("manufacturer", Build.MANUFACTURER == null ? "unknown" : Build.MANUFACTURER)
          .put("model", Build.MODEL == null ? "unknown" : Build.MODEL)
          .put("errorType", error.getClass().getSimpleName())
          .put("errorSummary", Protocol.safeReason(error))
          .put("events", snapshot(trace))
          .toString();
    } catch (JSONException ignored) {
      return "{}";
    }
  }

  /**
   * start is fixed when the trace is created, so every elapsedMs value in one trace is measured
   * from the same point.
   */
  static final class Trace {
    final long start = System.nanoTime();
    final ArrayDeque<JSONObject> events = new ArrayDeque<>();
  }
}
