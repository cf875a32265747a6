package com.velvenia.print;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.event.ServerTime;
import com.velvenia.print.models.PrintRequest;
import com.velvenia.print.postprocessing.model.SplitFile;
import com.velvenia.print.submission.SubmitExpiration;

import org.jspecify.annotations.Nullable;

/**
 * Turns one preprocessed part of a document into the request a Printer takes.
 */
@Singleton
public class PrintJobRequestAdapter {
    private final SubmitExpiration submitExpiration;

    @Inject
    PrintJobRequestAdapter(SubmitExpiration submitExpiration) {
        this.submitExpiration = submitExpiration;
    }

    public record AdaptedRequest(PrintRequest request, PrintRequest.Media media) {}

    /**
     * An Envisionware printer is already the one for the document's paper format, color and duplex
     * (see EnvisionwarePhysicalDevice), so those are not requested again. The username is the job's
     * requesting user; the request's deadline is the document's expiration.
     */
    public AdaptedRequest adaptDocument(
            Document document,
            SplitFile.Part part,
            boolean shouldScale,
            String username,
            boolean isEnvisionwarePrinter,
            @Nullable DocumentSettings documentSettings) {
        var media = new PrintRequest.Media(part.data());
        var request = new PrintRequest(
                document.documentId(),
                username,
                isEnvisionwarePrinter ? null : document.paperFormat(),
                isEnvisionwarePrinter ? null : document.color(),
                isEnvisionwarePrinter ? null : document.duplex(),
                Math.max(1, document.copies()),
                shouldScale,
                media,
                submitExpiration.getExpiration(document, ServerTime.now()));
        return new AdaptedRequest(request, media);
    }
}
