/*
 * Implements the Printer operations with jipp IPP packets posted over one shared HTTP/1.1 client:
 * media and format queries, print-job with the document bytes, polled job status, and cancel-job.
 * Every call goes through exchange. exchange turns transport trouble into ConnectionException, and
 * a non-200 or unreadable answer into OperationFailedException. send adds the IPP status check on
 * top. Job status is a stream that polls once a second on the io scheduler and ends with the first
 * final status. Apart from the two URIs fixed at construction, an instance keeps no state between
 * calls.
 */
package com.velvenia.print;

import com.hp.jipp.encoding.IppInputStream;
import com.hp.jipp.encoding.IppOutputStream;
import com.hp.jipp.encoding.IppPacket;
import com.hp.jipp.encoding.Tag;
import com.hp.jipp.model.JobState;
import com.hp.jipp.model.Status;
import com.hp.jipp.model.Types;
import com.velvenia.event.ServerTime;
import com.velvenia.print.exceptions.ConnectionException;
import com.velvenia.print.exceptions.OperationFailedException;
import com.velvenia.print.models.PrintJob;
import com.velvenia.print.models.PrintJobStatus;
import com.velvenia.print.models.PrintRequest;
import com.velvenia.print.models.Printer;
import com.velvenia.print.models.PrinterCapabilities;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;

/**
 * A printer spoken to by IPP over HTTP: ipp://host[:port]/path is posted to at
 * http://host:port/path (port 631 by default), ipps:// likewise over https.
 */
class IppPrinter implements Printer {
    /**
     * Shared by every instance. The 10-second limit covers only opening the connection; requests
     * carry no timeout of their own.
     */
    private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(Duration.ofSeconds(10))
            .build();
    /**
     * Pause between print-job attempts while the printer answers server-error-busy.
     */
    private static final Duration BUSY_RETRY_DELAY = Duration.ofSeconds(2);
    private final URI printerUri;
    private final URI httpUri;

    IppPrinter(URI printerUri) {
        this.printerUri = printerUri;
        // Only ipps maps to https; every other scheme, ipp included, is posted over plain http.
        var scheme = printerUri.getScheme().equals("ipps") ? "https" : "http";
        var port = printerUri.getPort() == -1 ? 631 : printerUri.getPort();
        // Only scheme, host, port and raw path are carried over, so any query or user info in the
        // printer URI is dropped; percent-escapes in the path stay as written.
        this.httpUri = URI.create("%s://%s:%d%s".formatted(scheme, printerUri.getHost(), port, printerUri.getRawPath()));
    }

    /**
     * The media the printer has loaded (media-ready), or what it supports when it does not report
     * loaded media.
     */
    @Override
    public Collection<PaperFormat> getAvailablePaperFormats() {
        var response = send(IppPacket.getPrinterAttributes(printerUri, Types.mediaReady, Types.mediaSupported).build(), null);
        var media = response.getStrings(Tag.printerAttributes, Types.mediaReady);
        // media-ready counts as unreported whether it is absent or sent empty; either way,
        // media-supported is used instead.
        if (media.isEmpty())
            media = response.getStrings(Tag.printerAttributes, Types.mediaSupported);
        // Names that PaperFormat cannot map are dropped, so the result can be empty even when the
        // printer reports media.
        return media.stream().flatMap(name -> PaperFormat.fromIppMedia(name).stream()).toList();
    }

    @Override
    public PrinterCapabilities getCapabilities() {
        var response = send(IppPacket.getPrinterAttributes(printerUri, Types.documentFormatSupported).build(), null);
        // Copied into an immutable list before being handed to PrinterCapabilities.
        return new PrinterCapabilities(List.copyOf(response.getStrings(Tag.printerAttributes, Types.documentFormatSupported)));
    }

    @Override
    public PrintJob submitJob(PrintRequest request, PrinterCapabilities capabilities) {
        // The requesting-user-name set here is stored in PrintJob, and the status queries and
        // cancel-job send that same name later.
        var builder = IppPacket.printJob(printerUri)
                .putOperationAttributes(
                        Types.requestingUserName.of(request.username()),
                        Types.jobName.of(request.jobName()),
                        Types.documentFormat.of(capabilities.documentFormat()))
                .putJobAttributes(
                        Types.copies.of(request.copies()),
                        Types.printScaling.of(request.fitToPage() ? "fit" : "none"));
        // Media, color mode and sides are sent only when the request sets them; otherwise the
        // printer's defaults apply.
        Optional.ofNullable(request.paperFormat()).ifPresent(format -> builder.putJobAttributes(Types.media.of(format.ippMedia)));
        Optional.ofNullable(request.color()).ifPresent(color -> builder.putJobAttributes(Types.printColorMode.of(color.ippColorMode)));
        Optional.ofNullable(request.duplex()).ifPresent(duplex -> builder.putJobAttributes(Types.sides.of(duplex.ippSides)));
        // A printer busy with another job is asked again until the request's deadline.
        var packet = builder.build();
        // The document bytes follow the encoded packet in the same HTTP body, as an IPP print-job
        // expects.
        var response = exchange(packet, request.media().getData());
        // Each retry resends the whole document. The deadline is checked only before sleeping:
        // with 3 seconds left, the loop still sleeps 2 s and sends again. Once the deadline has
        // passed, a busy answer falls through to checkStatus and throws.
        while (response.getStatus().equals(Status.serverErrorBusy) && ServerTime.now().isBefore(request.deadline())) {
            sleep(BUSY_RETRY_DELAY);
            response = exchange(packet, request.media().getData());
        }
        checkStatus(packet, response);
        // Without a job-id the job could not be polled or canceled, so its absence fails the
        // submission.
        Integer jobId = response.getValue(Tag.jobAttributes, Types.jobId);
        if (jobId == null)
            throw new OperationFailedException("print-job answered without job-id by " + printerUri);
        return new PrintJob(printerUri, jobId, request.username());
    }

    @Override
    public Flowable<PrintJobStatus> getJobStatus$(PrintJob printJob) {
        // The first poll runs at once, then one every second. Each tick blocks an io thread for a
        // whole HTTP exchange, and a failed poll ends the stream with that error.
        return Flowable.interval(0, 1, TimeUnit.SECONDS, Schedulers.io())
                .map(tick -> getJobStatus(printJob))
                .takeUntil(PrintJobStatus::isFinal)
                .distinctUntilChanged();
    }

    /**
     * A job that stopped or ended without completing also gets the printer's state reasons, which
     * tell why, e.g. media-empty-error.
     */
    private PrintJobStatus getJobStatus(PrintJob printJob) {
        var response = send(IppPacket.getJobAttributes(printerUri, printJob.jobId(), Types.jobState, Types.jobStateReasons)
                .putOperationAttributes(Types.requestingUserName.of(printJob.username()))
                .build(), null);
        JobState state = response.getValue(Tag.jobAttributes, Types.jobState);
        // Copied into a mutable list because printer state reasons may be appended below.
        List<String> reasons = new ArrayList<>(response.getStrings(Tag.jobAttributes, Types.jobStateReasons));
        if (state == null)
            throw new OperationFailedException("get-job-attributes answered without job-state by " + printerUri);
        if (state.equals(JobState.completed))
            return new PrintJobStatus(PrintJobStatus.Status.DONE, reasons);
        // pending-held counts as queued, the same as pending.
        if (state.equals(JobState.pending) || state.equals(JobState.pendingHeld))
            return new PrintJobStatus(PrintJobStatus.Status.QUEUED, reasons);
        if (state.equals(JobState.processing))
            return new PrintJobStatus(PrintJobStatus.Status.IN_PROGRESS, reasons);
        // Reached only for processing-stopped, canceled, aborted or any other state, at the cost
        // of a second request.
        var printer = send(IppPacket.getPrinterAttributes(printerUri, Types.printerStateReasons).build(), null);
        reasons.addAll(printer.getStrings(Tag.printerAttributes, Types.printerStateReasons));
        // A stopped job still counts as in progress, for example while the printer waits for
        // paper; canceled, aborted and any other state become ERROR.
        var status = state.equals(JobState.processingStopped) ? PrintJobStatus.Status.IN_PROGRESS : PrintJobStatus.Status.ERROR;
        return new PrintJobStatus(status, reasons);
    }

    @Override
    public void cancelJob(PrintJob printJob) {
        // A printer that refuses the cancel raises OperationFailedException through send's status
        // check.
        send(IppPacket.cancelJob(printerUri, printJob.jobId())
                .putOperationAttributes(Types.requestingUserName.of(printJob.username()))
                .build(), null);
    }

    private IppPacket send(IppPacket request, byte @Nullable [] data) {
        // Used for every operation except print-job: one exchange with no busy retry, then the
        // status check.
        return checkStatus(request, exchange(request, data));
    }

    /**
     * Waits for the answer uninterruptibly, so a status poll whose stream was disposed mid-call
     * ends quietly instead of failing after its subscriber has gone.
     */
    private IppPacket exchange(IppPacket request, byte @Nullable [] data) {
        var body = new ByteArrayOutputStream();
        HttpResponse<byte[]> response;
        try {
            new IppOutputStream(body).write(request);
            if (data != null)
                body.write(data);
            // join wraps transport failures in CompletionException. The catch turns those, and any
            // IOException from encoding the packet, into ConnectionException.
            response = HTTP_CLIENT.sendAsync(HttpRequest.newBuilder(httpUri)
                    .header("Content-Type", "application/ipp")
                    .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))
                    .build(), HttpResponse.BodyHandlers.ofByteArray()).join();
        } catch (IOException | CompletionException e) {
            throw new ConnectionException("printer not reachable at " + httpUri, e);
        }
        // Only HTTP 200 is accepted. The IPP status inside is not examined here, so a busy answer
        // still reaches submitJob as a packet.
        if (response.statusCode() != 200)
            throw new OperationFailedException("HTTP %d from %s".formatted(response.statusCode(), httpUri));
        try {
            return new IppInputStream(new ByteArrayInputStream(response.body())).readPacket();
        } catch (IOException e) {
            throw new OperationFailedException("unreadable IPP response from " + httpUri);
        }
    }

    private IppPacket checkStatus(IppPacket request, IppPacket response) {
        // IPP codes 0x0000 to 0x00FF are successes, for example
        // successful-ok-ignored-or-substituted-attributes. Anything from 0x0100 up fails:
        // informational, redirection, client and server errors alike.
        if (response.getCode() >= 0x0100)
            throw new OperationFailedException("%s: %s (%s) from %s".formatted(request.getOperation().getName(),
                    response.getStatus().getName(), response.getString(Tag.operationAttributes, Types.statusMessage), printerUri));
        return response;
    }

    private static void sleep(Duration duration) {
        try {
            Thread.sleep(duration.toMillis());
        } catch (InterruptedException e) {
            // The interrupt flag is restored before throwing, so code further up can still see
            // that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new ConnectionException("interrupted waiting for a busy printer", e);
        }
    }
}
