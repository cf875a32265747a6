/*
 * Drives SubmitService.submitDocumentParts with mocked document, parts, registry, metadata and
 * printer collaborators. The progress and abort registries are real, so a test can seed them or
 * read them. Before each test the parts repository returns a two-part file, and the printer offers
 * only A4, accepts every job as JOB and reports IN_PROGRESS, then DONE. Each test then changes one
 * of these, or the device type, paper format or user id. Every outcome is checked through
 * assertPublished, which expects exactly two published states: IN_PROGRESS without a reason, then
 * the final state and reason.
 */
package com.velvenia.print.submission;

import com.google.gson.JsonObject;
import com.google.inject.Guice;
import com.velvenia.device.DeviceId;
import com.velvenia.device.DeviceRegistry;
import com.velvenia.device.DeviceSettings;
import com.velvenia.device.PrinterCapabilityRegistry;
import com.velvenia.device.physical.EnvisionwarePhysicalDevice;
import com.velvenia.device.physical.PhysicalDevice;
import com.velvenia.event.Event;
import com.velvenia.event.service.DocumentService;
import com.velvenia.print.DebugFilesRepository;
import com.velvenia.print.Document;
import com.velvenia.print.DocumentState;
import com.velvenia.print.DocumentStateReason;
import com.velvenia.print.PaperFormat;
import com.velvenia.print.PrintJobRequestAdapter;
import com.velvenia.print.TimestampedDocumentId;
import com.velvenia.print.exceptions.ConnectionException;
import com.velvenia.print.models.Color;
import com.velvenia.print.models.Duplex;
import com.velvenia.print.models.PrintJob;
import com.velvenia.print.models.PrintJobStatus;
import com.velvenia.print.models.PrintRequest;
import com.velvenia.print.models.Printer;
import com.velvenia.print.postprocessing.model.SplitFile;
import com.velvenia.print.repositories.DocumentPartsRepository;
import com.velvenia.registry.AbortDocumentRegistry;
import com.velvenia.registry.DeviceMetadataRegistry;
import com.velvenia.registry.PrintProgressRegistry;

import io.reactivex.rxjava3.core.Flowable;

import java.net.URI;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import static com.velvenia.print.DocumentState.*;
import static com.velvenia.print.models.PrintJobStatus.Status;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.mockito.Mockito.*;

class SubmitServiceTest {
    private static final DeviceId DEVICE = new DeviceId("dev");
    private static final PrintJob JOB = new PrintJob(URI.create("ipp://p/print"), 7, "Velvenia");
    /**
     * Kept as a field so a test can check by identity that the bytes of the second part reached
     * the printer.
     */
    private static final byte[] PART_2 = {2};
    private final DocumentService documents = mock(DocumentService.class);
    private final DocumentPartsRepository parts = mock(DocumentPartsRepository.class);
    private final DeviceRegistry deviceRegistry = mock(DeviceRegistry.class);
    private final DeviceMetadataRegistry metadata = mock(DeviceMetadataRegistry.class);
    private final Printer printer = mock(Printer.class);
    /**
     * These registries are real objects handed to the service, so tests can preset finished parts,
     * raise an abort and read the part count afterwards.
     */
    private final PrintProgressRegistry progress = new PrintProgressRegistry();
    private final AbortDocumentRegistry aborts = new AbortDocumentRegistry();
    private final SubmitService service = new SubmitService(documents, progress, parts,
            Guice.createInjector().getInstance(PrintJobRequestAdapter.class), new SubmitExpiration(), aborts,
            new PrinterCapabilityRegistry(), deviceRegistry, metadata, new DebugFilesRepository());
    private final Event event = new Event("e", "SUBMIT.DOCUMENTS", new JsonObject(), null);
    /**
     * JUnit makes a new test instance for each method by default, so each test gets its own
     * timestamp, task id and empty registries.
     */
    private final Instant timestamp = Instant.now();
    private final UUID taskId = UUID.randomUUID();

    @BeforeEach
    void printerPrintsEveryPart() {
        // All states then reach publishStateChangeWithReason, reason null if none.
        doCallRealMethod().when(documents).publishStateChange(any(), any(), any());
        // Two parts with the bytes {1} and PART_2, whatever the arguments.
        when(parts.getPreprocessedFile(any(), anyBoolean(), any()))
                .thenReturn(new SplitFile(List.of(new SplitFile.Part(new byte[] {1}), new SplitFile.Part(PART_2)), true));
        // Only A4 is offered, so a document in A3 asks for a format the printer lacks.
        when(printer.getAvailablePaperFormats()).thenReturn(List.of(PaperFormat.a4));
        when(printer.submitJob(any(), any())).thenReturn(JOB);
        // The status stream emits IN_PROGRESS, then DONE, and then completes.
        when(printer.getJobStatus$(JOB)).thenReturn(Flowable.just(status(Status.IN_PROGRESS), status(Status.DONE)));
    }

    private static PrintJobStatus status(Status status) {
        return new PrintJobStatus(status, List.of());
    }

    /**
     * Mocks the requested PhysicalDevice type, so a test can hand over an
     * EnvisionwarePhysicalDevice; its printer lookup returns the given Optional for any document.
     */
    private <T extends PhysicalDevice> T device(Class<T> type, Optional<Printer> printer) {
        T device = mock(type);
        when(device.getPrinterForDocument(any())).thenReturn(printer);
        return device;
    }

    private void submit(PhysicalDevice device, PaperFormat paperFormat, String userId) {
        // Only the calls on the document service are cleared, so assertPublished counts this
        // submission alone in tests that submit twice; calls on the printer keep adding up.
        clearInvocations(documents);
        var document = new Document("doc", DEVICE, "file", paperFormat, Color.gray, Duplex.simplex, 1, null);
        service.submitDocumentParts(event, timestamp, taskId, device, document, userId, null);
    }

    private void assertPublished(DocumentState state, DocumentStateReason reason) {
        var order = inOrder(documents);
        order.verify(documents).publishStateChangeWithReason(event, "doc", IN_PROGRESS, null);
        order.verify(documents).publishStateChangeWithReason(event, "doc", state, reason);
        // times(2) checks that no state was published beyond the two verified in order.
        verify(documents, times(2)).publishStateChangeWithReason(any(), any(), any(), any());
    }

    private void ignoreAvailablePaperFormats(boolean ignore) {
        // The settings hold only the printer flag, set to true or false through formatted. They
        // are returned for DEVICE, the device id of every submitted document.
        when(deviceRegistry.getDeviceSettings(DEVICE)).thenReturn(DeviceSettings.fromEvent(Event.fromJson("""
                {"id": "2", "name": "DEVICE", "body": {"printer": {"flags": {"ignoreAvailablePaperFormats": %s}}}}""".formatted(ignore))));
    }

    @Test
    void documentWithoutPrinterIsUnprintable() {
        // An empty printer Optional must end the document in ERROR as unprintable.
        submit(device(PhysicalDevice.class, Optional.empty()), PaperFormat.a4, null);
        assertPublished(ERROR, DocumentStateReason.DOCUMENT_UNPRINTABLE);
    }

    @Test
    void missingPaperFormatIsOutOfPaperUnlessTheDeviceIgnoresIt() {
        // The device is reported to support available paper formats, and the flag below is off, so
        // A3 against the A4-only printer must end as OUT_OF_PAPER.
        when(metadata.supportsAvailablePaperFormats(DEVICE)).thenReturn(true);
        var device = device(PhysicalDevice.class, Optional.of(printer));
        ignoreAvailablePaperFormats(false);
        submit(device, PaperFormat.a3, null);
        assertPublished(ERROR, DocumentStateReason.OUT_OF_PAPER);
        verify(printer, never()).submitJob(any(), any());

        // The same device, now flagged to ignore available formats, prints A3 and ends DONE.
        ignoreAvailablePaperFormats(true);
        submit(device, PaperFormat.a3, null);
        assertPublished(DONE, null);
    }

    @Test
    void unreachablePrinterIsOffline() {
        // A ConnectionException from the status stream must end the document as PRINTER_OFFLINE.
        when(printer.getJobStatus$(JOB)).thenReturn(Flowable.error(new ConnectionException("offline")));
        submit(device(PhysicalDevice.class, Optional.of(printer)), PaperFormat.a4, null);
        assertPublished(ERROR, DocumentStateReason.PRINTER_OFFLINE);
    }

    @Test
    void envisionwareDeviceNeedsAUserIdAndDeliversToThirdParty() {
        var device = device(EnvisionwarePhysicalDevice.class, Optional.of(printer));
        // Without a user id, an Envisionware device must end in ERROR with no reason, and no job
        // reaches the printer.
        submit(device, PaperFormat.a4, null);
        assertPublished(ERROR, null);
        verify(printer, never()).submitJob(any(), any());

        submit(device, PaperFormat.a4, "user-7");
        assertPublished(DELIVERED_TO_THIRD_PARTY, null);
        var requests = ArgumentCaptor.forClass(PrintRequest.class);
        // Both calls come from the second submission, since the first submitted none: one for each
        // part, and each carries user-7 as the username.
        verify(printer, times(2)).submitJob(requests.capture(), any());
        requests.getAllValues().forEach(request -> assertEquals("user-7", request.username()));
    }

    @Test
    void rerunOfATaskSubmitsOnlyThePartsNotDoneYet() {
        // Marks one part of this task as done before the run, so only the second part is sent and
        // the count ends at 2.
        progress.setStatus(taskId, progress.getStatus(taskId).withPartsDone(1));
        submit(device(PhysicalDevice.class, Optional.of(printer)), PaperFormat.a4, null);
        assertPublished(DONE, null);
        var request = ArgumentCaptor.forClass(PrintRequest.class);
        verify(printer).submitJob(request.capture(), any());
        assertSame(PART_2, request.getValue().media().getData());
        assertEquals(2, progress.getStatus(taskId).partsDone);
    }

    @Test
    void abortWhileThePrinterPrintsCancelsTheJob() {
        // The abort is raised when the service first asks for the job status. The stream then
        // emits IN_PROGRESS and never completes, so only the abort can end the wait. The test
        // expects ABORTED and a cancel of JOB.
        when(printer.getJobStatus$(JOB)).thenAnswer(call -> {
            aborts.abort(TimestampedDocumentId.of("doc", timestamp));
            return Flowable.just(status(Status.IN_PROGRESS)).concatWith(Flowable.never());
        });
        submit(device(PhysicalDevice.class, Optional.of(printer)), PaperFormat.a4, null);
        assertPublished(ABORTED, null);
        verify(printer).cancelJob(JOB);
        verify(printer).submitJob(any(), any()); // and not the second part
    }
}
