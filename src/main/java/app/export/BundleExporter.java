/*
 * Packs one recorded capture run into a zip whose entries all sit under capture_bundle/, and
 * returns the zip's location and counts. exportBundle picks the run, then writes schema assets,
 * environment files, per-trial files, native_window files and analysis outputs in that order. Each
 * of these goes through writeEntry, which appends the entry's path, size and SHA-256 to a shared
 * list. That list becomes the "files" array of manifest.json, which is written last.
 * buildSamplesCsv flattens the in-memory trials held in InputTraceRecorder.trials into one CSV row
 * per pointer sample. createShareIntent wraps a finished zip for sending to another app.
 */
package app.export;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import dev.zalmetro.NativeCapture;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import app.report.BundleSummary;
import app.report.HistorySample;
import app.report.InputConstants;
import app.report.MotionRecord;
import app.report.PointerSample;
import app.report.QueueStats;
import app.report.TrialResult;
import report.ReportBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public abstract class BundleExporter {

  /**
   * Sets the order of the per-trial stream entries. Each name always yields one "<name>.jsonl"
   * entry per trial directory, even when no file matches it, in which case the entry is empty.
   */
  public static final List<String> traceStreams = CollectionsKt.listOf(
      "injector", "receiver_java", "receiver_native", "accessibility", "text_input", "outcomes");

  /**
   * Writes one zip entry and records it for the manifest. The zip path gets the "capture_bundle/"
   * prefix, but the recorded "path" is rel without it. The entry is written before hashing, so a
   * write failure adds nothing to files. MessageDigest.digest resets the digest after each call,
   * which is why one instance can be shared across all entries.
   */
  public static final void writeEntry(
      ZipOutputStream zip, ArrayList files,
      MessageDigest digest, String rel, byte[] bytes) throws IOException {
    ZipEntry entry = new ZipEntry("capture_bundle/" + rel);
    zip.putNextEntry(entry);
    zip.write(bytes);
    zip.closeEntry();
    Pair[] pairs = new Pair[3];
    pairs[0] = new Pair("path", rel);
    // The size is the raw byte length, so an absent file written as an empty array is listed with
    // 0 bytes.
    pairs[1] = new Pair("bytes", bytes.length);
    byte[] hash = digest.digest(bytes);
    StringBuilder hexBuilder = new StringBuilder();
    for (byte b : hash) {
      // %02x on a Byte formats it as unsigned, so -1 gives "ff" and 5 gives "05". A 32-byte
      // SHA-256 therefore always becomes 64 hex characters.
      hexBuilder.append(String.format("%02x", b));
    }
    pairs[2] = new Pair("sha256", hexBuilder.toString());
    files.add(ReportBuilder.pairsToMap(pairs));
  }

  public static final void writeTextEntry(
      ZipOutputStream zip, ArrayList files,
      MessageDigest digest, String rel, String text) throws IOException {
    // The manifest's byte count is the UTF-8 length, not the character count. For example, "é"
    // counts as 2 bytes.
    byte[] bytes = text.getBytes(Charsets.UTF_8);
    writeEntry(zip, files, digest, rel, bytes);
  }

  /**
   * Pointer fields hold raw float bits as Integer. A null field, or bits that decode to an
   * infinity or a NaN, produce an empty CSV cell. Otherwise the bits give the float's text, for
   * example 0x3F800000 gives "1.0".
   */
  public static String intBitsToFloatString(Integer bits) {
    if (bits == null) {
      return "";
    }
    float value = Float.intBitsToFloat(bits);
    if (Float.isInfinite(value) || Float.isNaN(value)) {
      return "";
    }
    return String.valueOf(value);
  }

  /**
   * Appends one CSV row whose 27 cells follow, in the same order, the 27 header columns used by
   * buildSamplesCsv and the empty CSV in exportBundle. Adding or moving a cell here needs the same
   * change in both headers.
   */
  public static void appendSampleRow(
      StringBuilder csv, String trialId,
      MotionRecord record, int historyIndex,
      Long eventTimeMs, Long eventTimeNanosJava,
      Long eventTimeNanosNative, PointerSample p) {
    csv.append(trialId);
    csv.append(',');
    csv.append(ReportBuilder.toRecordId(record));
    csv.append(',');
    csv.append(record.captureStage);
    csv.append(',');
    csv.append(historyIndex);
    csv.append(',');
    csv.append(InputConstants.actionName(record.action));
    csv.append(',');
    // A missing timestamp leaves its cell empty rather than writing "null".
    csv.append(eventTimeMs != null ? eventTimeMs : "");
    csv.append(',');
    csv.append(eventTimeNanosJava != null ? eventTimeNanosJava : "");
    csv.append(',');
    csv.append(eventTimeNanosNative != null ? eventTimeNanosNative : "");
    csv.append(',');
    csv.append(p.id);
    csv.append(',');
    csv.append(p.index);
    csv.append(',');
    csv.append(InputConstants.toolTypeName(p.toolType));
    csv.append(',');
    csv.append(intBitsToFloatString(p.x));
    csv.append(',');
    csv.append(intBitsToFloatString(p.y));
    csv.append(',');
    csv.append(intBitsToFloatString(p.rawX));
    csv.append(',');
    csv.append(intBitsToFloatString(p.rawY));
    csv.append(',');
    csv.append(intBitsToFloatString(p.pressure));
    csv.append(',');
    csv.append(intBitsToFloatString(p.size));
    csv.append(',');
    csv.append(intBitsToFloatString(p.touchMajor));
    csv.append(',');
    csv.append(intBitsToFloatString(p.touchMinor));
    csv.append(',');
    csv.append(intBitsToFloatString(p.toolMajor));
    csv.append(',');
    csv.append(intBitsToFloatString(p.toolMinor));
    csv.append(',');
    csv.append(intBitsToFloatString(p.orientation));
    csv.append(',');
    // The hex columns show the exact stored bits next to their float reading. For example,
    // pressure bits 0x3F800000 give "1.0" in the pressure column and "0x3f800000" here.
    // toHexString drops leading zeros, so 0x00000010 prints as "0x10".
    csv.append("0x" + Integer.toHexString(p.pressure));
    csv.append(',');
    csv.append("0x" + Integer.toHexString(p.size));
    csv.append(',');
    csv.append("0x" + Integer.toHexString(record.source));
    csv.append(',');
    csv.append("0x" + Integer.toHexString(record.flags));
    csv.append(',');
    csv.append(record.deviceId);
    csv.append('\n');
  }

  /**
   * Builds the samples CSV from the trials held in memory, not from files on disk. For each trial,
   * it copies three record lists, merges and sorts them, and emits history rows before current
   * rows for every record.
   */
  public static String buildSamplesCsv() {
    StringBuilder csv = new StringBuilder(
        "trialId,recordId,stage,historyIndex,action,eventTimeMs,eventTimeNanosJava,eventTimeNanosNative,"
            + "pointerId,pointerIndex,toolType,x,y,rawX,rawY,pressure,size,touchMajor,touchMinor,"
            + "toolMajor,toolMinor,orientation,pressureBitsHex,sizeBitsHex,sourceHex,flagsHex,deviceId");
    csv.append('\n');
    Collection trialValues = InputTraceRecorder.trials.values();
    // The map's values are copied to a list first, so the loop walks a fixed list rather than the
    // map's live view.
    Iterator trialIterator = CollectionsKt.toList(trialValues).iterator();
    while (trialIterator.hasNext()) {
      SampleCollector trial = (SampleCollector) trialIterator.next();
      List recordList;
      // Each list is copied while holding that list's own lock, so the copy cannot interleave with
      // another thread that also locks it. The three locks are taken one after another, so
      // together the copies are not a single atomic snapshot.
      synchronized (trial.events) {
        recordList = CollectionsKt.toList(trial.events);
      }
      List viewRecordList;
      synchronized (trial.viewRecords) {
        viewRecordList = CollectionsKt.toList(trial.viewRecords);
      }
      List combined = CollectionsKt.plus(recordList, viewRecordList);
      List nativeRecordList;
      synchronized (trial.nativeRecords) {
        nativeRecordList = CollectionsKt.toList(trial.nativeRecords);
      }
      List allRecords = CollectionsKt.plus(combined, nativeRecordList);
      // Events, view records and native records are merged and sorted by two ProjectionFunction keys. sortedWith is
      // stable, so ties keep their merged order.
      List<MotionRecord> sortedRecords = CollectionsKt.sortedWith(allRecords,
          ComparisonsKt.compareBy(new Function1[]{
              new ProjectionFunction(0),
              new ProjectionFunction(1)
          }));
      for (MotionRecord record : sortedRecords) {
        // History samples come first, each emitting one row per pointer, tagged with that sample's
        // own index and timestamps.
        Iterator historyRecordIterator = record.history.iterator();
        while (historyRecordIterator.hasNext()) {
          HistorySample hist = (HistorySample) historyRecordIterator.next();
          Iterator historyPointerIterator = hist.pointers.iterator();
          while (historyPointerIterator.hasNext()) {
            PointerSample p = (PointerSample) historyPointerIterator.next();
            appendSampleRow(csv, trial.declaration.trialId, record, hist.index,
                hist.eventTimeMs, hist.eventTimeNanosJava, hist.eventTimeNanosNative, p);
          }
        }
        // The record's current pointers follow with historyIndex -1. For example, a record with 2
        // history samples of 2 pointers each and 2 current pointers yields 6 rows: four with
        // history indexes and two with -1.
        Iterator pointerIterator = record.pointers.iterator();
        while (pointerIterator.hasNext()) {
          PointerSample p = (PointerSample) pointerIterator.next();
          appendSampleRow(csv, trial.declaration.trialId, record, -1,
              record.eventTimeMs, record.eventTimeNanosJava, record.eventTimeNanosNative, p);
        }
      }
    }
    return csv.toString();
  }

  public static Intent createShareIntent(Context context, File zipFile) {
    // FileProvider turns the file into a content URI under the given authority.
    // FLAG_GRANT_READ_URI_PERMISSION lets the app the user chooses read that URI.
    Uri uri = FileProvider.getUriForFile(context, "dev.zalmetro.fileprovider", zipFile);
    Intent baseIntent = new Intent("android.intent.action.SEND")
        .setType("application/zip")
        .putExtra("android.intent.extra.STREAM", uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    return Intent.createChooser(baseIntent, "Share capture bundle");
  }

  /**
   * Returns null when there is no current session and no run directory is found. Otherwise it
   * writes the zip and returns its file, its length, the number of trial directories exported and
   * run.incomplete. Any throwable, including checked IOException, reaches the caller unchecked
   * through sneakyThrow.
   */
  public static ExportResult exportBundle(Context context) {
    try {
      RunContext runContext = InputTraceRecorder.getSessions().current;
      // With no live session, the code falls back to run directories on disk: it takes
      // subdirectories of sessions.root accepted by FileDirFilter(2), sorted by
      // FileNameComparator(3), and uses the first one.
      if (runContext == null) {
        SessionStore sessions = InputTraceRecorder.getSessions();
        FileDirFilter dirFilter = new FileDirFilter(2);
        File[] listed = sessions.root.listFiles(dirFilter);
        List<File> dirs = ArraysKt.sortedWith(
            listed != null ? listed : new File[0],
            new FileNameComparator(3));
        File latest = CollectionsKt.firstOrNull(dirs);
        if (latest != null) {
          String name = latest.getName();
          // A run built this way has an empty third argument and both flags false, so the
          // manifest's recoveredSession comes out false for it.
          runContext = new RunContext(name, latest, "", false, false);
        } else {
          runContext = null;
        }
      }
      RunContext run = runContext;
      if (run == null) {
        return null;
      }
      File runDir = run.directory;
      // Called before any file under runDir is read below. Moving it later would let those reads
      // happen before it returns.
      TraceRecorder.awaitFlush(InputTraceRecorder.getRecorder());
      // getExternalFilesDir returns null when external storage is unavailable, and the code then
      // falls back to internal storage. mkdirs is harmless when the directory already exists.
      File base = context.getExternalFilesDir("exports");
      if (base == null) {
        base = new File(context.getFilesDir(), "exports");
      }
      base.mkdirs();
      String name = run.id;
      // FileOutputStream truncates an existing file, so exporting the same run id again replaces
      // the earlier zip.
      File zipFile = new File(base, "zalmetro-" + name + ".zip");
      ArrayList files = new ArrayList();
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      // The current session is read again here. It is null whenever the run came from the
      // directory fallback, and then sessionId becomes "none" and recovered becomes false.
      RunContext session = InputTraceRecorder.getSessions().current;
      Collection trialValues = InputTraceRecorder.trials.values();
      List<SampleCollector> collectors = CollectionsKt.toList(trialValues);
      List<TrialResult> results = new ArrayList(
          CollectionsKt.collectionSizeOrDefault(collectors, 10));
      Iterator collectorIterator = collectors.iterator();
      while (collectorIterator.hasNext()) {
        SampleCollector sc = (SampleCollector) collectorIterator.next();
        // A stored result is used when present. Otherwise the report is built now against the keys
        // of all trials.
        TrialResult trialResult = sc.result;
        if (trialResult == null) {
          Set keys = InputTraceRecorder.trials.keySet();
          trialResult = InputTraceRecorder.buildTrialReport(sc, CollectionsKt.toList(keys));
        }
        results.add(trialResult);
      }
      QueueStats stats = InputTraceRecorder.getRecorder().buffer.stats();
      LinkedHashMap toolPlan = ReportBuilder.loadToolPlan();
      LinkedHashMap snapshot = InputTraceRecorder.getEnv().buildEnvironmentSnapshot();
      String status = NativeCapture.INSTANCE.statusText();
      String captureMode = InputTraceRecorder.captureMode();
      boolean verifyEnabled = InputTraceRecorder.isVerifyEnabled();
      String sessionId = session != null && session.id != null ? session.id : "none";
      boolean incomplete;
      // The summary is incomplete if the session is flagged incomplete, the recorder dropped
      // records, or any trial is unfinished (no finishReason). The manifest's own "incomplete" flag at the end checks
      // only the first two.
      if ((session == null || !session.incomplete) && !stats.hasDrops()) {
        // any unfinished trial leaves the bundle incomplete
        incomplete = false;
        Iterator trialIterator = collectors.iterator();
        while (trialIterator.hasNext()) {
          if (((SampleCollector) trialIterator.next()).finishReason == null) {
            incomplete = true;
            break;
          }
        }
      } else {
        incomplete = true;
      }
      boolean recovered = session != null ? session.recovered : false;
      Pair[] runSummaryPairs = new Pair[5];
      runSummaryPairs[0] = new Pair("queue", stats.toMap());
      runSummaryPairs[1] = new Pair("recordsWritten",
          InputTraceRecorder.getRecorder().recordsWritten);
      runSummaryPairs[2] = new Pair("writeErrors",
          InputTraceRecorder.getRecorder().writeErrors);
      runSummaryPairs[3] = new Pair("maxSerializeNs",
          InputTraceRecorder.getRecorder().maxSerializeNs);
      runSummaryPairs[4] = new Pair("observerOverheadNote",
          "serialization and I/O run on the writer thread; verifyInputEvent (if on) and the JNI copy run on the input thread and are measured separately");
      LinkedHashMap runSummary = ReportBuilder.pairsToMap(runSummaryPairs);
      // This timestamp belongs to the summary. The manifest takes its own Instant.now() later, so
      // the two can differ slightly.
      String createdUtc = Instant.now().toString();
      BundleSummary bundleSummary = new BundleSummary(
          snapshot,
          status,
          captureMode,
          verifyEnabled,
          sessionId,
          incomplete,
          recovered,
          results,
          toolPlan,
          runSummary,
          createdUtc);
      // the analysis needs in-memory traces, so it is only built for the live session
      RunContext currentSession = InputTraceRecorder.getSessions().current;
      // Compares the current session id with run.id. In the fallback case the current session is
      // null, so the comparison fails, summary becomes null and the analysis placeholders are
      // written instead.
      if (!Intrinsics.areEqual(
          currentSession != null ? currentSession.id : null, name)) {
        bundleSummary = null;
      }
      BundleSummary summary = bundleSummary;
      FileOutputStream fileOutputStream = new FileOutputStream(zipFile);
      ZipOutputStream zip = new ZipOutputStream(fileOutputStream);
      // Holds the failure, if any, so closeFinally can attach a close error to it as a suppressed
      // exception instead of replacing it.
      Throwable throwable = null;
      int exportedTrials = 0;
      try {
        // AssetManager.list can return null, which is treated as no schema files. Each schema is
        // read fully into memory and stored under "schemas/<name>".
        String[] schemaFiles = context.getAssets().list("schemas");
        if (schemaFiles == null) {
          schemaFiles = new String[0];
        }
        int length = schemaFiles.length;
        int i = 0;
        while (i < length) {
          String schemaFile = schemaFiles[i];
          String relPath = "schemas/" + schemaFile;
          InputStream inputStream = context.getAssets().open(relPath);
          byte[] byteArray;
          try {
            ByteArrayOutputStream output = new ByteArrayOutputStream(
                Math.max(8192, inputStream.available()));
            kotlin.io.ByteStreamsKt.copyTo(inputStream, output, 8192);
            byteArray = output.toByteArray();
          } catch (Throwable readError) {
            // The stream is closed on both the failure path and the success path, and the read
            // error stays the primary exception.
            kotlin.io.CloseableKt.closeFinally(inputStream, readError);
            throw readError;
          }
          kotlin.io.CloseableKt.closeFinally(inputStream, null);
          writeEntry(zip, files, digest, relPath, byteArray);
          i++;
        }
        File environmentDir = new File(runDir, "environment");
        File deviceFile = new File(environmentDir, "device.json");
        if (!deviceFile.exists()) {
          deviceFile = null;
        }
        byte[] deviceBytes;
        // Without a stored device.json, the snapshot is rebuilt now, so it describes the device at
        // export time, not at capture time.
        if (deviceFile != null) {
          deviceBytes = kotlin.io.FilesKt.readBytes(deviceFile);
        } else {
          LinkedHashMap deviceMap = InputTraceRecorder.getEnv().buildEnvironmentSnapshot();
          StringBuilder deviceBuilder = new StringBuilder();
          ReportBuilder.appendJsonValue(deviceBuilder, deviceMap);
          String deviceJson = deviceBuilder.toString();
          deviceBytes = deviceJson.getBytes(Charsets.UTF_8);
        }
        writeEntry(zip, files, digest, "environment/device.json", deviceBytes);
        File displaysFile = new File(environmentDir, "displays.jsonl");
        if (!displaysFile.exists()) {
          displaysFile = null;
        }
        // A missing displays or input_devices file is still written as an empty entry, so the
        // manifest always lists both paths.
        writeEntry(zip, files, digest, "environment/displays.jsonl", displaysFile != null
            ? kotlin.io.FilesKt.readBytes(displaysFile)
            : new byte[0]);
        File inputDevicesFile = new File(environmentDir, "input_devices.jsonl");
        if (!inputDevicesFile.exists()) {
          inputDevicesFile = null;
        }
        writeEntry(zip, files, digest, "environment/input_devices.jsonl",
            inputDevicesFile != null ? kotlin.io.FilesKt.readBytes(inputDevicesFile) : new byte[0]);
        InputTraceRecorder.getEnv();
        // The capabilities come from the current capture settings at export time, not from
        // anything stored in runDir.
        LinkedHashMap captureSettings = EnvSnapshotter.buildCaptureSettings(
            InputTraceRecorder.isVerifyEnabled(),
            InputTraceRecorder.captureMode(),
            InputTraceRecorder.isTextTestingEnabled());
        StringBuilder capabilitiesBuilder = new StringBuilder();
        ReportBuilder.appendJsonValue(capabilitiesBuilder, captureSettings);
        String capabilitiesJson = capabilitiesBuilder.toString();
        writeTextEntry(zip, files, digest, "environment/capabilities.json", capabilitiesJson);
        File trialsDir = new File(runDir, "trials");
        // Trial directories are taken from disk, sorted by FileNameComparator(0). Each one counts
        // toward trialCount, whether or not it still has an in-memory trial.
        File[] trialDirs = trialsDir.listFiles(new FileDirFilter(0));
        List<File> trialDirList = ArraysKt.sortedWith(
            trialDirs != null ? trialDirs : new File[0],
            new FileNameComparator(0));
        Iterator trialDirIterator = trialDirList.iterator();
        while (trialDirIterator.hasNext()) {
          File trialDir = (File) trialDirIterator.next();
          exportedTrials++;
          String trialName = trialDir.getName();
          String trialJsonRel = "trials/" + trialName + "/trial.json";
          File trialJsonFile = new File(trialDir, "trial.json");
          if (!trialJsonFile.exists()) {
            trialJsonFile = null;
          }
          byte[] trialData;
          if (trialJsonFile != null) {
            trialData = kotlin.io.FilesKt.readBytes(trialJsonFile);
          } else {
            // A trial directory without trial.json gets a placeholder holding only its name and a
            // note.
            LinkedHashMap trialMap = ReportBuilder.pairsToMap(
                new Pair("schemaVersion", "1.0"),
                new Pair("trialId", trialName),
                new Pair("note",
                    "records not associated with an armed trial (arming is separate from gesture input)"));
            StringBuilder trialBuilder = new StringBuilder();
            ReportBuilder.appendJsonValue(trialBuilder, trialMap);
            String trialJson = trialBuilder.toString();
            trialData = trialJson.getBytes(Charsets.UTF_8);
          }
          writeEntry(zip, files, digest, trialJsonRel, trialData);
          Iterator streamIterator = traceStreams.iterator();
          while (streamIterator.hasNext()) {
            String stream = (String) streamIterator.next();
            // Every file accepted by SessionFileFilter for this stream is included. The files are
            // sorted by FileNameComparator(1) and joined byte for byte with nothing added between
            // them, so the merged entry depends on how each file ends.
            File[] streamFiles = trialDir.listFiles(new SessionFileFilter(stream));
            List<File> sortedStreamFiles = ArraysKt.sortedWith(
                streamFiles != null ? streamFiles : new File[0],
                new FileNameComparator(1));
            ByteArrayOutputStream mergedOutput = new ByteArrayOutputStream();
            Iterator<File> fileIterator = sortedStreamFiles.iterator();
            while (fileIterator.hasNext()) {
              File file = fileIterator.next();
              byte[] fileBytes = kotlin.io.FilesKt.readBytes(file);
              mergedOutput.write(fileBytes);
            }
            String jsonlRel = "trials/" + trialName + "/" + stream + ".jsonl";
            byte[] mergedBytes = mergedOutput.toByteArray();
            writeEntry(zip, files, digest, jsonlRel, mergedBytes);
          }
          File qualityFile = new File(trialDir, "quality.json");
          // The in-memory lookup uses the directory name as the key, so it only finds a collector
          // when the two are equal.
          SampleCollector sampler = InputTraceRecorder.trials.get(trialName);
          String qualityRel = "trials/" + trialName + "/quality.json";
          // Three cases: a stored quality.json is copied as-is; a live trial gets a report built
          // now, marked as validated while still active; anything else gets a not_validated
          // placeholder flagged incomplete.
          if (qualityFile.exists()) {
            byte[] qualityBytes = kotlin.io.FilesKt.readBytes(qualityFile);
            writeEntry(zip, files, digest, qualityRel, qualityBytes);
          } else if (sampler != null) {
            Set keys = InputTraceRecorder.trials.keySet();
            TrialResult trialResult = InputTraceRecorder.buildTrialReport(sampler, CollectionsKt.toList(keys));
            LinkedHashMap qualityMap = trialResult.report.toMap();
            Map qualityJson = new LinkedHashMap(qualityMap);
            qualityJson.put("validatedWhileTrialStillActive", Boolean.TRUE);
            StringBuilder qualityBuilder = new StringBuilder();
            ReportBuilder.appendJsonValue(qualityBuilder, qualityJson);
            String qualityJsonString = qualityBuilder.toString();
            writeTextEntry(zip, files, digest, qualityRel, qualityJsonString);
          } else {
            LinkedHashMap fallbackMap = ReportBuilder.pairsToMap(
                new Pair("schemaVersion", "1.0"),
                new Pair("trialId", trialName),
                new Pair("overall", "not_validated"),
                new Pair("reason",
                    "session recovered after interruption or records unassigned: raw records preserved, validator input was in memory only"),
                new Pair("incomplete", Boolean.TRUE));
            StringBuilder fallbackBuilder = new StringBuilder();
            ReportBuilder.appendJsonValue(fallbackBuilder, fallbackMap);
            String fallbackJsonString = fallbackBuilder.toString();
            writeTextEntry(zip, files, digest, qualityRel, fallbackJsonString);
          }
        }
        File nativeWindowDir = new File(runDir, "native_window");
        // Everything listFiles returns is copied, sorted by FileNameComparator(2). A missing
        // directory gives null, which is treated as empty.
        File[] nativeWindowFiles = nativeWindowDir.listFiles();
        if (nativeWindowFiles == null) {
          nativeWindowFiles = new File[0];
        }
        Iterator nativeFileIterator = ArraysKt.sortedWith(nativeWindowFiles,
            new FileNameComparator(2)).iterator();
        while (nativeFileIterator.hasNext()) {
          File nwFile = (File) nativeFileIterator.next();
          String nwRel = "native_window/" + nwFile.getName();
          byte[] nwBytes = kotlin.io.FilesKt.readBytes(nwFile);
          writeEntry(zip, files, digest, nwRel, nwBytes);
        }
        // With a live summary, the CSV covers every trial in memory, not only the trial
        // directories exported above. summary.json comes from buildReportModel's source map and
        // report.md from its transform string.
        if (summary != null) {
          String csv = buildSamplesCsv();
          writeTextEntry(zip, files, digest, "analysis/samples.csv", csv);
          IterableAdapter summaryPair = ReportBuilder.buildReportModel(summary);
          LinkedHashMap summaryJson = (LinkedHashMap) summaryPair.source;
          StringBuilder summaryBuilder = new StringBuilder();
          ReportBuilder.appendJsonValue(summaryBuilder, summaryJson);
          String summaryJsonStr = summaryBuilder.toString();
          writeTextEntry(zip, files, digest, "analysis/summary.json", summaryJsonStr);
          writeTextEntry(zip, files, digest, "analysis/report.md", (String) summaryPair.transform);
        } else {
          // Must match the header in buildSamplesCsv, so both kinds of bundle have the same CSV
          // columns.
          String emptyCsv =
              "trialId,recordId,stage,historyIndex,action,eventTimeMs,eventTimeNanosJava,eventTimeNanosNative,"
                  + "pointerId,pointerIndex,toolType,x,y,rawX,rawY,pressure,size,touchMajor,touchMinor,"
                  + "toolMajor,toolMinor,orientation,pressureBitsHex,sizeBitsHex,sourceHex,flagsHex,deviceId\n";
          writeTextEntry(zip, files, digest, "analysis/samples.csv", emptyCsv);
          LinkedHashMap notGeneratedMap = ReportBuilder.pairsToMap(
              new Pair("schemaVersion", "1.0"),
              new Pair("note",
                  "session is not the live session (recovered or older): analysis needs in-memory traces and was not generated; raw records are in trials/"));
          StringBuilder notGeneratedBuilder = new StringBuilder();
          ReportBuilder.appendJsonValue(notGeneratedBuilder, notGeneratedMap);
          String notGeneratedJson = notGeneratedBuilder.toString();
          writeTextEntry(zip, files, digest, "analysis/summary.json", notGeneratedJson);
          String notGeneratedMd =
              "# Keel Test report\n\nNot generated: this session was recovered after an interruption or is not the live session. Raw records are in `trials/`.\n";
          writeTextEntry(zip, files, digest, "analysis/report.md", notGeneratedMd);
        }
        // Recomputed at write time, so drops that happened during the export are reflected.
        // Unfinished trials do not affect this flag.
        boolean exportIncomplete = run.incomplete || InputTraceRecorder.getRecorder().buffer.stats().hasDrops();
        // The array size must equal the number of pairs set below. A seventeenth index past the
        // end would throw.
        Pair[] manifestPairs = new Pair[17];
        manifestPairs[0] = new Pair("schemaVersion", "1.0");
        manifestPairs[1] = new Pair("bundleLayout", "capture_bundle/v1");
        manifestPairs[2] = new Pair("sessionId", run.id);
        manifestPairs[3] = new Pair("createdUtc", Instant.now().toString());
        manifestPairs[4] = new Pair("app", "Keel Test");
        manifestPairs[5] = new Pair("appVersion", "0.1.0");
        manifestPairs[6] = new Pair("captureMode", InputTraceRecorder.captureMode());
        manifestPairs[7] = new Pair("verifyInputEvent",
            InputTraceRecorder.isVerifyEnabled());
        manifestPairs[8] = new Pair("testTextMode",
            InputTraceRecorder.isTextTestingEnabled());
        manifestPairs[9] = new Pair("incomplete",
            exportIncomplete);
        manifestPairs[10] = new Pair("recoveredSession",
            run.recovered);
        manifestPairs[11] = new Pair("nativeModule",
            NativeCapture.INSTANCE.statusText());
        // Counts exported trial directories, not in-memory trials.
        manifestPairs[12] = new Pair("trialCount",
            exportedTrials);
        manifestPairs[13] = new Pair("recorder",
            InputTraceRecorder.getRecorder().buffer.stats().toMap());
        manifestPairs[14] = new Pair("producers",
            CollectionsKt.listOf(
                "target-java",
                "target-jni",
                "target-a11y",
                "target-text",
                "target-fixture",
                "lab-controller",
                "target-verify"));
        manifestPairs[15] = new Pair("extensionsBeyondSpecTree",
            CollectionsKt.listOf(
                "native_window/ (NativeLabActivity queue records, separate coordinate space)"));
        // Lists every entry written so far. The manifest is not in it because it is written
        // directly below, without writeEntry.
        manifestPairs[16] = new Pair("files", files);
        LinkedHashMap manifestMap = ReportBuilder.pairsToMap(manifestPairs);
        // Written without writeEntry, so the manifest has no size or hash entry of its own.
        ZipEntry manifestEntry = new ZipEntry("capture_bundle/manifest.json");
        zip.putNextEntry(manifestEntry);
        StringBuilder manifestBuilder = new StringBuilder();
        ReportBuilder.appendJsonValue(manifestBuilder, manifestMap);
        String manifestJson = manifestBuilder.toString();
        byte[] manifestBytes = manifestJson.getBytes(Charsets.UTF_8);
        zip.write(manifestBytes);
        zip.closeEntry();
      } catch (Throwable failure) {
        throwable = failure;
        throw failure;
      } finally {
        // Closing the ZipOutputStream writes the zip's central directory and also closes the
        // underlying file stream. The zip is not a valid archive until this runs.
        kotlin.io.CloseableKt.closeFinally(zip, throwable);
      }
      // Set only after the zip has closed without error.
      InputTraceRecorder.lastExportPath = zipFile.getAbsolutePath();
      // The returned incomplete flag is run.incomplete alone. It can differ from both the manifest
      // flag, which also checks drops, and the summary flag, which also checks unfinished trials.
      return new ExportResult(
          zipFile,
          zipFile.length(),
          exportedTrials,
          run.incomplete);
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  // rethrows checked exceptions without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased at runtime, so nothing is checked and the original throwable is
    // thrown unchanged. The RuntimeException return type only lets callers write "throw
    // sneakyThrow(...)"; the method never returns.
    throw (T) thrown;
  }
}
