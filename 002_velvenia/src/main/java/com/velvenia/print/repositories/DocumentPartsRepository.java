/*
 * Downloads a document's file with a bearer token, posts those bytes with the same token to the
 * preprocessing service, and decodes its JSON answer into a SplitFile whose parts keep the order
 * of the base64 entries. Both HTTP calls go through one shared OkHttp client and one helper. That
 * helper turns a non-2xx answer or an I/O error into UncheckedIOException.
 */
package com.velvenia.print.repositories;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.velvenia.authentication.ApiKeyTokenProvider;
import com.velvenia.environment.Environment;
import com.velvenia.print.Document;
import com.velvenia.print.DocumentSettings;
import com.velvenia.print.postprocessing.model.SplitFile;
import com.velvenia.utils.json.JsonUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jspecify.annotations.Nullable;

/**
 * Fetches a document's file from the files service and has the preprocessing service split it
 * into the parts to print.
 */
@Singleton
public class DocumentPartsRepository {
    /**
     * A single client is shared by every call, and a read may stall for up to five minutes before
     * failing, which covers a slow preprocessing answer for a large file.
     */
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient.Builder()
            .readTimeout(Duration.ofMinutes(5))
            .build();
    private final ApiKeyTokenProvider tokenProvider;

    @Inject
    DocumentPartsRepository(ApiKeyTokenProvider tokenProvider) {
        this.tokenProvider = tokenProvider;
    }

    /**
     * GET FILES_URI/files/FILE_ID, then POST its bytes to PREPROCESS_URI?scale=SHOULD_SCALE, which
     * answers {"shouldScale": bool, "parts": [base64, ...]}. Failures are unchecked.
     */
    public SplitFile getPreprocessedFile(Document document, boolean shouldScale, @Nullable DocumentSettings documentSettings) {
        // One token is fetched per call and sent with both requests.
        var authorization = "Bearer " + tokenProvider.getBearerToken().accessToken.value();
        // addPathSegment escapes the file id, so a slash inside it stays within one segment
        // instead of adding a path level.
        var fileUrl = HttpUrl.get(Environment.FILES_URI.toString()).newBuilder()
                .addPathSegment("files")
                .addPathSegment(document.fileId())
                .build();
        byte[] file = call(new Request.Builder().url(fileUrl).header("Authorization", authorization).build());
        var preprocessUrl = HttpUrl.get(Environment.PREPROCESS_URI.toString()).newBuilder()
                .addQueryParameter("scale", String.valueOf(shouldScale))
                .build();
        byte[] preprocessed = call(new Request.Builder().url(preprocessUrl).header("Authorization", authorization)
                .post(RequestBody.create(file, MediaType.get("application/octet-stream")))
                .build());
        // toGson throws when the body is not a JSON object. A missing parts array or shouldScale
        // member also ends in an unchecked exception, never in an empty result.
        JsonObject response = JsonUtils.toGson(new String(preprocessed, StandardCharsets.UTF_8));
        List<SplitFile.Part> parts = new ArrayList<>();
        for (JsonElement part : response.getAsJsonArray("parts")) {
            // Parts use the standard base64 alphabet, not the URL-safe one. A malformed entry
            // makes the decoder throw IllegalArgumentException.
            parts.add(new SplitFile.Part(Base64.getDecoder().decode(part.getAsString())));
        }
        return new SplitFile(parts, response.get("shouldScale").getAsBoolean());
    }

    private static byte[] call(Request request) {
        try (Response response = HTTP_CLIENT.newCall(request).execute()) {
            // A non-2xx code is raised as IOException so that the catch below wraps it exactly
            // like a network failure.
            if (!response.isSuccessful())
                throw new IOException("HTTP %d from %s %s".formatted(response.code(), request.method(), request.url()));
            // The body is read fully into memory before try-with-resources closes the response.
            return response.body().bytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
