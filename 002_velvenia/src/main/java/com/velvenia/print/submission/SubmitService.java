/*
 * Prints a document by sending its preprocessed parts to a printer one at a time and waiting for
 * each print job to finish. `submitDocumentParts` publishes IN_PROGRESS, checks that a printer and
 * paper format are usable, and builds a `SubmitContext`, which loads the split parts. The parts
 * loop then submits each job with a deadline and follows its status stream until it is done or the
 * document is aborted. Progress (parts done, current job) is kept in `PrintProgressRegistry` by
 * task id, so a repeated call with the same task id skips finished parts. Every outcome ends in
 * one published state: DONE, DELIVERED_TO_THIRD_PARTY, ABORTED or ERROR with a reason.
 */
package com.velvenia.print.submission;

import static com.velvenia.utils.json.JsonKeyValuePair.kv;
import static com.velvenia.utils.json.JsonKeyValuePair.kvStrings;

import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.device.DeviceId;
import com.velvenia.device.DeviceRegistry;
import com.velvenia.device.PrinterCapabilityRegistry;
import com.velvenia.device.physical.EnvisionwarePhysicalDevice;
import com.velvenia.device.physical.PhysicalDevice;
import com.velvenia.event.Event;
import com.velvenia.event.ServerTime;
import com.velvenia.event.service.DocumentService;
import com.velvenia.logging.Log;
import com.velvenia.print.DebugFilesRepository;
import com.velvenia.print.Document;
import com.velvenia.print.DocumentSettings;
import com.velvenia.print.DocumentState;
import com.velvenia.print.DocumentStateReason;
import com.velvenia.print.PrintJobRequestAdapter;
import com.velvenia.print.TimestampedDocumentId;
import com.velvenia.print.exceptions.ConnectionException;
import com.velvenia.print.exceptions.OperationFailedException;
import com.velvenia.print.models.PrintJob;
import com.velvenia.print.models.PrintJobStatus;
import com.velvenia.print.models.Printer;
import com.velvenia.print.models.PrinterCapabilities;
import com.velvenia.print.postprocessing.model.SplitFile;
import com.velvenia.print.repositories.DocumentPartsRepository;
import com.velvenia.registry.AbortDocumentRegistry;
import com.velvenia.registry.DeviceMetadataRegistry;
import com.velvenia.registry.PrintProgressRegistry;
import com.velvenia.utils.ThreadUtils;
import com.velvenia.utils.json.JsonKeyValuePair;

import io.reactivex.rxjava3.core.Flowable;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import lombok.Data;

import org.jspecify.annotations.Nullable;

/**
 * One shared instance serves every document, so per-document state lives only in `SubmitContext`,
 * `PartContext` and the progress registry, never in fields.
 */
@Singleton
public class SubmitService {
  private final DocumentService documentService;
  private final PrintProgressRegistry printProgressRegistry;
  private final DocumentPartsRepository documentPartsRepository;
  private final PrintJobRequestAdapter requestAdapter;
  private final SubmitExpiration submitExpiration;
  private final AbortDocumentRegistry abortDocumentRegistry;
  private final PrinterCapabilityRegistry deviceCapabilityRegistry;
  private final DeviceRegistry deviceRegistry;
  private final DeviceMetadataRegistry deviceMetadataRegistry;
  private final DebugFilesRepository debugFilesRepository;

  @Inject SubmitService(DocumentService documentService,
      PrintProgressRegistry printProgressRegistry,
      DocumentPartsRepository documentPartsRepository,
      PrintJobRequestAdapter requestAdapter,
      SubmitExpiration submitExpiration,
      AbortDocumentRegistry abortDocumentRegistry,
      PrinterCapabilityRegistry deviceCapabilityRegistry,
      DeviceRegistry deviceRegistry, DeviceMetadataRegistry deviceMetadataRegistry,
      DebugFilesRepository debugFilesRepository) {
    this.documentService = documentService;
    this.printProgressRegistry = printProgressRegistry;
    this.documentPartsRepository = documentPartsRepository;
    this.requestAdapter = requestAdapter;
    this.submitExpiration = submitExpiration;
    this.abortDocumentRegistry = abortDocumentRegistry;
    this.deviceCapabilityRegistry = deviceCapabilityRegistry;
    this.deviceRegistry = deviceRegistry;
    this.deviceMetadataRegistry = deviceMetadataRegistry;
    this.debugFilesRepository = debugFilesRepository;
  }

  /**
   * `trackJob` throws with the last non-DONE status, and the other throws use ERROR, so this
   * mapping decides the state published for a failed job.
   */
  private static DocumentState convert(PrintJobStatus.Status status) {
    return switch (status) {
    case QUEUED -> DocumentState.QUEUED;
    case IN_PROGRESS -> DocumentState.IN_PROGRESS;
    case DONE -> DocumentState.DONE;
    case ERROR -> DocumentState.ERROR;
    };
  }

  /**
   * Any exception while reading the settings, including a null printer in them, yields false, so
   * the paper-format check stays in force.
   */
  private boolean shouldIgnoreAvailablePaperFormats(DeviceId deviceId) {
    try {
      var settings = deviceRegistry.getDeviceSettings(deviceId);
      var flags = settings.getPrinter().getFlags();
      return flags != null && Boolean.TRUE.equals(flags.getIgnoreAvailablePaperFormats());
    } catch (Exception e) {
      Log.warn("could_not_get_device_for_paper_format_check", kv("deviceId", deviceId));
      return false;
    }
  }

  /**
   * Sends all parts of the document to the printer and waits for them to finish
   */
  public void submitDocumentParts(
      Event referenceEvent,
      Instant timestamp,
      UUID taskId,
      PhysicalDevice device,
      Document document,
      @Nullable String envisionwareUserId,
      @Nullable DocumentSettings documentSettings) {
    var documentId = document.documentId();
    // Published before any check, so each later outcome, failure included, follows an IN_PROGRESS
    // state.
    documentService.publishStateChange(referenceEvent, documentId, DocumentState.IN_PROGRESS);
    var deviceId = document.deviceId();
    var supportsAvailablePaperFormats = deviceMetadataRegistry.supportsAvailablePaperFormats(deviceId);

    try {
      Printer printer = device.getPrinterForDocument(document)
          .orElseThrow(() -> new PrintJobFailedException(PrintJobStatus.Status.ERROR, DocumentStateReason.DOCUMENT_UNPRINTABLE));

      // Short-circuits in order, so device settings are read only when the format is missing.
      // Example: metadata supports formats, printer lists only A4, document wants Letter, ignore
      // flag unset, so this is true and ERROR/OUT_OF_PAPER follows.
      boolean paperFormatNotAvailable =
          supportsAvailablePaperFormats && !printer.getAvailablePaperFormats().contains(document.paperFormat()) &&
              !shouldIgnoreAvailablePaperFormats(deviceId);

      if (paperFormatNotAvailable)
        throw new PrintJobFailedException(PrintJobStatus.Status.ERROR, DocumentStateReason.OUT_OF_PAPER);

      var isEnvisionwarePrinter = device instanceof EnvisionwarePhysicalDevice;
      // A null `envisionwareUserId` for such a device throws `NullPointerException`, which the
      // generic catch publishes as ERROR.
      var username = isEnvisionwarePrinter ? Objects.requireNonNull(envisionwareUserId) : "Velvenia";

      PrinterCapabilities capabilities = deviceCapabilityRegistry.getPrinterCapabilities(printer);
      // Building the context loads the preprocessed file, so failures there also reach the generic
      // catch.
      var context = new SubmitContext(timestamp, taskId, printer, document, username, isEnvisionwarePrinter, documentSettings);
      trySubmitDocumentParts(context, capabilities);
      var finalState =
          isEnvisionwarePrinter ? DocumentState.DELIVERED_TO_THIRD_PARTY : DocumentState.DONE;
      documentService.publishStateChange(referenceEvent, documentId, finalState);
    } catch (DocumentAbortedException e) {
      Log.info(e, "document_aborted", kv("documentId", document.documentId()));
      documentService.publishStateChange(referenceEvent, documentId, DocumentState.ABORTED);
    } catch (PrintJobFailedException e) {
      Log.error(e, "document_failed",
          kv("documentId", documentId),
          kv("status", e.status.toString()),
          kv("reason", Objects.toString(e.reason, null)));
      documentService.publishStateChangeWithReason(referenceEvent, documentId, convert(e.status), e.reason);
    } catch (Exception e) {
      // `fromThrowable` derives the reason from the exception, which covers timeouts and failures
      // wrapped in `RuntimeException` below.
      var reason = DocumentStateReason.fromThrowable(e);
      Log.error(e, "document_failed",
          kv("documentId", documentId),
          kv("reason", Objects.toString(reason, null)));
      documentService.publishStateChangeWithReason(referenceEvent, documentId, DocumentState.ERROR, reason);
    }
  }

  private void trySubmitDocumentParts(SubmitContext context, PrinterCapabilities capabilities) throws PrintJobFailedException {
    // Starts at the stored `partsDone` count. Example: 3 parts with `partsDone` 1 submits indexes
    // 1 and 2 only.
    var status = printProgressRegistry.getStatus(context.taskId);
    for (int i = status.partsDone; i < context.parts.size(); ++i) {
      // Abort is checked between parts. During a part, `trackJob` polls for it instead.
      if (context.isAborted())
        throw new DocumentAbortedException();
      var partContext = new PartContext(i, context);
      submitPartAndWait(partContext, capabilities);
    }
  }

  private void submitPartAndWait(PartContext context, PrinterCapabilities capabilities) throws PrintJobFailedException {
    var status = printProgressRegistry.getStatus(context.submitContext.taskId);
    // A job stored by an earlier submission but not yet tracked to the end is tracked again rather
    // than resubmitted.
    PrintJob printJob = status.currentPrintJob.orElseGet(() -> submitPrintJob(context, capabilities));
    trackJob(context, printJob);
    // Built from the snapshot read before submission. It moves `partsDone` on only after
    // `trackJob` returns normally and clears the job stored by `submitPrintJob`, so the next part
    // submits a fresh job.
    var newStatus = status.withPartsDone(status.partsDone + 1).withCurrentPrintJob(Optional.empty());
    printProgressRegistry.setStatus(context.submitContext.taskId, newStatus);
  }

  private PrintJob submitPrintJob(PartContext context, PrinterCapabilities capabilities) {
    Log.info("submitting_print_job", context.toJson());
    var request = requestAdapter.adaptDocument(
        context.submitContext.document,
        context.getPart(),
        context.submitContext.shouldScale,
        context.submitContext.username,
        context.submitContext.isEnvisionwarePrinter,
        context.submitContext.documentSettings);
    if (DebugFilesRepository.ENABLED) {
      // Debug files are named by the zero-based part index, so the first part is
      // "print-job-0.pdf".
      var name = "print-job-%d.pdf".formatted(context.partIndex);
      debugFilesRepository.saveFile(context.submitContext.document.documentId(), name, request.media().getData());
    }
    // The blocking submission runs on another thread so the caller can stop waiting at the expiry
    // below.
    Future<PrintJob> printJobFuture = ThreadUtils.submit(() -> {
      var start = Instant.now();
      var printJob = context.submitContext.printer.submitJob(request.request(), capabilities);
      var elapsed = Duration.between(start, Instant.now());
      var logMessage = context.toJson();
      long size = request.media().getSize();
      var seconds = elapsed.toNanos() / 1e9;
      logMessage.addProperty("fileSizeBytes", size);
      logMessage.addProperty("timeSeconds", seconds);
      // Example: 1,000,000 bytes in 2.0 seconds logs 8,000,000 / 2.0 = 4,000,000 bits per second.
      logMessage.addProperty("bitsPerSecond", (8L * size) / seconds);
      Log.info("print_job_submitted", logMessage);
      return printJob;
    });
    // The deadline is computed after the submission has started, from the document and the current
    // server time.
    var expiry = submitExpiration.getExpiration(context.submitContext.document, ServerTime.now());
    PrintJob printJob;
    try {
      // Waits only until the document's expiry; a submission still running after a failed wait is
      // cancelled. A timeout, or a failure in submitJob, becomes a RuntimeException, which the
      // caller publishes as ERROR with a reason from fromThrowable.
      printJob = printJobFuture.get(ServerTime.until(expiry, ChronoUnit.MILLIS), TimeUnit.MILLISECONDS);
    } catch (Exception e) {
      printJobFuture.cancel(true);
      Log.error(e, "print_job_failed", context.toJson());
      throw new RuntimeException(e);
    }
    // The status is read again after the wait and the job stored in it, so a later call with this
    // task id tracks this job instead of sending it twice.
    var status = printProgressRegistry.getStatus(context.submitContext.taskId);
    var newStatus = status.withCurrentPrintJob(Optional.of(printJob));
    printProgressRegistry.setStatus(context.submitContext.taskId, newStatus);
    return printJob;
  }

  private void trackJob(PartContext context, PrintJob printJob) throws PrintJobFailedException {
    PrintJobStatus lastStatus;
    try {
      // polls every second and cancels the print job once the document is aborted
      Flowable<Object> abortHandler = Flowable.interval(1, TimeUnit.SECONDS).mapOptional(_i -> {
        if (context.submitContext.isAborted()) {
          try {
            Log.info("cancelling_print_job", context.toJson());
            context.submitContext.printer.cancelJob(printJob);
            Log.info("print_job_cancelled", context.toJson());
          } catch (Exception e1) {
            Log.error(e1, "cancelling_print_job_failed", context.toJson());
          }
          throw new DocumentAbortedException();
        }
        return Optional.empty();
      });
      // `blockingLast` waits for the status stream to complete and returns its final status. An
      // abort error is rethrown here as the unchecked `DocumentAbortedException` and is caught
      // only by `submitDocumentParts`.
      lastStatus = context.submitContext.printer.getJobStatus$(printJob)
          .takeUntil(abortHandler)
          .doOnNext(status -> logPrintJobStatusUpdate(context, status))
          .blockingLast();
    } catch (OperationFailedException e) {
      logPrintJobStatusError(context, e);
      throw new RuntimeException(e);
    } catch (ConnectionException e) {
      logPrintJobStatusError(context, e);
      throw new PrintJobFailedException(PrintJobStatus.Status.ERROR, DocumentStateReason.PRINTER_OFFLINE);
    }
    var status = lastStatus.status();
    // Any final status other than DONE, such as a stream ending while QUEUED, fails the part with
    // a reason derived from the job's IPP reasons.
    if (status != PrintJobStatus.Status.DONE) {
      throw new PrintJobFailedException(status, DocumentStateReason.fromIppReasons(lastStatus.ippReasons()));
    }
  }

  private void logPrintJobStatusError(PartContext context, Exception e) {
    Log.error(e, "print_job_status_error", context.toJson());
  }

  private void logPrintJobStatusUpdate(PartContext context, PrintJobStatus status) {
    Log.info("print_job_status_update", JsonKeyValuePair.concat(context.toJson(),
        kv("status", status.status().toString()),
        kvStrings("ippReasons", status.ippReasons())));
  }

  /**
   * Checked, so the methods that throw it declare it. It carries only the status and reason that
   * `submitDocumentParts` publishes, with no message or cause.
   */
  private static class PrintJobFailedException extends Exception {
    public final PrintJobStatus.Status status;
    public final DocumentStateReason reason;

    public PrintJobFailedException(PrintJobStatus.Status status, DocumentStateReason reason) {
      this.status = status;
      this.reason = reason;
    }
  }

  /**
   * Pairs a zero-based part index with its submission. `toJson` reports it one-based: index 0 of 3
   * logs part 1, totalParts 3.
   */
  @Data
  private static final class PartContext {
    public final int partIndex;
    public final SubmitContext submitContext;

    public SplitFile.Part getPart() {
      return submitContext.parts.get(partIndex);
    }

    public JsonObject toJson() {
      return JsonKeyValuePair.toJsonObject(
          kv("documentId", submitContext.document.documentId()),
          kv("part", partIndex + 1),
          kv("totalParts", submitContext.parts.size()));
    }
  }

  /**
   * Non-static so it can reach the service's parts repository and abort registry.
   */
  private class SubmitContext {
    private final Instant timestamp;
    private final UUID taskId;
    private final Printer printer;
    private final Document document;
    private final List<SplitFile.Part> parts;
    private final boolean shouldScale;
    private final String username;
    private final boolean isEnvisionwarePrinter;
    private final @Nullable DocumentSettings documentSettings;

    public SubmitContext(Instant timestamp,
                         UUID taskId, Printer printer,
                         Document document,
                         String username,
                         boolean isEnvisionwarePrinter,
                         @Nullable DocumentSettings documentSettings) {
      this.timestamp = timestamp;
      this.taskId = taskId;
      this.printer = printer;
      this.document = document;
      this.documentSettings = documentSettings;
      // The parts list and the scaling flag both come from this one preprocessed file, loaded once
      // per submission.
      SplitFile file = documentPartsRepository.getPreprocessedFile(document, !isEnvisionwarePrinter, documentSettings);
      parts = file.parts();
      shouldScale = file.shouldScale();
      this.username = username;
      this.isEnvisionwarePrinter = isEnvisionwarePrinter;
    }

    /**
     * Queried by document id together with this submission's timestamp. It is called both between
     * parts and on each one-second poll while a job is tracked.
     */
    public boolean isAborted() {
      return abortDocumentRegistry.isDocumentAborted(TimestampedDocumentId.of(document.documentId(), timestamp));
    }
  }

  /**
   * Unchecked so it can be thrown from the Rx lambda and the parts loop without being declared.
   */
  private static class DocumentAbortedException extends RuntimeException {}
}
